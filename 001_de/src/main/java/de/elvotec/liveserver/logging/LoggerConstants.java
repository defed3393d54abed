/*
 * Defines the program's logging categories as LoggerId constants, each created and registered
 * during class initialisation through id(). Registration puts every id into an insertion-ordered
 * map, so values() can report them all in the order they are declared. Field initialisers run from
 * top to bottom, so the map must be initialised before the first constant and UNMODIFIABLE_LOGGER
 * must come after the ids it reads. Other classes take their loggers from these ids, as
 * InlineFunctionUtils does with INLINE_NOTATION, and BasicLoggerConstants re-exports many of the
 * same objects.
 */
package de.elvotec.liveserver.logging;

import de.elvotec.logging.model.LoggerId;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The logging categories (logger ids) of the program. The name of each id is the name of its
 * constant; its level is set by "reddot.logging.category.NAME.level" (NAME in lower case).
 */
public final class LoggerConstants {

	/**
	 * Declared before every constant because static initialisers run in text order; placed after
	 * them, id() would find this map still null and fail during class initialisation. A
	 * LinkedHashMap keeps insertion order, which values() relies on.
	 */
	private static final Map<String, LoggerId> ALL = new LinkedHashMap<>();

	/**
	 * Each constant's name equals its field name, so a category can be found both by field and by
	 * string.
	 */
	public static final LoggerId ACCESS_LOG = id("ACCESS_LOG");
	public static final LoggerId APPLICATION_SERVER = id("APPLICATION_SERVER");
	public static final LoggerId ASYNCHRONOUS_PROCESSING = id("ASYNCHRONOUS_PROCESSING");
	public static final LoggerId ATTRIBUTES = id("ATTRIBUTES");
	public static final LoggerId ATTRIBUTE_DECLARATION = id("ATTRIBUTE_DECLARATION");
	public static final LoggerId ATTRIBUTE_RULES = id("ATTRIBUTE_RULES");
	/**
	 * AXIS2_LOGGING and AXIS_LOGGING are separate ids with separate names, not aliases of each
	 * other.
	 */
	public static final LoggerId AXIS2_LOGGING = id("AXIS2_LOGGING");
	public static final LoggerId AXIS_LOGGING = id("AXIS_LOGGING");
	public static final LoggerId BLOB_CACHE = id("BLOB_CACHE");
	public static final LoggerId CACHE_MANAGEMENT = id("CACHE_MANAGEMENT");
	public static final LoggerId CLUSTERING = id("CLUSTERING");
	public static final LoggerId CONSTRAINTEXPRESSIONCACHE = id("CONSTRAINTEXPRESSIONCACHE");
	public static final LoggerId CONTENT = id("CONTENT");
	public static final LoggerId CONTENTREPOSITORIES = id("CONTENTREPOSITORIES");
	public static final LoggerId CONTENT_DEFINITION = id("CONTENT_DEFINITION");
	public static final LoggerId CONTENT_GROUP = id("CONTENT_GROUP");
	public static final LoggerId COOKIES = id("COOKIES");
	public static final LoggerId COVERAGE = id("COVERAGE");
	public static final LoggerId CUSTOMER = id("CUSTOMER");
	public static final LoggerId DATABASE = id("DATABASE");
	public static final LoggerId DATABASESTATISTICS = id("DATABASESTATISTICS");
	public static final LoggerId DATABASETRANSACTIONS = id("DATABASETRANSACTIONS");
	public static final LoggerId DIRECTORY_SERVICES = id("DIRECTORY_SERVICES");
	public static final LoggerId DOM_PROCESS = id("DOM_PROCESS");
	public static final LoggerId DYNAMENT_PROCESSING = id("DYNAMENT_PROCESSING");
	public static final LoggerId EVENT = id("EVENT");
	public static final LoggerId EXCEPTION = id("EXCEPTION");
	public static final LoggerId EXCHANGE_REQUEST = id("EXCHANGE_REQUEST");
	public static final LoggerId EXTENSIONPOINTS = id("EXTENSIONPOINTS");
	public static final LoggerId EXTERNAL_PROCESSING = id("EXTERNAL_PROCESSING");
	public static final LoggerId FILESYSTEM = id("FILESYSTEM");
	public static final LoggerId FRAMEWORK = id("FRAMEWORK");
	public static final LoggerId FULLTEXTSEARCH = id("FULLTEXTSEARCH");
	public static final LoggerId GUI = id("GUI");
	public static final LoggerId HOTDEPLOYMENT = id("HOTDEPLOYMENT");
	public static final LoggerId HTTPSERVICE = id("HTTPSERVICE");
	public static final LoggerId IMPORTCONTENT = id("IMPORTCONTENT");
	public static final LoggerId INITIATED_URLREQUESTS = id("INITIATED_URLREQUESTS");
	/**
	 * The category InlineFunctionUtils logs to when an inline function is unknown or fails.
	 */
	public static final LoggerId INLINE_NOTATION = id("INLINE_NOTATION");
	public static final LoggerId JAF_SIMPLE = id("JAF_SIMPLE");
	public static final LoggerId KEYWORDS = id("KEYWORDS");
	public static final LoggerId LOAD_BALANCING = id("LOAD_BALANCING");
	public static final LoggerId LOCK_MANAGEMENT = id("LOCK_MANAGEMENT");
	public static final LoggerId LOG = id("LOG");
	public static final LoggerId LOGGING = id("LOGGING");
	public static final LoggerId MEMORY_INTROSPECTION = id("MEMORY_INTROSPECTION");
	public static final LoggerId MESSAGE_SERVICES = id("MESSAGE_SERVICES");
	public static final LoggerId MONITORING = id("MONITORING");
	public static final LoggerId NEWS = id("NEWS");
	/**
	 * NOT_SPECIFIED and UNSPECIFIED, declared further down, are two distinct ids;
	 * BasicLoggerConstants re-exports only NOT_SPECIFIED.
	 */
	public static final LoggerId NOT_SPECIFIED = id("NOT_SPECIFIED");
	public static final LoggerId ONS_CACHE = id("ONS_CACHE");
	public static final LoggerId OR_MAPPER_LOGGING = id("OR_MAPPER_LOGGING");
	public static final LoggerId PORTALMANAGERINTERFACE = id("PORTALMANAGERINTERFACE");
	public static final LoggerId PORTAL_APPLICATION = id("PORTAL_APPLICATION");
	public static final LoggerId PORTLET = id("PORTLET");
	public static final LoggerId PROJECT_MANAGEMENT = id("PROJECT_MANAGEMENT");
	public static final LoggerId QUERY = id("QUERY");
	public static final LoggerId RDEPORTLET = id("RDEPORTLET");
	public static final LoggerId RELATIONAL_DATABASES = id("RELATIONAL_DATABASES");
	public static final LoggerId RENDERED_SITE_CACHE = id("RENDERED_SITE_CACHE");
	public static final LoggerId REPLICATE = id("REPLICATE");
	public static final LoggerId REQUEST_DETAILS = id("REQUEST_DETAILS");
	public static final LoggerId RESOURCE_BUNDLES = id("RESOURCE_BUNDLES");
	/**
	 * One of the two ids listed in UNMODIFIABLE_LOGGER, together with ACCESS_LOG.
	 */
	public static final LoggerId RESPONSE_TIMER = id("RESPONSE_TIMER");
	public static final LoggerId RIGHTS = id("RIGHTS");
	public static final LoggerId SEARCHINDEXANALYSE = id("SEARCHINDEXANALYSE");
	public static final LoggerId SECURITY = id("SECURITY");
	public static final LoggerId SERVICESERVER = id("SERVICESERVER");
	public static final LoggerId SESSION = id("SESSION");
	public static final LoggerId SSOAUTHENTICATION = id("SSOAUTHENTICATION");
	public static final LoggerId SYNCHRONIZE_THREADS = id("SYNCHRONIZE_THREADS");
	public static final LoggerId SYSTEM_CONFIGURATION = id("SYSTEM_CONFIGURATION");
	public static final LoggerId SYSTEM_ENVIRONMENT = id("SYSTEM_ENVIRONMENT");
	public static final LoggerId SYSTEM_IMEX = id("SYSTEM_IMEX");
	public static final LoggerId TAGGING = id("TAGGING");
	public static final LoggerId TARGETDM = id("TARGETDM");
	public static final LoggerId TASK = id("TASK");
	public static final LoggerId TRACK = id("TRACK");
	public static final LoggerId TRANSPORT_PACKAGES = id("TRANSPORT_PACKAGES");
	public static final LoggerId UNSPECIFIED = id("UNSPECIFIED");
	public static final LoggerId USER = id("USER");
	public static final LoggerId USER_IMEX = id("USER_IMEX");
	public static final LoggerId VIGNETTESERVICE = id("VIGNETTESERVICE");
	public static final LoggerId WEBSERVICES = id("WEBSERVICES");
	public static final LoggerId WEB_COMPONENTS = id("WEB_COMPONENTS");
	public static final LoggerId XML_XSL = id("XML_XSL");
	/**
	 * Last id registered, so it is the last element of values().
	 */
	public static final LoggerId XPATH = id("XPATH");

	/**
	 * Names of the loggers whose level is not changed by log topics or the logger dialog.
	 */
	public static final Set<String> UNMODIFIABLE_LOGGER = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			ACCESS_LOG.getName(), RESPONSE_TIMER.getName())));

	/**
	 * Constants only; no instances.
	 */
	private LoggerConstants() {
	}

	/**
	 * Creates the id and records it under its name in one step, so no constant can be missed by
	 * values(). A second call with the same name would replace the earlier id in the map while
	 * keeping its position, so values() would return only the later one.
	 */
	private static LoggerId id(String name) {
		LoggerId loggerId = new LoggerId(name);
		ALL.put(name, loggerId);
		return loggerId;
	}

	/**
	 * @return all logger ids of the program, in declaration order
	 */
	public static Collection<LoggerId> values() {
		// Returns a read-only view of the map's values rather than a copy; callers cannot add or
		// remove ids, and the view lists every id created through id(), but not the ones
		// BasicLoggerConstants creates itself.
		return Collections.unmodifiableCollection(ALL.values());
	}
}
