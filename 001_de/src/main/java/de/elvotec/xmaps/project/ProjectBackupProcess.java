/*
 * Scheduled job that backs up the project named by projectAlias by sending a BackupProject request
 * to the XPROJECT iolet. runMe either registers its own thread or tags the caller's thread with
 * the iolet session. It overlays backup mode, directory, status, project lock and archive flags
 * from the extra call parameters on fixed defaults, sends the request and logs any message reply,
 * and run simply calls runMe(true). writeReport copies the report of the session's first process
 * info into a timestamped log file. The additional-parameter table and the nested value choice
 * provider give the parameter names, their defaults and their selectable values with localized
 * labels.
 */
package de.elvotec.xmaps.project;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.SynchronizedSimpleDateFormat;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.asynch.ValueChoiceProvider;
import de.elvotec.idea.asynch.ValueChoiceProviderAdaptor;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.weblet.support.AttributeEditorAdapter;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

@RevisionInfo(name = "$Name: 11.0.0.329_201201102318 $", revision = "$Revision: 1.33 $")
public class ProjectBackupProcess extends AuthenticatedSchedulable {

	private static Logger contentLogger           = LoggerFactory.getLogger(BasicLoggerConstants.CONTENT);

	private static Logger project_managementLogger= LoggerFactory.getLogger(BasicLoggerConstants.PROJECT_MANAGEMENT);

	public final static String BACKUP_MODE = "backup.mode"; 

	public final static String BACKUP_DIR  = "backup.directory"; 
	
	public final static String BACKUP_STATUS       = "backup.status";
	
	public final static String LOCK_PROJECT        = "lock.project";
	
	public final static String BACKUP_ARCHIVE      = "backup.archive";
	
	public final static String DEFAULT_BACKUP_MODE       = "online";
	
	public final static String DEFAULT_BACKUP_STATUS     = "timestamp";
	
	public final static String DEFAULT_LOCK              = "true";
	
	public final static String DEFAULT_ARCHIVE_BACKUP    = "true";

