package de.elvotec.xmaps.searchengine;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.searchengine.DocumentRecord;

import java.util.List;
import java.util.Map;

/**
 * Interface of a SearchEngine client implementation to administer the SearchEngine. Methods of this interface
 * change data within collections that are bound to a certain SearchEngine server / servercluster.
 */

@RevisionInfo (revision = "$Revision: 1.27 $",
               name = "$Name: 11.0.0.329_201201102318 $")
public interface ISearchEngineAdministration 
{

  /**
   * Returns the SearchEngine type.
   *
   * @return       a {@link de.elvotec.xmaps.searchengine.SearchEngineConstants.EngineType}
   */
  public SearchEngineConstants.EngineType getType();

  /**
   * Checks whether the SE has a valid license for the installed Live Server modules
   *
   * @return       true if license contains all installed Live Server module
   */
  public boolean checkLicence();

  /**
   * Insert a document into the Searchengine. <br>
   * The means that all sections of a single document have to be submitted in a single call
   *
   * @param    document     the document and all its sections
   * @exception de.elvotec.xmaps.searchengine.SearchEngineException
   */
  public void insert( DocumentRecord document )
  throws SearchEngineException;

  /**
   * Insert multiple documents into the Searchengine. <br>
   * The means that all sections of a single document have to be submitted in a single call
   *
   * @param docs           the document collection
   * @param continueOnError    if true, continue even errors occur.
   * @param highlightMode  if true, documents shall be highlighted
   * @exception de.elvotec.xmaps.searchengine.SearchEngineException
   */
  public void insert( DocumentRecord docs[], boolean continueOnError, boolean highlightMode )
  throws SearchEngineException;

  /**
  * Delete methode for this single document.  The means that all sections of a single
  * document have to be submitted in a single call.

  * @param document        an DocumentRecord pointing to partially/fully filled a document meta-data record.
  *
  * @exception de.elvotec.xmaps.searchengine.SearchEngineException
  */
  public void delete( DocumentRecord document)
  throws SearchEngineException;

  /**
  * Delete methode for a document array. The means that all sections of a single
  * document have to be submitted in a single call.
  *
  * @param document      DocumentRecords pointing to partially/fully filled document meta-data records.
  *
  * @exception de.elvotec.xmaps.searchengine.SearchEngineException
  */
  public void delete( DocumentRecord[] document)
  throws SearchEngineException;

    /**
    * deletes the project.
    *
    * @param        projectid       the project id
    * @param        ignorePrepare   if set, project is deleted regardless it was prepared (by {@code delete()} beforehand)
    * @return       true, if this project has been deleted,
    *               false in case the project has not been deleted.
    * @see                                         #delete(DocumentRecord[])
     */
  public boolean deleteProjectDB( String projectid, boolean ignorePrepare );


  /**
   * (Re)activates repositories in old mode.
   *
   * @param    projectid        the project id
   */
  public boolean switchProjectDB( String projectid );

  /**
    * returns the associated repository names to the current
    * project.
    *
    * @param    projectid        the project id.
    * @return       The names of active document collections or null if there
    * are no active ones for this project
    */
   public List<String> getRepositoryNames(String projectid);

  /**
  *  Returns true, if the specified SE Repository exists
  *
  *  @param   projectId String containing the project ID
  *  @param   languageId String containing the language ID of the live environment
  *  @return  boolean true, if the specified project and language repositories are both available
  */
  public boolean exist(String projectId, String languageId);

  /** Analyzes the given XPath query.
    *  use-case 1: if repositoryNames in cisParameters are set and the project has only fulltext-searchable repositories.
    *              For both given languages a corresponding new plain-text-repository has to exist.
    *              If a repository and a metadata-name is given,
    *                this repository and language combination has to match with a new repository having a metadata-field with that name.
    *              This repository has not to be the plaintext-repository.
    *              Both langaugeids have to match plaintext-reopsitories and CMS-languages of the CIS-project.
    *  use-case 2: if repositoryNames in cisParameters are not set, but the project has fulltext-searchable repositories.
    *              For every CMS-language of the project a new corresponding plain-text-repository has to exist.
    *              The given languageid has to match plain-text-reopsitories and CMS-languages of the CIS-project.
    *  use-case 3: if repositoryNames in cisParameters are set and the project has only repositories with metadata.
    *              All given reposotories have to be fulltext-searchable, even the language of the repo has to match with the CMS-language
    *              If a repository and a metadata-name is given,
    *                these must match with repositories and CMS-languages of the CIS-project.
    *                this repository has to be fulltext-searchable.
    *                the given language id has to match with the CMS-language.
    * @param languageId the language id
    * @param projectId the project id
    * @param cisParameters the query parameters
    * @param query the query
    * @return the resulting query plan
    */
   public QueryPlan createQueryPlan(String languageId, String projectId, Map<String, ? extends Object> cisParameters, String query);

}
