package de.elvotec.idea.asynch;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * On demand start perform search engine indexing
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchEngineIndexingProcess extends AuthenticatedSchedulable {
	/**
	 * Logger for the asynchronous-processing category, shared by all instances.
	 */
	private static Logger asynchronous_processingLogger = LoggerFactory.getLogger(LoggerConstants.ASYNCHRONOUS_PROCESSING);
	/**
	 * Key of the extra parameter that holds the project to reindex; it is also the value field
	 * served by the choice provider below.
	 */
	public static final String PROJECT = "project";
	private int processPriority;

	public void init() {
		// nothing to initialize
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.elvotec.idea.apiutil.app.process.IAsynchronousProcess#getTaskQueue()
	 */
	public String getTaskQueue() {
		// Fixed queue name; TaskInfo shows it as the default queue of this task.
		return "Reindex Search Engine";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.elvotec.idea.apiutil.app.process.IAsynchronousProcess#writeReport()
	 */
	public String writeReport() {
		return "rde.log";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.elvotec.idea.apiutil.app.process.IAsynchronousProcess#getPreferredLeaseInterval
	 * ()
	 */
	public long getPreferredLeaseInterval() {
		// A negative lease interval is returned in place of a real interval.
		return -1L;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.elvotec.idea.apiutil.app.process.IAsynchronousProcess#getProcessPriority
	 * ()
	 */
	public int getProcessPriority() {
		return this.processPriority;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.elvotec.idea.apiutil.app.process.IAsynchronousProcess#setProcessPriority
	 * (int)
	 */
	public void setProcessPriority(int processPriority) {
		this.processPriority = processPriority;
	}

	/**
	 * Runs one reindex request for the project taken from the extra parameters. With
	 * mustRegisterThread the thread is registered for this run and unregistered afterwards;
	 * otherwise only the requestor of the already registered thread is replaced with this session.
	 */
	public void runMe(boolean mustRegisterThread) {
		asynchronous_processingLogger.debug("SearchEngineIndexing Process starting ");

		if (mustRegisterThread) {
			ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.SCHEDULABLE, getIoletSession());
		} else {
			ThreadCenter.getThreadInfo().setRequestor(getIoletSession());
		}
		try {
			// The project parameter is removed, not just read, so a second run of the same
			// instance finds null and sends a list holding null.
			String project = getExtraParameters().remove(PROJECT);
			List<String> prjList = new ArrayList<String>();
			prjList.add(project);
			
			// The request payload must be Serializable, so a one-element ArrayList is sent rather
			// than the bare string.
			IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "ReindexVerity", (Serializable) prjList);

			// A failed request is logged as a warning and not rethrown, so the scheduler sees a
			// normal end.
			try {
				getIoletSession().handleRequest(request);
			} catch (Exception ex) {
				asynchronous_processingLogger.warn("Thrown trying to reindex the project={}", ex, project);
			}
		} finally {
			// Only unregister what this call registered; a caller that passed false keeps its
			// registration.
			if (mustRegisterThread) {
				ThreadCenter.getInstance().unregisterThread();
			}
		}

	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// A run started through Runnable always registers its own thread.
		runMe(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.elvotec.idea.apiutil.app.process.IAsynchronousProcess#setTerminationPriority
	 * (int)
	 */
	public void setTerminationPriority(int priority) {
		// not used
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.elvotec.idea.apiutil.app.process.IAsynchronousProcess#getTerminationPriority
	 * ()
	 */
	public int getTerminationPriority() {
		// The lowest possible termination priority.
		return Integer.MIN_VALUE;
	}

	/**
	 * inverses the natural ordering of the termination priorities, so that
	 * higher priorities are ordered at the beginning, to get the process with
	 * higher priority "smaller" than processes with lover termination
	 * priorities
	 * 
	 * @param o
	 *            the object to be compared.
	 * @return a negative integer, zero, or a positive integer as this object is
	 *         less than, equal to, or greater than the specified object;
	 *         -1 if the object is no IAsynchronousProcess
	 */
	public int compareTo(Object o) {
		// Any object that is not an IAsynchronousProcess compares as -1, so this process sorts
		// before it.
		int compValue = -1;
		if (o instanceof IAsynchronousProcess) {
			IAsynchronousProcess process = (IAsynchronousProcess) o;
			// Other compared with this, which reverses the natural order: higher termination priorities
			// sort first.
			compValue = Integer.compare(process.getTerminationPriority(),
					getTerminationPriority());
		}
		return compValue;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.elvotec.idea.apiutil.app.process.Schedulable#getJobSelectAdditionalParameters
	 * ()
	 */
	public String[][] getJobSelectAdditionalParameters() {

		// The first row names the call parameters the job needs. Each later row pairs a parameter
		// with its default value; here the project starts empty.
		String[][] result = { { "call.parameters", PROJECT },
				{ PROJECT, "" } };
		return result;
	}

	/**
	 * A new provider is returned on each call.
	 */
	public ValueChoiceProvider getValueChoiceProvider() {
		return new SearchEngineIndexingValueChoiceProvider();
	}


	@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
	private static class SearchEngineIndexingValueChoiceProvider extends ValueChoiceProvider {
		private static final long serialVersionUID = -8263945645224949048L;

		/**
		 * presets the listheaders for the value choices
		 * 
		 * @param session
		 * @return the header names, empty if none
		 */
		public String[] getLocalizedHeaders(WebletSession session,
				String valueField) {
			String[] result = EMPTY_ARRAY;
			if (PROJECT.equals(valueField)) {
				CisResourceBundle rsrc = session.getResourceBundle();
				// One column header, matching the one-column rows of getProjectChoices.
				result = new String[] { rsrc.get("hdrProjectName") };
			}
			return result;
		}

		/**
		 * gets the dropdown choice list values for the value field
		 * 
		 * @param session
		 *            The session
		 * @param valueField
		 *            the id of the value field the choice is for
		 * @param itemAttr
		 *            The Attribute of the plannedtask to edit
		 * 
		 * @return a 2-dim array String[][], empty if there are no choices
		 */
		public String[][] getChoiceList(WebletSession session, DSWebletRequest request, String valueField,
				Attribute itemAttr) throws Exception {
			String[][] result = new String[0][];
			if (PROJECT.equals(valueField)) {
				result = getProjectChoices(session);
			}
			return result;
		}


		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * de.elvotec.idea.asynch.ValueChoiceProvider#getParameterNameHelpID()
		 */
		public String getParameterNameHelpID() {
			// Help IDs specific to this task, replacing the shared default of the base provider.
			return "PT0014NH";
		}


		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * de.elvotec.idea.asynch.ValueChoiceProvider#getParameterValueHelpID()
		 */
		public String getParameterValueHelpID() {
			return "PT0014VH";
		}

	}

}
