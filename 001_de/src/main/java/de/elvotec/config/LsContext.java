package de.elvotec.config;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * http-session level bean, containing information about the current request.
 */

@RevisionInfo(revision = "$Revision: 1.26 $", name = "$Name: 11.0.0.329_201201102318 $")
public class LsContext implements Serializable {
  private static final long serialVersionUID = 6518758271553351772L;

  /**
   * covered keys and the entries assigned to them
   */
  private Map<String, List<String>> cfgCovered;

  /**
   * the rootcategory
   */
  private ConfigurationCategory configcategory = null;

  /**
   * cached parameters for current category
   */
  private List<ConfigurationParameter> cfgParameters;

  /**
   * Used for filter cfgParameters to search
   */
  private LsConfigurationQuery lsQuery;

  /**
   * displays filter form
   */
  private boolean displayFilter;

  /**
   * keep the currentCategory
   */
  private String currentCategoryPath;
  private String currentConfigurationName;

  /**
   * name of the parameter selected by the last operation
   */
  private String selectedName;

  /**
   * the livserver local configuration and global configuration
   */
  private Map<String, LsConfiguration> lsConfigurations;
  private List<String> configurationNames;
  private List<String> configToDeleteNames;
  private List<String> newConfigNames;
  private Map<String, String> changedConfiguration;
  private Map<String, Map<String, ConfigurationParameter>> removedParameters;

  /**
   * imported configuration and the parameters deleted by the import
   */
  private LsConfiguration importLsConfiguration;
  private Map<String, ConfigurationParameter> deleteImportParameter;


  /**
   * cursor showing current position in collection
   */
  private int startCounter;
  private int endCounter;
  private int startCounterReport;
  private int endCounterReport;
  private int lsSize;

  /**
   * Switcher for to see textarea
   */
  private Set<String> onOff;
  private Set<String> restart;

  /**
   * show restart message
   */
  private boolean showRestartMessage;

  /**
   * show report list
   */
  private List reportList;

  /**
   * after save after applay() is true
   */
  private boolean isApply;

  /**
   * creates an initialized context holding the given configuration as global configuration.
   */
  public static LsContext newInstance(LsConfiguration configuration,
                                      String[] aConfigurationNames,
                                      Map<String, List<String>> aCfgCovered,
                                      ConfigurationCategory categories) {

    // Order matters: setGlobalConfiguration must create the map and set the current name to
    // "global" before getCfgParameters reads the current configuration.
    LsContext result = new LsContext(aCfgCovered, categories);
    result.setGlobalConfiguration(configuration);
    result.setConfigurationNames(aConfigurationNames);
    // init runs after the names are set and clears cfgParameters, so the following call loads the
    // parameter list and sets lsSize.
    result.init();
    result.getCfgParameters();
    return result;
  }

  private LsContext(Map<String, List<String>> aCfgCovered, ConfigurationCategory categories) {
    cfgCovered = aCfgCovered;
    configcategory = categories;
  }

  private void init() {
    cfgParameters = null;
    currentCategoryPath = null;
    selectedName = null;
    startCounter = 0;
    // -1 marks the end counter as not yet set; the paging checks compare against it.
    endCounter = -1;
    startCounterReport = 0;
    endCounterReport = -1;
    // -1 means no parameters are loaded; getCfgParameters sets the real size.
    lsSize = -1;
    onOff = new HashSet<>();
    restart = new HashSet<>();
    changedConfiguration = new HashMap<>();
    configToDeleteNames = new ArrayList<>();
    newConfigNames = new ArrayList<>();
    removedParameters = new TreeMap<>();
    lsQuery = null;
    displayFilter = false;
    showRestartMessage = false;
    reportList = null;
    isApply = false;
    importLsConfiguration = null;
    deleteImportParameter = null;
  }

  /**
   * resets the status, so that the cfg parameters will be loaded fresh.
   */
  public void reset() {
    // Unlike init, this keeps the query, the selection, the change tracking and the report state;
    // only the cached list and paging are cleared.
    cfgParameters = null;
    currentCategoryPath = null;
    startCounter = 0;
    endCounter = -1;
    lsSize = -1;
  }

  /**
   * checks if a key exists in cfgCovered map.
   */
  public boolean isCovered(String key) {
    boolean result = false;
    if (cfgCovered != null) {
      result = cfgCovered.containsKey(key);
    }
    return result;
  }

