/*
 * Turns a repository DynaMent element into a repository operation and an XML result. doProcess
 * reads the mode attribute and hands off to one of six handlers. Each handler builds a
 * SerializableValueContext from the element's attributes through buildRepositoryRequestContext,
 * sends it as an IoletRequest under the ICRC alias with an operation name, and maps the response
 * into an rde-rd:repository-result element or an element the response supplies. A Message response
 * is reported as a warning and leaves the result null, while an exception yields an ERROR element.
 * doPreProcess reports an error and returns false when the name attribute is empty, and that name
 * also keys the property prefix from getConstraintsPath.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.idea.bb.base.SerializableValueContext;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.repository.RepositoryConstants;
import de.elvotec.idea.repository.RepositoryRequestContext;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.content.displayitem.ContentDisplayItem;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RevisionInfo(revision = "$Revision: 65616 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlRepositoryDynaMent extends XmlDynaMent implements RepositoryConstants {

  /**
   * Receives the exception details that handleGeneralProcessModeException logs at info level, with
   * the stack trace.
   */
  private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
  /**
   * Debug channel for the one trace line written at the start of doProcess.
   */
  private static Logger exchange_requestLogger = LoggerFactory.getLogger(LoggerConstants.EXCHANGE_REQUEST);

  /**
   * Default caching time given to handleAttributeCachingtime for the write modes create,
   * create-folder, update, update-folder and checkin. Every other mode gets -1 from
   * getModeDependentDefaultCachingTime.
   */
  public static final int CACHINGTIME_DEFAULT = 0;


  public static final String DM_REPOSITORY = "rde-dm:repository";
  public static final String TAG_QUERY_NATIVE = "rde-rd:query-native";
  public static final String TAG_QUERY_FULLTEXT = "rde-rd:query-fulltext";
  /**
   * Property queries are read from the rde-rd:query-category tag. The constant name and the tag
   * text differ, so search for the constant rather than the tag when tracing category queries.
   */
  public static final String TAG_QUERY_PROPERTY = "rde-rd:query-category";
  public static final String TAG_CONTENT = "rde-rd:content";
  /**
   * The import element is used in two ways. For the write modes its keyword children become
   * metadata text. For read, checkout, query and list, attachConstraints puts the element itself
   * into the request context under this string as key.
   */
  public static final String TAG_IMPORT = "rde-rd:import";
  public static final String TAG_KEYWORDS = "keywords";
  public static final String TAG_CONSTRAINTS = "constraints";
  public static final String ATTR_QUERY = "query";



  //Repository
  public static final String[][] dmPrivateAttributes = {
          { "item-tag", "no", "yes", "", "rde-rd:result-item"},
          { "tag", "no", "yes", "", "rde-rd:repository-result" },
          { "mode", "yes", "yes", "", "" },
          { "name", "no", "yes", "", "" },
          { "content", "no", "yes", "", "" },
          { "content-name", "no", "no", "", "" },
          { "version", "no", "yes", "", "" },
          { "include-mode", "no", "yes", "", "content-listdisplay,notag" },
          { "context-mode", "no", "yes", "", "mixed" },
          { "metainfo", "no", "yes", "", "" },
          { "cached-metainfo", "no", "yes", "", "rdeallmetainfo" },
          { "cache-id", "no", "yes", "", "" },
          { "size-max", "no", "yes", "", "0" },
          { "size-swap", "no", "yes", "", "32" },
          { "direct-stream", "no", "yes", "", "" },
          { "size-determine", "no", "yes", "", "0" },
          { "encoding", "no", "yes", "", "" },
          { "maxhits", "no", "yes", "", "50" },
          { "chunksize", "no", "yes", "", "10" },
          { "chunk", "no", "yes", "", "1" },
          { "sortedby", "no", "yes", "", "" },
          { "sortorder", "no", "yes", "", "asc" },
          { "repository-attribute", "no", "yes", "", "rdeRepository" },
          { "ref-type", "no", "yes", "", "embedded" },
          { "ref", "no", "yes", "", "" },
          { "contentclass-name", "no", "yes", "", "" },
          { "contentclass", "no", "yes", "", "" },
          { "contentclass-action", "no", "yes", "", "add" },
          { "folder", "no", "yes", "", "" },
          { "folder-name", "no", "yes", "", "" },
          { "item-type", "no", "yes", "", "" },
          { "abort-events", "no", "yes", "", "" },
          { "dateformat-in" , "no", "yes", "", "" },
          { "dateformat-out", "no", "yes", "", "" },
          { "access", "no", "yes", "", "all" },
          { "details", "no", "yes", "", "false" },
          { "child-depth", "no", "yes", "", "0" },
          { "sources", "no", "yes", "", "" },
          { "rendition", "no", "yes", "", "" },
          { "security", "no", "yes", "", "" }

  };

  /**
   * Reported to noteComplexity in doProcess together with the mode.
   */
  @Override
  public DynaMentConstants.DynamentType getType() {
    return DynaMentConstants.DynamentType.REPOSITORY;
  }

  /**
   * Merges the static dmPrivateAttributes table with the standard DynaMent attributes. Each row
   * holds five strings with the attribute name first, and the last column carries values such as
   * 50 for maxhits and asc for sortorder. Every name in the table is read somewhere in this class
   * through getProcessedAttribute; name is also read raw with getAttribute.
   */
  public XmlRepositoryDynaMent(){
    setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
  }

  /**
   * The order of steps matters. The five child tags are processed first so the handlers read their
   * resolved text later. Caching time is then set from the mode, and only after that is the timed
   * dispatch run. Each handler returns null when buildRepositoryRequestContext finds no project.
   * An unknown mode reports -313 and returns null.
   */
  @Override
  public Element doProcess(XmlDynaMentProcessingContext context){

    Element result = null;

    exchange_requestLogger.debug("DynaMent Repository process");

    // processQueryMode reads the text of the three query tags afterwards, and
    // processCreateOrUpdateOrCheckinMode reads the content and keywords tags, so these children
    // are handled before dispatch.
    XmlDynamentHelper.processChildNodeValues(this, context, TAG_QUERY_FULLTEXT, true);
    XmlDynamentHelper.processChildNodeValues(this, context, TAG_QUERY_PROPERTY, true);
    XmlDynamentHelper.processChildNodeValues(this, context, TAG_QUERY_NATIVE, true);
    XmlDynamentHelper.processChildNodeValues(this, context, TAG_CONTENT, true);
    XmlDynamentHelper.processChildNodeValues(this, context, TAG_KEYWORDS, true);

    // Read once here for dispatch. buildRepositoryRequestContext and attachConstraints read it
    // again from the same element.
    String mode = getProcessedAttribute(context, "mode", null);

    // Complexity is noted with weight 1 per call, regardless of the mode.
    XmlDynamentHelper.noteComplexity(getType(), mode, 1);

    // Example: mode create gives 0 and mode read gives -1, and handleAttributeCachingtime receives
    // that value as the default under the Repository-DynaMent label.
    int defaultCachingTime = getModeDependentDefaultCachingTime(mode);
    XmlDynamentHelper.handleAttributeCachingtime(this, context, "Repository-DynaMent", defaultCachingTime);

    // The transaction is labelled with the method name and the mode, for example mode=query.
    // endTransaction closes it after whichever branch ran, including the unknown-mode branch.
    ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[]{
            "XmlRepositoryDynaMent.doProcess", "mode=" + mode,
    });


    // old-style error handling (missing attributes reported up front) is enabled by system property only
    boolean errorHandlingOldStyle =
            "true".equalsIgnoreCase(SysProp.getProperty("reddot.idea.repository.errorhandling.oldstyle.enabled", "false"));

    // Old-style error handling is on only when the system property equals true, compared without
    // regard to case. When it is on, the handlers report a missing required attribute with -301
    // before any request is sent. When it is off, they skip those checks and pass the empty values
    // on. Mode strings are matched exactly and with case, so list and list-classes reach different
    // handlers.
    if (mode.equals("read") || mode.equals("checkout")) {
      result = processReadOrCheckoutMode(context, errorHandlingOldStyle);
    } else if (mode.equals("cancel-checkout") || mode.equals("delete") || mode.equals("delete-folder")) {
      result = processDeleteOrCancelCheckoutMode(context, mode, errorHandlingOldStyle);
    } else if (mode.equals("create") || mode.equals("create-folder") || mode.equals("update")
            || mode.equals("update-folder") || mode.equals("checkin")) {
      result = processCreateOrUpdateOrCheckinMode(context, mode, errorHandlingOldStyle);
    } else if (mode.equals("query")) {
      result = processQueryMode(context, errorHandlingOldStyle);
    } else if (mode.equals("list-classes") || mode.equals("list-classes-folder")) {
      result = processListContentOrFolderClassesMode(context, mode);
    } else if (mode.equals("list")) {
      result = processListContentOrFolderMode(context);
    } else {
      // No handler runs here, so result stays null and the caller receives null once the
      // transaction has ended.
      XmlDynamentHelper.reportError(this, context, -313, "Error", "Unknown mode '" + mode + "'.");
    }

    // Reached on every branch that returns normally, so the timer is closed whether or not a
    // result element was built.
    ResponseTimer.endTransaction(rtt);

    return result;
  }

  /**
   * Returns CACHINGTIME_DEFAULT (0) for the five write modes and -1 for all others. This list
   * mirrors the create/update/checkin branch in doProcess, so keep the two in step when adding a
   * write mode.
   */
  private int getModeDependentDefaultCachingTime(String mode) {
    int result = -1;

    if (mode.equals("create")
            || mode.equals("create-folder")
            || mode.equals("update")
            || mode.equals("update-folder")
            || mode.equals("checkin")) {
      result = CACHINGTIME_DEFAULT;
    }

    return result;
  }

  /**
   * Sends CheckoutOrReadItem and returns the metadata element of the ContentDisplayItem stored
   * under displayitems, or an empty repository-result when there is none. With old-style handling,
   * an empty content attribute stops the method early with -301.
   */
  private Element processReadOrCheckoutMode(XmlDynaMentProcessingContext context, boolean errorHandlingOldStyle) {
    Element result = null;
    // Read raw with getAttribute rather than getProcessedAttribute. The same pattern appears in
    // every handler.
    String connectorName = context.getDynamentElement().getAttribute("name");

    String contentName = getProcessedAttribute(context, "content", null);
    if (errorHandlingOldStyle && (contentName == null || contentName.length() == 0)) {
      XmlDynamentHelper.reportError(this, context, -301, "Error", "content is undefined");
      return result;
    }

    // Obtained before the request so that the exception path can still build its ERROR element
    // from the same document.
    Document document = getDocument(context);

    // A null context means no project was resolved. The handler then returns null without sending
    // any request.
    SerializableValueContext repRequestCtx = buildRepositoryRequestContext(context, connectorName);
    if (repRequestCtx == null) {
      // no project could be determined
      return result;
    }


    IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ICRC, "CheckoutOrReadItem", repRequestCtx);

    try {
      // Any exception from here down, including a ClassCastException from the casts on the
      // response, ends in handleGeneralProcessModeException.
      IoletResponse response = context.handleRequest(request);

      // A Message response carries no value map. It is reported as a warning, and result stays
      // null for the caller.
      if (IoletUtils.isMessage(response)) {
        handleIoletRequestErrorMsg(context,response);
      } else {
        // Cast auf SerializableValueContext
        final SerializableValueContext serializableResult = (SerializableValueContext)response.getValue();
        final ContentDisplayItem cdi = (ContentDisplayItem)serializableResult.getValue("displayitems");

        if (cdi != null)
          result = cdi.getMetadata();

        else {

          // no display item: return an empty result element
          result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:repository-result");
        }

        // An empty errors list means success. When the list is not empty, only the entry under
        // highesterror is reported, and its code is copied into the error attribute of the result.
        final List errors = (List)serializableResult.getValue("errors");

        int errorcode = 0;
        String errorMsg = "";

        if (!errors.isEmpty()) {  // es gab irgendeinen Fehler
          RepositoryRequestContext.ErrorMessage highestError = (RepositoryRequestContext.ErrorMessage)serializableResult.getValue("highesterror");
          errorcode = highestError.getErrorCode();
          errorMsg = highestError.getMsg();
          // The repository message is escaped with escapeIllegalXmlChars before reporting, as in
          // every other report of a repository message in this class.
          XmlDynamentHelper.reportError(this, context, errorcode, "Error", BasicStringTool.escapeIllegalXmlChars(errorMsg));
          result.setAttribute("error", Integer.toString(errorcode));
        }
      }
    } catch (Exception ex) {
      // The ERROR element replaces any partial result built before the exception.
      result = handleGeneralProcessModeException(context, document, ex);
    }
    return result;
  }

  /**
   * Covers cancel-checkout, delete and delete-folder with a single DeleteOrCancelCheckoutItem
   * request, and the mode is carried in the request context. Old-style checks require folder for
   * delete-folder and content for the other two modes.
   */
  private Element processDeleteOrCancelCheckoutMode(XmlDynaMentProcessingContext context, String mode, boolean errorHandlingOldStyle) {
    Element result = null;

    String connectorName = context.getDynamentElement().getAttribute("name");

    if (errorHandlingOldStyle) {
      if (mode.equals("delete-folder")) {
        String folderName = getProcessedAttribute(context, "folder", null);
        if (folderName == null || folderName.length() == 0) {
          XmlDynamentHelper.reportError(this, context, -301, "Error", "folder is undefined");
          return result;
        }
      } else {
        String contentName = getProcessedAttribute(context, "content", null);
        if (contentName == null || contentName.length() == 0) {
          XmlDynamentHelper.reportError(this, context, -301, "Error", "content is undefined");
          return result;
        }
      }
    }


    Document document = getDocument(context);

    // Built only after the old-style checks pass, so a rejected call resolves no project and sends
    // no request.
    SerializableValueContext repRequestCtx = buildRepositoryRequestContext(context, connectorName);
    if (repRequestCtx == null) {
      // no project could be determined
      return result;
    }

    IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ICRC, "DeleteOrCancelCheckoutItem", repRequestCtx);

    try {
      IoletResponse response = context.handleRequest(request);

      if (IoletUtils.isMessage(response)) { // msg-object
        handleIoletRequestErrorMsg(context,response);
      } else {
        // Cast auf SerializableValueContext
        final SerializableValueContext serializableResult = (SerializableValueContext)response.getValue();


        // create an <rde-rd:repository-result> element
        result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:repository-result");

        // get the returnvalue of the request
        Boolean done = (Boolean)serializableResult.getValue("result");

        // or proceed with old-style error handling
        if (!errorHandlingOldStyle && done == null) {
          // Without old-style handling, a missing result counts as false. Old-style handling keeps
          // the null, which shows as the text NULL. Example: a result of TRUE gives a performed
          // element with CDATA true, and an old-style call with no result gives NULL.
          done = Boolean.FALSE;
        }

        // add a <performed> element
        result.appendChild(DOMHelper.createElementWithCdataNode(document, "performed", done == null ? "NULL" : done.toString()));

        final List errors = (List)serializableResult.getValue("errors");

        int errorcode = 0;
        String errorMsg = "";

        if (!errors.isEmpty()) {  // es gab irgendeinen Fehler
          RepositoryRequestContext.ErrorMessage highestError = (RepositoryRequestContext.ErrorMessage)serializableResult.getValue("highesterror");
          errorcode = highestError.getErrorCode();
          errorMsg = highestError.getMsg();
          XmlDynamentHelper.reportError(this, context, errorcode, "Error", BasicStringTool.escapeIllegalXmlChars(errorMsg));
          result.setAttribute("error", Integer.toString(errorcode));
        }

      }
    } catch (Exception ex) {
      result = handleGeneralProcessModeException(context, document, ex);
    }
    return result;
  }

  // create, update, checkin
  private Element processCreateOrUpdateOrCheckinMode(XmlDynaMentProcessingContext context, String mode, boolean errorHandlingOldStyle) {
    // Handles the five write modes with one CreateOrUpdateOrCheckinItem request. Before sending,
    // it adds rawContent from the content child (except in folder modes), and metadata plus
    // separator settings from the import element. Old-style checks pick the required attribute by
    // mode: content-name for create, folder-name for create-folder, folder for update-folder, and
    // content for update and checkin.
    Element result = null;
    String connectorName = context.getDynamentElement().getAttribute("name");

    if (errorHandlingOldStyle) {
      if ("create".equals(mode)) {
        String contentName = getProcessedAttribute(context, "content-name", null);
        if (contentName == null || contentName.length() == 0) {
          XmlDynamentHelper.reportError(this, context, -301, "Error", "content-name is undefined");
          return result;
        }

      } else if ((mode.equals("create-folder"))) {
        String folderName = getProcessedAttribute(context, "folder-name", null);
        if (folderName == null || folderName.length() == 0) {
          XmlDynamentHelper.reportError(this, context, -301, "Error", "folder-name is undefined");
          return result;
        }

      } else if ((mode.equals("update-folder"))) {
        String folderID = getProcessedAttribute(context, "folder", null);
        if (folderID == null || folderID.length() == 0) {
          XmlDynamentHelper.reportError(this, context, -301, "Error", "folder is undefined");
          return result;
        }

      } else {
        String contentID = getProcessedAttribute(context, "content", null);
        if (contentID == null || contentID.length() == 0) {
          XmlDynamentHelper.reportError(this, context, -301, "Error", "content is undefined");
          return result;
        }
      }
    }

    Document document = getDocument(context);

    SerializableValueContext repRequestCtx = buildRepositoryRequestContext(context, connectorName);
    if (repRequestCtx == null) {
      // no project could be determined
      return result;
    }

    String rawContent = null;
    String metadata = null;
    StringBuilder sb = null;
    Element element = null;

    // Folder modes carry no content body, so rawContent stays null and is not put into the
    // context.
    if (!("create-folder".equals(mode) || "update-folder".equals(mode))) {
      element = DOMHelper.getTagByName(context.getDynamentElement(), TAG_CONTENT);

      // The builder is created even when no content tag exists. rawContent is set only when the
      // tag does exist, so an empty content tag still sends an empty string.
      sb = new StringBuilder();
      if (element != null) {
        appendChildsAsString(element, sb);
        rawContent = sb.toString();
      }
    }

    // element is reused here. It now points to the import child, then to its first keywords
    // descendant if there is one. Without a keywords descendant, the import element's own children
    // become the metadata and its own attributes supply the separators.
    element = DOMHelper.getChildElementByName(context.getDynamentElement(), TAG_IMPORT);
    if (element != null) {
      NodeList nl = element.getElementsByTagName(TAG_KEYWORDS);
      if (nl != null && nl.getLength() > 0) {
        element = (Element) nl.item(0);
      }

      sb = new StringBuilder();
      if (element != null) {
        appendChildsAsString(element, sb);
        metadata = sb.toString();
      }
    }
      // if the metadata contains some entries..
    if (metadata != null && metadata.length() > 0) {
      // extract the information from the element and add the data to the request context
      String keywordSep = element.getAttribute("keyword-separator");
      // Separator settings are added only for non-empty metadata, and they are read from the same
      // node whose children produced it. Example: with no keyword-separator attribute the value is
      // ",", and with no name-value-separator it is ":". A value that is set is first resolved for
      // variables.
      if (keywordSep == null || keywordSep.length() == 0) {
        keywordSep = ",";
      } else {
        keywordSep = XmlDynamentHelper.replaceAttributeVariable(this, context, true, keywordSep);
      }
      String nameValueSep = element.getAttribute("name-value-separator");
      if (nameValueSep == null || nameValueSep.length() == 0) {
        nameValueSep = ":";
      } else {
        nameValueSep = XmlDynamentHelper.replaceAttributeVariable(this, context, true, nameValueSep);
      }
      String valueDelims = element.getAttribute("value-delimiters");
      if (valueDelims == null) {
        valueDelims = "";
      } else {
        valueDelims = XmlDynamentHelper.replaceAttributeVariable(this, context, true, valueDelims);
      }
      // resolve-entities has no fallback. Its resolved value is turned into a Boolean by
      // isPositive.
      String resolveEntities = element.getAttribute("resolve-entities");
      resolveEntities = XmlDynamentHelper.replaceAttributeVariable(this, context, true, resolveEntities);
      final Boolean resolveEntitiesFlag = BasicStringTool.isPositive(resolveEntities);
      repRequestCtx.putValue("impkeywordep", keywordSep);
      repRequestCtx.putValue("impnamevaluesep", nameValueSep);
      repRequestCtx.putValue("impvaluedelims", valueDelims);
      repRequestCtx.putValue("impresolveEntities", resolveEntitiesFlag);
    }

    // rawContent and metadata are put only when they were built, so read-style keys are not added
    // by this method for folder modes or when no import element exists.
    if (rawContent != null) {
      repRequestCtx.putValue("rawContent", rawContent);
    }

    if (metadata != null) {
      repRequestCtx.putValue("metadata", metadata);
    }

    // The separator keys put above keep their exact names, impkeywordep among them, which the
    // request side looks up by string.
    IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ICRC, "CreateOrUpdateOrCheckinItem", repRequestCtx);

    try {
      IoletResponse response = context.handleRequest(request);

      if (IoletUtils.isMessage(response)) { // msg-object
        handleIoletRequestErrorMsg(context,response);
      } else {
        // Cast auf SerializableValueContext
        final SerializableValueContext serializableResult = (SerializableValueContext)response.getValue();

        // first create the repository result with some information

        final Object contentIdDescription = serializableResult.getValue("result");

        // The result is either an element, returned directly, or a string id. For the string case,
        // performed holds the id, or an empty string when the id is null.
        if (contentIdDescription instanceof Element) {
          // the result contains an element
          result = (Element)contentIdDescription;
        } else {
          // the result returned a simple information
          result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:repository-result");
          final String contentID = (String)serializableResult.getValue("result");
          result.appendChild(DOMHelper.createElementWithCdataNode(document, "performed", contentID == null ? "" : contentID));
        }

        final List errors = (List)serializableResult.getValue("errors");

        int errorcode = 0;
        String errorMsg = "";

        if (!errors.isEmpty()) {  // es gab irgendeinen Fehler
          RepositoryRequestContext.ErrorMessage highestError = (RepositoryRequestContext.ErrorMessage)serializableResult.getValue("highesterror");
          errorcode = highestError.getErrorCode();
          errorMsg = highestError.getMsg();
          XmlDynamentHelper.reportError(this, context, errorcode, "Error", BasicStringTool.escapeIllegalXmlChars(errorMsg));
          result.setAttribute("error", Integer.toString(errorcode));
        }

      }
    } catch (Exception ex) {
      result = handleGeneralProcessModeException(context, document, ex);
    }
    return result;
  }

  /**
   * Serializes every child node in document order through DOMHelper.toString and leaves out the
   * node's own tag. Example: a keywords element holding a:1,b:2 appends just a:1,b:2.
   */
  private void appendChildsAsString(final Node node, final StringBuilder buffer) {
      NodeList nodeList = node.getChildNodes();
      final int len = nodeList.getLength();
      for (int i = 0; i < len; i++) {
          buffer.append(DOMHelper.toString(nodeList.item(i)));
      }
  }

  // query mode
  private Element processQueryMode(XmlDynaMentProcessingContext context, boolean errorHandlingOldStyle) {
    // Runs QueryRepository with up to three query texts: fulltext, category and native. Each text
    // is taken from its tag, trimmed, and passed on only if the tag exists.
    Element result = null;
    String connectorName = context.getDynamentElement().getAttribute("name");


    String queryFulltext = null;
    String queryProperty = null;
    String queryNative = null;

    Element cdataElem = DOMHelper.getTagByName(context.getDynamentElement(), TAG_QUERY_FULLTEXT);
    if (cdataElem != null) {
      queryFulltext = DOMHelper.getTextValueFromElement(cdataElem);
      if (queryFulltext != null) {
        queryFulltext = queryFulltext.trim();
      }
    }

    cdataElem = DOMHelper.getTagByName(context.getDynamentElement(), TAG_QUERY_PROPERTY);
    if (cdataElem != null) {
      queryProperty = DOMHelper.getTextValueFromElement(cdataElem);
      if (queryProperty != null) {
        queryProperty = queryProperty.trim();
      }
    }

    cdataElem = DOMHelper.getTagByName(context.getDynamentElement(), TAG_QUERY_NATIVE);
    if (cdataElem != null) {
      queryNative = DOMHelper.getTextValueFromElement(cdataElem);
      if (queryNative != null) {
        queryNative = queryNative.trim();
      }
    }

    // Old-style only: when all three texts are empty, whether missing or blank after trimming, the
    // method reports -301. Otherwise a query with no text is still sent.
    if (errorHandlingOldStyle && (((queryFulltext == null || queryFulltext.length() == 0) && (queryProperty == null || queryProperty.length() == 0) && (queryNative == null || queryNative.length() == 0)))) {
      XmlDynamentHelper.reportError(this, context, -301, "Error", "query is undefined");
      return result;
    }


    Document document = getDocument(context);

    // The only caller that passes query texts. Every other handler goes through the two-argument
    // overload, which passes nulls.
    SerializableValueContext repRequestCtx = buildRepositoryRequestContext(context, connectorName, queryFulltext, queryProperty, queryNative);
    if (repRequestCtx == null) {
      // no project could be determined
      return result;
    }

    IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ICRC, "QueryRepository", repRequestCtx);

    try {
      IoletResponse response = context.handleRequest(request);

      if (IoletUtils.isMessage(response)) { // msg-object
        handleIoletRequestErrorMsg(context, response);
      } else {
        // Cast auf SerializableValueContext
        final SerializableValueContext serializableResult = (SerializableValueContext)response.getValue();
        final List cdiList = (List)serializableResult.getValue("displayitems");

        // first create the repository result with some information
        result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:repository-result");
        // Hit items are added only when chunkinfo is present. Without it, the result holds no
        // items even if displayitems is filled.
        final int [] chunkinfo = (int[])serializableResult.getValue("chunkinfo");
        if (chunkinfo != null) {
          // add some information about the chunks
          XmlDynamentHelper.addChunkInfo(result, chunkinfo);

          // add all the contentDisplays a result items
          if (cdiList != null && !cdiList.isEmpty()) {
            Iterator listIter = cdiList.iterator();
            // Counting starts from chunkinfo[5] and is incremented before each item. Example: a
            // value of 20 with three items numbers them 21, 22 and 23.
            int hitNr = chunkinfo[5];
            while (listIter.hasNext()) {
              hitNr++;
              final ContentDisplayItem cdi = (ContentDisplayItem)listIter.next();
              final Element resultItem = cdi.getMetadata();
              // The hit attribute is set on the source element before importNode, so the deep copy
              // appended to result carries it.
              resultItem.setAttribute("hit", Integer.toString(hitNr));
              result.appendChild(document.importNode(resultItem, true));
              DOMHelper.resolveEntityReferences(result, resultItem);
            }
          }
        }

        final List errors = (List)serializableResult.getValue("errors");

        int errorcode = 0;
        String errorMsg = "";

        if (!errors.isEmpty()) {  // es gab irgendeinen Fehler
          RepositoryRequestContext.ErrorMessage highestError = (RepositoryRequestContext.ErrorMessage)serializableResult.getValue("highesterror");
          errorcode = highestError.getErrorCode();
          errorMsg = highestError.getMsg();
          result.setAttribute("error", Integer.toString(errorcode));
          XmlDynamentHelper.reportError(this, context, errorcode, "Error", BasicStringTool.escapeIllegalXmlChars(errorMsg));
        }
      }
    } catch (Exception ex) {
      result = handleGeneralProcessModeException(context, document, ex);
    }
    return result;
  }

  // list mode
  private Element processListContentOrFolderMode(XmlDynaMentProcessingContext context) {
    // Lists a folder through the same QueryRepository request as query mode, with mode list in the
    // context and no query texts. It adds parents, chunk info, the folder id and the items to the
    // result.
    Element result = null;
    String connectorName = context.getDynamentElement().getAttribute("name");

    Document document = getDocument(context);

    SerializableValueContext repRequestCtx = buildRepositoryRequestContext(context, connectorName);
    if (repRequestCtx == null) {
      // no project could be determined
      return result;
    }

    IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ICRC, "QueryRepository", repRequestCtx);

    try {
      IoletResponse response = context.handleRequest(request);

      if (IoletUtils.isMessage(response)) { // msg-object
        handleIoletRequestErrorMsg(context, response);
      } else {
        // Cast auf SerializableValueContext
        final SerializableValueContext serializableResult = (SerializableValueContext)response.getValue();
        final List cdiList = (List)serializableResult.getValue("displayitems");

        // first create the repository result with some information
        result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:repository-result");

        // add the <parents> element
        final Object parentref = serializableResult.getValue("parentfolders");

        // parentfolders may be a list of ids or an element. A list becomes a parents element with
        // one CDATA parent per id, and an empty list gives an empty parents element. An element is
        // imported as a deep copy. Any other value adds nothing.
        if (parentref instanceof List) {
          final List parentfolders = (List)parentref;
          final Element parents = DOMHelper.createElementNS(document, "parents");
          result.appendChild(parents);

          if (!parentfolders.isEmpty()) {
            Iterator listIter = parentfolders.iterator();
            while (listIter.hasNext()) {
              final String parentID = (String)listIter.next();
              parents.appendChild(DOMHelper.createElementWithCdataNode(document, "parent", parentID));
            }
          }
        } else if (parentref instanceof Element) {
          // insert the returned element into the result
          result.appendChild(document.importNode((Element)parentref, true));

        }

        // set the info data for the contentitems
        final int [] chunkinfo = (int[])serializableResult.getValue("chunkinfo");

        // -1 marks missing chunkinfo. Items are then still appended but get no hit attribute,
        // unlike query mode, which drops them. When chunkinfo exists, the folder attribute echoes
        // the DynaMent's folder attribute as stored under folder_id, not a value from the
        // response.
        int hitNr = -1;
        if (chunkinfo != null) {
          // add some information about the chunks
          XmlDynamentHelper.addChunkInfo(result, chunkinfo);

          // add the information about the folder
          result.setAttribute("folder", (String)repRequestCtx.getValue("folder_id"));

          hitNr = chunkinfo[5];
        }

        // add all the contentDisplays a result items
        if (cdiList != null && !cdiList.isEmpty()) {
          Iterator listIter = cdiList.iterator();
          while (listIter.hasNext()) {
            final ContentDisplayItem cdi = (ContentDisplayItem)listIter.next();
            final Element resultItem = cdi.getMetadata();
            if (hitNr >= 0) {
              hitNr++;
              resultItem.setAttribute("hit", Integer.toString(hitNr));
            }

            result.appendChild(document.importNode(resultItem, true));
            DOMHelper.resolveEntityReferences(result, resultItem);
          }
        }

        final List errors = (List)serializableResult.getValue("errors");

        int errorcode = 0;
        String errorMsg = "";

        if (!errors.isEmpty()) {  // es gab irgendeinen Fehler
          RepositoryRequestContext.ErrorMessage highestError = (RepositoryRequestContext.ErrorMessage)serializableResult.getValue("highesterror");
          errorcode = highestError.getErrorCode();
          errorMsg = highestError.getMsg();
          result.setAttribute("error", Integer.toString(errorcode));
          XmlDynamentHelper.reportError(this, context, errorcode, "Error", BasicStringTool.escapeIllegalXmlChars(errorMsg));
        }
      }
    } catch (Exception ex) {
      result = handleGeneralProcessModeException(context, document, ex);
    }
    return result;
  }

  // list-classes and list-classes-folder mode
  private Element processListContentOrFolderClassesMode(XmlDynaMentProcessingContext context, String mode) {
    // Lists content classes (list-classes) or folder classes (list-classes-folder) through
    // ListContentClasses. The type attribute of classlist records which: content or folder.
    Element result = null;
    String connectorName = context.getDynamentElement().getAttribute("name");

    Document document = getDocument(context);

    SerializableValueContext repRequestCtx = buildRepositoryRequestContext(context, connectorName);
    if (repRequestCtx == null) {
      // no project could be determined
      return result;
    }


    // unless details are requested, list the classes without details
    {
      final String detailStr = getProcessedAttribute(context, "details", null);

      // Detail is only switched off explicitly. A positive details value leaves the detail key
      // absent from the context.
      if (!StringTool.isPositive(detailStr)) {
        repRequestCtx.putValue("detail", Boolean.FALSE);
      }
    }

    IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ICRC, "ListContentClasses", repRequestCtx);

    try {
      IoletResponse response = context.handleRequest(request);

      if (IoletUtils.isMessage(response)) { // msg-object
        handleIoletRequestErrorMsg(context, response);
      } else {
        // Cast auf SerializableValueContext
        final SerializableValueContext serializableResult = (SerializableValueContext)response.getValue();

        // first create the repository result with some information
        final Object retObj = serializableResult.getValue("result");
        // A List result becomes a classlist of class entries. Each entry is cast to a Map and read
        // by itemclassName, written as text, and itemclassDescription, written as CDATA. An
        // Element result is returned directly, and anything else gives an empty repository-result.
        if (retObj instanceof List) {
          final List classList = (List)retObj;
          result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:repository-result");
          final Element contentClassListElem = DOMHelper.createElementNS(document, "classlist");
          contentClassListElem.setAttribute("type", mode.equals("list-classes") ? "content" : "folder");
          result.appendChild(contentClassListElem);

          if (!classList.isEmpty()) {
            Iterator listIter = classList.iterator();
            while (listIter.hasNext()) {
              final Object ccdesc = listIter.next();
              final Map ccd = (Map)ccdesc;
              final Element contentClassElem = DOMHelper.createElementNS(document, "class");
              contentClassElem.appendChild(DOMHelper.createElementWithTextNode(document, "name", (String)ccd.get("itemclassName")));
              contentClassElem.appendChild(DOMHelper.createElementWithCdataNode(document, "description", (String)ccd.get("itemclassDescription")));
              contentClassListElem.appendChild(contentClassElem);
            }
          }
        } else if (retObj instanceof Element) result = (Element)retObj; // use the returned element as result
        else result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:repository-result");

        final List errors = (List)serializableResult.getValue("errors");

        int errorcode = 0;
        String errorMsg = "";

        if (!errors.isEmpty()) {  // es gab irgendeinen Fehler
          RepositoryRequestContext.ErrorMessage highestError = (RepositoryRequestContext.ErrorMessage)serializableResult.getValue("highesterror");
          errorcode = highestError.getErrorCode();
          errorMsg = highestError.getMsg();
          result.setAttribute("error", Integer.toString(errorcode));
          XmlDynamentHelper.reportError(this, context, errorcode, "Error", BasicStringTool.escapeIllegalXmlChars(errorMsg));
        }
      }
    } catch (Exception ex) {
      // As in the other handlers, any partial classlist built before the exception is discarded in
      // favour of the ERROR element.
      result = handleGeneralProcessModeException(context, document, ex);
    }
    return result;
  }

  // report the given exception as an error and return an ERROR element describing it
  private Element handleGeneralProcessModeException(final XmlDynaMentProcessingContext context, final Document document, final Exception ex) {
    // The ERROR element is created without a namespace and holds the escaped ex.toString(), i.e.
    // the exception class followed by its message. It is created in document but not attached; the
    // caller decides where it goes.
    logLogger.info("", ex);
    XmlDynamentHelper.reportError(this, context, ex, "");
    final String value = ex.toString();
    final Element result = document.createElement("ERROR");
    result.appendChild(document.createTextNode(BasicStringTool.escapeIllegalXmlChars(value)));
    return result;
  }

  // handle the errormessage send by an IoletRequest
  private void handleIoletRequestErrorMsg(XmlDynaMentProcessingContext context, IoletResponse response) {

    // Reached only after IoletUtils.isMessage has accepted the response. The text is printed to
    // the console and reported with code -1 at Warn level, and callers keep a null result.
    Message msg = (Message) response.getValue();

    Console.out.println("message=" + msg.getText());

    XmlDynamentHelper.reportError(this, context, -1, "Warn", BasicStringTool.escapeIllegalXmlChars(msg.getText()));
  }

  /**
   * Shorthand for every mode except query: no query texts are added to the context.
   */
  private SerializableValueContext buildRepositoryRequestContext(XmlDynaMentProcessingContext context, String connectorName) {
    return buildRepositoryRequestContext(context, connectorName, null, null, null);
  }

  // initialize the context which is passed to the repository-requests
  private SerializableValueContext buildRepositoryRequestContext(XmlDynaMentProcessingContext context, String connectorName, String queryFulltext, String queryProperty, String queryNative) {

    // A null project ends the build here, and every caller then returns null without sending a
    // request.
    String project = XmlDynamentHelper.handleProjectParameter(this, context);
    if (project == null) {
      return null;
    }

    String locale;
    String mode = getProcessedAttribute(context, "mode", null);
    String contentID = getProcessedAttribute(context, "content", null);
    String contentName = getProcessedAttribute(context, "content-name", null);
    locale = getProcessedAttribute(context, "locale", null);
    String tag = getProcessedAttribute(context, "tag", null);
    String itemtag = getProcessedAttribute(context, "item-tag", null);
    String version = getProcessedAttribute(context, "version", null);
    String maxhits = getProcessedAttribute(context, "maxhits", null);
    String chunkNr = getProcessedAttribute(context, "chunk", null);
    String chunkSize = getProcessedAttribute(context, "chunksize", null);
    String sortedby = getProcessedAttribute(context, "sortedby", null);
    String sortorder = getProcessedAttribute(context, "sortorder", null);
    String metainfo = getProcessedAttribute(context, "metainfo", null);
    String cachedMetainfo = getProcessedAttribute(context, "cached-metainfo", null);
    // The only attribute in this class read with a non-null fallback, mixed. All the others
    // default to null.
    String contextMode = getProcessedAttribute(context, "context-mode", "mixed");
    String includemode = getProcessedAttribute(context, "include-mode", null);
    String cache_id = getProcessedAttribute(context, "cache-id", null);
    String directstream = getProcessedAttribute(context, "direct-stream", null);
    String size_max = getProcessedAttribute(context, "size-max", null);
    String size_swap = getProcessedAttribute(context, "size-swap", null);
    String size_determine = getProcessedAttribute(context, "size-determine", null);
    String encoding = getProcessedAttribute(context, "encoding", null);
    String repAttr = getProcessedAttribute(context, "repository-attribute", null);
    String prefDataRef = getProcessedAttribute(context, "preferred-data-reference", null);
    String refType = getProcessedAttribute(context, "ref-type", null);
    String ref = getProcessedAttribute(context, "ref", null);
    // contentclass-name wins. contentclass is read only when contentclass-name is missing or
    // empty, and either value ends up under the single key contentclass.
    String contentclassname = getProcessedAttribute(context, "contentclass-name", null);
    if (contentclassname == null || contentclassname.length() == 0) {
      contentclassname = getProcessedAttribute(context, "contentclass", null);
    }
    String contentclassaction = getProcessedAttribute(context, "contentclass-action", null);
    String folder = getProcessedAttribute(context, "folder", null);
    String foldername = getProcessedAttribute(context, "folder-name", null);
    String itemtype = getProcessedAttribute(context, "item-type", null);
    String abortEvents = getProcessedAttribute(context, "abort-events", null);
    String access = getProcessedAttribute(context, "access", null);
    String childdepth = getProcessedAttribute(context, "child-depth", null);
    String sources = getProcessedAttribute(context, "sources", null);
    String rendition = getProcessedAttribute(context, "rendition", null);
    String security = getProcessedAttribute(context, "security", null);
    String dateformatIn = getProcessedAttribute(context, "dateformat-in", null);
    String dateformatOut = getProcessedAttribute(context, "dateformat-out", null);

    // get the request relevance id from the request parameters
    final ParameterHandler reqParamHandler = context.getData().getRequestParameters();
    // Taken from the request parameters of the processing data, not from the DynaMent attributes,
    // and put into the context under reqrelid.
    final String reqRelId = reqParamHandler.getParameter("rdeRequestRelId");

    final SerializableValueContext repRequestCtx = new SerializableValueContext();

    // The processing context itself travels under dmCtx, alongside the plain attribute values.
    repRequestCtx.putValue("dmCtx", context);
    repRequestCtx.putValue("connectorname", connectorName);
    repRequestCtx.putValue("mode", mode);
    repRequestCtx.putValue("project", project);
    // Without a locale attribute, the project's default locale is used, converted to its string
    // form by LocaleUtils.
    if(locale == null || locale.length() == 0) {
      locale = LocaleUtils.toString(ProjectPropertyUtils.getProject(project).getDefaultLocale());
    }
    repRequestCtx.putValue("locale", locale);

    // Query texts are put only when supplied, so the non-query modes have no query keys in the
    // context.
    if (queryFulltext != null){
      repRequestCtx.putValue("queryfulltext", queryFulltext);
    }

    if (queryProperty != null){
      repRequestCtx.putValue("queryproperty", queryProperty);
    }

    if (queryNative != null){
      repRequestCtx.putValue("querynative", queryNative);
    }

    // These values are put unconditionally, including nulls for unset attributes. Several keys are
    // renamed, for example size-max becomes max_size, chunk becomes chunknr and folder becomes
    // folder_id.
    repRequestCtx.putValue("maxhits", maxhits);
    repRequestCtx.putValue("chunknr", chunkNr);
    repRequestCtx.putValue("chunksize", chunkSize);
    repRequestCtx.putValue("sortedby", sortedby);
    repRequestCtx.putValue("sortorder", sortorder);
    repRequestCtx.putValue("tag", tag);
    repRequestCtx.putValue("itemtag", itemtag);
    repRequestCtx.putValue("content_id", contentID);
    repRequestCtx.putValue("content_name", contentName);
    repRequestCtx.putValue("version", version);
    repRequestCtx.putValue("metainfo", metainfo);
    repRequestCtx.putValue("cachedmetainfo", cachedMetainfo);
    repRequestCtx.putValue("contextmode", contextMode);
    repRequestCtx.putValue("includemode", includemode);
    repRequestCtx.putValue("cache_id", cache_id);
    repRequestCtx.putValue("directstream", directstream);
    repRequestCtx.putValue("max_size", size_max);
    repRequestCtx.putValue("swap_size", size_swap);
    repRequestCtx.putValue("determine_size", size_determine);
    repRequestCtx.putValue("encoding", encoding);
    repRequestCtx.putValue("repository_attr", repAttr);
    repRequestCtx.putValue("preferreddataref", prefDataRef);
    repRequestCtx.putValue("reftype", refType);
    repRequestCtx.putValue("ref", ref);
    repRequestCtx.putValue("contentclass", contentclassname);
    repRequestCtx.putValue("contentclassAction", contentclassaction);
    repRequestCtx.putValue("folder_id", folder);
    repRequestCtx.putValue("folder_name", foldername);
    repRequestCtx.putValue("item_type", itemtype);
    repRequestCtx.putValue("reqrelid", reqRelId);
    repRequestCtx.putValue("abortevents", abortEvents);
    repRequestCtx.putValue("access", access);
    repRequestCtx.putValue("childdepth", childdepth);
    repRequestCtx.putValue("sources", sources);
    repRequestCtx.putValue("rendition", rendition);
    repRequestCtx.putValue("security", security);

    // Date patterns are compiled here into SimpleDateFormat objects, so the context holds
    // formatters rather than pattern strings. The SimpleDateFormat constructor throws
    // IllegalArgumentException for an invalid pattern.
    if (dateformatIn != null && dateformatIn.length()>0) {
      DateFormat dateformatInFormatter = new SimpleDateFormat(dateformatIn);
      repRequestCtx.putValue("dateformatin", dateformatInFormatter);
    }
    if (dateformatOut != null && dateformatOut.length()>0) {
      DateFormat dateformatOutFormatter = new SimpleDateFormat(dateformatOut);
      repRequestCtx.putValue("dateformatout", dateformatOutFormatter);
    }

    // For read, checkout, query and list, this adds the import element itself under the key
    // rde-rd:import.
    attachConstraints(repRequestCtx, context);

    return repRequestCtx;
  }

  // add a constraint-object containing the information about the import
  private void attachConstraints(SerializableValueContext serCtx, XmlDynaMentProcessingContext context) {
    // Write modes turn the import element into metadata text in processCreateOrUpdateOrCheckinMode
    // instead, so only the four reading modes receive the element here.
    String mode = getProcessedAttribute(context, "mode", null);

    // add the constraint only if required
    if (mode.equals("read") ||
        mode.equals("checkout") ||
        mode.equals("query") ||
        mode.equals("list")) {
      // Looked up with getTagByName, whereas the write path uses getChildElementByName for the
      // same tag.
      final Element element = DOMHelper.getTagByName(context.getDynamentElement(), TAG_IMPORT);
      if (element != null) {
        serCtx.putValue(TAG_IMPORT, element);
      }
    }
  }


  /**
   * Example: a DynaMent named docs yields reddot.idea.repository.docs. The raw name from
   * getAttribute is used without variable resolution, so an empty name yields the prefix followed
   * by a bare dot.
   */
  @Override
  public String getConstraintsPath(XmlDynaMentProcessingContext context) {
    final String alias = context.getDynamentElement().getAttribute("name");
    final StringBuilder aliasattr = new StringBuilder("reddot.idea.repository");
    aliasattr.append('.');
    aliasattr.append(alias);
    return aliasattr.toString();
  }


  // if the mandatory name attribute is missing, report an error and return false
  @Override
  public boolean doPreProcess(XmlDynaMentProcessingContext context) {

    // Unlike getConstraintsPath, this reads the name through getProcessedAttribute, so the check
    // applies to the resolved value. Code -302 distinguishes it from the -301 missing-attribute
    // errors of the handlers.
    String alias = getProcessedAttribute(context,"name",null);
    boolean result = !BasicStringTool.isEmptyString(alias);

    if (!result) {
      XmlDynamentHelper.reportError(this, context, -302, "Error", "name is undefined");
    }

    return result;
  }
}
