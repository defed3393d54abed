/*
 * Re-exports a subset of the LoggerConstants ids under the same names, so code using either class
 * logs to the same category object. The four ids declared at the end are created here with new
 * LoggerId and do not go through LoggerConstants' private registration, so
 * LoggerConstants.values() does not list them.
 */
package de.elvotec.liveserver.logging;

import de.elvotec.logging.model.LoggerId;

/**
 * The logging categories under their older names; the same ids as in {@link LoggerConstants},
 * plus a few categories of their own.
 */
public final class BasicLoggerConstants {

	/**
	 * Each alias holds the very same LoggerId object as LoggerConstants, not a copy with the same
	 * name; reading any of them first initializes LoggerConstants.
	 */
	public static final LoggerId ACCESS_LOG = LoggerConstants.ACCESS_LOG;
	public static final LoggerId ATTRIBUTE_DECLARATION = LoggerConstants.ATTRIBUTE_DECLARATION;
	public static final LoggerId AXIS_LOGGING = LoggerConstants.AXIS_LOGGING;
	public static final LoggerId BLOB_CACHE = LoggerConstants.BLOB_CACHE;
	public static final LoggerId CLUSTERING = LoggerConstants.CLUSTERING;
	public static final LoggerId CONTENT = LoggerConstants.CONTENT;
	public static final LoggerId COOKIES = LoggerConstants.COOKIES;
	public static final LoggerId EVENT = LoggerConstants.EVENT;
	public static final LoggerId EXCEPTION = LoggerConstants.EXCEPTION;
	public static final LoggerId EXCHANGE_REQUEST = LoggerConstants.EXCHANGE_REQUEST;
	public static final LoggerId EXTENSIONPOINTS = LoggerConstants.EXTENSIONPOINTS;
	public static final LoggerId EXTERNAL_PROCESSING = LoggerConstants.EXTERNAL_PROCESSING;
	public static final LoggerId FRAMEWORK = LoggerConstants.FRAMEWORK;
	public static final LoggerId FULLTEXTSEARCH = LoggerConstants.FULLTEXTSEARCH;
	public static final LoggerId HOTDEPLOYMENT = LoggerConstants.HOTDEPLOYMENT;
	public static final LoggerId LOCK_MANAGEMENT = LoggerConstants.LOCK_MANAGEMENT;
	public static final LoggerId LOG = LoggerConstants.LOG;
	public static final LoggerId LOGGING = LoggerConstants.LOGGING;
	public static final LoggerId NOT_SPECIFIED = LoggerConstants.NOT_SPECIFIED;
	public static final LoggerId PORTAL_APPLICATION = LoggerConstants.PORTAL_APPLICATION;
	public static final LoggerId PROJECT_MANAGEMENT = LoggerConstants.PROJECT_MANAGEMENT;
	public static final LoggerId REQUEST_DETAILS = LoggerConstants.REQUEST_DETAILS;
	public static final LoggerId SESSION = LoggerConstants.SESSION;
	public static final LoggerId SYSTEM_CONFIGURATION = LoggerConstants.SYSTEM_CONFIGURATION;
	public static final LoggerId TAGGING = LoggerConstants.TAGGING;
	public static final LoggerId TRACK = LoggerConstants.TRACK;
	public static final LoggerId USER = LoggerConstants.USER;
	public static final LoggerId WEBSERVICES = LoggerConstants.WEBSERVICES;
	/**
	 * These four ids exist only in this class; their names appear nowhere in LoggerConstants.
	 */
	public static final LoggerId CRYPTOGRAPHY = new LoggerId("CRYPTOGRAPHY");
	public static final LoggerId SUBSCRIPTION = new LoggerId("SUBSCRIPTION");
	public static final LoggerId TEMPLATE = new LoggerId("TEMPLATE");
	public static final LoggerId VALIDATIONSERVICE = new LoggerId("VALIDATIONSERVICE");

	/**
	 * Constants only; no instances.
	 */
	private BasicLoggerConstants() {
	}
}
