/*
 * Runs as a scheduled background job that loads one named XML content from a project, takes its
 * text for the session locale and passes it to a Dynament connector service, then logs whether the
 * result reported errors. runMe does all the work: it registers or tags the current thread, takes
 * the project and content parameters out of the extra parameters, and forwards every remaining
 * extra parameter as an iolet request parameter. Its finally block always releases the thread and
 * session bindings and marks any process info as done, even after an early return or a caught
 * exception. run() is the scheduler entry point and always asks runMe to register the thread. The
 * nested ProcessChoiceProvider serves the job dialog: it lists projects directly and, for the
 * content field, opens a content-selection weblet limited to the project already chosen.
 */
package de.elvotec.idea.asynch;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.common.connector.DynamentRequest;
import de.elvotec.api.common.connector.DynamentResult;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.XmlContentData;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.apiutil.common.connector.ConnectorFactory;
import de.elvotec.idea.apiutil.common.connector.DynamentConnectorService;
import de.elvotec.idea.apiutil.common.connector.XmlDynamentRequestImpl;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.cache.ons.ObjectFetchingContextImpl;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.bind.ResourceBinder;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * @asynchSchedulable
 * <p>
 * <abstract>Applies Dynaments on an XML content</abstract>
 */
@RevisionInfo(revision = "$Revision: 64494 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlContentProcessor
        extends AuthenticatedSchedulable {
    private static Logger asynchronous_processingLogger =
            LoggerFactory.getLogger(LoggerConstants.ASYNCHRONOUS_PROCESSING);
    /**
     * Returned by getProcessPriority; it stays 1 until setProcessPriority changes it.
     */
    private int processPriority = 1;
    /**
     * These values match the literal keys that runMe removes from the extra parameters, the
     * parameter names in getJobSelectAdditionalParameters and the field names the choice provider
     * switches on.
     */
    public static final String PROJECT = "project";
    public static final String XML_CONTENT = "content";

    public void init() {
    }

    /**
     * Every instance reports this same fixed queue name.
     */
    public String getTaskQueue() {
        return "XML Content Processor";
    }

    public String writeReport() {
        return "rde.log";
    }

    public long getPreferredLeaseInterval() {
        return -1;
    }

    public int getProcessPriority() {
        return processPriority;
    }

    public void setProcessPriority(int processPriority) {
        this.processPriority = processPriority;
    }

    /**
     * A true argument creates a new thread registration for the SCHEDULABLE entry point; false
     * assumes the calling thread already has ThreadInfo and only sets the requestor. The finally
     * block undoes whichever of the two was done.
     */
    public void runMe(boolean mustRegisterThread) {
        asynchronous_processingLogger.debug("XmlContentProcessor starting ", new Object[0]);
        if (mustRegisterThread) {
            ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.SCHEDULABLE,
                    getIoletSession());
        } else {
            ThreadCenter.getThreadInfo().setRequestor(getIoletSession());
        }
        // The process info may be null, so each status update below is guarded.
        ProcessInfo processInfo = getProcessInfo();
        try {
            if (processInfo != null) {
                processInfo.setStatus("AsynchRunning");
                processInfo.setStatusDisplay("XmlContentProcessor is running");
            }
            logCallParameters("XmlContentProcessor, call parameters ");
            String project = getExtraParameters().remove("project");
            String contentName = getExtraParameters().remove("content");

            try {
                // The content name is checked first because there is nothing to fetch without it,
                // while a missing project only falls back to the default. Returning here still
                // runs the outer finally.
                if ((contentName == null) || (contentName.length() == 0)) {
                    asynchronous_processingLogger.warn("Name of content unspecified, " + "unable to process ", new Object[0]);
                    return;
                }
                if ((project == null) || (project.length() == 0)) {
                    project = ProjectPropertyUtils.getDefaultProject();
                    asynchronous_processingLogger.warn("Project not specified, using default project "
                            + "Project={}", new Object[]{project});
                }
                String key = ObjectNamingKeyUtils.getContentBaseKey(contentName, project);
                // The context carries the content path and the project alongside the key built
                // from the same two values.
                ObjectFetchingContextImpl context = new ObjectFetchingContextImpl(
                        2, getIoletSession());
                context.setObjectPath(contentName);
                context.setProjectId(project);
                Object result = ObjectNamingService.getInstance().fetch(key, context);
                StandardContent content = null;
                // A null result or an object of any other type leaves content null and ends in the
                // warning below.
                if (result instanceof StandardContent) {
                    content = (StandardContent) result;
                }
                // Only content of type 0 goes on; the log text treats every other type as not XML.
                if ((content == null) || (content.getType() != 0)) {
                    asynchronous_processingLogger.warn("Either content={} was not found "
                                    + "or it is not of type XML ",
                            new Object[]{contentName});
                    return;
                }
                Locale locale = getIoletSession().getLocale();
                // Fetches the data for the session locale and casts it to XmlContentData. A null
                // here returns without writing a log entry, unlike the other early exits.
                XmlContentData contentData = (XmlContentData) BAO.StandardContent()
                        .getNoEx(content, locale);
                if (contentData == null) {
                    return;
                }
                String data = BAO.XmlContentData().getText(contentData);
                // Empty text is treated the same as missing text.
                if ((data == null) || (data.length() <= 0)) {
                    asynchronous_processingLogger.warn("Content={} has no localized data "
                            + "to process Session Locale={}", new Object[]{contentName, getIoletSession()
                            .getLocale()});
                    return;
                }
                DynamentConnectorService service = (DynamentConnectorService)
                        ConnectorFactory.createService(getIoletSession(),
                                3, getName());


                DynamentRequest dynamentRequest = new XmlDynamentRequestImpl(getIoletSession(), data);
                IoletRequest ioletRequest = new IoletRequestImpl();
                dynamentRequest.setIoletRequest(ioletRequest);
                for (Map.Entry<String, String> entry : getExtraParameters().entrySet()) {
                    String ioletParamName = entry.getKey();
                    String ioletParamValue = entry.getValue();
                    ioletRequest.setParameter(ioletParamName, ioletParamValue);
                }
                DynamentResult dynamentResult = service.execute(dynamentRequest);

                // A null or empty error list counts as success.
                List errors = dynamentResult.getErrors();
                if ((errors != null) && (!errors.isEmpty())) {

                    // At trace level the summary is logged and then each error with its stack
                    // trace. Otherwise, at warn level, only the summary is logged, with a hint to
                    // switch to trace.
                    if (asynchronous_processingLogger.isTraceEnabled()) {
                        asynchronous_processingLogger.trace("Processing of content={} from project={} "
                                        + "has {} error(s).{}",
                                new Object[]{contentName, project, errors.size(),
                                        dynamentResult.getMessage()});
                        for (Object errorObject : errors) {
                            // Each entry is cast to Throwable so its stack trace can be logged.
                            Throwable error = (Throwable) errorObject;
                            asynchronous_processingLogger.trace("", error, new Object[0]);
                        }
                    } else if (asynchronous_processingLogger.isWarnEnabled()) {
                        asynchronous_processingLogger
                                .warn("Processing of content={} from project={} has {} error(s).{}",
                                        new Object[]{contentName, project, errors.size(), dynamentResult.getMessage()});
                        asynchronous_processingLogger
                                .warn("Processing of content={} from project={} has {} error(s)."
                                                + "Switch to LVL TRACE to see details.",
                                        new Object[]{contentName, project, errors.size()});
                    }
                } else {
                    asynchronous_processingLogger.warn("Processing of content={} from project={} "
                                    + "has no errors.{}",
                            new Object[]{contentName, project, dynamentResult.getMessage()});
                    if (processInfo != null) {
                        processInfo
                                .setProgressDetail("Processing of content has no errors");
                    }
                }
            } catch (Exception e) {
                asynchronous_processingLogger.warn("Thrown trying to process content={} from project={}",
                        e, new Object[]{contentName, project});
            }
        } finally {
            if (mustRegisterThread) {
                ThreadCenter.getInstance().unregisterThread();
            } else {
                ResourceBinder.getInstance().unbind(ThreadCenter.getThreadInfo());
            }
            // The session id is unbound on both branches.
            ResourceBinder.getInstance().unbind(getIoletSession().getId());
            if (processInfo != null) {
                processInfo.setProgressDetail("");
                processInfo.setStatus("AsynchDone");
            }
        }
    }

    public void run() {
        runMe(true);
    }

    public void setTerminationPriority(int priority) {
    }

    public int getTerminationPriority() {
        return Integer.MIN_VALUE;
    }

    /**
     * Orders by descending termination priority; anything that is not an IAsynchronousProcess
     * compares as smaller. The priorities are compared directly, so MIN_VALUE here sorts after
     * any higher priority.
     */
    public int compareTo(Object o) {
        int compValue = -1;
        if (o instanceof IAsynchronousProcess) {
            IAsynchronousProcess process = (IAsynchronousProcess) o;
            // Integer.compare avoids the overflow that subtracting MIN_VALUE would cause. For
            // example, another process with priority 5 gives compare(5, MIN_VALUE) = 1.
            compValue = Integer.compare(process.getTerminationPriority(), getTerminationPriority());
        }
        return compValue;
    }

    /**
     * The first two rows name the two parameters under "call.parameters". The last two give their
     * defaults: the default project, and an empty content name, which runMe rejects, so a content
     * must be chosen.
     */
    public String[][] getJobSelectAdditionalParameters() {
        return new String[][]{
                {"call.parameters", PROJECT},
                {"call.parameters", XML_CONTENT},
                {PROJECT, ProjectPropertyUtils.getDefaultProject()},
                {XML_CONTENT, ""}
        };
    }

    @Override
    public ValueChoiceProvider getValueChoiceProvider() {
        ValueChoiceProvider provider = new ProcessChoiceProvider();
        return provider;
    }

    @RevisionInfo(revision = "$Revision: 64494 $", name = "$Name: 16.0.0.687_201612052302 $")
    static class ProcessChoiceProvider
            extends ValueChoiceProvider {
        private static final long serialVersionUID = -8678220247435589931L;

        @Override
        public boolean providesChoicesDirectlyFor(String valueField) {
            // Only the content field returns false; performAlternativeRequest handles that field
            // instead.
            if (PROJECT.equals(valueField)) {
                return true;
            }
            if (XML_CONTENT.equals(valueField)) {
                return false;
            }
            // default
            return true;
        }

        @Override
        public String[] getLocalizedHeaders(WebletSession session, String valueField) {
            // Only the project field gets a header, taken from the session resource bundle; every
            // other field gets EMPTY_ARRAY.
            if (PROJECT.equals(valueField)) {
                String[] headers = new String[1];
                CisResourceBundle rsrc = session.getResourceBundle();
                headers[0] = rsrc.get("hdrProjectName");
                return headers;
            }
            return EMPTY_ARRAY;
        }

        @Override
        public String[][] getChoiceList(WebletSession session, DSWebletRequest request, String valueField, Attribute itemAttr)
                throws Exception {
            // Returns the project choices whatever valueField is.
            return getProjectChoices(session);
        }

        @Override
        public Message performAlternativeRequest(WebletSession session, DSWebletRequest request, DSWebletResponse response,
                                                 String valueField, Attribute itemAttr) throws Exception {
            if (XML_CONTENT.equals(valueField)) {
                // The project is looked up under the parent of the content attribute, so it must
                // be set before a content can be picked.
                Attribute parent = itemAttr.getParent();
                String project = findValueOf(parent, PROJECT);
                // A null, empty or unknown project returns a warning message instead of opening
                // the selection weblet.
                if ((project == null) || (project.length() <= 0)
                        || !ProjectPropertyUtils.projectExists(project)) {
                    CisResourceBundle rsrc = session.getResourceBundle();

                    return new Message(2, 2,
                            "PT0020W", rsrc.get("msgProjectNotDefined"));
                }
                // The return URL carries the current internal request parameters and ends in
                // "&selected.value=" with no value after it.
                Map<String, Serializable> requestParams = WebletRequestUtils.getInternalUrlParameters(request);
                String returnUrl = WebletSessionUtils.buildUrl(session,
                        "iplanned", "value selected", requestParams);
                returnUrl += "&" + "selected.value" + "=";
                // Opens content selection for the checked project with the "xml" type. This path
                // returns null, as does the path for any other field.
                WebletRequestUtils.callSelectContentWeblet(session, request,
                        response, project, "xml", "221100111",
                        returnUrl);
                return null;
            }
            return null;
        }

        @Override
        public String getParameterNameHelpID() {
            return "PT0013NH";
        }

        @Override
        public String getParameterValueHelpID() {
            return "PT0013VH";
        }
    }
}