  /**
   * returns the list assigned to the key, or an empty list.
   */
  public List<String> getCoveredList(String key) {
    List<String> result = null;
    if (cfgCovered != null) {
      result = cfgCovered.get(key);
    }
    if (result == null) {
      result = new ArrayList<>();
    }
    return result;
  }

  /**
   * reset internal maps for item states
   */
  public void resetChangedConfiguration() {
    changedConfiguration = new HashMap<>();
  }


  /**
   * get the Map with changed lscfg files
   */
  public Map<String, String> getChangedConfiguration() {
    return changedConfiguration;
  }


  /**
   * check if current lscfg changed
   */
  public boolean isConfigChanged() {
    // Any recorded entry, "yes" or "no", counts as changed.
    return changedConfiguration.get(currentConfigurationName) != null;
  }


  /**
   * check if current lscfg must restart
   */
  public boolean isRestartNecessary() {
    String value = changedConfiguration.get(currentConfigurationName);
    return ("yes".equals(value));
  }

  /**
   * set the root configuration
   */
  private void setGlobalConfiguration(LsConfiguration configuration) {
    // The map is created lazily, and this method is the only place it is created, so it must run
    // before any other access to lsConfigurations.
    if (lsConfigurations == null) {
      lsConfigurations = new HashMap<>();
    }

    currentConfigurationName = "global";
    lsConfigurations.put("global", configuration);
  }


  /**
   * add new configuration or overwrites an exist with same name
   */
  public void addConfiguration(LsConfiguration configuration, String name, boolean isNewConfiguration) {
    // An existing configuration of the same name is replaced.
    lsConfigurations.put(name, configuration);

    if (!configurationNames.contains(name)) {
      configurationNames.add(name);
    }

    // Adding a name that was queued for deletion only cancels the deletion; the configuration is
    // then not recorded as new, even if isNewConfiguration is set.
    if (configToDeleteNames.contains(name)) {
      configToDeleteNames.remove(name);
    }
    else {
      if (isNewConfiguration) {
        newConfigNames.add(name);
      }
    }
  }

  /**
   * get LsConfiguration by name.  If configuration do not exist, null will be return.
   */
  public LsConfiguration getConfiguration(String name) {
    return lsConfigurations.get(name);
  }

  /**
   * speichert selektierten Parameter Name der letzten Operation.
   */
  public void setSelectedName(String selected) {
    selectedName = selected;
  }

  /**
   * liefert selektierten Parameter Name der letzten Operation.
   */
  public String getSelectedName() {
    return selectedName;
  }


  /**
   * Sets the category path to the liveserver parameter of the current request.
   */
  public void setCurrentCategoryPath(String aCategory) {
    currentCategoryPath = aCategory;
  }


  /**
   * Gets the currently selected category path to the liveserver parameter for the current request.
   */
  public String getCurrentCategoryPath() {
    return currentCategoryPath;
  }

  /**
   * Sets the currently selected configuration name
   */
  public void setCurrentConfigurationName(String aConfiguration) {
    currentConfigurationName = aConfiguration;
  }


  /**
   * Gets the currently selected configuration name
   */
  public String getCurrentConfigurationName() {
    return currentConfigurationName;
  }


  /**
   * set the configuration names
   */
  private void setConfigurationNames(String[] aConfigurationNames) {
    // "global" is always first in the list, followed by the given names in order; null input
    // yields only "global".
    configurationNames = new ArrayList<>();
    configurationNames.add("global");

    if (aConfigurationNames != null) {
      int size = aConfigurationNames.length;
      for (int i = 0; i < size; i++) {
        configurationNames.add(aConfigurationNames[i]);
      }
    }
  }


  /**
   * return the configuration names
   */
  public List<String> getConfigurationNames() {
    return configurationNames;
  }


  /**
   * returns the root category.
   */
  public ConfigurationCategory getConfigurationCategory() {
    return configcategory;
  }

  /**
   * Puts ConfigurationParameter to the lsConfiguration
   */
  public void putParameter(ConfigurationParameter configparam) {
    // Throws NullPointerException when no configuration is registered under the current name.
    LsConfiguration lsConfiguration = lsConfigurations.get(currentConfigurationName);
    lsConfiguration.addParameter(configparam);
    updateChangedConfiguration(configparam, null);
    // Clearing the cache and the end counter makes the next getCfgParameters reload and re-sort,
    // so the added parameter shows up.
    cfgParameters = null;
    endCounter = -1;
    selectedName = configparam.getName();
  }