    /**
     * The pattern turns the current time into the file-name part yyyy-MM-dd-HH-mm-ss. The
     * formatter is shared by all instances through the synchronized wrapper.
     */
    private static final SynchronizedSimpleDateFormat BACKUP_DATE_FORMAT = new SynchronizedSimpleDateFormat(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss"));
	
	/**
	 * The alias is sent as the "name" parameter of BackupProject and also appears in the report
	 * file name and in every log line.
	 */
	private String projectAlias;

	public ProjectBackupProcess() {
		super();
	}
	
	public void init() {
		
	}
	
	/**
	 * @return project alias
	 */
	public String getProjectAlias() {
		return projectAlias;
	}

	public void setProjectAlias(String projectAlias) {
		this.projectAlias = projectAlias;
	}
	
	@Override
	public String getTaskQueue() {
		return "Project Backups";
	}

	@Override
	public String writeReport() {
		Session session = getIoletSession();
		String ret = null;
		// The login is used only when the session has a user, otherwise it is null and left out of
		// the file name.
		String sessionUsername = (getIoletSession().getSessionUserData().getUser() != null) ? getIoletSession().getSessionUserData().getUser().getLogin() : null;
		// With alias web and login admin this gives ProjectBackup-web-admin-<timestamp>.log.
		// Without a login it gives ProjectBackup-web<timestamp>.log, with no dash before the
		// timestamp.
		String reportFilename = "ProjectBackup-" + getProjectAlias() + ((sessionUsername != null) ? "-" + sessionUsername + "-" : "") + BACKUP_DATE_FORMAT.format(new Date()) + ".log";
		// Only the first process info of the session is reported.
		ProcessInfo procInfo = session.getFirstProcessInfo();
		if (procInfo != null) {
			List<String> report = procInfo.getReport();
			// With process info but a null report, nothing is written and null is returned.
			if (report != null) {
				File reportFile = new File(FileNames.getDailyLogDir(),reportFilename);
				// write content to file
				PrintWriter out = null;

				try {
					// This PrintWriter constructor creates or truncates the file and writes UTF-8.
					// If the file cannot be opened it throws FileNotFoundException, which the
					// IOException handler below catches.
					out = new PrintWriter(reportFile, "UTF-8");
					for (String m : report) {
						// The current time is recorded as the lease for each report line written.
						setCurrentLease(System.currentTimeMillis());
						if (m != null) {
							// Report lines are written as they are, with no line breaks added
							// between them.
							out.write(m.toString());
						}
					}

					out.flush();
					out.close();
					// The result is either this absolute path or one of the plain message texts,
					// both returned as a String.
					ret = reportFile.getAbsolutePath();
				}
				catch(IOException ioe) {
					project_managementLogger.info("Thrown trying to write import log:", ioe, new Object[0]);
					ret =  "Unable to write log, see rde.log for details";
				}
				finally {
					// closeQuietly covers the exception path, and calling it again after the
					// successful close above has no further effect on the writer.
					IOUtils.closeQuietly(out);
				}
			}
		} else {
			ret = "No Log to write";
		}
		return ret;
	}

	@Override
	public long getPreferredLeaseInterval() {
		return -1;
	}

	@Override
	public int getProcessPriority() {
		// The priority is fixed at 1, and the setter below ignores its argument.
		return 1;
	}

	@Override
	public void setProcessPriority(int processPriority) {
	}

	@Override
	public void runMe(boolean mustRegisterThread) {
		contentLogger.debug("Project backup starting Project={}", new Object[]{projectAlias});
		// Only a thread registered here is unregistered in the finally block. When running in the
		// caller's thread, only its requestor is set and the caller's registration is kept.
		if(mustRegisterThread) {
			ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.SCHEDULABLE, getIoletSession());
		} else {
			// we are running in the caller's thread
			ThreadCenter.getInstance().getThreadInfo().setRequestor(getIoletSession());
		}	
		// set default values
		String backupMode = DEFAULT_BACKUP_MODE;
		// The default directory is looked up when the job runs.
		String backupDir  = getDefaultBackupDir();
		String backupStatus = DEFAULT_BACKUP_STATUS;
		String lockProject = DEFAULT_LOCK;
		String backupArchive = DEFAULT_ARCHIVE_BACKUP;

		try {
			// get real values
			if (getExtraParameters() != null) {
				if (getExtraParameters().containsKey(BACKUP_MODE)) {
					backupMode = (String) getExtraParameters().get(BACKUP_MODE);
				}
				if (getExtraParameters().containsKey(BACKUP_DIR)) {
					backupDir = (String) getExtraParameters().get(BACKUP_DIR);
				}
				if (getExtraParameters().containsKey(BACKUP_STATUS)) {
					backupStatus = (String) getExtraParameters().get(BACKUP_STATUS);
				}
				if (getExtraParameters().containsKey(LOCK_PROJECT)) {
					lockProject = (String) getExtraParameters().get(LOCK_PROJECT);
				}
				if (getExtraParameters().containsKey(BACKUP_ARCHIVE)) {
					backupArchive = (String) getExtraParameters().get(BACKUP_ARCHIVE);
				}
			}
			// The guard skips building the text when debug output is off.
			if (contentLogger.isDebugEnabled()) {
				String text = "Backup params (from call parameters): prjid=" +
											projectAlias + 
											", backup mode=" + backupMode + 
						                    ", backup dir=" + backupDir +
											", backupStatus=" + backupStatus +
											", lock project=" + lockProject + 
											", backup archive=" + backupArchive;
				contentLogger.debug("{}", new Object[] { text } );
			}

			// everything ready, call API 
			IoletRequestImpl request =
				new IoletRequestImpl(IoletCache.IoletAlias.XPROJECT, 
                                     "BackupProject", 
                                     null);
			request.setParameter("name", projectAlias);
			request.setParameter("txBackupMode", backupMode);
			request.setParameter("txProjectBackupDir", backupDir);
			request.setParameter("txProjectBackupStatus", backupStatus);
			request.setParameter("txLockProject", lockProject);
			request.setParameter("txProjectBackupArchive", backupArchive);
			IoletResponseImpl response = getIoletSession().handleRequest(request);
			// A message reply is logged only when info logging is on, and any other reply is
			// ignored.
			if (response.isMessage() && contentLogger.isInfoEnabled()) {
				Message msg = (Message)response.getValue();
				String text = msg.getText();
				contentLogger.info("Project Backup for project={} has conditions {}", new Object[]{ projectAlias, text });
			}
		} catch(Exception e) {
			contentLogger.info("Unexpected exception thrown for Project Backup, project={}", e, new Object[]{ projectAlias } );
		} finally {
			contentLogger.debug("Project Backup completed Project={}", new Object[]{projectAlias});
			if(mustRegisterThread) {
				ThreadCenter.getInstance().unregisterThread();
			}
		}
	}

	@Override
	public void run() {
		runMe(true);
	}

	@Override
	public void setTerminationPriority(int priority) {
	}

	@Override
	public int getTerminationPriority() {
		return Integer.MIN_VALUE;
	}

