/*
 * Runs a scheduled user import through a directory connector and records its progress. runMe reads
 * the connector alias from the configuration attribute and resolves it to the registry attribute
 * "reddot.idea.nds." plus that alias. It then hands an "ImportUser" request carrying the
 * configuration to the session of this process. Warnings and errors go into the shared ProcessInfo
 * report, and writeReport later adds an end marker and writes the report as UTF-8 into the daily
 * log directory. setConfig must come before runMe, because a null configuration makes runMe stop
 * at once with only a warning.
 */
package de.elvotec.idea.nds;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.user.imex.ImExUtilities;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 64658 $", name = "$Name: 16.0.0.687_201612052302 $")
public class NdsImportProcess extends AuthenticatedSchedulable {
	
	/**
	 * Directory-services logger, used for failures while writing the report and while running the
	 * import request.
	 */
	private static final Logger directory_servicesLogger = LoggerFactory.getLogger(LoggerConstants.DIRECTORY_SERVICES);

	/**
	 * Import configuration set by setConfig. Its name is the task alias, and its children supply
	 * the connector alias and the description.
	 */
	private Attribute config;

	public void init() {
	}

	public String getTaskQueue() {
		return "NDS User Import";
	}
	
	public void setConfig(Attribute aConfig) {
		config = aConfig;
	}

	/**
	 * Returns a fixed message instead of a path when the session carries "txNolog". Otherwise it
	 * returns the log path even when there is no ProcessInfo or the write failed, so the file
	 * named by the result need not exist.
	 */
	public String writeReport() {
		if (getIoletSession() != null) {
			// if login with txNolog was used, do not write a log
			if (getIoletSession().getAttribute("txNolog") != null) {
				return "No Log File written.";
			}
		}

		// The file name is built from the login and the task alias, and the alias is null while no
		// configuration is set.
		File log = new File(FileNames.getDailyLogDir(), ImExUtilities.getNdsImportReportFilename(getLogin(), getTaskAlias()));

		if (getProcessInfo() != null) {
			getProcessInfo().addToReport("===== END =====\n");
			List<String> report = getProcessInfo().getReport();

			PrintWriter out = null;
			try {
				out = new PrintWriter(log, "UTF-8");
				for (String m: report) {
					// The lease is touched with the current time once per report entry, including
					// the null entries skipped below.
					setCurrentLease(System.currentTimeMillis());
					if (m == null)
						continue;
					out.write(m);
				}
				out.flush();
				out.close();
			} catch (IOException ioe) {
				directory_servicesLogger.trace("Thrown trying to write import log:", ioe);
			} finally{
				// On the exception path this is the only close; after a normal run it closes a
				// writer that is already closed.
				IOUtils.closeQuietly(out);
			}
		}
		return log.getAbsolutePath();
	}

	/**
	 * 15 * 60 * 1000 = 900000 ms.
	 */
	public long getPreferredLeaseInterval() {
		//override, preferred 15 min
		return 15*60*1000L;
	}

	public int getProcessPriority() {
		// The priority is fixed, because setProcessPriority ignores its argument.
		return 1;
	}

	//Override with noop
	public void setProcessPriority(int aPriority) {
	}

	//Same with termination priority
	public void setTerminationPriority(int aPriority) {

	}

	public int getTerminationPriority() {
		// Lowest possible termination priority, and it stays fixed because setTerminationPriority
		// ignores its argument.
		return Integer.MIN_VALUE;
	}

	public void runMe() {
		runMe(false);
	}
	
	/**
	 * When called with true (through run), the thread is registered for the session and
	 * unregistered in finally. When called with false, the session is only set as requestor on the
	 * existing thread info, and nothing is undone afterwards.
	 */
	public void runMe(boolean aFromNDC) {
		if (aFromNDC) {
			ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.SCHEDULABLE, getIoletSession());
		}
		else {
			ThreadCenter.getThreadInfo().setRequestor(getIoletSession());
		}

