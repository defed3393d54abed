/*
 * Chooses and holds the process-wide search engine service manager, and gives a do-nothing
 * fallback when no engine can be used. During config the factory either loads the engine
 * implementation by reflection or installs DefaultSearchEngineServiceManager, and keeps the result
 * in one static field that getVerityServiceManager exposes. Its start, stop and destroy pass the
 * lifecycle on to that manager, so config must run before start. Any failure while building the
 * real manager falls back to the default, so after config the field is never null until destroy
 * clears it.
 */
package de.elvotec.xmaps.searchengine;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.message.Message;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DebugContext;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;

import java.util.List;
import java.util.Map;

@RevisionInfo (revision = "$Revision: 1.51 $",
               name = "$Name: 11.0.0.329_201201102318 $")
public class SearchEngineServiceManagerFactory extends DefaultService 
{

  private static Logger fulltextsearchLogger      = LoggerFactory.getLogger(BasicLoggerConstants.FULLTEXTSEARCH);

  /** a Systemproperty key */
  public static final String SEARCH_ENGINE_TYPE = "reddot.searchengine.type";

  // Shared by all instances and read statically; set by config, handed lifecycle calls by start,
  // stop and destroy, and reset to null by destroy.
  private static ISearchEngineServiceManager verityManager = null;
  
  public static ISearchEngineServiceManager getVerityServiceManager () {
    return verityManager;
  }

  // Replaces the static manager on each call, after the base service has processed the context.
  @Override
  public void config(ServiceConfigContext context) {
    super.config(context);    
    if (SearchEngineConfigurationUtils.isVerityActive()) 
    {
      String usedImplementation = "verity_k2";
      // The class name is built from this package, the fixed implementation segment and
      // SearchEngineServiceManager, so the class must sit in that subpackage.
      String serviceManagerClass = "de.elvotec.xmaps.searchengine." + usedImplementation + ".SearchEngineServiceManager";
      verityManager = initNconfigManager(serviceManagerClass, context);
      
    } else 
      verityManager = new DefaultSearchEngineServiceManager();
  }

  // Creates the manager with a no-argument constructor, then runs init before config as the
  // service lifecycle needs; returns the default manager instead of failing.
  private ISearchEngineServiceManager initNconfigManager(String serviceManagerClass, ServiceConfigContext context) 
  {
    ISearchEngineServiceManager result = null; 
    try
    {
      Class<ISearchEngineServiceManager> c = ReflectionHelper.forName("SearchEngineServiceManagerFactory.initNconfigManager", serviceManagerClass);
      result = c.newInstance();
      // Init gets no init context here; only the config context from the factory is passed on.
      result.init(null);
      result.config(context);
      fulltextsearchLogger.debug("got instance of SearchEngineServiceManager:{}", new Object[]{result});
    }
    catch (Throwable cnfex)
    {
      // Catching Throwable also covers missing classes, failed casts and errors thrown inside init
      // or config, so every failure ends on the default manager.
      result = new DefaultSearchEngineServiceManager();
      fulltextsearchLogger.fatal("cannot create an instance of {}", new Object[]{serviceManagerClass});
      cnfex.printStackTrace(Console.err);
    }
    return result; 
  }

  // The base service starts first and the manager after it; stop below runs in the reverse order.
  @Override
  public void start()
  {
    super.start();
    verityManager.start();
  }

  @Override
  public void stop() 
  {
    verityManager.stop();
    super.stop();
  }

 @Override
  public void destroy() 
  {
    // The manager is destroyed before the field is cleared, so later calls to
    // getVerityServiceManager return null.
    verityManager.destroy();
    verityManager = null;
    super.destroy();
  }
  
  public static class DefaultSearchEngineServiceManager implements ISearchEngineServiceManager 
  {

    public ISearchEngineAdministration getAdministrator() {
      return null;
    }

    public ISearch getSearch() {
      return null;
    }

    public void cleanup() {
    }

    public String getDbAlias(String projectID, String languageId) {
      return null;
    }

    public Map getTOC(String projectID, String languageId) {
      return null;
    }

    public Map<String, String> getContents(List<String> source) {    
      return null;
    }

    public String getPathToSearchengineRepositories() 
    {
      return null;
    }

    public void setPathToSearchengineRepositories(String path) {
    }