	/**
	 * Two backup processes compare by the difference of their process priorities, which is 0 with
	 * the fixed value of 1 here. For another IAsynchronousProcess the other's termination priority
	 * is compared with this one's Integer.MIN_VALUE, so an other at 5 gives 1 and this job sorts
	 * after it. Anything else gives -1.
	 */
	@Override
	public int compareTo(Object o) {
		int compValue = -1;
		if (o instanceof ProjectBackupProcess) {
			ProjectBackupProcess process = (ProjectBackupProcess)o;
			compValue = this.getProcessPriority() - process.getProcessPriority();
		} else { 
			if (o instanceof IAsynchronousProcess) {
				IAsynchronousProcess process = (IAsynchronousProcess)o;
				compValue = Integer.compare(process.getTerminationPriority(), this.getTerminationPriority());
			}
		}
		return compValue;
	}
	
	public static String getDefaultBackupDir()
	{
		return FileNames.getBackupDir();
	}
	
	
	@Override
	public String[][] getJobSelectAdditionalParameters() {
		// The first five rows list the parameter names under call.parameters, and the last five
		// pair each name with its default. Both halves must match the keys read in runMe.
		String result[][] = {{"call.parameters", BACKUP_MODE},
		                     {"call.parameters", BACKUP_DIR},
		                     {"call.parameters", BACKUP_STATUS},
		                     {"call.parameters", LOCK_PROJECT},
		                     {"call.parameters", BACKUP_ARCHIVE},
		                     {BACKUP_MODE,DEFAULT_BACKUP_MODE},
		                     {BACKUP_DIR,getDefaultBackupDir()},
		                     {BACKUP_STATUS,DEFAULT_BACKUP_STATUS},
		                     {LOCK_PROJECT,DEFAULT_LOCK},
		                     {BACKUP_ARCHIVE,DEFAULT_ARCHIVE_BACKUP}};
		return result;
	}

	@Override
	public ValueChoiceProvider getValueChoiceProvider() {
		return new ProjectBackupValueChoiceProvider();
	}

	private static class ProjectBackupValueChoiceProvider extends
			ValueChoiceProviderAdaptor {
		private static final long serialVersionUID = 4250244650421474106L;

		@Override
		public String[][] getChoiceList(AttributeEditorAdapter callingWeblet, WebletSession session,
				WebletRequestImpl weblet, String valueField,
				Attribute itemAttr) throws Exception {
			CisResourceBundle rsrc = session.getResourceBundle();
			// A field name not handled below gets the empty choice table.
			String[][] ret = EMPTY_D_ARRAY;
			// Each row holds a value and its localized short help, here online, which is the
			// default, and offline.
			if (BACKUP_MODE.equals(valueField)) {
				ret = new String[2][2];
				ret[0][0] = DEFAULT_BACKUP_MODE;
				ret[0][1] = rsrc.get("lblOnlineModeShortHelp");
				ret[1][0] = "offline";
				ret[1][1] = rsrc.get("lblOfflineModeShortHelp");
			}
			else if (LOCK_PROJECT.equals(valueField) ||
					 BACKUP_ARCHIVE.equals(valueField)) {
				// The lock and archive flags share the ready-made true/false choice table.
				return TRUE_FALSE;
			}
			else if (BACKUP_STATUS.equals(valueField)) {
				// The backup status offers three values, with the default timestamp listed last.
				ret = new String[3][2];
				ret[0][0] = "nooverwrite";
				ret[0][1] = rsrc.get("lblNooverwriteStatusShortHelp");
				ret[1][0] = "overwrite";
				ret[1][1] = rsrc.get("lblOverwriteStatusShortHelp");
				ret[2][0] = DEFAULT_BACKUP_STATUS;
				ret[2][1] = rsrc.get("lblTimestampStatusShortHelp");				
			}
			return ret;
		}

		@Override
		public String getParameterNameHelpID() {
			return "PT0009NH";
		}

		@Override
		public String getParameterValueHelpID() {
			return "PT0009VH";
		}

		@Override
		public String[] getLocalizedHeaders(WebletSession session,
				String valueField) {
			CisResourceBundle rsrc = session.getResourceBundle();
			// Fields whose choice rows carry a help text get two headers, the two boolean flags
			// get one, and an unknown field gets the empty array.
			String[] ret = EMPTY_ARRAY;
			if (BACKUP_MODE.equals(valueField)) {
				ret = new String[2];
				ret[0] = rsrc.get("hdrBackupMode");
				ret[1] = rsrc.get("hdrBackupModeShortHelp");
			} else if (BACKUP_ARCHIVE.equals(valueField)) {
				ret = new String[1];
				ret[0] = rsrc.get("hdrBackupArchive");
			} else if (LOCK_PROJECT.equals(valueField)) {
				ret = new String[1];
				ret[0] = rsrc.get("hdrLockProject");
			} else if (BACKUP_STATUS.equals(valueField)) {
				ret = new String[2];
				ret[0] = rsrc.get("hdrBackupStatusMode");
				ret[1] = rsrc.get("hdrBackupStatusModeShortHelp");
			}
			return ret;
		}
	}
}
