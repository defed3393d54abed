/*
 * Holds the navigation and dialog state of one weblet session: the current web form and a stack of
 * earlier forms, a stack of message page parameters, a stack of return URLs, and one object per
 * context key. URLs are pushed and popped last in, first out. When the URL stack is empty, popUrl
 * and peekUrl build a fallback URL from the session user's state. checkDialogData checks a POST
 * request against the current web form: every POST parameter must belong to one of its fields and
 * every select may send only offered values, or a SecurityException is thrown. clear resets all
 * state and installs a fresh form with the START frameset.
 */
package de.elvotec.idea.bb.weblet.support;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.webform.WebForm;
import de.elvotec.idea.bb.weblet.support.webform.WebFormCheckbox;
import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormRadioButton;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelectOption;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelectOptionGroup;
import de.elvotec.idea.bb.weblet.support.webform.WebFormUtils;
import de.elvotec.idea.log.reader.LogConfigurationLRUHandler;
import de.elvotec.idea.log.reader.LogFilterLRUHandler;
import de.elvotec.idea.message.MessageWebletParam;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.content.ContentLRUHandler;
import de.elvotec.xmaps.reddotmode.PreviewAttributeLRUHandler;
import de.elvotec.xmaps.reddotmode.PreviewLRUHandler;
import de.elvotec.xmaps.reddotmode.RedDotLRUHandler;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class IdeaSessionDataImpl implements IdeaSessionData {
    /**
     * Used only by checkDialogData, which logs the URI of every request it checks.
     */
    private static final Logger securityLogger = LoggerFactory.getLogger(LoggerConstants.SECURITY);
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.SESSION);
    /**
     * Parameter names that checkWebForm drops before matching, together with all names of the GET
     * query, so they never count as unexpected parameters.
     */
    private static final Collection<String> GETREQUESTPARAMETER = Arrays.asList("dummy","txStatus", "txDialogToken",
            "button", "txWebFormId", "rdenotrim", "OTDSTicket");

    private final WebletSession webletSession;

    /**
     * Stays null from the constructor until setWebForm or clear runs; checkDialogData throws while
     * it is null.
     */
    private WebForm webForm;

    /**
     * ArrayDeque used as a stack: push and pop both work at the head, so the last form pushed is
     * the first returned.
     */
    private final Deque<WebForm> webFormStack;

    /**
     * Each entry's stack level is the stack depth right after its push, so the first entry has
     * level 1.
     */
    private final Deque<MessageWebletParam> messageStack;

    /**
     * Return URLs in last-in, first-out order; popUrl and peekUrl replace an empty stack with a
     * default URL.
     */
    private final Deque<String> urlStack;

    private final Deque<Map<String, String>> urlStackTest;

    /**
     * EnumMap keyed by Context holds at most one object per constant, so a second setContext for
     * the same key replaces the first.
     */
    private final Map<Context, Object> contexts;

    /**
     * Constant true, so checkWebForm always matches the parameters against the form's fields.
     */
    private static final boolean throwSecurityExeption = true;

    /**
     * Project entries from a ';'-separated string; an empty list means the session has no project
     * admin role.
     */
    private List<String> projectAdminList;

    boolean securityIncident;

    public IdeaSessionDataImpl(WebletSession session) {
        webletSession = session;
        webFormStack = new ArrayDeque<WebForm>();
        messageStack = new ArrayDeque<MessageWebletParam>();
        urlStack = new ArrayDeque<String>();
        urlStackTest = new ArrayDeque<Map<String, String>>();
        contexts = new EnumMap<IdeaSessionData.Context, Object>(IdeaSessionData.Context.class);
        securityIncident = false;
        projectAdminList = Collections.emptyList();
    }

    /**
     * setWebForm(null) runs after the stacks are cleared so the session ends with a new START form
     * rather than a null form.
     */
    public void clear() {
        securityIncident = false;
        webForm = null;
        webFormStack.clear();
        messageStack.clear();
        urlStack.clear();
        urlStackTest.clear();
        contexts.clear();
        setWebForm(null);
        projectAdminList.clear();
    }

    @Override
    public void setWebForm(WebForm aWebForm) {
        // A null argument is replaced by a new form with the START frameset, so getWebForm returns
        // a form after any call here.
        if (aWebForm == null) {
            webForm = WebFormUtils.newInstance(webletSession);
            webForm.setFramesetType(WebFormConstants.FrameSetType.START);
        } else {
            webForm = aWebForm;
        }
    }

    @Override
    public WebForm getWebForm() {
        return webForm;
    }

    /**
     * Null forms are ignored rather than pushed.
     */
    public void pushWebForm(WebForm aWebForm) {
        if (aWebForm != null) {
            webFormStack.push(aWebForm);
            logger.debug("WebFormStack push={}", aWebForm.getStringForLog());
        }
    }

    public WebForm popWebForm() {
        WebForm poppedWebForm = null;
        // The emptiness check and the pop share one lock so they stay paired against other
        // synchronized callers; logging is done after the lock is released.
        synchronized (webFormStack) {
            if (!webFormStack.isEmpty()) {
                poppedWebForm = webFormStack.pop();
            }
        }
        if (poppedWebForm != null) {
            logger.debug("WebFormStack pop={}", poppedWebForm.getStringForLog());
        } else {
            logger.debug("WebFormStack pop failed");
        }
        return poppedWebForm;
    }

    public WebForm peekWebForm() {
        WebForm pWebForm = null;
        synchronized (webFormStack) {
            if (!webFormStack.isEmpty()) {
                pWebForm = webFormStack.peek();
            }
        }
        return pWebForm;
    }

    public void putMessageWebletParam(MessageWebletParam param) {
        // A stack level of -1 marks the start of a new message page, so the earlier pages are
        // dropped first. With two params already on the stack, a param without -1 is pushed and
        // gets level 3.
        if (param.getStackLevel() == -1) {
            // start new message page
            messageStack.clear();
        }
        synchronized (messageStack) {
            messageStack.push(param);
            param.setStackLevel(messageStack.size());
        }
    }

    public MessageWebletParam getMessageWebletParam() {
        MessageWebletParam ret = null;
        synchronized (messageStack) {
            if (!messageStack.isEmpty()) {
                ret = messageStack.peek();
            }
        }

        return ret;
    }

    /**
     * Pop on an empty stack does nothing.
     */
    public void popMessageWebletParam() {
        synchronized (messageStack) {
            if (!messageStack.isEmpty()) {
                messageStack.pop();
            }
        }
    }

    public void removeMessageWebletParam() {
        if (!messageStack.isEmpty()) {
            messageStack.clear();
        }
    }

    /**
     * ArrayDeque rejects null elements, so pushing a null URL throws NullPointerException.
     */
    @Override
    public void pushUrl(String anUrl) {
        logger.debug("urlStack pushUrl={}", anUrl);
        urlStack.push(anUrl);
    }

    /**
     * The overloads below build a URL for the weblet name, action and optional query through
     * WebletSessionUtils.buildUrl and push it.
     */
    public void pushUrl(String webletName, String actionString) {
        pushUrl(WebletSessionUtils.buildUrl(webletSession, webletName, actionString));
    }

    public void pushUrl(String webletName, String actionString, String[] query) {
        pushUrl(WebletSessionUtils.buildUrl(webletSession, webletName, actionString, query));
    }

    public void pushUrl(String webletName, String actionString, String[][] query) {
        pushUrl(WebletSessionUtils.buildUrl(webletSession, webletName, actionString, query));
    }

    public void pushUrl(String webletName, String actionString, Map<String, Serializable> query) {
        pushUrl(WebletSessionUtils.buildUrl(webletSession, webletName, actionString, query));
    }

    @Override
    public String popUrl() {
        String url = null;
        synchronized (urlStack) {
            if (!urlStack.isEmpty()) {
                url = urlStack.pop();
            }
        }
        // empty stack: fall back to a default URL
        if (url == null) {
            if (webletSession.getSessionUserData().getUser() != null) {
                if ("idea".equals(ThreadCenter.getThreadInfo().getParameter(ThreadInfo.ParameterType.REQUESTTYPE))) {
                    if (BAO.User().getAuthStatus(webletSession.getSessionUserData().getUser()) == 3) {
                        url = WebletSessionUtils.buildUrl(webletSession, "xwm", "menu");
                    }
                } else {
                    try {
                        SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
                        url = sessionHelper.getDefaultXchgUrl(webletSession);
                    } catch (Exception ex) {
                        logger.info("", ex);
                    }
                }
            } else {
                logger.debug("urlStack popUrl={}");
            }
            if (url == null) {
                String defaultWeblet = getDefaultWebletName();
                url = WebletSessionUtils.buildUrl(webletSession, defaultWeblet, null);
            }
        }
        // The dialog token for the CONTROL frame is added to both popped and fallback URLs;
        // peekUrl returns URLs without it.
        url = WebFormUtils.appendDialogToken(webletSession, WebFormConstants.Frame.CONTROL, url);
        return url;
    }

    @Override
    public String peekUrl() {
        String url = null;
        synchronized (urlStack) {
            if (!urlStack.isEmpty()) {
                url = urlStack.peek();
            }
        }
        // empty stack: fall back to the default weblet
        if (url == null) {
            String defaultWeblet = getDefaultWebletName();
            url = WebletSessionUtils.buildUrl(webletSession, defaultWeblet, null);
        }
        return url;
    }

    /**
     * Weighted count, 5 per URL and 10 per message parameter; 3 URLs and 2 messages give 35. Forms
     * and contexts are not counted.
     */
    public int size() {
        int result = urlStack.size() * 5;
        result += messageStack.size() * 10;
        return result;
    }

    private String getDefaultWebletName() {
        // A logged-in user gets "xwm"; without a user, or when the user is not logged in, the
        // server's configured default weblet is used.
        String defaultWeblet = "xwm";
        User user = webletSession.getSessionUserData().getUser();
        if (user == null || !BAO.User().isLoggedIn(user)) {
            ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
            defaultWeblet = serverInfo.getDefaultWebletName();
        }
        return defaultWeblet;
    }

    /**
     * Chooses an LRU handler by exact name, or for any name starting with "reddot.lru.preview" a
     * preview handler for the project taken from the name. It stores the result in the session
     * under that name. An unknown non-null name stores and returns the empty string.
     */
    public <T extends Serializable> T makeDefaultValue(String aName) {
        Serializable o = "";

        if ("reddot.lru.content".equals(aName)) {
            o = new ContentLRUHandler(webletSession).init();
        } else if ("reddot.lru.reddot".equals(aName)) {
            o = new RedDotLRUHandler(webletSession).init();
        } else if ("reddot.lru.favorite_attribute".equals(aName)) {
            o = new PreviewAttributeLRUHandler(webletSession).init();
        } else if ("reddot.lru.log.configuration".equals(aName)) {
            o = new LogConfigurationLRUHandler(webletSession).init();
        } else if ("reddot.lru.log.filter".equals(aName)) {
            o = new LogFilterLRUHandler(webletSession).init();
        } else if (aName != null && aName.startsWith("reddot.lru.preview")) {
            String currPrjId = PreviewLRUHandler.getProjectName(aName);
            o = new PreviewLRUHandler(webletSession, currPrjId).init();
        }

        if (aName != null && o != null) {
            webletSession.putValue(aName, o);
        }

        return ReflectionHelper.cast(o);
    }

    public void setContext(Context context, Object object) {
        contexts.put(context, object);
    }

    /**
     * The unchecked cast means a wrong expected type fails with ClassCastException where the
     * caller assigns the result; a context that was never set gives null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getContext(Context context) {
        T result = (T) contexts.get(context);
        return result;
    }

    /**
     * Only POST requests are checked further. Any other method throws, and so does a session
     * without a current form, before any parameter is examined.
     */
    public void checkDialogData(DSWebletRequest request) {
        String tokenValue = request.getParameter("txDialogToken");
        securityLogger.info("IdeaSessionData.checkDialogData: check {}", request.getRequestURI());
        if (webForm == null) {
            throw new SecurityException(
                    "IdeaSessionData.checkDialogData: " + request.getQueryRemainder() + " webform missing " + tokenValue);
        }
        if ("POST".equalsIgnoreCase(request.getHttpServletRequest().getMethod())) {
            checkWebForm(request);
            return;
        }
        throw new SecurityException(new SecurityException(
                "IdeaSessionData.checkDialogData: " + request.getQueryRemainder() + " wrong method"));
    }

    /*
        Check the request parameter
     */
    private boolean checkWebForm(final DSWebletRequest request) {
        // Returns true or throws; each failing check throws SecurityException at once, so callers
        // never see false.
        boolean webformOK = true;
        // the parameters are read from the underlying servlet request
        HttpServletRequest httpServletRequestWrapper = request.getRequestData().getRequest();
        // The parameter map is copied into a new HashMap so the removals below do not touch the
        // request's own map.
        ParameterHandler values = new MapParameterHandler(new HashMap(httpServletRequestWrapper.getParameterMap()));

        // only the POST parameters are checked; their values are taken from the weblet request with normalized line ends
        values.getParameters().keySet().removeAll(request.getRequestData().getGetParameterNames());
        // The fixed names go too, so the rest are the POST-only parameters.
        values.getParameters().keySet().removeAll(GETREQUESTPARAMETER);
        // Values are reread from the weblet request with normalized line ends, so the later
        // comparison against normalized form values does not fail on CR/LF differences.
        for(Map.Entry<String, String[]> entry:values.getParameters().entrySet()) {
            if(entry.getValue()!=null) {
                String[] entryValues = request.getParameterValues(entry.getKey());

                for(int i=0; i<entryValues.length; i++) {
                    String string= entryValues[i];
                    if(string!=null) {
                        entryValues[i]= BasicStringTool.normalizeEOL(entryValues[i]);
                    }
                }
                entry.setValue(entryValues);
            }
        }

        if (throwSecurityExeption) {
            // Input fields and additional fields are matched alike; each field removes the
            // parameters it accounts for.
            List<WebFormElement> webFormElements=new ArrayList<WebFormElement>();
            webFormElements.addAll(webForm.getInputFields());
            webFormElements.addAll(webForm.getAdditionalFields());
            for(WebFormElement webFormElement : webFormElements) {
                if (webFormElement.getFieldName() != null) {
                    if (webFormElement instanceof WebFormSelect) {
                        // A select named "dummy" is skipped; that name is already removed as a
                        // fixed GET parameter.
                        if("dummy".equals(webFormElement.getFieldName())) {
                            continue;
                        }
                        // removeParameter takes the key out of the map and returns its values, so
                        // a matched select can't be reported as unexpected later.
                        String[] valuesX = values.removeParameter(webFormElement.getFieldName());
                        WebFormSelect webFormSelect = (WebFormSelect) webFormElement;
                        if (valuesX == null) {
                            // A select that sends nothing is accepted only when its size is at
                            // least 1; with size below 1 the missing parameter throws.
                            if (webFormSelect.getSize() < 1) {
                                webformOK = false;
                                throw new SecurityException(
                                        "IdeaSessionData.checkDialogData: " + request.getRequestURI()  + " missing request parameter: " + webFormElement);
                            } else {
                                continue;
                            }
                        }
                        // Duplicate submitted values collapse in the set; every offered value,
                        // plain or in an option group, is then removed. Whatever is left was never
                        // offered. For example, options {"a","b"} and submitted {"a","x"} leave
                        // {"x"} and throw.
                        Set<String> selectValues = new HashSet<String>(Arrays.asList(valuesX));
                        if (webFormSelect.childIterator().hasNext()) {
                            for (Object child : webFormSelect.childIterator()) {
                                if (child instanceof WebFormSelectOptionGroup) {
                                    WebFormSelectOptionGroup webFormSelectOptionGroup=(WebFormSelectOptionGroup) child;
                                    for (WebFormSelectOption webFormSelectOption : webFormSelectOptionGroup.getOptions()) {
                                        selectValues.remove(webFormSelectOption.getValue());
                                    }
                                }else if (child instanceof WebFormSelectOption) {
                                    WebFormSelectOption webFormSelectOption=(WebFormSelectOption)child;
                                    selectValues.remove(webFormSelectOption.getValue());
                                }else {
                                    webformOK = false;
                                    throw new SecurityException(
                                            "IdeaSessionData.checkDialogData: " + request.getRequestURI() + " illegal input type: " + webFormElement+ "." + child);
                                }
                            }
                            if (! selectValues.isEmpty()) {
                                webformOK = false;
                                throw new SecurityException(
                                        "IdeaSessionData.checkDialogData: " + request.getRequestURI() + " wrong input value: " + selectValues+" "+ webFormElement);
                            }
                        } else if(!selectValues.equals(new HashSet<String>(Arrays.asList(new String[]{""})))) {
                            // a select without options may only send an empty value
                            throw new SecurityException(
                                    "IdeaSessionData.checkDialogData: " + request.getRequestURI() + " wrong input value: " + selectValues+" "+ webFormElement);
                        }
                    } else {
                        // Radio buttons and checkboxes pass only their own normalized value to
                        // removeParameterValue; all other fields remove their parameter by name
                        // whatever it holds.
                        if(webFormElement instanceof WebFormRadioButton || webFormElement instanceof WebFormCheckbox) {
                            String normalizedValue=BasicStringTool.normalizeEOL(webFormElement.getValue());
                            values.removeParameterValue(webFormElement.getFieldName(), new String[] { normalizedValue });
                        } else {
                            values.removeParameter(webFormElement.getFieldName());
                        }
                    }
                }
            }
            // Parameters still present matched no form field, and their names go into the
            // exception message.
            if (!values.getParameters().isEmpty()) {
                webformOK = false;
                throw new SecurityException(
                        "IdeaSessionData.checkDialogData: " + request.getRequestURI() + " unexpected request parameters: " + values.getParameters().keySet());
            }
        }
        return webformOK;
    }

    public void setProjectAdminList(String projects) {
        // A null or empty string yields no entries, which isProjectAdminRole reads as no role.
        projectAdminList = BasicStringTool.tokenizeToList(projects, ";");
    }

    public List<String> getProjectAdminList() {
        return projectAdminList;
    }

    @Override
    public boolean isProjectAdminRole() {
        return !projectAdminList.isEmpty();
    }

    public boolean isSecurityIncident() {
        return securityIncident;
    }

    public void setSecurityIncident(boolean securityIncident) {
        this.securityIncident = securityIncident;
    }
}
