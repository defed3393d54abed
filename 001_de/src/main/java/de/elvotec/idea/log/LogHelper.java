package de.elvotec.idea.log;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.base.IdeaException;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.logging.LoggingServiceConfigurationService;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.logging.model.LoggerConfiguration;

import java.util.List;

/**
 *         helper for log
 * 
 */
@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LogHelper {

	/**
	 * Tries to extract nested data out of
	 * de.elvotec.idea.bb.base.IdeaException instances. returns null in any other
	 * case
	 * 
	 * @param ex
	 *            the possibly nested exception
	 * @param sb
	 *            an optional StringBuilder. If not null, the error code (if
	 *            present) is added to the sb.
	 * @return the nested data or null
	 */
	public static Object getWrappedDetail(Throwable ex, StringBuilder sb) {
		Object detail = null;
		if (ex instanceof IdeaException) {
			if (sb != null) {
				// The code is appended with no separator, so callers add their own delimiters.
				sb.append("code=").append(((IdeaException) ex).getCode());
			}
			detail = ((IdeaException) ex).getDetail();
		}
		return detail;
	}

	public static String getDisplayName(String loggerName) {
		return "hflLog_" + StringUtils.toLowerCase(loggerName);
	}

	public static DisplayLoggerHelper forceDisplayLoggerHelper(WebletSession session, boolean isTopics) {
		// One helper is cached per session. After the first call, isTopics is ignored and
		// whichever mode created the helper stays in use for the whole session.
		DisplayLoggerHelper displayLoggerHelper = (DisplayLoggerHelper) session.getValue("session_display_logger_helper");
		if (displayLoggerHelper == null) {
			// Topics mode passes a null configuration, which makes the helper list only external
			// loggers at WARN.
			displayLoggerHelper = new DisplayLoggerHelper(session, isTopics ? null : LoggerFactory.getConfiguration());
			session.putValue("session_display_logger_helper", displayLoggerHelper);
		}
		return displayLoggerHelper;
	}

	/**
	 * This will check if new Level is larger as current Level. This method
	 * prevents comparison fault from enum.ordinal of Level.
	 * 
	 * @param newLevel
	 *            first Level to check
	 * @param currentLevel
	 *            current Level to check
	 * @return true if newLevel is larger as currentLevel
	 */
	public static boolean isNewLevelLarger(String newLevel, String currentLevel) {
		// Unparsable names map to null. An invalid new level is never larger, and a valid new
		// level always beats an invalid current one.
		Level firstLevel = EnumHelper.valueOf(Level.class, newLevel, null);
		Level secondLevel = EnumHelper.valueOf(Level.class, currentLevel, null);
		if (firstLevel == null) {
			return false;
		} else if (secondLevel == null) {
			return true;
		} else {
			// Ordering follows the declaration order of the Level constants.
			return firstLevel.ordinal() > secondLevel.ordinal();
		}
	}

	/**
	 * Unknown or null topic names return null, so callers must check the result.
	 */
	public static String[][] getStandardTopicsConfiguration(String topicsName) {

		if ("BaseLogging".equals(topicsName)) {
			return LogTopicConstants.BASE_LOGTOPIC_STR;
		} else if ("Authentication".equals(topicsName)) {
			return LogTopicConstants.AUTHENTICATION_LOGTOPIC_STR;
		} else if ("ContentDelivery".equals(topicsName)) {
			return LogTopicConstants.CONTENT_DELIVERY_LOGTOPIC_STR;
		} else if ("Caching".equals(topicsName)) {
			return LogTopicConstants.CACHE_LOGTOPIC_STR;
		} else if ("DirectoryServices".equals(topicsName)) {
			return LogTopicConstants.DIRECTORYSERVICE_LOGTOPIC_STR;
		} else if ("User".equals(topicsName)) {
			return LogTopicConstants.USER_LOGTOPIC_STR;
		} else if ("SearchEngine".equals(topicsName)) {
			return LogTopicConstants.SEARCHENGINE_LOGTOPIC_STR;
		} else if ("AsynchronousJobs".equals(topicsName)) {
			return LogTopicConstants.ASYNCH_JOBS_LOGTOPIC_STR;
		} else if ("LiveServerRepositories".equals(topicsName)) {
			return LogTopicConstants.LIVESERVER_REPOSITORIES_LOGTOPIC_STR;
		} else if ("LiveServerWebServices".equals(topicsName)) {
			return LogTopicConstants.WEBSERVICES_LOGTOPIC_STR;
		} else if ("ApplicationPortal".equals(topicsName)) {
			return LogTopicConstants.APPLICATIONPORTAL_LOGTOPIC_STR;
		}

		return (String[][]) null;
	}

	public static List<LoggerConfiguration> getDefaultLoggerConfiguration() {

		// The discovered service is used without a null check, so it must be registered before
		// this is called.
		LoggingServiceConfigurationService service = Startup.getDiscoverSingleton()
				.get(LoggingServiceConfigurationService.class);

		return service.getDefaultLoggerConfiguration();
	}

}
