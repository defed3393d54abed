/*
 * Keeps a remote object's contentId property in step with one local content id. It reads the
 * object found through the action's unique name values. A 204 reply leads to a create and then a
 * modifyobject call. A 200 reply whose semicolon-separated contentId list lacks this id leads to
 * an update. Every request is an XML command string from buildCommand (or built inline for
 * modifyobject), sent by executeOperation, and its HTTP status is checked by getResponseCode. The
 * read and the write that follows both run while a local write lock on a URN derived from the
 * action is held.
 */
package de.elvotec.xmaps.content;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.api.common.connector.DynamentExecutionDetail;
import de.elvotec.api.common.connector.DynamentRequest;
import de.elvotec.api.common.connector.DynamentResult;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.apiutil.common.connector.ConnectorFactory;
import de.elvotec.idea.apiutil.common.connector.DynamentConnectorService;
import de.elvotec.idea.apiutil.common.connector.DynamentRequestImpl;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.importdynament.impl.RemoteObjectActionImpl;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.lock.impl.LocalLockService;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.xpath.LSXPath;
import de.elvotec.liveserver.xpath.LSXPathFactory;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import org.apache.commons.lang.StringEscapeUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 66926 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RemoteObjectHandler
{
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.IMPORTCONTENT);

    private static final String CONNECTORNAME = "rdsm919ae";

    /**
     * Operation names go into the operation attribute of each command, and, together with the
     * project and id, into the messages getResponseCode throws.
     */
    private static final String READ_OPERATION = "remoteobject.read";

    private static final String CREATE_OPERATION = "remoteobject.create";
    private static final String MODIFY_OPERATION = "remoteobject.modifyobject";
    private static final String UPDATE_OPERATION = "remoteobject.update";

    private final Session session;
    private final String project;
    /**
     * For unique-name projects only the name part of the given id is kept, as set in the
     * constructor. It is both the value merged into the remote contentId list and the contentId
     * parameter of non-unique commands.
     */
    private final String contentId;
    private final String locale;

    /**
     * One XPath evaluator serves every method for reading status, properties and headers out of
     * connector result documents.
     */
    private final LSXPath path;

    public RemoteObjectHandler(Session session, String project, String contentId, String locale)
    {
        this.session = session;
        this.project = project;
        // Uniqueness is looked up once per handler, so contentId stays fixed for this handler's
        // lifetime.
        if (ProjectPropertyUtils.getProjectUniquess(project))
        {
            // unique protjects don't work with directory strukture
            // the tool create a suffix with directory seperator but the extidid should don't have a
            // directory
            this.contentId = ContentDirectoryPathSeparator.getName(contentId);
        }
        else
        {
            this.contentId = contentId;
        }
        this.locale = locale;
        this.path = LSXPathFactory.newXPath();
    }

    /**
     * Expects the action's name values to hold extObjId, and realm for the create path. On the
     * update path it writes contentId and object into those same name values, so the caller's
     * action is changed.
     */
    public void handleRemoteObjectAction(RemoteObjectActionImpl action)
    {
        LockService lockService = LocalLockService.getInstance();
        URN urn = action.createUrn(this.project, "all", new String[] { "languageVariant" });
        // The lock is taken before the read so that no other holder of this lock service can act
        // on the same URN between the read and the create or update. The finally block releases it
        // even when a request or status check throws.
        lockService.lock(urn, LockType.WRITE);
        try
        {
            // The same connector service is reused for the read and for the create or update that
            // follows.
            DynamentConnectorService connectorService = (DynamentConnectorService)ConnectorFactory.createService(this.session, 3, "http");

            DynamentRequest readRequest = new DynamentRequestImpl(this.session);
            // The read runs in unique mode (third argument true). Only name values whose keys are
            // in action.getUniques() are sent, and the contentId, project and projectLanguage
            // parameters are left out, so the lookup matches on the unique keys alone.
            readRequest.setContent(buildCommand(action, READ_OPERATION, true, action.isLanguageVariantIndependent()).toString());
            DynamentResult readResult = executeOperation(connectorService, readRequest);

            String extObjId = action.getNameValues().get("extObjId");
            // Only 200 and 204 are accepted. Any other status throws ImportContentException before
            // either branch runs, which is why the switch has no default.
            switch(getResponseCode(READ_OPERATION+":"+this.project+" "+extObjId, readResult, 
                                   200, 204))
            {
                case 200:
                {
                    String sourceIds = this.path.evaluateString("http/rde/result/response/body/xapi/container/collab-object/properties/contentId", 
                                                                readResult.getXmlDocument().getDocumentElement());
                    // Starting with an empty list makes a missing property count as an object that
                    // lists no content ids.
                    List<String> tokens = Collections.emptyList();
                    if (sourceIds != null)
                    {
                        tokens = StringUtils.split(sourceIds, ";");
                    }
                    // Example: stored 'a;b' with contentId 'c' gives tokens [a, b], so sourceIds
                    // becomes 'a;b;c'. Stored 'a;c' already contains 'c', and nothing is sent.
                    if (!tokens.contains(this.contentId))
                    {
                        logger.info("RemoteObjectHandler.handleRemoteObjectAction: update remote object {} {} add {}", new Object[] { this.project, extObjId, this.contentId });
                        if (tokens.isEmpty())
                        {
                            sourceIds = this.contentId;
                        }
                        else
                        {
                            sourceIds = sourceIds + ";" + this.contentId;
                        }
                        // Strips one leading separator, so a stored ';a' merged with 'c' becomes
                        // 'a;c' instead of ';a;c'.
                        if (sourceIds.startsWith(";"))
                        {
                            sourceIds = sourceIds.substring(1);
                        }
                        // The merged list and the object's oid are put into the action's name
                        // values so that buildCommand sends them as parameters of the update
                        // request.
                        action.getNameValues().put("contentId", sourceIds);
                        String oid = this.path.evaluateString("http/rde/result/response/body/xapi/container/collab-object/properties/oid", 
                                                              readResult.getXmlDocument().getDocumentElement());
                        action.getNameValues().put("object", oid);

                        handleUpdateOperation(connectorService, action, action.isLanguageVariantIndependent());
                    }
                    else
                    {
                        logger.info("RemoteObjectHandler.handleRemoteObjectAction: remote object found {} {} contains {}. no update", new Object[] { this.project, extObjId, this.contentId });
                    }
                    break;
                }
                case 204:
                    handleCreateOperation(connectorService, action, action.isLanguageVariantIndependent());
                    break;
            }
        }
        finally
        {
            lockService.unlock(urn);
        }
    }

    /**
     * Reads the status attribute of the response element. A missing or non-numeric value becomes
     * -1 through the toInt default and so is never accepted. The autoboxed result is matched
     * against the accepted codes with equals, and the status is returned so the caller can branch
     * on it.
     */
    private int getResponseCode(String message, DynamentResult dynamentRequest, Integer... acceptStatus)
    {
        String value = this.path.evaluateString("http/rde/result/response/@status", 
                                                dynamentRequest.getXmlDocument().getDocumentElement());
        int result = StringUtils.toInt(value, -1);
        if (!Arrays.asList(acceptStatus).contains(result))
        {
            throw new ImportContentException("RemoteObjectHandler.getResponseCode: "+message+". unexpected response code "+result+".");
        }
        return result;
    }

    /**
     * Handles execution failure, meaning a non-zero result code. It throws the first recorded
     * error if there is one, and otherwise a DynamentExecutionDetail built from the result codes.
     * The HTTP status inside a successful result is checked separately by getResponseCode.
     */
    private DynamentResult executeOperation(DynamentConnectorService connectorService, DynamentRequest dynamentRequest)
    {
        DynamentResult result = connectorService.execute(dynamentRequest);
        if (result.getCode() != 0)
        {
            if (result.getFirstError() != null)
            {
                throw result.getFirstError();
            }
            throw new DynamentExecutionDetail(this.session, result.getCode(), result.getGeneralCode(), 2, "", null);
        }
        return result;
    }

    /**
     * The urlPrefix parameter is added only when a URL is configured, and login only when both the
     * URL and the user are set. Non-unique commands also get contentId, project and
     * projectLanguage. projectLanguage is a fixed marker for language-independent actions and the
     * locale otherwise.
     */
    private void appendConnectionParameters(StringBuilder builder, boolean unique, boolean languageVariantIndependent)
    {
        ParameterHandler handler = RegistryUtils.getParameterHandler("reddot.sc_medias");
        String vignetteServerUrl = handler.getParameter("configuration_url");
        if (!BasicStringTool.isEmptyString(vignetteServerUrl))
        {
            builder.append("    <rde-rd:param name='urlPrefix'>").append(vignetteServerUrl).append("</rde-rd:param>\n");
            String vignetteServerLogin = handler.getParameter("configuration_user");
            if (!StringUtils.isEmptyString(vignetteServerLogin))
            {
                builder.append("    <rde-rd:param name='login'>").append(vignetteServerLogin).append("</rde-rd:param>\n");
            }
        }
        if (!unique)
        {
            builder.append("    <rde-rd:param name='contentId'>").append(StringEscapeUtils.escapeXml(this.contentId)).append("</rde-rd:param>\n");
            builder.append("    <rde-rd:param name='project'>").append(StringEscapeUtils.escapeXml(this.project)).append("</rde-rd:param>\n");
            if (languageVariantIndependent)
            {
                builder.append("    <rde-rd:param name='projectLanguage'>indepent</rde-rd:param>\n");
            }
            else
            {
                builder.append("    <rde-rd:param name='projectLanguage'>").append(StringEscapeUtils.escapeXml(this.locale)).append("</rde-rd:param>\n");
            }
        }
    }

    /**
     * Builds one http operation element that holds the connection parameters followed by one param
     * per action name value, with keys and values XML-escaped. In unique mode, name values
     * {extObjId, realm} with uniques {extObjId} yield only extObjId. Otherwise every entry is
     * sent, in the map's iteration order.
     */
    private StringBuilder buildCommand(RemoteObjectActionImpl action, String operation, boolean unique, boolean languageVariantIndependent)
    {
        StringBuilder result = new StringBuilder();
        result.append("<rde>\n  <rde-dm:http mode='operation' name='").append("rdsm919ae").append("' operation='").append(operation).append("'>\n");
        appendConnectionParameters(result, unique, languageVariantIndependent);
        for (Map.Entry<String, String> entry : action.getNameValues().entrySet())
        {
            if (!action.getUniques().contains(entry.getKey()) && unique) {
                continue;
            }
            result.append("    <rde-rd:param name='").append(StringEscapeUtils.escapeXml(entry.getKey())).append("'>").append(StringEscapeUtils.escapeXml(entry.getValue())).append("</rde-rd:param>\n");
        }
        result.append("  </rde-dm:http>\n</rde>");
        return result;
    }

    /**
     * Creates the object and then calls modifyobject on the new oid with realm and login. Both
     * steps must answer 301, or ImportContentException is thrown.
     */
    private void handleCreateOperation(DynamentConnectorService connectorService, RemoteObjectActionImpl action, boolean languageVariantIndependent)
    {
        String extObjId = action.getNameValues().get("extObjId");
        logger.info("RemoteObjectHandler.handleCreateOperation: create object {} {} with {}", new Object[] { this.project, extObjId, this.contentId });

        DynamentRequest readRequest = new DynamentRequestImpl(this.session);
        readRequest.setContent(buildCommand(action, CREATE_OPERATION, false, languageVariantIndependent).toString());
        DynamentResult dynamentResult = executeOperation(connectorService, readRequest);
        getResponseCode(CREATE_OPERATION+":"+extObjId, dynamentResult, 301);

        String locationValue = this.path.evaluateString("http/rde/result/response/headers/header[@name='Location']/@value", 
                                                        dynamentResult.getXmlDocument().getDocumentElement());
        // Example: a Location ending in 'remoteobject-123' gives oid '123'. If the marker is
        // missing, commons-lang's substringAfter returns an empty string.
        String oid = org.apache.commons.lang.StringUtils.substringAfter(locationValue, "remoteobject-");

        StringBuilder dynament = new StringBuilder();
        // Built inline rather than through buildCommand, so it carries only oid, realm and the
        // optional login, without urlPrefix or the action's other name values.
        dynament.append("<rde>\n  <rde-dm:http mode='operation' name='").append("rdsm919ae").append("' operation='").append("remoteobject.modifyobject").append("'>\n");
        dynament.append("    <rde-rd:param name='oid'>").append(StringEscapeUtils.escapeXml(oid)).append("</rde-rd:param>\n");
        dynament.append("    <rde-rd:param name='realm'>").append(StringEscapeUtils.escapeXml(action.getNameValues().get("realm")))
        .append("</rde-rd:param>\n");
        ParameterHandler handler = RegistryUtils.getParameterHandler("reddot.sc_medias");
        String vignetteServerLogin = handler.getParameter("configuration_user");
        if (!StringUtils.isEmptyString(vignetteServerLogin))
        {
            dynament.append("    <rde-rd:param name='login'>").append(vignetteServerLogin).append("</rde-rd:param>\n");
        }
        dynament.append("  </rde-dm:http>\n</rde>");

        DynamentRequest modifyRequest = new DynamentRequestImpl(this.session);
        modifyRequest.setContent(dynament.toString());
        dynamentResult = executeOperation(connectorService, modifyRequest);
        getResponseCode(CREATE_OPERATION+":"+extObjId, dynamentResult, 301);
    }

    /**
     * Sends every action name value, including the merged contentId and the object oid set by
     * handleRemoteObjectAction, plus the non-unique connection parameters. 301 is the only
     * accepted status.
     */
    private void handleUpdateOperation(DynamentConnectorService connectorService, RemoteObjectActionImpl action, boolean languageVariantIndependent)
    {
        String object = action.getNameValues().get("object");
        logger.info("RemoteObjectHandler.handleUpdateOperation: update object {} {} with {}", new Object[] { this.project, object, this.contentId });

        DynamentRequest readRequest = new DynamentRequestImpl(this.session);
        readRequest.setContent(buildCommand(action, UPDATE_OPERATION, false, languageVariantIndependent).toString());
        DynamentResult dynamentResult = executeOperation(connectorService, readRequest);
        getResponseCode(UPDATE_OPERATION+":"+object, dynamentResult, 301);
    }
}
