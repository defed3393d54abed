package de.elvotec.idea.log;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.logging.model.LoggerConfiguration;
import de.elvotec.logging.model.LoggerId;
import de.elvotec.logging.model.LoggerServiceConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A gui logger
 * <p/>
 * Handlingright:
 * all changes come from the gui
 * After save this bean changes to the point of view
 *
 */
@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DisplayLoggerHelper implements LogTopicConstants, Serializable {

	/**
	 * UID
	 */
	private static final long serialVersionUID = 1L;

	private LoggerServiceConfiguration loggerServiceConfiguration;
	private List<LoggerConfiguration> loggerConfigurationList;
	private Set<String> internalLoggerConfigurationName; // set of all internal loggers
	private Set<String> externalLoggerConfigurationName;
	private int sortMode;
	
	/**
	 * Constructor
	 * The logger configuration is based on point of view by init the same sets from the service loggerConfigurationList and internal loggerConfiguration
	 * 
	 * @param loggerServiceConfiguration   The Configuration 
	 */
	public DisplayLoggerHelper(WebletSession session, LoggerServiceConfiguration loggerServiceConfiguration) {
		this.loggerServiceConfiguration = loggerServiceConfiguration;
		if (loggerServiceConfiguration != null) {
			this.sortMode = 4;
			this.init(session);
		} else {
			// Without a service configuration (topics mode), only the external loggers are listed,
			// each at WARN, and sortMode stays 0. save() would then fail on the null service
			// configuration.
			this.createAllLoggerConfiguration();
		}
	}
	
	/**
	 * build and sort the logger configuration list from the service configuration
	 * @param session the weblet session
	 */
	private void init(WebletSession session) {
		this.internalLoggerConfigurationName = getInternalLoggerName();
		this.externalLoggerConfigurationName = new HashSet<>();
		this.loggerConfigurationList = new ArrayList<>();
		Iterator<LoggerConfiguration> iter = loggerServiceConfiguration.iterator();
		while (iter.hasNext()) {
			LoggerConfiguration loggerConfiguration = iter.next();
			String loggerName = loggerConfiguration.getLoggerId().getName();
			// Every configured name that is not internal is recorded as external, so
			// addExternalLoggerConfiguration will not add a second entry for it.
			if(!this.internalLoggerConfigurationName.contains(loggerName)) {
				this.externalLoggerConfigurationName.add(loggerName);
			}
			// Unmodifiable loggers are left out of the editable list, but their names still count
			// as known externals above. Entries are copied so edits stay off the service
			// configuration until save.
			if(!LoggerConstants.UNMODIFIABLE_LOGGER.contains(loggerConfiguration.getLoggerId().getName())) {
				this.loggerConfigurationList.add(new LoggerConfiguration(loggerConfiguration));
			}
		}
		
		// This must run after the loop, because it relies on externalLoggerConfigurationName being
		// complete.
		addExternalLoggerConfiguration();
		
		// sort
		boolean reverse = (this.sortMode % 2) == 1;
		Collections.sort(this.loggerConfigurationList, new LoggerConfigurationComparator(this.sortMode / 2, reverse, session.getGuiLocale(), this.internalLoggerConfigurationName, session.getResourceBundle()));
	}

	/**
	 * @return Returns the loggerServiceConfiguration.
	 */
	public LoggerServiceConfiguration getLoggerServiceConfiguration() {
		return loggerServiceConfiguration;
	}
	/**
	 * @return Returns the loggerConfiguration as iterator.
	 */
	public Iterator<LoggerConfiguration> getLoggerConfigurationListIterator() {
		return loggerConfigurationList.iterator();
	}

	/**
	 * @return getter for sortMode
	 */
	public int getSortMode() {
		return this.sortMode;
	}
	
	/**
	 * Update the loggerConfiguration list from the request.
	 * @param req The request
	 */
	public void updateLoggerConfigurationList(WebletSession session, DSWebletRequest req) {
		for (LoggerConfiguration loggerConfiguration : this.loggerConfigurationList) {
			String loggerName = loggerConfiguration.getLoggerId().getName();
			Level level = loggerConfiguration.getLevel();
			String reqLevelName = req.getParameter(loggerName);
			
			// get request logger from labels
			if (!BasicStringTool.isEmptyString(reqLevelName)) {
				// A null level marks an external logger that was not configured before. Choosing
				// any level in the request adds it, and an unknown level name falls back to WARN.
				if (level != null) { // already in configuration
					if (!reqLevelName.equals(level.name())) {
						loggerConfiguration.setLevel(EnumHelper.valueOf(Level.class, reqLevelName, Level.WARN));
					}
				} else { // to add to internal map
					loggerConfiguration.setLevel(EnumHelper.valueOf(Level.class, reqLevelName, Level.WARN));
				}
			}
		}
		// check sort mode
		sortLoggerList(session, req);
	}
	
	/**
	 * retrieve sort mode in request and sort list
	 */
	public void sortLoggerList(WebletSession session, DSWebletRequest req) {
		// check sort mode
		int sortMode = req.getParameterAsInt("idea.log.sort.category", -1);
		// A missing or negative parameter keeps the current order, and the list is only re-sorted
		// when the mode changes.
		if (sortMode > -1 && sortMode != this.sortMode) {
			this.sortMode = sortMode;
			boolean reverse = (sortMode % 2) == 1;
			Collections.sort(this.loggerConfigurationList, new LoggerConfigurationComparator(this.sortMode / 2, reverse, session.getGuiLocale(), this.internalLoggerConfigurationName, session.getResourceBundle()));
		}
	}
	
	/**
	 * compute the set of all internal logger name
	 * @return a set of logger name
	 */
	public static Set<String> getInternalLoggerName() {
		Set<String> set = new HashSet<>();
		Iterator<LoggerId> iter = LoggerConstants.values().iterator();
		while (iter.hasNext()) {
			LoggerId loggerId = iter.next();
			set.add(loggerId.getName());
		}
		return set;
	}
	
	
	/**
	 * compute the set of all external logger name
	 * @return a set of logger name
	 */
	private Set<String> getAllExternalLoggerName() {
		Set<String> allExternalName = new HashSet<>();
		Iterator<Logger> iter = LoggerFactory.loggers().iterator();
		while (iter.hasNext()) {
			Logger logger = iter.next();
			// Names are lowercased, so configured names must be lowercase to be recognised as
			// already present.
			String name = StringUtils.toLowerCase(logger.getName());
			if (isRelevant(name)) {
				allExternalName.add(name);
			}
		}
		return allExternalName;
	}

	private static final String[] excludeLoggers = { "de", "de.elvotec", "com", "net", "org", "root" };
	private static final String[] includeLoggers = { "com.artesia", "org.springframework", "org.jgroups", "httpclient" };
	private static final String[] baseLoggers = { "de.elvotec.liveserver", "org.apache", "de.elvotec.rdlsmodules", "com.weldero" }; // include sub logger

	static {
		// The binary searches in isRelevant need these arrays sorted, and the static block sorts
		// them once at class load.
		Arrays.sort(excludeLoggers);
		Arrays.sort(includeLoggers);
		Arrays.sort(baseLoggers);
	}

	/**
	 * check if logger name is relevant
	 * @param loggerName the logger name
	 * @return true if relevant
	 */
	private boolean isRelevant(String loggerName) {
		// Exact matches of the broad roots such as "de" or "root" are never listed.
		boolean result = Arrays.binarySearch(excludeLoggers, loggerName) < 0;
		// sub loggers of the include loggers are not listed separately:
		if (result) {
			int pos = Arrays.binarySearch(includeLoggers, loggerName);
			// binarySearch returns -(insertion point) - 1. A pos below -1 means some element sorts
			// before the name, and -pos - 2 is that element. For example, "org.jgroups.protocols"
			// inserts after "org.jgroups" and is dropped as a sub logger.
			if (pos < -1 && pos >= (-includeLoggers.length - 1)) {
				// Insertion point is greater than 0, i.e. there is an element before it
				String elementBefore = includeLoggers[-pos - 2];
				result = !loggerName.startsWith(elementBefore + ".");
			}
		}
		// include the direct sub loggers of the base loggers only:
		if (result) {
			int pos = Arrays.binarySearch(baseLoggers, loggerName);
			// The base loggers themselves are not listed.
			if (pos >= 0) {
				result = false;
			} else if (pos < -1 && pos >= (-baseLoggers.length - 1)) {
				// Insertion point is greater than 0, i.e. there is an element before it
				String elementBefore = baseLoggers[-pos - 2];
				if (loggerName.startsWith(elementBefore)) {
					// Only direct children are kept: "org.apache.catalina" passes, while
					// "org.apache.catalina.core" fails because its last dot lies beyond the prefix
					// length.
					result = loggerName.lastIndexOf('.') == elementBefore.length();
				}
			}
		}
		return result;
	}


	/**
	 * add external logger configuration into the list
	 */
	private void addExternalLoggerConfiguration() {
		// compute all external logger name 
		Set<String> allExternal = getAllExternalLoggerName();
		// for each logger name compute the external logger configuration
		Iterator<String> iter = allExternal.iterator();
		while (iter.hasNext()) {
			// compare all external with existing external of the loggerConfigurationList
			String loggerName = iter.next();
			// Loggers that exist at runtime but have no configuration are added with a null level,
			// so the UI can show them and save() skips them until a level is chosen.
			if (!this.internalLoggerConfigurationName.contains(loggerName) && !this.externalLoggerConfigurationName.contains(loggerName)) {
				// create the external for the missing loggers
				LoggerConfiguration loggerConfiguration = new LoggerConfiguration();
				loggerConfiguration.setLoggerId(new LoggerId(loggerName));
				loggerConfiguration.setLevel(null);
				this.loggerConfigurationList.add(loggerConfiguration);
			}
		}
		
	}
	
	/**
	 * Check if a loggerConfiguration is an internal loggerConfiguration
	 * @param loggerConf logger configuration
	 * @return true if logger conf is an internal logger conf
	 */
	public boolean isInternalLoggerConfiguration(LoggerConfiguration loggerConf) {
		return this.internalLoggerConfigurationName.contains(loggerConf.getLoggerId().getName());
	}
	
	
	/**
	 * check if a logger is an internal logger
	 * @param loggerName the logger name
	 * @return true, if it's an internal logger; false else
	 */
	public boolean isInternalLoggerConfiguration(String loggerName) {
		return this.internalLoggerConfigurationName.contains(loggerName);
	}	
	
	
	/**
	 * Save the actual loggerConfigurationList.
	 * @return The LoggerServiceConfiguration
	 */
	public LoggerServiceConfiguration save() {
		// The service configuration is rebuilt from scratch, so loggers whose level is still null
		// are dropped from it. The live levels are only applied after the rebuild.
		this.loggerServiceConfiguration.resetLoggerConfigurations();
		for (LoggerConfiguration loggerConfiguration : this.loggerConfigurationList) {
			if (loggerConfiguration.getLevel() != null) {
				loggerConfiguration.setActive(true);
				this.loggerServiceConfiguration.addLoggerConfiguration(loggerConfiguration);
			}
		}
		LoggerFactory.updateLoggerLevels();
		return this.loggerServiceConfiguration; 
	}

	
	/**
	 * create the all logger configuration for the time of UI creation
	 */
	private void createAllLoggerConfiguration() {
		// compute all logger name 
		this.internalLoggerConfigurationName = getInternalLoggerName();
		Set<String> externalSet = getAllExternalLoggerName();
		this.loggerConfigurationList = new ArrayList<>();
		// create all logger from set
		createLoggerConfiguration(externalSet);
	}


	/**
	 * create the given logger list in the members
	 * @param set a set of logger name 
	 */
	private void createLoggerConfiguration(Set<String> set) {
		if (set == null || set.isEmpty()) {
			return;
		}
		// all logger are external
		Iterator<String> iter = set.iterator();
		while (iter.hasNext()) {
			String name = iter.next();
			LoggerConfiguration loggerConfiguration = new LoggerConfiguration();
			loggerConfiguration.setLoggerId(new LoggerId(name));
			// An empty level name always falls back to WARN.
			loggerConfiguration.setLevel(EnumHelper.valueOf(Level.class, "", Level.WARN));
			this.loggerConfigurationList.add(loggerConfiguration);
		}
	}

	
	/** 
	 * Get New LoggerConfiguration for Topics
	 * @param req the request with the selected levels
	 * @return list of LoggerConfigurations
	 */
	public List<LoggerConfiguration> getTopicsLoggerConfigurationList(DSWebletRequest req) {

		List<LoggerConfiguration> updateTopicsList = new ArrayList<>();
		
		for (LoggerConfiguration loggerConfiguration : this.loggerConfigurationList) {
			String loggerName = loggerConfiguration.getLoggerId().getName();
			String reqLevelName = req.getParameter(loggerName);
			// A missing or unknown parameter also maps to WARN, so loggers absent from the request
			// are reset to WARN and returned as changed if their level differed.
			Level requestLevel = EnumHelper.valueOf(Level.class, reqLevelName, Level.WARN);

			if (requestLevel != loggerConfiguration.getLevel()) {
				loggerConfiguration.setLevel(EnumHelper.valueOf(Level.class, reqLevelName, Level.WARN));
				loggerConfiguration.setActive(true);
				updateTopicsList.add(loggerConfiguration);
			}
		}
		return updateTopicsList;
	}

}