  /**
   * update the changed configurations
   */
  public void updateChangedConfiguration(ConfigurationParameter cfgP, String configurationName) {

    // A null configuration name means the current configuration.
    String name = configurationName;
    if (name == null) {
      name = currentConfigurationName;
    }
    String value = changedConfiguration.get(name);

    if (value == null) {
      if (cfgP != null) {
        // The first change records "yes" if the parameter needs a restart, otherwise "no".
        changedConfiguration.put(name, (cfgP.isRestartrequired()) ? "yes" : "no");
      }
      else {
        changedConfiguration.put(name, "no");
      }
    }
    else {
      // Once "yes" is recorded it is never lowered back to "no", so a later change without restart
      // cannot hide an earlier one that needs it.
      if (!(value.equals("yes")) && cfgP != null) {
        changedConfiguration.put(name, (cfgP.isRestartrequired()) ? "yes" : "no");
      }
    }
  }


  /**
   * Removes ConfigurationParameter from the lsConfiguration
   * and returns the name of the removed parameter.
   */
  public String removeParameter(int idx) {
    // The index refers to the cached, sorted list, so it must come from the same getCfgParameters
    // result; with no loaded list this throws NullPointerException.
    ConfigurationParameter cfgParam = cfgParameters.get(idx);
    String cfgParamName = cfgParam.getName();

    LsConfiguration lsConfiguration = lsConfigurations.get(currentConfigurationName);
    lsConfiguration.removeParameter(cfgParam);

    // save Parameter key (for cfg Report)
    Map<String, ConfigurationParameter> removedMap = removedParameters.get(currentConfigurationName);
    if (removedMap == null) {
      removedMap = new TreeMap<>();
      removedParameters.put(currentConfigurationName, removedMap);
    }
    // Parameters created in this session are not remembered as removed, because they never existed
    // in the stored configuration; the report only lists removed stored parameters, keyed and
    // sorted by key.
    if (!cfgParam.isNewParameter()) {
      removedMap.put(cfgParam.getKey(), cfgParam);
    }
    updateChangedConfiguration(cfgParam, null);

    cfgParameters = null;
    endCounter = -1;
    selectedName = null;
    return cfgParamName;
  }


  /**
   * reset removedParameters (for cfg Report)
   */
  public void resetRemovedParametersMap() {
    removedParameters = new TreeMap<>();
  }

  /**
   * liefert removedParameters (for cfg Report) eines Namen
   */
  public Map<String, ConfigurationParameter> getRemovedParametersMap(String lsName) {
    String name = lsName;
    if (name == null) {
      name = currentConfigurationName;
    }
    return removedParameters.get(name);
  }


  /**
   * liefert das aktuelle LsConfiguration
   */
  public LsConfiguration getCurrentLsConfiguration() {
    return lsConfigurations.get(currentConfigurationName);
  }


  /**
   * has configuration
   */
  public boolean hasLsConfiguration(String name) {
    return lsConfigurations.get(name) != null;
  }


  /**
   * Gets the configuration parameters of the current category.
   * If cfgParameters is null, they are loaded and sorted.
   */
  public List<ConfigurationParameter> getCfgParameters() {
    // The list is loaded only when the cache is empty; every change that affects the list must set
    // cfgParameters to null so it is rebuilt.
    if (cfgParameters == null) {
      LsConfiguration lsCfg = getCurrentLsConfiguration();
      cfgParameters = lsCfg.getParameter(currentCategoryPath, lsQuery);
      // Sorting keeps the indexes used by removeParameter and getCfgParameter stable until the
      // next reload.
      Collections.sort(cfgParameters, new ConfigurationParameterComparator(2));
      lsSize = cfgParameters.size();
    }
    return cfgParameters;
  }


  /**
   * Gets the cached configuration parameter at the given index.
   */
  public ConfigurationParameter getCfgParameter(int idx) {
    if (cfgParameters == null) {
      return null;
    }
    return cfgParameters.get(idx);
  }


  /**
   * speichert den Counter des ersten Parameters.
   *
   * @param counter counter to be set
   */
  public void setStartCounter(int counter) {
    if (counter < 0) {
      startCounter = 0;
    }
    else {
      startCounter = counter;
    }
  }


