package de.elvotec.xmaps.project;

import com.weldero.deliveryserver.dshelper.api.DSHelper;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.weblet.support.AttributeDialogHelper;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.lsrepository.LsRepository;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.security.crypto.api.CipherContext;
import de.elvotec.xmaps.transport.itemimpl.ProjectDBProperties;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The ProjectHelper contains the functionality of project handling.
 */
@RevisionInfo(
        revision = "$Revision: 68118 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public interface ProjectWebletHelper extends DSHelper
{

    /** The session repository key, used for session object lsrepository */
    String SESSION_REPOSITORY = "lsrepository";

    /** The create instance parameter container */
    String SESSION_CREATE_INSTANCE_PARAMS = "createinstanceparams";

    /**
     * Check database existence of a project by querying the "init" entry of the
     * PROJECT LsTable.
     * @param projectName the name of the project to check
     * @return >0 if project exists, =0 if project absent, <0 if error
     * @throws Exception Failure while querying database
     */
    int checkProjectExistence(String projectName) throws Exception;

    /**
     * Map prepared project properties for import.
     * @param rsrc the rescource bundle
     * @param projects - detailed project properties obtained e.g. from an xml
     *    import transport file.
     * @param processInfo the process info object use to collect errors and log entries.
     * @return the project properties as a map indexed by the project names
     * @throws Exception if anything goes wrong during import
     */
    Map<String, ProjectDBProperties> updateProjectPropertiesMap(
        CisResourceBundle rsrc, List<ProjectDBProperties> projects, ProcessInfo processInfo) throws Exception;

    /**
     * Create database instance name from a passed instance name.
     * @param rsrc the resource bundle to be queried for localized information;
     *        if null is passed, no message will be passed back to the client
     * @param projectName the name of the project to check
     * @param instanceName the instance name to check as a rescource bundle property,
     *        the value of which will be checked for prefix conformity
     * @param prefix the required prefix
     * @param toUpper if true all names will be converted to upper case format
     * @param processInfo if not null, processing info (output/error) will be
     *        collected with this object for further processing
     * @return the database name or null if failure occurred.
     */
    String getInstanceName(CisResourceBundle rsrc, String projectName, String instanceName,
            String prefix, boolean toUpper, ProcessInfo processInfo);

    /**
     * Return lsRepository name of the project database instance build from
     * the given project name and the instance name.
     * @param projectName the name of the project
     * @param repositoryName the name of the repository
     * @param toUpper if true all names will be converted to upper case format
     * @return the repository name constructed
     */
    String getRepositoryName(String projectName, String repositoryName, boolean toUpper);

    /**
     * Return lsRepository JNDI name of the project database instance build from
     * the given instance name.
     * @param repositoryName the name of the repository
     * @return the jndi repository name constructed
     */
    String getJNDIrepository(String repositoryName);

    /**
     * Invoke an after import rescource bundle property method for a specified project.
     * @param projectName the name of the project
     */
    void invokeAfterImportOperations(String projectName);

    /**
     * Check database existence.
     * @param dbIdent database identification, generated and recognized by the server.
     * @return  true if the database exists, false if database is absent
     * @throws Exception failure while querying database
     */
    boolean databaseExists(DBIdent dbIdent) throws Exception;

    /**
     * Query the prefix to be used when converting project instance names
     * from/to database instance naming format.
     * @param projectName the name of the project to check
     * @return The prefix associated with a specified project.
     */
    String getInstancePrefix(String projectName);

    /**
     * Checks the project database instance given by the request.
     * @param weblet the calling weblet
     * @param session the weblet session
     * @param request the weblet request
     * @param response the weblet response
     * @param projectName the name of the project
     * @param instanceName the instance name
     * @param repositoryName the repository name
     * @param dialogHelper the attribute dialog helper
     * @param params the request parameters
     * @param action the action to perform
     * @param nextAction the action to perform afterwards
     * @return the result of the check
     * @throws Exception in case of error
     */
    boolean checkLsdbInstance(WebletInterface weblet, WebletSession session, DSWebletRequest request,
            DSWebletResponse response, String projectName, String instanceName, String repositoryName,
            AttributeDialogHelper dialogHelper, Map<String, Serializable> params, String action,
            String nextAction) throws Exception;

    /**
     * Executes the creation of a database instance.
     * @param weblet the calling weblet
     * @param session the weblet session
     * @param request the weblet request
     * @param response the weblet response
     * @param projectName the name of the project
     * @param instanceName the instance name
     * @throws IOException if writing the response fails
     */
    void doExecCreateInstance(WebletInterface weblet, WebletSession session, DSWebletRequest request,
            DSWebletResponse response, String projectName, String instanceName) throws IOException;

    /**
     * Executes the creation of the database tables.
     * @param weblet the calling weblet
     * @param session the weblet session
     * @param request the weblet request
     * @param response the weblet response
     * @param projectName the name of the project
     * @param instanceName the instance name
     * @throws IOException if writing the response fails
     */
    void doExecCreateTables(WebletInterface weblet, WebletSession session, DSWebletRequest request,
            DSWebletResponse response, String projectName, String instanceName) throws IOException;

    /**
     * Allows checking for permission to the project's repository.
     * @param session the weblet session
     * @param lsrepositoryName the repository to check for access
     * @return the Permission object selected
     * @throws Exception if the repository is inaccessible with the supplied credentials
     */
    LsRepository.Permission getRepositioryPermission(WebletSession session, String lsrepositoryName)
            throws Exception;
    /**
     * Establish a new LSRepository connection, or reuse the existing one.
     * @param session current weblet session used to keep lsRepository attribute
     * @param lsrepositoryName the LSRepository same name
     * @return the connected repository
     * @throws Exception if failure while opening connection
     */
    LsRepository getLsRepository(WebletSession session, String lsrepositoryName) throws Exception;

    /**
     * Allows the detection (in a DB independent manner) if a given entry
     * is the set of archived items.
     * @param attrArchived the attribute list of object to be checked
     * @return true if stable, false otherwise
     */
    boolean isArchiveSet(Attribute attrArchived);

    /**
     * Allows the detection (in a DB independent manner) if a given entry
     * is the active archive state.
     * @param attrArchived the attribute list of object to be checked
     * @return true if active, false otherwise
     */
    boolean isArchiveActive(Attribute attrArchived);

    /**
     * Check the specified project instance name for valid naming.
     * @param session the session
     * @param projectName the name of the project to check
     * @param instanceName the instance name to check
     * @return null or empty if name succeeds, non empty message if failed
     */
    Message checkDBInstanceName(
            Session session,
            String projectName,
            String instanceName);

    /**
     * Invoke an after delete rescource bundle property method for a specified project.
     * @param projectName the name of the project
     */
    void invokeAfterDeleteOperations(String projectName);

    /**
     * Append repository selectbox
     * @param rsrc : the resource bundle
     * @param session : the session
     * @param table : the the WebFormTable object, the rows are appended
     * @param params : the params, user given originally. The repository name can be found here!
     * @param repositoryParamName : the name of the parameter containing repository name (because of ImportTransports
     *        has this parameter name "dbInstancePrefix" instead of "dbInstance") by parsing
     * @param repositoryEditable : is the select box editable
     * @param isRepositoryRequired : is selection of repository (!!!IF A SELECTBOX IS EDITED!!!) required
     * @throws Exception in case of error
     */
    public void appendRepositorySelectRows(
            CisResourceBundle rsrc,
            WebletSession session,
            WebFormTable table,
            Map<String, String[]> params,
            String repositoryParamName,
            boolean repositoryEditable,
            boolean isRepositoryRequired) throws Exception;

    /**
     * Append repository selectbox
     * @param rsrc : the resource bundle
     * @param session : the session
     * @param table : the the WebFormTable object, the rows are appended
     * @param params : the params, user given originally. The repository name can be found here!
     * @param repositoryParamName : the name of the parameter containing repository name (because of ImportTransports
     *        has this parameter name "dbInstancePrefix" instead of "dbInstance") by parsing
     * @param repositoryEditable : is the select box editable
     * @param isRepositoryRequired : is selection of repository (!!!IF A SELECTBOX IS EDITED!!!) required
     * @param useFullRepositoryName : use real repository name for the title of the selectbox
     * @throws Exception in case of error
     */
    public void appendRepositorySelectRows(
            CisResourceBundle rsrc,
            WebletSession session,
            WebFormTable table,
            Map<String, String[]> params,
            String repositoryParamName,
            boolean repositoryEditable,
            boolean isRepositoryRequired,
            boolean useFullRepositoryName) throws Exception;

    /**
     * Returns the values for the repository selectbox in order to be sorted by repository name!
     * @param isRepositoryRequired is selection of a repository required
     * @param session the weblet session
     * @return the selectbox values
     */
    public String[][] getRepositorySelectBoxValues(
            boolean isRepositoryRequired,
            WebletSession session);

    /**
     * Returns the values for the repository selectbox.
     * @param isRepositoryRequired is selection of a repository required
     * @param session the weblet session
     * @param useFullRepositoryName use real repository name for the titles
     * @return the selectbox values
     */
    public String[][] getRepositorySelectBoxValues(
            boolean isRepositoryRequired,
            WebletSession session,
            boolean useFullRepositoryName);
    /**
     * Get project properties from the project's metadata database.
     * @param iolet The iolet context
     * @param projectName the name of the project to check
     * @param cipherContext the object to be used for encrypt/decrypt operations
     * @return the project meta data
     * @throws Exception in case of error
     */
    Map<String, ProjectDBProperties> getProjectMetaData(
        IoletSession iolet, String projectName, CipherContext cipherContext) throws Exception;

    /**
     * Import/Export project related entities into/from central database.
     * @param iolet The iolet context
     * @param projectName the name of the project to check
     * @param projectsMetaData meta data for projects to importer transport items
     * @param cipherContext the object to be used for encrypt/decrypt operations
     * @throws Exception in case of error
     */
    void importTransportItems(IoletSession iolet, String projectName,
        Map<String, ProjectDBProperties> projectsMetaData, CipherContext cipherContext) throws Exception;

     /**
     * Drops a database.
     *
     * @param dbIdent database identification
     */
    void dropDatabase(DBIdent dbIdent);

}
