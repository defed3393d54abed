package de.elvotec.idea.repository;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;

import java.util.List;

/**
 * Interface definition of a Repository connector.
 *
 */
@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public interface IRepositoryBridge
{
  /**
   * List connectors of a repository connector type.
   *
   * @param myLSSession session of the current user
   * @param theTreeType tree type containing Meta-information that will be transferred as is from database to implementing connector
   * @param context context for Parameters that need to be transferred and handling errors that might occur
   * @return list of RepositoryConnectorBean beans which identify the connectors available in the repository
   */
  public List<RepositoryConnectorBean> getConnectorList(Session myLSSession, Attribute theTreeType, RepositoryRequestContext context);

  /**
   * Test a repository connector with the current configuration parameters in tree type.
   *
   * @param myLSSession session of the current user
   * @param theTreeType tree type containing Meta-information that will be transferred as is from database to implementing connector
   * @param context context for Parameters that need to be transferred and handling errors that might occur
   * @return result of test call to repository connector
   */
  public String testConnector(Session myLSSession, Attribute theTreeType, RepositoryRequestContext context);

  /**
   * deinitialize a repository connector
   * @param myLSSession session of the current user
   * @param theTreeType tree type containing Meta-information that will be transferred as is from database to implementing connector
   * @param context context for Parameters that need to be transferred and handling errors that might occur
   * @return true, iff cleanup succeeded
   */
  public Boolean cleanupConnector(Session myLSSession, Attribute theTreeType, RepositoryRequestContext context);

  /**
   * Get an item reference for a content element
   *
   * @param myLSSession session of the current user
   * @param theTreeType tree type containing Meta-information that will be transferred as is from database to implementing connector
   * @param context context for Parameters that need to be transferred and handling errors that might occur
   * @return RepositoryContentItem containing information about the content element
   */
  public RepositoryContentItem readItem(Session myLSSession, Attribute theTreeType, RepositoryRequestContext context);

  /**
   * Lock object in repository
   * @param myLSSession session of the current user
   * @param theTreeType tree type containing Meta-information that will be transferred as is from database to implementing connector
   * @param context context for Parameters that need to be transferred and handling errors that might occur
   * @return RepositoryContentItem containing information about the content element
   */
  public RepositoryContentItem checkoutItem(Session myLSSession, Attribute theTreeType, RepositoryRequestContext context);

  /**
   * Unlock object in repository
   * @param myLSSession session of the current user
   * @param theTreeType tree type containing Meta-information that will be transferred as is from database to implementing connector
   * @param context context for Parameters that need to be transferred and handling errors that might occur
   * @return true iff unlock succeeded
   */
  public Boolean cancelCheckoutItem(Session myLSSession, Attribute theTreeType, RepositoryRequestContext context);

  /**
   * delete an item from the repository
   * @param myLSSession session of the current user
   * @param theTreeType tree type containing Meta-information that will be transferred as is from database to implementing connector
   * @param context context for Parameters that need to be transferred and handling errors that might occur
   * @return true iff delete operation succeeded
   */
  public Boolean deleteItem(Session myLSSession, Attribute theTreeType, RepositoryRequestContext context);

  /**
   * delete a folder from the repository
   * @param myLSSession session of the current user
   * @param theTreeType tree type containing Meta-information that will be transferred as is from database to implementing connector
   * @param context context for Parameters that need to be transferred and handling errors that might occur
   * @return true iff delete operation succeeded
   */
  public Boolean deleteFolder(Session myLSSession, Attribute theTreeType, RepositoryRequestContext context);

  /**
   * Create a new item in the repository
   * @param myLSSession session of the current user
   * @param theTreeType tree type containing Meta-information that will be transferred as is from database to implementing connector
   * @param context context for Parameters that need to be transferred and handling errors that might occur
   * @return Freeform result object
   */
  public Object createItem(Session myLSSession, Attribute theTreeType, RepositoryRequestContext context);

  /**
   * Create a folder in the repository
   * @param myLSSession session of the current user
   * @param theTreeType tree type containing Meta-information that will be transferred as is from database to implementing connector
   * @param context context for Parameters that need to be transferred and handling errors that might occur
   * @return Freeform result object
   */
  public Object createFolder(Session myLSSession, Attribute theTreeType, RepositoryRequestContext context);

  /**
   * Update an item in the repository
   * @param myLSSession session of the current user
   * @param theTreeType tree type containing Meta-information that will be transferred as is from database to implementing connector
   * @param context context for Parameters that need to be transferred and handling errors that might occur
   * @return Freeform result object
   */
  public Object updateItem(Session myLSSession, Attribute theTreeType, RepositoryRequestContext context);

  /**
   * Update a folder in the repository
   * @param myLSSession session of the current user
   * @param theTreeType tree type containing Meta-information that will be transferred as is from database to implementing connector
   * @param context context for Parameters that need to be transferred and handling errors that might occur
   * @return Freeform result object
   */
  public Object updateFolder(Session myLSSession, Attribute theTreeType, RepositoryRequestContext context);

  /**
   * Unlock and update item object in repository
   * @param myLSSession session of the current user
   * @param theTreeType tree type containing Meta-information that will be transferred as is from database to implementing connector
   * @param context context for Parameters that need to be transferred and handling errors that might occur
   * @return Freeform result object
   */
  public Object checkinItem(Session myLSSession, Attribute theTreeType, RepositoryRequestContext context);

  /**
   * Query repository
   * @param myLSSession session of the current user
   * @param theTreeType tree type containing Meta-information that will be transferred as is from database to implementing connector
   * @param context context for Parameters that need to be transferred and handling errors that might occur
   * @return List of found elements
   */
  public List<RepositoryContentItem> queryRepository(Session myLSSession, Attribute theTreeType, RepositoryRequestContext context);

  /**
   * list content items
   * @param myLSSession session of the current user
   * @param theTreeType tree type containing Meta-information that will be transferred as is from database to implementing connector
   * @param context context for Parameters that need to be transferred and handling errors that might occur
   * @return list item references
   */
  public List<RepositoryContentItem> listItems(Session myLSSession, Attribute theTreeType, RepositoryRequestContext context);

  /**
   * get list of available content classes (optional)
   * @param myLSSession session of the current user
   * @param theTreeType tree type containing Meta-information that will be transferred as is from database to implementing connector
   * @param context context for Parameters that need to be transferred and handling errors that might occur
   * @return content classes
   */
  public Object listContentClasses(Session myLSSession, Attribute theTreeType, RepositoryRequestContext context);

  /**
   * Only operation that declares a checked exception, so callers must handle failures thrown here
   * as well as those recorded in the context.
   */
  public Object execCollabAction(Session session, Attribute theTreeType, RepositoryRequestContext context)
      throws Exception;

  /**
   * perform a check whether the current bridge is licensed
   * @return <code>true</code> if this bridge is properly licensed, <code>false</code> otherwise
   */
  public boolean checkLicense();
}