  /**
   * liefert den Counter des ersten Parameters.
   *
   * @return int first shown parameter index.
   */
  public int getStartCounter() {
    return startCounter;
  }


  /**
   * speichert den Counter des letzten Parameters.
   *
   * @param counter counter to be set
   */
  public void setEndCounter(int counter) {
    // The end counter is capped at the list size, e.g. a request for 36 with 25 parameters stores
    // 25.
    if (counter > lsSize) {
      endCounter = lsSize;
    }
    else {
      endCounter = counter;
    }
  }


  /**
   * liefert den Counter des letzten Parameters.
   *
   * @return int last shown parameter index.
   */
  public int getEndCounter() {
    return endCounter;
  }


  /**
   * speichert den Counter des ersten Parameters von report list.
   *
   * @param counter counter to be set
   */
  public void setStartCounterReport(int counter) {
    if (counter < 0) {
      startCounterReport = 0;
    }
    else {
      startCounterReport = counter;
    }
  }


  /**
   * liefert den Counter des ersten Parameters von report list.
   *
   * @return int first shown parameter index.
   */
  public int getStartCounterReport() {
    return startCounterReport;
  }


  /**
   * speichert den Counter des letzten Parameters von report list.
   *
   * @param counter counter to be set
   */
  public void setEndCounterReport(int counter) {
    int size = getReportSize();
    if (counter > size) {
      endCounterReport = size;
    }
    else {
      endCounterReport = counter;
    }
  }


  /**
   * liefert den Counter des letzten Parameters von report list.
   *
   * @return int last shown parameter index.
   */
  public int getEndCounterReport() {
    return endCounterReport;
  }


  /**
   * reset counter
   */
  public void resetCounterReport() {
    startCounterReport = 0;
    endCounterReport = -1;
  }

  /**
   * if exist report list to show
   */
  public boolean hasNextReport() {
    int size = getReportSize();
    // Report pages hold 20 rows; with 20 or fewer rows no further page exists.
    return (endCounterReport < size && size > 20);
  }


  /**
   * if exist privies report list to show
   */
  public boolean hasPreviewReport() {
    return (endCounterReport > 20);
  }


  /**
   * liefert die Anzahl der Konfigurationsparameter.
   *
   * @return int number of parameters.
   */
  public int getSize() {
    return lsSize;
  }


  /**
   * prueft, ob es Konfigurationsparameter fuer "Weiter" gibt.
   *
   * @return boolean true fuer "Weiter".
   */
  public boolean hasNext() {
    // Parameter pages hold 18 entries; paging is offered only with more than 18 parameters.
    return (endCounter < lsSize && lsSize > 18);
  }


  /**
   * prueft, ob es Konfigurationsparameter fuer "Vorher" gibt.
   *
   * @return boolean true fuer "Vorher".
   */
  public boolean hasPreview() {
    return (endCounter > 18);
  }


  /**
   * On/Off Wicther
   *
   * @return Set
   */
  public Set<String> getOnOffSwitcher() {
    return onOff;
  }

  /**
   * List mit dem On/Off Wicther
   */
  public void resetOnOffSwitcher() {
    onOff = new HashSet<>();
  }


  /**
   * Searching ConfigurationParameter startCounter for spalte value
   */
  public void searchCfgParameter() {
    if (selectedName != null) {
      getCfgParameters();
      // Looks up the selected parameter in the sorted list and moves startCounter to the page
      // holding it.
      for (int i = 0; i < lsSize; i++) {
        ConfigurationParameter cfgP = cfgParameters.get(i);
        if (selectedName.equals(cfgP.getName())) {
          endCounter = -1;
          // Example: index 40 gives page 2 and counter 36, so the start is 36; index 36 gives the
          // same counter, and the start becomes 18 instead.
          int page = (i / 18);
          if (page > 0) {
            int counter = (page * 18);
            if (counter == i) {
              startCounter = ((page - 1) * 18);
              return;
            }
            else {
              startCounter = counter;
              return;
            }
          }
          // On the first page, and when the name is not found, startCounter is left unchanged.
          return;
        }
      }
    }
  }


  /**
   * set to restart
   */
  public void addToRestart(String name) {
    restart.add(name);
  }


  /**
   * get restart set
   */
  public Set getRestartSet() {
    return restart;
  }

