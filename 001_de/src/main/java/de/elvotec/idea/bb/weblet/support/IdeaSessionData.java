/*
 * Keeps per-session navigation state for a WebletSession: the current web form, a stack of saved
 * forms, a stack of message parameters and a stack of return URLs. Forms and URLs are pushed
 * before navigating away and popped to go back. When the URL stack is empty, popUrl and peekUrl
 * fall back to a default weblet chosen from the session user's login state and roles. Pop and peek
 * operations synchronize on the stack they read. The class also creates default values for named
 * LRU session entries and stores them in the session.
 */
package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.rights.roles.Roles;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.idea.bb.weblet.support.webform.WebForm;
import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants;
import de.elvotec.idea.log.reader.LogConfigurationLRUHandler;
import de.elvotec.idea.log.reader.LogFilterLRUHandler;
import de.elvotec.idea.message.MessageWebletParam;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.content.ContentLRUHandler;
import de.elvotec.xmaps.reddotmode.PreviewAttributeLRUHandler;
import de.elvotec.xmaps.reddotmode.PreviewLRUHandler;
import de.elvotec.xmaps.reddotmode.RedDotLRUHandler;

import java.io.Serializable;
import java.util.Map;
import java.util.Stack;

@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
public class IdeaSessionData {

  private static final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.SESSION);

  private WebletSession webletSession;

  /**
   * Null after construction until setWebForm or clear runs; from then on setWebForm replaces null
   * with a new START frameset form.
   */
  private WebForm webForm;

  private final Stack<WebForm> webFormStack;

  private final Stack<MessageWebletParam> messageStack;

  private final Stack<String> urlStack;

  private final Stack<Map<String, String>> urlStackTest;


  public IdeaSessionData(WebletSession webSession) {
    this.webletSession = webSession;
    webFormStack = new Stack<WebForm>();
    messageStack = new Stack<MessageWebletParam>();
    urlStack = new Stack<String>();
    urlStackTest = new Stack<Map<String, String>>();
  }

  /**
   * Empties every stack and installs a fresh START form through setWebForm(null).
   */
  public void clear() {
    webForm = null;
    webFormStack.clear();
    messageStack.clear();
    urlStack.clear();
    urlStackTest.clear();
    setWebForm(null);
  }

  /**
   * A null argument yields a new form of frameset type START. In both cases the form is attached
   * to this session, so getWebForm after clear does not return null.
   */
  public void setWebForm(WebForm aWebForm) {
    if (aWebForm == null) {
      webForm = new WebForm();
      webForm.setFramesetType(WebFormConstants.FrameSetType.START);
    } else {
      webForm = aWebForm;
    }
    webForm.setSession(webletSession);
  }

  public WebForm getWebForm() {
    return webForm;
  }

  /**
   * Null forms are ignored, so popWebForm returns null only when the stack is empty.
   */
  public void pushWebForm(WebForm aWebForm) {
    if (aWebForm != null) {
      webFormStack.push(aWebForm);
      logger.debug("WebFormStack push={}", aWebForm.getStringForLog());
    }
  }

  public WebForm popWebForm() {
    WebForm poppedWebForm = null;
    synchronized (webFormStack) {
      if (!webFormStack.empty()) {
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
      if (!webFormStack.empty()) {
        pWebForm = webFormStack.peek();
      }
    }
    return pWebForm;
  }

  /**
   * A stack level of -1 marks the start of a new nesting and discards all earlier messages first.
   * After the push the parameter's level is set to the stack size, so the first parameter gets 1
   * and the next gets 2. A pushed parameter therefore no longer holds -1 and will not clear the
   * stack if it is pushed again.
   */
  public void putMessageWebletParam(MessageWebletParam param) {

    // neue Verschachtelung
    if (param.getStackLevel() == -1) {
      messageStack.removeAllElements();
    }

    synchronized (messageStack) {
      messageStack.push(param);
      param.setStackLevel(messageStack.size());
    }
  }

  public MessageWebletParam getMessageWebletParam() {
    MessageWebletParam ret = null;

    synchronized (messageStack) {
      if (!messageStack.empty()) {
        ret = (MessageWebletParam) messageStack.peek();
      }
    }

    return ret;
  }

  public void popMessageWebletParam() {

    synchronized (messageStack) {
      if (!messageStack.empty())
        messageStack.pop();
    }
  }

  /**
   * Drops every message, unlike popMessageWebletParam, which removes only the top one.
   */
  public void removeMessageWebletParam() {
    if (!messageStack.empty())
      messageStack.removeAllElements();
  }

  public void pushUrl(String anUrl) {
    logger.debug("urlStack pushUrl={}", anUrl);
    urlStack.push(anUrl);
  }

  public void pushUrl(String webletName, String actionString) {
    pushUrl(webletSession.buildUrl(webletName, actionString));
  }

  public void pushUrl(String webletName, String actionString, String[] query) {
    pushUrl(webletSession.buildUrl(webletName, actionString, query));
  }

  public void pushUrl(String webletName, String actionString, String[][] query) {
    pushUrl(webletSession.buildUrl(webletName, actionString, query));
  }

  public void pushUrl(String webletName, String actionString, Map<String, Serializable> query) {
    pushUrl(webletSession.buildUrl(webletName, actionString, query));
  }

  /**
   * Returns the top URL or, on an empty stack, a computed default. A user with a valid CISUser
   * role gets the xwm menu URL only when the auth status equals 3. A user without that role gets
   * the default exchange URL, and failures there are logged and ignored. If there is still no URL,
   * or there is no user, the name from getDefaultWebletName is used with no action.
   */
  public String popUrl() {
    String url = null;
    synchronized (urlStack) {
      if (!urlStack.empty()) {
        url = (String) urlStack.pop();
      }
    }
    if (url == null) {
      if (webletSession.getSessionUserData().getUser() != null) {
        Roles r = webletSession.getSessionUserData().getUser().getRoles();
      	if (BAO.Roles().containValidRole(r, "CISUser")) {
          if (BAO.User().getAuthStatus(webletSession.getSessionUserData().getUser()) == 3) {
            url = webletSession.buildUrl("xwm", "menu");
          }
        } else {
          try {
            url = SessionUtils.getDefaultXchgUrl(webletSession);
          } catch (Exception ex) {
            logger.log("", ex);
          }
        }
      } else {
        logger.debug("urlStack popUrl={}");
      }
      if (url == null) {
        String defaultWeblet = getDefaultWebletName();
        url = webletSession.buildUrl(defaultWeblet, null);
      }
      if (logger.isDebugEnabled()) {
        Roles r = webletSession.getSessionUserData().getUser() == null ? null
            : webletSession.getSessionUserData().getUser().getRoles();
        logger.debug("urlStack pop not successful, use a default url={}{}",
            url,
            webletSession.getSessionUserData().getUser() == null ? "" : "user login=" +
                webletSession.getSessionUserData().getUser().getLogin() +
                " status=" +
                BAO.User().getAuthenticationStatusDescription(webletSession.getSessionUserData().getUser()) +
                " Role CISUser=" +
                BAO.Roles().containValidRole(r, "CISUser")
        );
      }
    }
    return url;
  }

  /**
   * Unlike popUrl, the empty-stack fallback here skips the role checks and always uses
   * getDefaultWebletName.
   */
  public String peekUrl() {
    String url = null;
    synchronized (urlStack) {
      if (!urlStack.empty()) {
        url = (String) urlStack.peek();
      }
    }
    if (url == null) {
      String defaultWeblet = getDefaultWebletName();
      url = webletSession.buildUrl(defaultWeblet, null);
    }
    return url;
  }

  // Weighted estimate of the stored stack contents
  public int size() {
    // For example, two URLs and one message give 2*5 + 1*10 = 20. Forms on webFormStack are not
    // counted.
    int result = urlStack.size() * 5;
    result += messageStack.size() * 10;
    return result;
  }

  /**
   * A logged-in user gets xwm. No user, or a user who is not logged in, gets the server's
   * configured default weblet name.
   */
  private String getDefaultWebletName() {
    String defaultWeblet = "xwm";
    User r = webletSession.getSessionUserData().getUser();
    if (r != null) {
      boolean loggedIn = BAO.User().isLoggedIn(r);
      if (!loggedIn) {
        defaultWeblet = ServerInfoImpl.getInstance().getDefaultWebletName();
      }
    } else {
      defaultWeblet = ServerInfoImpl.getInstance().getDefaultWebletName();
    }
    return defaultWeblet;
  }


  /**
   * Creates the initial value for a known LRU session entry name and stores it in the session
   * under that name. Names starting with reddot.lru.preview get a handler for the project name
   * taken from the entry name. Any other non-null name keeps the initial String value, which is
   * still stored and returned. A null name is returned without storing.
   */
  @SuppressWarnings("unchecked")
  public <T extends Serializable> T makeDefaultValue(String aName) {
    Serializable value = "";
    if ("reddot.lru.content".equals(aName)) {
      value = new ContentLRUHandler(webletSession).init();
    } else if ("reddot.lru.reddot".equals(aName)) {
      value = new RedDotLRUHandler(webletSession).init();
    } else if ("reddot.lru.favorite_attribute".equals(aName)) {
      value = new PreviewAttributeLRUHandler(webletSession).init();
    } else if ("reddot.lru.log.configuration".equals(aName)) {
      value = new LogConfigurationLRUHandler(webletSession).init();
    } else if ("reddot.lru.log.filter".equals(aName)) {
      value = new LogFilterLRUHandler(webletSession).init();
    } else if (aName != null && aName.startsWith("reddot.lru.preview")) {
      String currPrjId = PreviewLRUHandler.getProjectName(aName);
      value = new PreviewLRUHandler(webletSession, currPrjId).init();
    }
    if (aName != null && value != null) {
      webletSession.putValue(aName, value);
    }
    return (T) ReflectionHelper.cast(value);
  }

}
