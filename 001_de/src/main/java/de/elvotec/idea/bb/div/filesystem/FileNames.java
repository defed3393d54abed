package de.elvotec.idea.bb.div.filesystem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The directories of the installation. The web application directory and the writable area
 * are set once at startup ({@link #init(File, File)}); without that the system properties
 * {@value #SYSPROP_WEBAPPDIR} and {@value #SYSPROP_WRITABLEAREA} are used. The writable area
 * has the layout of WEB-INF (conf, var, logs, share), so an installation without a separate
 * writable area uses WEB-INF itself.
 */
public final class FileNames {

	/**
	 * The system properties are read on every call, so they only matter while init has not set a
	 * value.
	 */
	public static final String SYSPROP_WEBAPPDIR = "reddot.webapp.dir";
	public static final String SYSPROP_WRITABLEAREA = "reddot.basedir";

	/** The list of supported encodings, relative to the var directory. */
	public static final String SUPPORTEDENCODINGS_DEFAULTPATH = "supportedencodings.txt";

	/** The DTD with the character entities of XML documents, relative to the writable area. */
	public static final String XMLDOCUMENTTYPE_DEFAULTPATH = "conf/xmldocumenttype.dtd";

	/**
	 * Volatile so paths set by init at startup are seen by every thread without locking.
	 */
	private static volatile File webAppBaseDir;
	private static volatile File writableArea;

	private FileNames() {
	}

	/**
	 * Sets the base directories; called once at startup.
	 *
	 * @param aWebAppBaseDir the root directory of the web application
	 * @param aWritableArea the writable area, null for WEB-INF
	 */
	public static void init(File aWebAppBaseDir, File aWritableArea) {
		webAppBaseDir = aWebAppBaseDir;
		writableArea = aWritableArea;
	}

	public static File getWebAppBaseDir() {
		// The field is read once into a local so a concurrent init cannot change the value between
		// the null check and its use.
		File result = webAppBaseDir;
		if (result == null) {
			// Without init and without the property, the directory is the working directory, made
			// absolute by getAbsoluteFile.
			result = new File(System.getProperty(SYSPROP_WEBAPPDIR, "."));
		}
		return result.getAbsoluteFile();
	}

	public static File getWebInfDir() {
		return new File(getWebAppBaseDir(), "WEB-INF");
	}

	public static File getLibDir() {
		return new File(getWebInfDir(), "lib");
	}

	public static File getWritableArea() {
		File result = writableArea;
		if (result == null) {
			String prop = System.getProperty(SYSPROP_WRITABLEAREA);
			// An empty property counts as unset and falls back to WEB-INF, like a null writable
			// area passed to init.
			result = prop != null && prop.length() > 0 ? new File(prop) : getWebInfDir();
		}
		return result.getAbsoluteFile();
	}

	public static File getConfDir() {
		return new File(getWritableArea(), "conf");
	}

	public static File getStartupConf() {
		return new File(getConfDir(), "startup.conf");
	}

	public static File getVarDir() {
		return new File(getWritableArea(), "var");
	}

	public static File getShareDir() {
		return new File(getWritableArea(), "share");
	}

	public static File getLogDir() {
		return mkdirs(new File(getWritableArea(), "logs"));
	}

	/**
	 * @return the log directory of the current day (logs/yyyyMMdd), created if missing
	 */
	public static File getDailyLogDir() {
		// The date is formatted anew on every call, so calls after midnight get the directory of
		// the new day.
		return mkdirs(new File(getLogDir(), new SimpleDateFormat("yyyyMMdd").format(new Date())));
	}

	public static File getTempDir() {
		return mkdirs(new File(getVarDir(), "tmp"));
	}

	public static File getBaseCacheDir() {
		return mkdirs(new File(getVarDir(), "cache"));
	}

	public static File getBackupDir() {
		return mkdirs(new File(getVarDir(), "backup"));
	}

	/**
	 * @param dbAlias the alias of the exported database
	 * @return the export directory of the database, created if missing
	 */
	public static File getSystemExportDir(String dbAlias) {
		// A null alias makes the File constructor throw NullPointerException.
		return mkdirs(new File(new File(getVarDir(), "export"), dbAlias));
	}

	/**
	 * Turns every backslash of a path into a slash, so that paths are written alike on all
	 * systems (e.g. into archives).
	 */
	public static String convertToConsistentNeutralFileSeparator(String path) {
		return path == null ? null : path.replace('\\', '/');
	}

	/**
	 * Returns the path whether or not it could be created; callers only notice a failure when they
	 * use it.
	 */
	private static File mkdirs(File dir) {
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}
}
