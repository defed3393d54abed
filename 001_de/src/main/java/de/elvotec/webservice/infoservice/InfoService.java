package de.elvotec.webservice.infoservice;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.webservice.VersionInfoReply;

/**
 * A WebService for retrieving CIS specific meta data
 *
 */
@RevisionInfo(name="$Name: 11.0.0.329_201201102318 $", revision="$Revision: 1.7 $")
public interface InfoService
        extends java.rmi.Remote
{

    /**
     * Returns the service version
     *
     * @return a VersionInfoReply  with code 0 (success).
     */
    public VersionInfoReply getServiceVersion()
            throws java.rmi.RemoteException;

    /**
     * Retrieves the list of project names
     *
     * @param sessionID an WebService session ID
     * @return a ProjectNamesReply
     */
    public ProjectNamesReply getProjectNames(String sessionID)
            throws java.rmi.RemoteException;


    /**
     * Retrieves the list of user groups visible to the user whose credentials
     * correspond to the session identified by sessionID
     *
     * @param sessionID an WebService session ID
     * @return a UserGroupsReply
     */
    public UserGroupsReply getUserGroups(String sessionID)
            throws java.rmi.RemoteException;

    /**
     * Retrieves the list of user groups visible to the user whose credentials
     * correspond to the session identified by sessionID, filtered by
     * groupFilter
     *
     * @param sessionID an WebService session ID
     * @param groupFilter a user group name based on which a filtering of the returned group
     * is done.
     * @return a UserGroupsReply
     */
    public UserGroupsReply getFilteredUserGroups(String sessionID,
                                                 String groupFilter)
            throws java.rmi.RemoteException;

    /**
     * Retrieves the list of content groups
     *
     * @param sessionID an WebService session ID
     * @param projectName the name of the project
     * @return a ContentGroupsReply
     */
    public ContentGroupsReply getContentGroups(String sessionID,
                                               String projectName)
            throws java.rmi.RemoteException;

    /**
     * Returns the list of Python scripts of a project.
     *
     * @param sessionID an WebService session ID
     * @param projectName the name of the project
     * @return a ProjectPythonScriptsReply
     */
    public ProjectPythonScriptsReply getProjectPythonScriptNames(String sessionID,
                                                                 String projectName)
            throws java.rmi.RemoteException;

    /**
     * Reads the available constants and returns them as a list.
     *
     * @param type the type of the requested constants
     * @param language Language in which the constants should be returned as a language tag.<br>
     *     If null, the default language of CIS will be taken
     * @return a ConstantsInfoReply
     */
    public ConstantsInfoReply getConstants(String type, String language)
            throws java.rmi.RemoteException;

    /**
     * Reads the types of all available constants and returns them as a list.
     *
     * @param language Language in which the constants should be returned as a language tag.<br>
     *     If null, the default language of CIS will be taken
     * @return a ConstantsInfoReply
     */
    public ConstantsInfoReply getConstantTypes(String language)
            throws java.rmi.RemoteException;
}