    public String getPathToSearchengineConfigDirectory() 
    {
      return null;
    }

    public void setPathToSearchengineConfigDirectory(String path) {
    }

    /**
     * Builds an attribute tree named after the host part of the server alias, with one child per
     * setting that has a value, taken from system properties or fixed values.
     */
    public Attribute getSearchengineConfiguration(String sessionID) 
    {
      final String NA = "N/A";
      String serverAlias = ServerInfoImpl.getInstance().getServerAlias();
      // A missing alias becomes "localhost"; a dotted alias such as "node1.lan" is cut at the
      // first dot to "node1", while the full alias is still reported as liveserver_alias.
      String serverAliasWithoutDomain = (serverAlias != null) ? serverAlias : "localhost";
      int idx = serverAliasWithoutDomain.indexOf('.');
      if (idx >= 0)
        serverAliasWithoutDomain = serverAliasWithoutDomain.substring(0, idx);
      
      Attribute configAttr = BAO.Attribute().newAttribute(serverAliasWithoutDomain);
      setChildAttribute(configAttr, "liveserver_alias", null, null, serverAlias);
      setChildAttribute(configAttr, "se_webserver", "reddot.searchengine.delivery", null, null);
      setChildAttribute(configAttr, "se_remove_old_collections", "reddot.searchengine.removeOldCollections", "false", null);
      setChildAttribute(configAttr, "se_remove_old_tasks", "reddot.searchengine.removeOldTasks", "true", null);
      // The registry check interval always reads "N/A" for this manager.
      setChildAttribute(configAttr, "se_registry_check_interval", null, null, "N/A");
      setChildAttribute(configAttr, "se_type", SEARCH_ENGINE_TYPE, "verity_k2", null);
      setChildAttribute(configAttr, "se_task_timeout", "reddot.searchengine.taskTimeout", Integer.toString(2880), null);
      // Paths come from the static manager, which is this default one when no engine is loaded; it
      // must not have been destroyed, since the result is dereferenced.
      ISearchEngineServiceManager service = getVerityServiceManager ();
      setChildAttribute(configAttr, "se_dbpath", null, null, service.getPathToSearchengineRepositories());
      setChildAttribute(configAttr, "se_configpath", null, null, service.getPathToSearchengineConfigDirectory());
      setChildAttribute(configAttr, "se_index_errorhandling", "reddot.searchengine.errorhandling.index", "retry", null);
      setChildAttribute(configAttr, "se_index_errorhandling_retry", "reddot.searchengine.errorhandling.numattempt", String.valueOf(SE_INDEXER_ERRORHANDLING_NUMATTEMPT_DEFAULT), null);
      setChildAttribute(configAttr, "se_reindex_background", "reddot.searchengine.reindex.background", "true", null);
      setChildAttribute(configAttr, "se_constrainthandling", null, null, SearchEngineUtils.getConstraintPolicy().toString().toLowerCase());
      setChildAttribute(configAttr, "se_multiindex_db_abort", null, null, NA);
      return configAttr;
    }

    /**
     * With both property key and default, the default applies when the property is missing; with
     * only a key, the property value is used; with no key, val is taken.
     */
    private void setChildAttribute(Attribute parentAttr, String childName, 
      String sysPropPath, String sysPropDef, String val)
    {
      String value = null;
      if (sysPropPath != null && sysPropDef != null)
        value = SysProp.getProperty(sysPropPath, sysPropDef);
      else if (sysPropPath != null)
        value = SysProp.getProperty(sysPropPath);
      else
        value = val;
      
      // A null value adds no child, so unset properties and null paths simply leave that setting
      // out of the tree.
      if (value != null)
        BAO.Attribute().appendChild(parentAttr, BAO.Attribute().newAttribute(childName, value));
    }
    
    public Message setSearchengineConfiguration(Attribute configdata, String sessionID) {
      return null;
    }

    public String getSearchEngineWebServerAddress() {
      return null;
    }

    public String getMetainfoNameForConsolidation() {
      return null;
    }

    public void init(ServiceInitContext initcontext) {
    }

    public void config(ServiceConfigContext context) {
    }

    public void reconfig(ServiceConfiguration context) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void destroy() {
    }

    public void debug(DebugContext debugContext) {
    }
  }

}
