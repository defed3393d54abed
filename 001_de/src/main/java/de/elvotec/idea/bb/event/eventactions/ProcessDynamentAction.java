/*
 * Runs an XML content item from a selected project through the Dynament connector when content
 * attribute, scheduled job or content import events fire. process reads the project id and content
 * id from actionParams and loads the content through a GetRawContent request handled by the
 * session. It continues only for content of type 0. The event's method-action parameters become an
 * IoletRequest, and the XML text is resolved in the user's locale or else a project locale. Both
 * go to DynamentConnectorService, and a non-zero result code is recorded as an error on the event
 * context.
 */
package de.elvotec.idea.bb.event.eventactions;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.common.connector.DynamentResult;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.XmlContentData;
import de.elvotec.idea.apiutil.common.connector.DynamentConnectorData;
import de.elvotec.idea.apiutil.common.connector.DynamentConnectorService;
import de.elvotec.idea.apiutil.common.connector.XmlDynamentRequestImpl;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.Event;
import de.elvotec.idea.bb.event.model.EventActionResult;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventFactory;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 1.23 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ProcessDynamentAction extends EventAction {
    private static final long serialVersionUID = 8562787147077817116L;

    /**
     * logLogger receives the exception when content loading fails; eventLogger gets the trace and
     * debug lines.
     */
    private static Logger logLogger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);
    private static Logger eventLogger = LoggerFactory.getLogger(BasicLoggerConstants.EVENT);

    private static final Set<String> enabledEvents;

    private static final String ACTION_NAME_RESOURCE_KEY = "optProcessDynamentAction";

    private static final String PARAM_KEY_PREFIX = "processDynamentAction-";
    private static final String ACTION_PARAM_KEY_PROJECT = PARAM_KEY_PREFIX + "projectId";
    private static final String ACTION_PARAM_KEY_CONTENT = PARAM_KEY_PREFIX + "content";

    private EventParameter[] actionParams;

    public static final int ACTION_PARAM_INDEX_PROJECT = 0;
    public static final int ACTION_PARAM_INDEX_CONTENT = 1;


    static {
        Set<String> set = new HashSet<String>();
        set.add("de.elvotec.idea.bb.event.AfterContentAttributeUpdateEvent");
        set.add("de.elvotec.idea.bb.event.AfterContentAttributeCreateEvent");
        set.add("de.elvotec.idea.bb.event.AfterContentAttributeDeleteEvent");

        set.add("de.elvotec.idea.bb.event.BeforeScheduledJobEvent");
        set.add("de.elvotec.idea.bb.event.AfterScheduledJobEvent");

        set.add("de.elvotec.idea.bb.event.BeforeContentImportTaskEvent");
        set.add("de.elvotec.idea.bb.event.AfterContentImportTaskEvent");
        enabledEvents = set;
    }


    public ProcessDynamentAction() {
        init();
    }

    private void init() {
        actionParams = new EventParameter[2];

        // The project slot holds a ProjectSelectionData, so the project is picked from the sorted
        // list of project names.
        EventParameter eventParam = new EventParameter(ACTION_PARAM_KEY_PROJECT, new ProjectSelectionData());

        actionParams[ACTION_PARAM_INDEX_PROJECT] = eventParam;


        // The content slot starts as an empty string. It gets an "xml" select button and is linked
        // by setAttrNameForProject to the project parameter's key.
        eventParam = new EventParameter(ACTION_PARAM_KEY_CONTENT, "", null);
        eventParam.setSelectButtonForTextfield("xml", null);
        eventParam.setAttrNameForProject(ACTION_PARAM_KEY_PROJECT);

        actionParams[ACTION_PARAM_INDEX_CONTENT] = eventParam;

    }

    public String getActionName() {
        return "ProcessDynamentAction";
    }

    public String getActionNameResourceKey() {
        return ACTION_NAME_RESOURCE_KEY;
    }

    public EventParameter[] getEventActionParameter() {
        return actionParams;
    }

    public EventActionResult process(EventContext eventCtx) {
        // A missing session, project id or content id makes getXmlContent return null, and the
        // action then does nothing.
        Session session = (Session) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");
        String projectId = actionParams[ACTION_PARAM_INDEX_PROJECT].getValue();
        String contentId = actionParams[ACTION_PARAM_INDEX_CONTENT].getValue();
        StandardContent content = getXmlContent(session, projectId, contentId);
        // Only content whose type is 0 is processed. Other types, and content that could not be
        // loaded, are skipped without any message.
        if (content != null && content.getType() == 0) {
            String eventName = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
            Event event = EventFactory.getInstance().getEventInstance(eventName);
            // The event's own parameter map passes through EventDeclarationHelper before its
            // entries become request parameters.
            Map paramMap = EventDeclarationHelper.getRequestParametersForDynamentProcessingAction(event.getParameterMapForMethodAction(eventCtx));
            processXmlContent(session, content, eventCtx, paramMap);
        }
        // Returns null rather than a result object on every path.
        return null;
    }

    private void processXmlContent(Session session, StandardContent content, EventContext eventCtx, Map paramMap) {
        String xmlString = getXmlString(session, content);
        // A null or empty XML string ends processing without calling the connector.
        if (xmlString != null && xmlString.length() != 0) {
            DynamentConnectorService service = new DynamentConnectorService(session, new DynamentConnectorData(session, "dummy"));
            XmlDynamentRequestImpl dynamentReq = new XmlDynamentRequestImpl(session, xmlString);

            IoletRequest request = createRequest(paramMap);

            dynamentReq.setIoletRequest(request);
            DynamentResult result = service.execute(dynamentReq);
            // Any non-zero code counts as failure. For example, code 5 with message "bad" becomes
            // "Dynament result: 5 , bad", added with code -300 and logged at debug level.
            if (result.getCode() != 0) {
                StringBuilder errorMessage = new StringBuilder("Dynament result: ");
                errorMessage.append(result.getCode());
                errorMessage.append(" , ");
                errorMessage.append(result.getMessage());
                eventCtx.addErrorMessage("ProcessDynamentAction", errorMessage.toString(), -300);
                eventLogger.debug("failed: processing XML by ProcessDynamentAction {}",errorMessage);
            }
        }
    }

    /**
     * Copies each map entry with a non-null value into a fresh IoletRequestImpl and drops null
     * values. Keys must be Strings and values Serializable, or the casts throw ClassCastException,
     * which nothing in this class catches.
     */
    private IoletRequest createRequest(Map paramMap) {
        IoletRequestImpl result = new IoletRequestImpl();
        Iterator iter = paramMap.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (entry.getValue() != null) {
                result.setParameter((String)entry.getKey(),(Serializable)entry.getValue());
            }
        }
        return result;
    }

    /**
     * Looks for the XML data first in the user's locale. If there is none, it tries each locale of
     * the content's own project in the order getLocales returns them and stops at the first hit.
     * Returns null when no locale has data, which processXmlContent treats like an empty document.
     */
    private String getXmlString(Session session, StandardContent content) {
        String result = null;
        User user = session.getSessionUserData().getUser();
        Locale userLocale = BAO.User().getLocale(user);
        ContentLocalizedValueSet valueSet = BAO.StandardContent().getData(content);
        XmlContentData contentData = (XmlContentData) BAO.ContentLocalizedValueSet().get(valueSet,userLocale);
        if (contentData == null) {
            Project project = ProjectPropertyUtils.getProject(content.getDbIdent().getProjectId());
            Locale[] locales = project.getLocales();
            for (int i = 0; i < locales.length; i++) {
                ContentLocalizedValueSet localeValueSet = BAO.StandardContent().getData(content);
                contentData = (XmlContentData) BAO.ContentLocalizedValueSet().get(localeValueSet,locales[i]);
                if (contentData != null) {
                    break;
                }
            }
        }
        if (contentData != null) {
            result = BAO.XmlContentData().getText(contentData);
        }
        return result;
    }

    /**
     * Fetches the content by sending a GetRawContent request with prjid and cntid through the
     * session.
     */
    private StandardContent getXmlContent(Session session, String projectId, String contentId) {
        if (session == null || projectId == null || projectId.length() == 0 || contentId == null || contentId.length() == 0) {
            return null;
        }

        StandardContent result = null;

        IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "GetRawContent", null);
        request.setParameter("prjid", projectId);
        request.setParameter("cntid", contentId);
        IoletResponseImpl response = null;
        try {
            response = (IoletResponseImpl) session.handleRequest(request);
            if(response.getValue() instanceof StandardContent){
                result = (StandardContent) response.getValue();
            } else {
                // A response value of another type is turned into an exception. It then takes the
                // same path as a failed request or a null response: logged, with result left null.
                throw new Exception();
            }
        } catch (Exception e) {
            logLogger.log("", e);
            eventLogger.trace("cannot load XML content for processing content={}, project={}", contentId, projectId);
        }

        return result;
    }

    /**
     * Exact string match against the seven event names registered in the static block.
     */
    public boolean enabledForEvent(String eventName) {
        return enabledEvents.contains(eventName);
    }

    public int getDeclarationLevel() {
        return 15;
    }
}