  /**
   * add LsConfiguration name to delete List
   */
  public void addConfigurationToDelete(String addInfo) {
    // The configuration is dropped from change tracking and the name list before deciding how to
    // delete it.
    changedConfiguration.remove(currentConfigurationName);
    configurationNames.remove(currentConfigurationName);

    // A configuration that was only added in this session is simply forgotten; a stored one is
    // queued for deletion and marked for restart.
    if (!newConfigNames.contains(currentConfigurationName)) {
      configToDeleteNames.add(currentConfigurationName);
      addToRestart(currentConfigurationName + " (" + addInfo + ")");
      reset();
      selectedName = null;
    }
    else {
      newConfigNames.remove(currentConfigurationName);
    }

    // Afterwards the view always falls back to the global configuration, and the cached list is
    // cleared so it reloads from there.
    currentConfigurationName = "global";
    cfgParameters = null;
  }

  /**
   * get LsConfiguration name to delete List
   */
  public List<String> getConfigurationToDelete() {
    return configToDeleteNames;
  }

  /**
   * reset LsConfiguration name to delete List
   */
  public void clearConfigurationToDelete() {
    configToDeleteNames = new ArrayList<>();
  }


  /**
   * clear new config names
   */
  public void clearNewConfigNames() {
    newConfigNames = new ArrayList<>();
  }

  /**
   * is query
   */
  public boolean isQuery() {
    return lsQuery != null;
  }

  /**
   * return query Object
   */
  public LsConfigurationQuery getQuery() {
    return lsQuery;
  }

  /**
   * set query Object
   */
  public void setQuery(LsConfigurationQuery aQuery) {
    lsQuery = aQuery;
  }

  /**
   * remove query Object
   */
  public void removeQuery() {
    lsQuery = null;
  }

  /**
   * set setDisplayFilter Object
   */
  public void setDisplayFilter(boolean aDisplayFilter) {
    displayFilter = aDisplayFilter;
  }

  /**
   * is setDisplayFilter Object
   */
  public boolean isDisplayFilter() {
    return displayFilter;
  }

  /**
   * Sets a transient marker to the parameters
   */
  public void setPreviewParameter() {
    for (LsConfiguration configuration : lsConfigurations.values()) {
      configuration.setPreviewParameter();
    }
  }

  /**
   * set messages
   */
  public void setRestartMessage(boolean a) {
    showRestartMessage = a;
  }


  /**
   * messages
   */
  public boolean isRestartMessage() {
    return showRestartMessage;
  }

  /**
   * set report list
   */
  public void setReportList(List aReportList) {
    reportList = aReportList;
  }


  /**
   * get report list
   */
  public List getReportList() {
    return reportList;
  }

  /**
   * size of report list
   */
  public int getReportSize() {
    if (reportList != null) {
      return reportList.size();
    }
    return 0;
  }

  /**
   * delete report list
   */
  public void deleteReportList() {
    reportList = null;
  }

  /**
   * set isApply
   */
  public void setIsApplay(boolean aIsApply) {
    isApply = aIsApply;
  }


  /**
   * is isApply
   */
  public boolean isApplay() {
    return isApply;
  }


  /**
   * set import ls configuration
   */
  public void setImportLsConfiguration(LsConfiguration importConfiguration) {
    importLsConfiguration = importConfiguration;
  }


  /**
   * get import ls configuration
   */
  public LsConfiguration getImportLsConfiguration() {
    return importLsConfiguration;
  }


  /**
   * set import delete parameter
   */
  public void setDeleteParameterAfterImport(Map<String, ConfigurationParameter> deleteParameter) {
    deleteImportParameter = deleteParameter;
  }


  /**
   * update delete parameter
   */
  public void updateDeleteParameter() {
    if (deleteImportParameter != null) {
      // save Parameter key (for cfg Report)
      Map<String, ConfigurationParameter> removedMap = removedParameters.get(currentConfigurationName);
      if (removedMap == null) {
        removedMap = new TreeMap<>();
        removedParameters.put(currentConfigurationName, removedMap);
      }
      else {
        // The import replaces any earlier removal record of the current configuration instead of
        // merging with it.
        removedMap.clear();
      }
      removedMap.putAll(deleteImportParameter);
      // Clearing the field makes this a one-time transfer; a second call does nothing until a new
      // import sets it.
      deleteImportParameter = null;
    }
  }
}
