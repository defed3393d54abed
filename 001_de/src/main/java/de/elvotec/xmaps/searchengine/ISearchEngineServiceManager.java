package de.elvotec.xmaps.searchengine;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.message.Message;
import de.elvotec.util.discovery.Service;

import java.util.List;
import java.util.Map;

/**
 * Implementations are found as services. Getters may return null when no search engine is
 * configured, so callers must check before use.
 */
@RevisionInfo (revision = "$Revision: 1.20 $",
               name = "$Name: 11.0.0.329_201201102318 $")
public interface ISearchEngineServiceManager extends Service, SearchEngineConstants
{

  /**
   * @return An instance of an {@link ISearchEngineAdministration} implementation
   * or {@code null}
   */
  public ISearchEngineAdministration getAdministrator();

  /**
   * @return An {@link ISearch} implementation or {@code null}
   */
  public ISearch getSearch();

  // Releases resources held by the manager. The interface gives no rule about calling other
  // methods afterwards.
  public void cleanup();

  /**
   * To efficiently handle search on each delivery server a minimum set of collection caches
   * must be kept. This minimal set depends on the project name and his language.
   * It checks, if the requested project, language set has an active cache and returns this cache id.
   * Othwerwise, it creates a new cache and returns it.
   *
   * @param  projectID String containing the project ID
   * @param  languageId String containing the live language ID
   *
   * @return a possible repo collection name that could be presented to a query:<br>
   * <ul>
   * <li><pre>PROJECTID_v_LANGUAGE_plt</pre> for plain text Repositories and<br></li>
   * <li><pre>PROJECTID_v_LANGUAGE_COLLNAM</pre> for multi factor Repositories<br></li>
   * </ul>
   * or <code>null</code> if such collection does not exist.<br>
   *
   */
  public String getDbAlias( String projectID, String languageId );

  /**
   * A {@code Project/Language} collection might extend beyond one collection.
   *
   * @param  projectID String containing the project ID
   * @param  languageId String containing the live language ID
   *
   * @return Map containing the document collection names<br>
   */
  public Map getTOC( String projectID, String languageId );

  /**
   * Delivers content for the given sources.
   * @param     source      URL string's of the content to deliver.
   */
  public Map<String, String> getContents( List<String> source );


  /**
   * The base directory for the "se" data.
   * In this directory, <br>
   * <ul>
   * <li>the searchengine configuration files are located,</li>
   * <li>the toclist.cis-file as a copy of the central one is located,</li>
   * <li>subdirectories for indexes and collections</li>
   * </ul>
   *
   * @return path given as String
   */
  public String getPathToSearchengineRepositories();
  // Paired with the getter above. Plain String paths are stored as given.
  public void setPathToSearchengineRepositories(String path);


  // Directory for search engine configuration files. It may be separate from the repository base
  // directory, and the default manager returns null for it.
  public String getPathToSearchengineConfigDirectory();
  public void setPathToSearchengineConfigDirectory(String path);
  
  /**
   * Composes an attribute set for current Configuration data and returns it.
   * @param sessionID the user session id
   *
   * @return Attribute of searchengine configuration data
   */
  public Attribute getSearchengineConfiguration(java.lang.String sessionID);

  /**
   * sets new configuration values and makes the server to re-load them immediately

   * @param configdata    current configuration data
   * @param sessionID     user session id
   * @return a Message object that can be displayed
   */
  public Message setSearchengineConfiguration(Attribute configdata, java.lang.String sessionID);

  /**
   * get the SE delivery webserver address
   */
  public java.lang.String getSearchEngineWebServerAddress();

  /**
   * LiveServer and IdeaServer have to consolidate the plain text metadata stored inside the local CIS db.
   * This delivers the metadata name used by the meta-info-consolidation process.
   *
   * @return nameOfTheMayAlreadyConsolidatedMetaInfo
   */
  public java.lang.String getMetainfoNameForConsolidation();

}
