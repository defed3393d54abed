package de.elvotec.idea.bb.event.eventactions;

import de.elvotec.api.common.user.CoaUser;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextContentData;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.XmlContentData;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.model.EventActionResult;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Basic class for actions for Content Changes. It implements all that
 * is generic in regard to content actions to minimize the programmers work
 * to implement the own action.<br/>
 *
 * <p>
 *
 * The detailed processing of the content string can be made by a redefinition of
 * the {@link #getProcessedContentString(java.util.Map)} method, which returns the
 * string that will be set as new content data.
 *
 * param map contains:
 * <ul>
 * <li> session.user        (user account)
 * <li> session.user.language
 * <li> session.user.login
 * <li> session.id
 * <li> session.login
 * <li> session.start
 * <li> session.locale
 *
 * <li> content             (content data string)
 * <li> content.type
 * <li> content.locale
 * <li> project
 * <li> content.group
 * <li> content.grouppath   (path)
 *
 *</ul>
 */
@RevisionInfo(revision = "$Revision: 1.21 $", name = "$Name: 11.0.0.329_201201102318 $")
public abstract class AbstractContentStringAction extends AbstractContentAction {

  /**
   * Serial Version Identifier
   */
  private static final long serialVersionUID = 7264126530690076243L;

  /** Logger */
  private static Logger eventLogger = LoggerFactory.getLogger(BasicLoggerConstants.EVENT);

  /**
   * These map keys are instance fields and not constants, so a subclass could change a key before
   * the map is built.
   */
  protected String PARAM_SESSION_USER = "session.user";
  protected String PARAM_SESSION_USER_LANGUAGE = "session.user.language";
  protected String PARAM_SESSION_USER_LOGIN = "session.user.login";
  protected String PARAM_SESSION_ID = "session.id";
  protected String PARAM_SESSION_LOGIN = "session.login";
  protected String PARAM_SESSION_START = "session.start";
  protected String PARAM_SESSION_LOCALE = "session.locale";

  protected String PARAM_CONTENT = "content";
  protected String PARAM_CONTENT_TYPE = "content.type";
  protected String PARAM_BASE64 = "base64";
  protected String PARAM_PROJECT = "project";
  protected String PARAM_CONTENT_LOCALE = "content.locale";
  protected String PARAM_CONTENT_GROUP="content.group";
  protected String PARAM_CONTENT_GROUPPATH ="content.grouppath";

  /**
   * Declaration of this action parameters<br/>
   * this action does not have parameters needed for Declaration Dialog.
   */
  private EventParameter[] actionParams = {};

  /** Standard-Implementation */
  public final EventParameter[] getEventActionParameter() {
    // There are no declaration parameters; the same empty array is returned on every call.
    return actionParams;
  }

  /**
   * Process implementation.<br/>
   */
  public final EventActionResult process(EventContext eventCtx) {
    // The event name and content are read here only for debug output; they are read again below
    // for the actual processing.
    if (eventLogger.isDebugEnabled()) {
      String eventName = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
      StandardContent content = (StandardContent) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Content");
      String contentName = (content != null) ? BAO.StandardContent().getIdentity(content) : null;
      eventLogger.debug("AbstractContentStringAction.process()"
                            + "event name: {}, content name: {}", new Object[] { eventName, contentName });
    }

    Session session = (Session) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");
    StandardContent content = (StandardContent) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Content");

    // Without a session or content the action does nothing. It always returns null, whatever
    // happens.
    if ((session != null) && (content != null)) {
      Map parameterMap = prepareParameterMap(session, content);

      TextData textData = (TextData) eventCtx.getValue(
          "de.elvotec.idea.bb.event.eventctx-param-key.TextData");
      // If a TextData is in the context, only that one item is processed. Otherwise every data
      // item of the content is processed.
      boolean textDataMode = textData != null;

      if (!textDataMode) {
        Iterator iter = BAO.StandardContent().dataIterator(content);
        while (iter.hasNext()) {
          ContentData contentData = (ContentData) iter.next();
          processContentData(contentData, content.getType(), parameterMap);
        }
      } else {
        processContentData(textData, content.getType(), parameterMap);
      }

      eventLogger.debug("AbstractContentStringAction.process() finished");

    }
    return null;
  }

  /**
   * The same parameter map is reused for every data item. The content and content.locale entries
   * are overwritten on each pass, and anything a subclass puts into the map carries over to the
   * next item.
   */
  private void processContentData(
      ContentData contentData, short contentType, Map parameterMap)
  {
    String contentDataString = getContentDataValue(contentData, contentType);

    // Types that getContentDataValue does not read yield null and are left unchanged.
    if (contentDataString != null) {
      parameterMap.put(PARAM_CONTENT, contentDataString);
      parameterMap.put(PARAM_CONTENT_LOCALE, BAO.ContentData().getLocale(contentData));
      String processedString = getProcessedContentString(parameterMap);

      setContentDataValue(contentData, contentType,  processedString);
    }
  }

  /**
   * Types 0 and 1 are read as XML text and type 7 as text. Every other type returns null.
   */
  private String getContentDataValue(ContentData contentData,  short type) {
    String result = null;
    switch (type) {
      case 0:
      case 1:
        XmlContentData xmlData = (XmlContentData) contentData;
        result = BAO.XmlContentData().getText(xmlData);
        break;
      case 7:
        result = BAO.TextData().getText((TextContentData) contentData);
    }
    return  result;
  }

  /**
   * Types 0 and 1 are stored as a parsed XML document, and types 4 and 7 as a plain string. Type 4
   * is written here but never read, so it never reaches this method from processContentData.
   */
  private void setContentDataValue(ContentData contentData, short type, String value) {
    switch (type) {
      case 0:
      case 1:
        BAO.ContentData().set(contentData, XmlDocumentStringHandler.createDocument(value));
        break;
      case 4:
      case 7:
        BAO.ContentData().set(contentData, value);
    }
  }

  /** Standard-Implementation */
  public final void reInitEventContext(EventContext eventCtx) {
    super.reInitEventContext(eventCtx);
  }

  /**
   * Recompute the content string which shall be stored in the content data.<br/>
   *
   * <p>Default-Impl returns the original content string: the current content
   * is not changed.<br/>
   * This method is called by the {@link #process(EventContext)} - method,
   * which then sets the result as the new content data value.
   *
   * @param parameterMap contains<ul>
   * <li> following session context information<ul>
   * <li> session.user        (user account)
   * <li> session.user.language
   * <li> session.user.login
   * <li> session.id
   * <li> session.login
   * <li> session.start
   * <li> session.locale
   * </ul>
   *
   * <li> content         (content data string)
   * <li> content.type
   * <li> content.locale
   * <li> project
   * <li> content.group
   * <li> content.grouppath (path)
   * </ul>
   * @return the string which shall be stored in the content data.
   */

  public String getProcessedContentString(Map parameterMap) {
    // The default returns the content unchanged, so the write-back stores the same text.
    String content = (String) parameterMap.get(PARAM_CONTENT);
    return content;
  }

  /**
   * Builds the map passed to getProcessedContentString. The user entries are present only when the
   * session has a user.
   */
  private Map prepareParameterMap(Session session, StandardContent content) {
    Map result = new HashMap();
    CoaUser user = session.getCoaUser();
    if (user != null) {
      result.put(PARAM_SESSION_USER, user);
      result.put(PARAM_SESSION_USER_LANGUAGE, user.getLanguage());
      result.put(PARAM_SESSION_USER_LOGIN, user.getLogin());
    }
    result.put(PARAM_SESSION_ID, session.getId());
    result.put(PARAM_SESSION_LOGIN, session.getLogin());
    result.put(PARAM_SESSION_START, session.getCreationTime());
    result.put(PARAM_SESSION_LOCALE, session.getLocale());

    result.put(PARAM_CONTENT_TYPE,
               BAO.StandardContent().getTypeName(content));

    result.put(PARAM_PROJECT,
               content.getDbIdent().getProjectId());

    ContentGroup contentGrp = content.getContentGroup();
    // Without a content group, content.group is an empty string and content.grouppath is left out
    // entirely.
    result.put(PARAM_CONTENT_GROUP, (contentGrp == null) ? "" : BAO.ContentGroup().getIdentity(content.getContentGroup()));
    if (contentGrp != null) {
      ContentGroup group = content.getContentGroup();
      result.put(PARAM_CONTENT_GROUPPATH, group.getPath());
    }
    return result;
  }
} // end of AbstractContentStringAction
