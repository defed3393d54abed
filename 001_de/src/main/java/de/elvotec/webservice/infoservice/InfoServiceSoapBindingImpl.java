/*
 * Answers the InfoService operations by forwarding each request to a server-side iolet through
 * WSIoletCall and turning the response into a reply that carries a numeric return code. The two
 * constant lookups use the IATTCONHLPR alias without a session, send an optional language, turn a
 * String[][] table into ConstantsInfo objects and invalidate the call's session in a finally
 * block. The session-based lookups use WS_INFOSERVICE: they reject an empty session ID with -996,
 * map InvalidSessionException to -998 and other failures or unexpected response types to -999, and
 * read the "result" parameter only when the code is 0. Every call runs init, then optional
 * setParameter/setSessionID, then execute, and only then reads response parameters.
 */
package de.elvotec.webservice.infoservice;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.webservice.InvalidSessionException;
import de.elvotec.webservice.VersionInfoReply;
import de.elvotec.webservice.WSIoletCall;
import de.elvotec.webservice.WSLog;

import java.io.Serializable;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of the InfoService WebService
 *
 */
@RevisionInfo(name="$Name: 11.0.0.329_201201102318 $", revision="$Revision: 1.33 $")
public class InfoServiceSoapBindingImpl
        implements InfoService
{
    /** The name of the "language" parameter */
    private final static String LANGUAGE_PARAMETER = "language";

    /**
     * Reads the available constants and returns them as a list.
     *
     * @param type the type of the requested constants
     * @param language Language in which the constants should be returned as a language tag.<br>
     *     If null, the default language of CIS will be taken
     * @return a ConstantsInfoReply
     */
    public ConstantsInfoReply getConstants(String type, String language)
    {
        // Logged before any work, so the request is recorded even if the resource bundle cannot be
        // loaded.
        WSLog.logCall(1, "getConstants(" + type + ", " + language + ")");

        // If the iolet's default response is null, this reply is returned without a return code,
        // message or constants being set here.
        ConstantsInfoReply result = new ConstantsInfoReply();
        // Stays null if getBundle throws; the catch block checks for that before adding the
        // localized prefix.
        CisResourceBundle rb = null;
        WSIoletCall call = null;

        try
        {
            rb = CisResourceBundle.getBundle();
            // A null type is sent as an empty string, so init never receives null as the type
            // argument here.
            if (type == null)
                type = "";

            call = new WSIoletCall();
            // The third init argument carries the constant type; no session ID is set for this
            // operation.
            call.init(IoletCache.IoletAlias.IATTCONHLPR, "GetConstants", type);
            // Language in which the constants should be returned
            if (language != null)
                call.setParameter(LANGUAGE_PARAMETER, language);
            // Must come after init and setParameter; response parameters are only read after it
            // returns.
            call.execute();
            // get the result
            Object ioletResult = call.getDefaultResponseParameter();
            if (ioletResult != null)
            {
                // A Message response is the iolet's error report: its text becomes the reply
                // message with code -1, and constants stay null.
                if (ioletResult instanceof Message)
                {
                    result.setReturnCode(-1);
                    result.setReturnMessage(((Message) ioletResult).getText());
                }
                else
                {
                    // Any response other than a Message is cast to String[][]; a different type
                    // throws ClassCastException, which the catch block turns into code -999.
                    result.setConstants(translateConstants((String[][]) ioletResult));
                    result.setReturnCode(0);
                    // The language is read back from the response rather than copied from the
                    // request, so it reflects what the iolet actually used.
                    result.setReturnedLanguage((String) call.getResponseParameter(LANGUAGE_PARAMETER));
                }
            }
        }
        catch (Exception ex)
        {
            WSLog.logException(1, ex);
            String message = ex.getMessage();
            // Message is the localized prefix followed by the exception text; without a bundle
            // only the exception text is used, and an empty string if that is null too.
            result.setReturnCode(-999);
            result.setReturnMessage(((rb != null) ? rb.get("WSGE_999E") : "") + (message != null ? message : ""));
        }
        finally
        {
            // Runs on success and failure alike; call is null only when the failure happened
            // before the WSIoletCall was assigned.
            if (call != null)
                call.invalidateSession();
        }

        return result;
    }

    /**
     * Reads the types of all available constants and returns them as a list.
     *
     * @param language Language in which the constants should be returned as a language tag.<br>
     *     If null, the default language of CIS will be taken
     * @return a ConstantsInfoReply
     */
    public ConstantsInfoReply getConstantTypes(String language)
    {
        // Same flow as getConstants, except that no type argument is sent.
        WSLog.logCall(1, "getConstantTypes(" + language + ")");

        ConstantsInfoReply result = new ConstantsInfoReply();
        CisResourceBundle rb = null;
        WSIoletCall call = null;

        try
        {
            rb = CisResourceBundle.getBundle();
            call = new WSIoletCall();
            // A null third argument means no type filter; the operation name alone selects the
            // list of types.
            call.init(IoletCache.IoletAlias.IATTCONHLPR, "GetConstantTypes", null);
            // Language in which the constants should be returned
            if (language != null)
                call.setParameter(LANGUAGE_PARAMETER, language);
            call.execute();
            // get the result
            Object ioletResult = call.getDefaultResponseParameter();
            if (ioletResult != null)
            {
                if (ioletResult instanceof Message)
                {
                    result.setReturnCode(-1);
                    result.setReturnMessage(((Message) ioletResult).getText());
                }
                else
                {
                    // Uses the same row layout as getConstants, so translateConstants serves both
                    // operations.
                    result.setConstants(translateConstants((String[][]) ioletResult));
                    result.setReturnCode(0);
                    // the language that is now used comes back in the response
                    result.setReturnedLanguage((String) call.getResponseParameter(LANGUAGE_PARAMETER));
                }
            }
        }
        catch (Exception ex)
        {
            WSLog.logException(1, ex);
            String message = ex.getMessage();
            result.setReturnCode(-999);
            // Same fallback message rule as getConstants: prefix only when the bundle was loaded.
            result.setReturnMessage(((rb != null) ? rb.get("WSGE_999E") : "") + (message != null ? message : ""));
        }
        finally
        {
            // The session is invalidated even after an error, so every created call is closed
            // here.
            if (call != null)
                call.invalidateSession();
        }

        return result;
    }

    /**
     * Copies the data of a String[][] var into ConstantsInfo objects.
     *
     * @param values - the array containing the read values
     * @return - the translated value
     */
    private ConstantsInfo[] translateConstants(String[][] values)
    {
        ConstantsInfo[] result = null;

        // values must not be null; there is one ConstantsInfo per row, in the same order.
        result = new ConstantsInfo[values.length];

        for (int i = 0; i < values.length; i++)
        {
            result[i] = new ConstantsInfo();
            // Column mapping is 0 constant, 1 dialogname, 2 description, 3 java_interface, 4
            // java_member; column 5 is not read. Each row needs at least five entries.
            result[i].setConstant(values[i][0]);
            result[i].setDescription(values[i][2]);
            result[i].setDialogname(values[i][1]);
            result[i].setJava_interface(values[i][3]);
            result[i].setJava_member(values[i][4]);
            // optional properties in the seventh column
            if (values[i].length > 6 && values[i][6] != null && values[i][6].length() > 0)
            {
                // Column 6 is used only when it exists and is non-empty, so rows of six or fewer
                // entries get no properties.
                String properties = values[i][6];
                // tokenize by ; to get the key-value pairs
                StringTokenizer st = new StringTokenizer(properties, ";");
                // StringTokenizer skips empty tokens, so ";;" or a trailing ";" adds no property.
                while (st.hasMoreTokens())
                {
                    // this is one key-value pair like key[=value]
                    String keyValuePair = st.nextToken();
                    String key;
                    String value = ""; // stays empty if the pair has no value
                    // Splits at the first "=" only: "a=1;b;c=x=y" yields a→"1", b→"" and c→"x=y".
                    int eqPos = keyValuePair.indexOf('=');
                    if (eqPos != -1)
                    {
                        key = keyValuePair.substring(0, eqPos);
                        // A trailing "=" gives an empty value, and a leading "=" gives an empty
                        // key.
                        value = keyValuePair.substring(eqPos + 1);
                    }
                    else
                    {
                        key = keyValuePair;
                    }
                    // Keys are added in token order; a repeated key is passed to addProperty each
                    // time it appears.
                    result[i].addProperty(key, value);
                }
            }
        }

        return result;
    }

    /**
     * Returns the current version of this webservice
     *
     * @return A VersionInfoReply object
     */
    public VersionInfoReply getServiceVersion()
    {
        WSLog.logCall(1, "getServiceVersion()");
        // The version text is a fixed literal, always returned with code 0 and without calling an
        // iolet.
        return new VersionInfoReply(0, "$Revision: 1.33 $");
    }

    /**
     * This method returns the Project Names.<br>
     *
     * @param sessionID an WebService session ID
     * @return A ProjectNamesReply object.
     */
    public ProjectNamesReply getProjectNames(String sessionID)
    {
        CisResourceBundle rb = null;
        ProjectNamesReply reply = null;

        WSLog.logCall(1, "getProjectNames(" + sessionID + ")");
        try
        {
            rb = CisResourceBundle.getBundle();
            // Checked before any iolet call; the -996 message joins two bundle texts with the
            // parameter name.
            if (sessionID == null || sessionID.length() == 0)
            {
                WSLog.logInvalidParams(2, "sessionID");
                reply = new ProjectNamesReply(-996, rb.get("WSGE_996E") + rb.get("WSCI_996E") + "sessionID");
            }
            else
            {
                // existing entry executed without params
                WSIoletCall call = new WSIoletCall();
                // A null third argument means the operation takes no input beyond the session.
                call.init(IoletCache.IoletAlias.WS_INFOSERVICE, "GetProjectNames", null);
                call.setSessionID(sessionID);
                call.execute();

                // From here on, messages come from the call's resource bundle instead of the
                // default one.
                rb = call.getResourceBundle();
                Serializable value = call.getDefaultResponseParameter();
                // Starts at -999 and is overwritten only when the response is an Object[] or an
                // Integer.
                int code = -999;
                String message = null;
                String[] resArray = null;

                // The expected layout is {Integer code, String message}; for example {5, "text"}
                // gives code 5, message "text" and no data.
                if (value instanceof Object[])
                {
                    // this is a standard error condition
                    Object[] ar = (Object[]) value;
                    code = ((Integer) ar[0]).intValue();
                    message = (String) ar[1];
                }
                else if (value instanceof Integer)
                {
                    // A bare Integer supplies a code without a message; 0 means the data is in
                    // "result".
                    code = ((Integer) value).intValue();
                }
                else
                {
                    // unknown return type
                    WSLog.logResult(1, "getProjectNames", "INTERNAL ERROR, " + ", unknown return type from infoservice iolet ws_infoservice");
                    // Setting reply here skips the block below, so "result" is never read for an
                    // unknown response type.
                    reply = new ProjectNamesReply(-999, rb.get("WSGE_999E"));
                }

                if (reply == null)
                {
                    if (code == 0)
                    {
                        // Elements are copied one by one into a String[]; a non-String element
                        // throws ClassCastException, which ends in the -999 fallback.
                        Object[] arr = (Object[]) call.getResponseParameter("result");
                        int len = arr.length;
                        resArray = new String[len];
                        for (int i = 0; i < len; i++)
                            resArray[i] = (String) arr[i];
                    }
                    // This log line and the reply are produced for every code the iolet sends; for
                    // non-zero codes the data is null.
                    WSLog.logResult(1, "getProjectNames", "SUCCESS, " + "code:" + code + " message:" + message + " data:" + StringUtils.join(resArray, ";"));
                    reply = new ProjectNamesReply(code, message, resArray);
                }
            }
        }
        catch (InvalidSessionException ex)
        {
            WSLog.logInvalidSession(1, sessionID);
            // Uses whichever bundle rb last held: the default one, or the call's if it was already
            // assigned.
            reply = new ProjectNamesReply(-998, rb.get("WSGE_998E"));
        }
        catch (Exception ex)
        {
            // Other exceptions are only logged; reply stays null and is filled by the fallback
            // below.
            WSLog.logException(1, ex);
        }

        if (reply == null)
        {
            // The final fallback gives code -999, with an empty message when no bundle could be
            // loaded.
            reply = new ProjectNamesReply(-999, (rb == null) ? "" : rb.get("WSGE_999E"));
        }

        return reply;
    }

    /**
     * This method returns the User Groups.<br>
     *
     * @param sessionID an WebService session ID
     * @return A UserGroupsReply object.
     */
    public UserGroupsReply getUserGroups(String sessionID)
    {
        // A null filter means that the groupFilter parameter is not sent at all.
        return getFilteredUserGroups(sessionID, null);
    }

    /**
     * This method returns the User Groups, filtered by a group name.<br>
     *
     * @param sessionID an WebService session ID
     * @param groupFilter group name to filter on
     * @return A UserGroupsReply object.
     */
    public UserGroupsReply getFilteredUserGroups(String sessionID,
                                                 String groupFilter)
    {
        CisResourceBundle rb = null;
        UserGroupsReply reply = null;

        // Both entry points log under the name getUserGroups.
        WSLog.logCall(1, "getUserGroups(" + sessionID + "," + groupFilter + ")");
        try
        {
            rb = CisResourceBundle.getBundle();
            if (sessionID == null || sessionID.length() == 0)
            {
                WSLog.logInvalidParams(2, "sessionID");
                reply = new UserGroupsReply(-996, rb.get("WSGE_996E") + rb.get("WSCI_996E") + "sessionID");
            }
            else
            {
                WSIoletCall call = new WSIoletCall();
                call.init(IoletCache.IoletAlias.WS_INFOSERVICE, "GetUserGroups", null);
                call.setSessionID(sessionID);
                // The filter is only sent when it is non-null; an empty string is still passed on.
                if (groupFilter != null)
                    call.setParameter("groupFilter", groupFilter);
                call.execute();

                rb = call.getResourceBundle();
                Serializable value = call.getDefaultResponseParameter();
                int code = -999;
                String message = null;
                UserGroup[] usersArray = null;

                if (value instanceof Object[])
                {
                    // this is a standard error condition
                    Object[] ar = (Object[]) value;
                    code = ((Integer) ar[0]).intValue();
                    message = (String) ar[1];
                }
                else if (value instanceof Integer)
                {
                    code = ((Integer) value).intValue();
                }
                else
                {
                    // unknown return type
                    WSLog.logResult(1, "getUserGroups", "INTERNAL ERROR, " + ", unknown return type from infoservice iolet ws_infoservice");
                    reply = new UserGroupsReply(-999, rb.get("WSGE_999E"));
                }

                if (reply == null)
                {
                    if (code == 0)
                    {
                        // Cast straight to UserGroup[] with no copy, so the runtime array type
                        // must match.
                        usersArray = (UserGroup[]) call.getResponseParameter("result");
                    }
                    // StringUtils.join returns null for a null array, so non-zero codes log
                    // "data:null".
                    WSLog.logResult(1, "getUserGroups", "SUCCESS, " + "code:" + code + " message:" + message + " data:" + StringUtils.join(usersArray, ";"));
                    reply = new UserGroupsReply(code, message, usersArray);
                }
            }
        }
        catch (InvalidSessionException ex)
        {
            WSLog.logInvalidSession(1, sessionID);
            reply = new UserGroupsReply(-998, rb.get("WSGE_998E"));
        }
        catch (Exception ex)
        {
            WSLog.logException(1, ex);
        }

        if (reply == null)
        {
            reply = new UserGroupsReply(-999, (rb == null) ? "" : rb.get("WSGE_999E"));
        }

        return reply;
    }

    /**
     * Retrieves the list of content groups
     *
     * @param sessionID an WebService session ID
     * @param projectName the name of the project
     * @return a ContentGroupsReply
     */
    public ContentGroupsReply getContentGroups(String sessionID,
                                               String projectName)
    {
        CisResourceBundle rb = null;
        ContentGroupsReply reply = null;

        WSLog.logCall(1, "getContentGroups(" + sessionID + "," + projectName + ")");
        try
        {
            rb = CisResourceBundle.getBundle();
            if (sessionID == null || sessionID.length() == 0)
            {
                WSLog.logInvalidParams(2, "sessionID");
                reply = new ContentGroupsReply(-996, rb.get("WSGE_996E") + rb.get("WSCI_996E") + "sessionID");
            }
            else
            {
                WSIoletCall call = new WSIoletCall();
                call.init(IoletCache.IoletAlias.WS_INFOSERVICE, "GetContentGroups", null);
                // The project name goes under the key "projectID" and is passed as given,
                // including null.
                call.setParameter("projectID", projectName);
                call.setSessionID(sessionID);
                call.execute();

                rb = call.getResourceBundle();
                Serializable value = call.getDefaultResponseParameter();
                int code = -999;
                String message = null;
                ContentGroup[] array = null;

                if (value instanceof Object[])
                {
                    // this is a standard error condition
                    Object[] ar = (Object[]) value;
                    code = ((Integer) ar[0]).intValue();
                    message = (String) ar[1];
                }
                else if (value instanceof Integer)
                {
                    code = ((Integer) value).intValue();
                }
                else
                {
                    // unknown return type
                    WSLog.logResult(1, "getContentGroups", "INTERNAL ERROR, " + ", unknown return type from infoservice iolet ws_infoservice");
                    reply = new ContentGroupsReply(-999, rb.get("WSGE_999E"));
                }
                if (reply == null)
                {
                    if (code == 0)
                    {
                        // The second cast succeeds only if the runtime array type is
                        // ContentGroup[] or a subtype; otherwise ClassCastException leads to code
                        // -999.
                        Object[] arr = (Object[]) call.getResponseParameter("result");
                        array = (ContentGroup[]) arr;
                    }
                    WSLog.logResult(1, "getContentGroups", "SUCCESS, " + "code:" + code + " message:" + message + " data:" + StringUtils.join(array, ";"));
                    reply = new ContentGroupsReply(code, message, array);
                }
            }
        }
        catch (InvalidSessionException ex)
        {
            WSLog.logInvalidSession(1, sessionID);
            reply = new ContentGroupsReply(-998, rb.get("WSGE_998E"));
        }
        catch (Exception ex)
        {
            WSLog.logException(1, ex);
        }

        if (reply == null)
        {
            reply = new ContentGroupsReply(-999, (rb == null) ? "" : rb.get("WSGE_999E"));
        }

        return reply;
    }

    /**
     * Returns the Python script names of a project.<br>
     *
     * @param sessionID an WebService session ID
     * @param projectName the name of the project
     * @return A ProjectPythonScriptsReply object.
     */
    public ProjectPythonScriptsReply getProjectPythonScriptNames(String sessionID,
                                                                 String projectName)
    {
        CisResourceBundle rb = null;
        ProjectPythonScriptsReply reply = null;

        WSLog.logCall(1, "getProjectPythonScriptNames(" + sessionID + "," + projectName + ")");
        try
        {
            rb = CisResourceBundle.getBundle();
            if (sessionID == null || sessionID.length() == 0)
            {
                WSLog.logInvalidParams(2, "sessionID");
                reply = new ProjectPythonScriptsReply(-996, rb.get("WSGE_996E") + rb.get("WSCI_996E") + "sessionID");
            }
            else
            {
                WSIoletCall call = new WSIoletCall();
                call.init(IoletCache.IoletAlias.WS_INFOSERVICE, "GetPythonScripts", null);
                // Uses the same "projectID" key as getContentGroups, holding the project name.
                call.setParameter("projectID", projectName);
                call.setSessionID(sessionID);
                call.execute();

                rb = call.getResourceBundle();
                Serializable value = call.getDefaultResponseParameter();
                int code = -999;
                String message = null;
                String[] resArray = null;

                if (value instanceof Object[])
                {
                    // this is a standard error condition
                    Object[] ar = (Object[]) value;
                    code = ((Integer) ar[0]).intValue();
                    message = (String) ar[1];
                }
                else if (value instanceof Integer)
                {
                    code = ((Integer) value).intValue();
                }
                else
                {
                    // unknown return type
                    WSLog.logResult(1, "getProjectPythonScriptNames", "INTERNAL ERROR, " + ", unknown return type from infoservice iolet ws_infoservice");
                    reply = new ProjectPythonScriptsReply(-999, rb.get("WSGE_999E"));
                }

                if (reply == null)
                {
                    if (code == 0)
                    {
                        // Cast directly to String[], unlike getProjectNames, which copies elements
                        // out of an Object[].
                        resArray = (String[]) call.getResponseParameter("result");
                    }
                    WSLog.logResult(1, "getProjectPythonScriptNames", "SUCCESS, " + "code:" + code + " message:" + message + " data:" + StringUtils.join(resArray, ";"));
                    reply = new ProjectPythonScriptsReply(code, message, resArray);
                }
            }
        }
        catch (InvalidSessionException ex)
        {
            WSLog.logInvalidSession(1, sessionID);
            reply = new ProjectPythonScriptsReply(-998, rb.get("WSGE_998E"));
        }
        catch (Exception ex)
        {
            WSLog.logException(1, ex);
        }

        if (reply == null)
        {
            // Same fallback as the other session-based operations: -999, with the message taken
            // from the last bundle held.
            reply = new ProjectPythonScriptsReply(-999, (rb == null) ? "" : rb.get("WSGE_999E"));
        }

        return reply;
    }
}
