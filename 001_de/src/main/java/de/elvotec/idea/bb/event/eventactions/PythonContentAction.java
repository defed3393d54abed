/*
 * Runs a named script over content as it is loaded, indexed or imported. The script name, project
 * and request parameter mode sit in actionParams at the ACTION_PARAM_* indexes. process reads the
 * content, session, request parameters and optional text data from the event context and builds a
 * DocumentRequestContext for the chosen project. It applies the script either to the whole content
 * or only to the text data, writing the outcome back into the context under the same key.
 */
package de.elvotec.idea.bb.event.eventactions;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.model.EventActionResult;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.weblet.support.WebletRequestParameterHandler;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.content.DocumentRequestContext;

import java.util.HashSet;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 1.30 $", name = "$Name: 11.0.0.329_201201102318 $")
public class PythonContentAction extends AbstractContentAction {

    private static final long serialVersionUID = 3182137798556309480L;

    private static Logger eventLogger = LoggerFactory.getLogger(BasicLoggerConstants.EVENT);

    private static final String PARAM_KEY_PREFIX = "pythonEventAction-";
    private static final String PARAM_KEY_SCRIPT_NAME = PARAM_KEY_PREFIX + "scriptName";
    public static final String PARAM_KEY_PROJECT_ID = PARAM_KEY_PREFIX + "projectId";
    public static final String PARAM_KEY_SCRIPT_REQUEST_PARAMETERS = PARAM_KEY_PREFIX + "scriptProjectParameters";

    private EventParameter[] actionParams;

    public static final int ACTION_PARAM_SCRIPT_NAME = 0;
    public static final int ACTION_PARAM_PROJECT_ID = 1;
    public static final int ACTION_PARAM_SCRIPT_REQUEST_PARAMETERS = 2;

    private static final String ACTION_NAME_RESOURCE_KEY = "optPythonContentAction";

    public static final Set<String> enabledEvents;

    static {
        Set<String> set = new HashSet<String>();
        set.add("de.elvotec.idea.bb.event.OnContentLoadEvent");
        set.add("de.elvotec.idea.bb.event.OnContentIndexEvent");
        set.add("de.elvotec.idea.bb.event.AfterImportContentReadEvent");
        set.add("de.elvotec.idea.bb.event.BeforeImportContentSaveEvent");
        enabledEvents = set;
    }

    public PythonContentAction() {
        init();
    }

    private void init() {
        actionParams = new EventParameter[3];

        // The script name field gets a "script" select button and is linked by
        // setAttrNameForProject to the project parameter's key.
        EventParameter eventParam = new EventParameter(PARAM_KEY_SCRIPT_NAME, "", null);
        eventParam.setSelectButtonForTextfield("script", null);
        eventParam.setAttrNameForProject(PARAM_KEY_PROJECT_ID);
        actionParams[ACTION_PARAM_SCRIPT_NAME] = eventParam;

        eventParam = new EventParameter(PARAM_KEY_PROJECT_ID, new ProjectSelectionData());
        actionParams[ACTION_PARAM_PROJECT_ID] = eventParam;

        // The mode defaults to "none". Its values "none", "readonly" and "readwrite" are passed
        // unchanged to applyScript as the request parameter mode.
        eventParam = new EventParameter(PARAM_KEY_SCRIPT_REQUEST_PARAMETERS, 4, "","none");
        String[][] selectValues = {{"none","optNone"},{"readonly","optReadonly"},{"readwrite","optReadwrite"}};
        eventParam.setSelectValues(selectValues);
        actionParams[ACTION_PARAM_SCRIPT_REQUEST_PARAMETERS] = eventParam;
    }

    public EventParameter[] getEventActionParameter() {
        return actionParams;
    }

    public EventActionResult process(EventContext eventCtx) {
        StandardContent content = (StandardContent) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Content");
        Session session = (Session) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");
        WebletRequestParameterHandler requestParameters = (WebletRequestParameterHandler) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.RequestParameters");
        ContentData textData = (TextData) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.TextData");
        // Text-data mode depends only on a TextData being present in the context; the script then
        // works on that text data instead of on the content.
        boolean textDataMode = (textData != null);

        if (content != null && session != null) {
            String prjId = null;
            // A non-empty project parameter wins; otherwise the content's own project id is used.
            if (actionParams[ACTION_PARAM_PROJECT_ID].getValue() != null && actionParams[ACTION_PARAM_PROJECT_ID].getValue().length() != 0) {
                prjId = actionParams[ACTION_PARAM_PROJECT_ID].getValue();
            } else {
                prjId = content.getDbIdent().getProjectId();
            }
            String python = actionParams[ACTION_PARAM_SCRIPT_NAME].getValue();
            String requestParametersMode = actionParams[ACTION_PARAM_SCRIPT_REQUEST_PARAMETERS].getValue();
            eventLogger.trace("process: PythonContentAction content={} python={} textDataMode={}",BAO.StandardContent().getIdentity(content),python,textDataMode);
            // Only content types 0, 1 and 7 run the script. Within them only a null script name is
            // skipped, so an empty name still reaches applyScript.
            switch (content.getType()) {
                case 0:
                case 1:
                case 7:
                    if (python != null) {
                        DocumentRequestContext reqContext = new DocumentRequestContext(session, content, prjId);
                        if (!textDataMode) {
                            // applyScript returns the content to keep. The processed script name
                            // and script locale are recorded on that returned object, and it
                            // replaces the Content entry in the context for later readers.
                            content = reqContext.applyScript(python, requestParameters, requestParametersMode);
                            BAO.StandardContent().setProcessedScriptName(content, python, reqContext.getScriptLocale());
                            eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.Content", content);
                        } else {
                            // The script changes the given text data object itself, which is then
                            // stored back under the TextData key.
                            reqContext.applyScript(textData, python, 0, requestParameters, requestParametersMode);
                            eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.TextData", textData);
                        }
                    }
                    break;
            }
        }
        // A missing content or session skips all work, and a new empty result is returned either
        // way.
        return new EventActionResult();
    }

    public String getActionName() {
        return "PythonContentAction";
    }

    public String getActionNameResourceKey() {
        return ACTION_NAME_RESOURCE_KEY;
    }

    public boolean enabledForEvent(String eventName) {
        return (enabledEvents.contains(eventName));
    }

    public int getDeclarationLevel() {
        return 6;
    }
}