		try {
			ProcessInfo pInfo = getProcessInfo();

			if (pInfo != null) {
				pInfo.addToReport("*** NDS User Import ***\n");
				pInfo.addToReport("Started at "+new Date().toString()+"\n");
			}

			// Each early exit below sets the status to "AsynchDone" only when a ProcessInfo
			// exists; otherwise it returns silently.
			if (config == null) {
				if (pInfo != null) {
					pInfo.addToReport(" WARNING: No valid Nds Import Configuration found for task "+getTaskAlias()+"\n");
					pInfo.setStatus("AsynchDone");
				}
				return;
			}

			Attribute ndsConnAttr = BAO.Attribute().getChildByNameNoEx(config, "nds-import-nds-conn");

			// Rejects a missing child, a null value and an empty value alike.
			if (ndsConnAttr == null || BAO.Attribute().get(ndsConnAttr) == null || BAO.Attribute().get(ndsConnAttr).length() == 0) {
				if (pInfo != null) {
					pInfo.addToReport(" WARNING: No valid NDS Connector set for task "+getTaskAlias()+"\n");
					pInfo.setStatus("AsynchDone");
				}
				return;
			}

			String ldapAlias = BAO.Attribute().get(ndsConnAttr);
			// The alias attribute is replaced by the registry entry, e.g. alias "corp" is looked
			// up as "reddot.idea.nds.corp".
			ndsConnAttr = RegistryUtils.getAttribute("reddot.idea.nds."+ldapAlias);

			if (ndsConnAttr == null ) {
				if (pInfo != null) {
					pInfo.addToReport(" WARNING: No valid NDS Connector found for task "+getTaskAlias()+", NDS Connector alias = "+ldapAlias+"\n");
					pInfo.setStatus("AsynchDone");
				}
				return;
			}

			try {
				// The configuration travels as parameter "txAttrId". Any exception is logged and
				// reported, and the status is changed here only on failure.
				IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.INDS, "ImportUser", ndsConnAttr);
				request.setParameter("txAttrId", config);
				getIoletSession().executeIoletRequest(request);
			} catch (Exception ex) {
				directory_servicesLogger.info("Thrown calling NdsIolet.doImportUsers()", ex);
				if (pInfo != null) {
					pInfo.addToReport(" ERROR: Exception thrown when NdsIolet.doImportUsers() called, message="+ex.toString());
					pInfo.setStatus("AsynchDone");
				}
			}

		} finally {
			if (aFromNDC)
				ThreadCenter.getInstance().unregisterThread();
		}
	}

	public void run() {
		runMe(true);
	}

	/**
	 * Two imports compare by the difference of their priorities, which is always 0 since both are
	 * fixed at 1. Other asynchronous processes compare by reversed termination priority, e.g.
	 * another process with 5 against this MIN_VALUE gives Integer.compare(5, MIN_VALUE) = 1, a
	 * result that subtraction would have overflowed. Any other object gives -1.
	 */
	public int compareTo(Object o) {
		int compValue = -1;

		if (o instanceof NdsImportProcess) {
			NdsImportProcess process = (NdsImportProcess)o;
			compValue = getProcessPriority() - process.getProcessPriority();
		}
		else {
			//other asynchronous processes are compared on termination priority
			if (o instanceof IAsynchronousProcess) {
				IAsynchronousProcess process = (IAsynchronousProcess)o;
				compValue = Integer.compare(process.getTerminationPriority(), getTerminationPriority());
			}
		}
		return compValue;
	}

	public String getTaskAlias() {
		return config != null ? config.getName() : null;
	}

	public String getDescription() {
		Attribute descAttr = BAO.Attribute().getChildByNameNoEx(config, "nds-import-description");
		if (descAttr != null) return BAO.Attribute().get(descAttr);
		return "";
	}

	/**
	 * The lease is the last action time of the ProcessInfo, or 0 when there is none.
	 */
	public long getCurrentLease() {
		if (getProcessInfo() != null) {
			return getProcessInfo().getLastActionTime();
		}
		return 0L;
	}

}
