/*
 * Binds one StandardContent to a session, project, locale, type name and group, and runs a Python
 * script content over its data. Each run goes through an ISCRIPT "ExecutePythonScript" iolet
 * request sent with session.handleRequest, so a session is needed. The ContentData overload turns
 * the data into a string according to the content type, runs the script, writes the result back
 * into the same ContentData and returns any error text. The whole-content overload does this for
 * each data entry. The String overload only returns the script output. The locale, type and group,
 * set by the constructor or the setters, travel with every request, and scriptLocale keeps the
 * locale reported by the last successful ContentData run.
 */
package de.elvotec.xmaps.content;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextContentData;
import de.elvotec.dbaccess.xmaps.content.XmlContentData;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextKeyStack;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.dynament.XmlDynamentHelper;
import de.elvotec.xmaps.dynament.support.DynamentProcessingBean;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.util.Iterator;
import java.util.Locale;

@RevisionInfo(revision = "$Revision: 62312 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DocumentRequestContext {

  private static Logger contentLogger = LoggerFactory.getLogger(LoggerConstants.CONTENT);

  // contraint to applySript()
  public static final int ALLOW_SCRIPT_TYPE = 1;
  /**
   * Bit flags for the mode argument, combined with OR: mode 3 sets both, mode 2 only allows the
   * error placeholder.
   */
  public static final int SET_INFOSTRING_IF_EMPTY = 2;

  private StandardContent content;

  private Session session;
  private ContentGroup group;
  private String project;
  private String typeStr;
  private Locale locale;

  /**
   * Stays null until a ContentData run succeeds, and keeps its old value when a later run fails.
   */
  private Locale scriptLocale;

  /**
   * Without a content only applyScript(String, String, int) is usable, because the other overloads
   * read content.
   */
  public DocumentRequestContext(Session aSession, String prjID) {
    this(aSession, null, prjID);
  }

  /**
   * The content fields are derived from aContent here, so the later setters only override those
   * derived values.
   */
  public DocumentRequestContext(Session aSession, StandardContent aContent, String prjID) {
    // --- fill session related memberfields:
    initSessionRelatedMemberfields(aSession);

    // --- fill content related memberfields:
    initContentRelatedMemberfields(aContent);

    this.project = prjID;
  }

  /**
   * A null session leaves locale null; that null is then sent as python_locale unless setLocale is
   * called.
   */
  private void initSessionRelatedMemberfields(Session aSession) {
    this.session = aSession;
    if (aSession != null) {
      this.locale = session.getLocale();
    }
    else {
      this.locale = null;
    }
  }

  private void initContentRelatedMemberfields(StandardContent aContent) {
    this.content = aContent;
    if (content != null) {
      this.typeStr = BAO.StandardContent().getTypeName(content);
      this.group = content.getContentGroup();
    }
    else {
      this.typeStr = null;
      this.group = null;
    }
  }

  private String getLogNote(String scriptContentName, String type) {
    return " executing script=" + scriptContentName + " on type=" + type + getLogNote();
  }

  private String getLogNote() {
    // For example, project P1 with locale de_DE gives " content=P1/<identity>/de_DE", and "???"
    // replaces the identity when there is no content.
    return " content=" + project + "/" + (content != null ? BAO.StandardContent().getIdentity(content) : "???") + "/" + locale;
  }

  /**
   * Types 0 and 1 are read as XML text and 4 and 7 as plain text. Type 2 yields a fixed marker
   * instead of the data. Any other code is logged at info level and gives null, which is still
   * passed on to the script.
   */
  private String getDataAsString(ContentData contentData, short type) {
    String strData = null;

    switch (type) {
    case 0:
    case 1:
      XmlContentData r = (XmlContentData) contentData;
      strData = BAO.XmlContentData().getText(r);
      break;

    case 4:
    case 7:
      strData = BAO.TextData().getText((TextContentData) contentData);
      break;

    case 2:
      strData = "CIS_BLOB";
      break;

    default:
      contentLogger.info("unknown content type={}{}", new Object[]{Short.valueOf(type), getLogNote()});
      break;
    }

    return strData;
  }

  private IoletResponse executePythonScript(String strData, String scriptContentName,
    boolean finalDataOnly, WrappedParameterHandler requestParameters, String requestParametersMode) throws Exception {

    // A new request, carrying a new ParameterHandlerContextKeyStack, is built for every run, so no
    // state carries over between script calls.
    IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ISCRIPT, "ExecutePythonScript", scriptContentName);
    request.setParameter("prjid", project);
    request.setParameter("session", "YES");
    request.setParameter("python_content", strData);
    request.setParameter("dynamentprocessingdata",
      new DynamentProcessingBean(requestParameters, null, new ParameterHandlerContextKeyStack()));

    // When finalDataOnly is true the allow_draft parameter is simply omitted.
    if (!finalDataOnly) {
      request.setParameter("allow_draft", "yes");
    }
    request.setParameter("python_locale", locale);
    if (typeStr != null) {
      request.setParameter("python_type", typeStr);
    }
    if (group != null) {
      request.setParameter("python_group", group);

      // The group path is sent only when the group has a parent and that parent's identity is
      // non-null.
      if (group.getParent() != null) {
        String path = BAO.ContentGroup().getIdentity(group.getParent());
        if (path != null) {
          request.setParameter("python_grouppath", path);
        }
      }
    }

    // The request parameters are exposed to the script only in "readonly" or "readwrite" mode; any
    // other mode, or a null handler, sends none.
    if (requestParameters != null
      && ("readonly".equals(requestParametersMode) || "readwrite".equals(requestParametersMode))) {
      // Es darf nur auf die Parameter vom Request zugegriffen werden
      DSWebletRequest tempWebletRequest = XmlDynamentHelper.createWebletRequest(requestParameters, requestParametersMode);
      if (tempWebletRequest != null) {
        request.setParameter("paramWebletRequest", tempWebletRequest);
      }
    }

    IoletResponse response = session.handleRequest(request);

    // If the response returns the weblet request, XmlDynamentHelper reconciles it with the
    // original parameters according to the mode.
    DSWebletRequest tempWebletRequest = (DSWebletRequest) response.getParameter("paramWebletRequest");
    if (tempWebletRequest != null) {
      XmlDynamentHelper.handleRequestParametersReadWriteFlag(requestParameters, tempWebletRequest, requestParametersMode);
    }

    // Trace-only diagnostics. Reassigning strData here affects nothing but the log, which notes
    // either a message response or an empty string result.
    if (contentLogger.isTraceEnabled()) {
      String logText = null;
      if (IoletUtils.isMessage(response)) {
        logText = "problem " + ((Message) response.getValue()).getText();
      }
      else {
        strData = (String) response.getValue();
        if (strData == null || strData.trim().length() == 0) {
          logText = "no data ";
        }
      }
      if (logText != null) {
        contentLogger.trace("{}{}", new Object[]{logText, getLogNote(scriptContentName, typeStr)});
      }
    }

    return response;
  }

  /**
   * Uses SET_INFOSTRING_IF_EMPTY alone, so ALLOW_SCRIPT_TYPE is off and type 4 results are never
   * written on this path.
   */
  private String applySript(ContentData contentData, String scriptContentName, WrappedParameterHandler requestParameters, String requestParametersMode) {
    return applyScript(contentData, scriptContentName, SET_INFOSTRING_IF_EMPTY, requestParameters, requestParametersMode);
  }

  /**
   * Returns null on success, otherwise the error text. The data is written back in both cases, so
   * a failed XML run leaves a placeholder in it.
   */
  public String applyScript(ContentData contentData, String scriptContentName, int mode, WrappedParameterHandler requestParameters, String requestParametersMode) {
    String errorText = null;
    String resultString = null;
    short type = content.getType();
    String strData = getDataAsString(contentData, type);
    try {

      IoletResponse response = executePythonScript(strData, scriptContentName, true, requestParameters, requestParametersMode);

      if (IoletUtils.isMessage(response)) {
        errorText = ((Message) response.getValue()).getText();
      }
      else {
        resultString = (String) response.getValue();
        // Set only for a non-message response; it becomes null if the response has no
        // "scriptLocale" parameter.
        scriptLocale = (Locale) response.getParameter("scriptLocale");
      }

    }
    catch (Exception ex) {
      // An exception becomes the error text via toString(), so callers always get a String result
      // rather than a throw.
      contentLogger.debug("*** {}", ex, new Object[]{getLogNote(scriptContentName, typeStr)});
      errorText = ex.toString();
    }

    writeResultToContentData(resultString, contentData, type, mode, errorText);
    return errorText;
  }

  /**
   * Writes nothing back and leaves scriptLocale alone. Returns the script output, or null when a
   * message, a pythonError parameter or an exception occurs; these are only logged.
   */
  public String applyScript(String strData, String scriptContentName, int mode) {
    String resultString = null;
    try {
      IoletResponse response = executePythonScript(strData, scriptContentName, true, null, null);

      if (((response.getParameter("pythonError")) != null) || IoletUtils.isMessage(response)) {
        Message message = (Message) response.getValue();
        // A pythonError response may carry no Message value, so the parameter is used as the
        // message instead.
        if (message == null) {
          message = (Message) response.getParameter("pythonError");
        }
        contentLogger.warn("DocumentRequestContext.applyScript: scriptContentName={}, mode={} {}",
          new Object[]{scriptContentName, Integer.valueOf(mode), message});
      }
      else {
        resultString = (String) response.getValue();
      }
    }
    catch (Exception ex) {
      contentLogger.debug("*** {}", ex, new Object[]{getLogNote(scriptContentName, typeStr)});
    }
    return resultString;
  }

  private static String escapeXmlText(String text) {
    if (text == null) {
      return null;
    }
    // The ampersand is replaced first so the entities added afterwards are not escaped again:
    // "a<b&c" becomes "a&lt;b&amp;c".
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private void writeResultToContentData(String resultString, ContentData contentData, short type, int mode, String errorText) {
    // With mode 2, (2 & 2) = 2 > 0 holds, so a missing result is replaced by a placeholder for
    // types 0 and 1; other types stay null and are left untouched.
    if (resultString == null && (mode & SET_INFOSTRING_IF_EMPTY) > 0) {
      switch (type) {
      case 0:
        resultString = "<error>" + escapeXmlText(errorText) + "</error>";
        break;
      case 1:
        resultString = "<xsl:template match=\"/\">" + escapeXmlText(errorText) + "</xsl:template>";
        break;
      }
    }
    if (resultString != null) {
      switch (type) {
      case 0:
      case 1:
        // XML types are stored as a parsed document, so a result that does not parse as XML fails
        // here rather than in the script.
        BAO.ContentData().set(contentData, XmlDocumentStringHandler.createDocument(resultString));
        break;
      case 4:
        // Type 4 is written only when ALLOW_SCRIPT_TYPE is set, whereas type 7 is always written.
        if ((mode & ALLOW_SCRIPT_TYPE) > 0) {
          BAO.ContentData().set(contentData, resultString);
        }
        break;
      case 7:
        BAO.ContentData().set(contentData, resultString);
        break;
      }
    }
  }

  /**
   * Runs the script once per data entry in iteration order, discarding each entry's error text,
   * and returns the same content instance with its data changed.
   */
  public StandardContent applyScript(String scriptContentName, WrappedParameterHandler requestParameters, String requestParametersMode) {
    Iterator iter = BAO.StandardContent().dataIterator(content);
    while (iter.hasNext()) {
      ContentData data = (ContentData) iter.next();
      applySript(data, scriptContentName, requestParameters, requestParametersMode);
    }
    return content;
  }

  public void setGroup(ContentGroup group) {
    this.group = group;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public void setTypeStr(String typeStr) {
    this.typeStr = typeStr;
  }

  public void setTypeStr(short contentType) {
    // ContentUtilities maps the numeric type code to the name sent as python_type on the next run.
    this.typeStr = ContentUtilities.getContentTypeName(contentType);
  }

  public Locale getScriptLocale() {
    return scriptLocale;
  }

}
