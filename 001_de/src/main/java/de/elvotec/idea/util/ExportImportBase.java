/*
 * Shared base for export and import runs. Messages go to an optional report and to the first
 * process info of the session, which collects report lines, error lines and the current progress
 * detail. Callers use the setters to supply the report, zip handlers, session, export definition
 * and flags before the work starts. A content-file counter decides when files must move into a new
 * numbered subdirectory, and a free-memory check logs heap figures when free memory runs low.
 */
package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.db.ExportContentDefinition;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.staging.ImexReport;
import de.elvotec.logging.model.Level;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.OutputHandler;

@RevisionInfo(revision = "$Revision: 64986 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ExportImportBase {

	/**
	 * When no report is set, messages reach only the process info, and ERROR or FATAL lines then
	 * go to its error report.
	 */
	protected ImexReport report = null;
	protected OutputHandler zipOutputHandler = null;
	protected InputHandler zipInputHandler = null;
	protected String projectTransportPath = null;
	protected IoletSession session;

	protected ExportContentDefinition exportDefinition;
	protected boolean finalOnly = false;
	protected long timestamp = 0;
	protected String imexInfoGuidString = null;

	protected static final int TRY_AGAIN_LOOPS = 3;
	protected static final int TRY_AGAIN_WAIT = 500;
	protected boolean tryingAgainMode = false;
	private String dbAlias;

	/**
	 * 1,048,576 bytes; minMemory compares the free heap against this value.
	 */
	public static final long MEMORY_1MB = 1024*1024;

	public final static String ANALYSE_MANAGER = "de.elvotec.idea.bb.db.managers.AnalyseManager";

	// Datenträger-Organisation fuer die *.dat Dateien:
	// max. Anzahl Dateien eines Verzeichnisses (Default 10000),
	// danach Unterverzeichnisse c7d_1, c7d_2, usw.
	protected int CONTENT_COUNTER_MAX = 10000;
	/**
	 * Counts the files written to the current directory; incrCounter raises it and getSubDirPath
	 * resets it to 0 when it reaches CONTENT_COUNTER_MAX.
	 */
	protected int CONTENT_COUNTER = 0;
	/**
	 * Number of the most recent subdirectory; its name is "c7d_" followed by this number.
	 */
	protected int CONTENT_SUBDIR_COUNTER = 0;
	protected String CONTENT_SUBDIR_NAME = "";
	
	/**
	 * Read by initContentCounterMax, which falls back to 10000 when the property is not set.
	 */
	public static final String SYSPROP_MAXCOUNTER = "reddot.os.directory.maxfiles";

	public final void print(Level aLevel, String aString) {
		print(aLevel, aString, true);
	}
	
	/**
	 * Writes to the report (if any) before the process info; addToProgress decides whether the
	 * line also becomes the progress detail.
	 */
	public final void print(Level aLevel, String aString, boolean addToProgress) {
		if (this.report != null) this.report.print(aLevel, aString);
		addToProcInfo(aLevel, aString, addToProgress);
	}
	
	/**
	 * Does nothing without a session or without a first process info, so messages then reach only
	 * the report.
	 */
	private void addToProcInfo(Level aLevel, String line, boolean addToProgress) {
		if (this.session != null) {
			ProcessInfo procInfo = this.session.getFirstProcessInfo();
			if (procInfo != null) {
				// For example, an ERROR line goes to addToErrorReport only when report is null;
				// with a report set, every level goes to addToReport.
				if (this.report == null) {
					// Without report, errors go to the error report
					if (Level.ERROR == aLevel || Level.FATAL == aLevel) {
						procInfo.addToErrorReport(line);
					} else {
						procInfo.addToReport(line);
					}
				} else {
					procInfo.addToReport(line);
				}
				if (addToProgress) {
					procInfo.setProgressDetail(line);
				}
			}
		}
	}
	
	public final void println(Level aLevel, String aString) {
		println(aLevel, aString, true);
	}	

	public final void println(Level aLevel, String aString, boolean addToProgress) {
		if (this.report != null) this.report.println(aLevel, aString);
		addToProcInfo(aLevel, aString, addToProgress);
	}	

	public final void setReport(ImexReport aReport) {
		this.report = aReport;
	}

	public final void setZipOutputHandler(OutputHandler handler) {
		this.zipOutputHandler = handler;
	}
	
	public final OutputHandler getZipOutputHandler() {
		return this.zipOutputHandler;
	}
	
	public final void setZipInputHandler(InputHandler handler) {
		this.zipInputHandler = handler;
	}
	
	public final InputHandler getZipInputHandler() {
		return this.zipInputHandler;
	}

	public void setProjectTransportPath(String aProjectTransportPath) {
		this.projectTransportPath = aProjectTransportPath;
	}

	public String getProjectTransportPath() {
		return this.projectTransportPath;
	}

	public final void setExportCntDef(ExportContentDefinition aExportDefinition) {
		this.exportDefinition = aExportDefinition;
	}


	public final void setFinalOnly(boolean aFinalOnly) {
		this.finalOnly = aFinalOnly;
	}
	
	/**
	 * Empty here; subclasses may override it because it is public and not final.
	 */
	public void setOverwriteImportedRepositoryWithDefault(boolean overwriteImportedRepositoryWithDefault) {
	}

	public final void setTimestamp(long aTimestamp) {
		this.timestamp = aTimestamp;
	}

	public final void setImexInfoGuidString(String aGuidString) {
		this.imexInfoGuidString = aGuidString;
	}

	public final void setTryingAgainMode(boolean aFlag) {
		this.tryingAgainMode = aFlag;
	}
	
	public final void setSession(IoletSession aSession) {
		this.session = aSession;
	}
	
	/**
	 * freeMemory covers only the heap allocated so far, not the maximum heap, so this can return
	 * true while the JVM could still grow.
	 */
	public final boolean minMemory() {
		long free = Runtime.getRuntime().freeMemory();
		if (free < MEMORY_1MB) {
			memory("memory");
			return true;
		}
		return false;
	}

	/**
	 * Integer division truncates, e.g. 1,536 bytes of free memory shows as 1 kB; a blank TRACE
	 * line goes before the figures.
	 */
	public final void memory(String message){
		Runtime rt = Runtime.getRuntime();
		long freeKb = rt.freeMemory() / 1024;
		long totalKb = rt.totalMemory() / 1024;
		println(Level.TRACE, "");
		println(Level.TRACE, message + ": total memory " + totalKb + " kB, free memory " + freeKb + " kB");
	}
	
	protected final void incObjects() {
		if (this.report != null) this.report.incObjects();
	}

	
	/**
	 * Liefert den Pfad zurueck. Ist CONTENT_COUNTER_MAX erreicht, wird der Zaehler
	 * zurueckgesetzt und der Pfad des naechsten Unterverzeichnisses c7d_<n> geliefert.
	 */
	public final String getSubDirPath(String contentPath) {
		// Callers must call incrCounter once for each file they write, or the switch never
		// happens.
		String dir = null;
		// Example: with a maximum of 3 and a counter of 3, the counter drops to 0, the
		// subdirectory counter becomes 1, and the result is contentPath + "/c7d_1".
		if (this.CONTENT_COUNTER >= this.CONTENT_COUNTER_MAX) {
			this.CONTENT_COUNTER = 0;
			this.CONTENT_SUBDIR_COUNTER++;
			this.CONTENT_SUBDIR_NAME = "c7d_" + this.CONTENT_SUBDIR_COUNTER;
			dir = contentPath + "/" + CONTENT_SUBDIR_NAME;
		} else {
			// Below the maximum the base path is returned unchanged, without CONTENT_SUBDIR_NAME
			// appended.
			dir = contentPath;
		}
		return dir;
	}

	public final void incrCounter() {
		this.CONTENT_COUNTER ++;
	}

	/**
	 * Puts the counter state back to its starting values, so numbering begins again at c7d_1 on
	 * the next switch.
	 */
	public final void resetCounterParameters() {
		this.CONTENT_COUNTER = 0;
		this.CONTENT_SUBDIR_COUNTER = 0;
		this.CONTENT_SUBDIR_NAME = "";
	}
	
	/**
	 * Overrides the field's starting value of 10000, so it has to run before counting begins to
	 * take effect.
	 */
	public final void initContentCounterMax() {
		this.CONTENT_COUNTER_MAX = SysProp.getInteger(SYSPROP_MAXCOUNTER, 10000);
	}

	public String getDbAlias() {
		return dbAlias;
	}

	public void setDbAlias(String dbAlias) {
		this.dbAlias = dbAlias;
	}
}
