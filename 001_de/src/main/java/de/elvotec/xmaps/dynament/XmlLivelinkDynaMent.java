/*
 * Turns a repository dynament element into a result element. doProcess reads the mode attribute
 * and dispatches to read, delete, create, navigate or xmlsearch handling. The first four modes
 * pack attributes and child element text into a SerializableValueContext and send it as an
 * ExecCollabAction request to the ICRC iolet through the processing context. Each then turns the
 * reply's result, errors and highesterror entries into a result element plus error reports. The
 * xmlsearch mode instead resolves a connector search template, builds a cache key and takes its
 * result chunk from SearchEngineResultCache. buildRepositoryRequestContext is the shared request
 * builder for all modes except navigate.
 */
package de.elvotec.xmaps.dynament;

import com.weldero.deliveryserver.taskqueue.api.DocumentRecordUtils;
import com.weldero.deliveryserver.taskqueue.model.ErrorRecord;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.SerializableValueContext;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.ValueContext;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.repository.RepositoryConstants;
import de.elvotec.idea.repository.RepositoryCredentials;
import de.elvotec.idea.repository.RepositoryRequestContext;
import de.elvotec.idea.repository.RepositorySearchResult;
import de.elvotec.idea.repository.RepositoryUtils;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.XPathHelper;
import de.elvotec.liveserver.inlinefunction.DefaultInlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerList;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.cache.SearchEngineResultCache;
import de.elvotec.xmaps.content.displayitem.ContentDisplayItem;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.dynament.support.XmlWebServerProcessingContext;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.searchengine.SearchArgs;
import de.elvotec.xmaps.searchengine.SearchEngineConstants;
import de.elvotec.xmaps.searchengine.SearchEngineResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlLivelinkDynaMent extends XmlDynaMent implements RepositoryConstants {

  /**
   * Receives connector and template problems found while resolving the xmlsearch configuration.
   */
  private static Logger contentrepositoriesLogger = LoggerFactory.getLogger(LoggerConstants.CONTENTREPOSITORIES);
  /**
   * Takes the raw exceptions at info level before they are turned into dynament error reports.
   */
  private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
  /**
   * Used only for the debug trace at the start of doProcess.
   */
  private static Logger exchange_requestLogger = LoggerFactory.getLogger(LoggerConstants.EXCHANGE_REQUEST);

  /**
   * Minutes of result caching used when the cachingtime attribute is absent. With 0 the xmlsearch
   * cache key gets a "/no-cache" suffix and the leasing time becomes 0 ms.
   */
  public static final int CACHINGTIME_DEFAULT = 0;

  public static final String DM_LIVELINK = "rde-dm:livelink";

  public final static String TAG_PARAM = "rde-rd:param";
  public final static String TAG_PERIODFROM = "periodFrom";
  public final static String TAG_FILTER = "filter";
  public final static String TAG_DISPLAY = "display";
  public final static String TAG_MARK_AS_READ = "mark-as-read";
  public final static String TAG_IMPORT = "rde-rd:import";
  public final static String TAG_KEYWORDS = "keywords";
  public final static String ATTR_LLID = "llid";
  public final static String TAG_COMMENT = "comment";
  public final static String TAG_TEXT = "text";
  public final static String TAG_TARGET_URL = "target-url";
  public final static String TAG_DESCRIPTION = "description";
  public final static String TAG_DESTINATION_OBJECT_ID = "destination-object-id";
  public final static String TAG_DESTINATION_OBJECT = "destination-object";

  public final static String ATTR_ITEM = "item";
  public final static String ATTR_ITEMNAME = "item-name";
  public final static String ATTR_COLLAB = "collaboration";
  public final static String ATTR_SEARCHTEMPLATE = "search-template";
  public final static String ATTR_DISPLAYTEMPLATE = "display-template";
  public final static String ATTR_QUERYID = "search-id";

  /**
   * Item types accepted by the item-type attribute, resolved by EnumHelper.valueOf in
   * buildRepositoryRequestContext. Create mode needs extra parameters for URL (target-url) and
   * SHORTCUT (destination-object-id). It adds comment and attachments for TOPIC and REPLY, and
   * imported keywords for DISCUSSION.
   */
  public static enum ItemType {
    DISCUSSION(null), TOPIC(null), REPLY(null), URL(null),
    SHORTCUT("LivelinkAlias");
    
    private String nameLowerCase;
    private String livelinkObjectTypeName;
    
    /**
     * A null argument makes the type name fall back to the lowercase constant name, so URL maps to
     * "url". Only SHORTCUT carries its own name, "LivelinkAlias".
     */
    private ItemType(String llObjTypeName) {
      nameLowerCase = StringUtils.toLowerCase(name());
      if (llObjTypeName == null) { 
        livelinkObjectTypeName  = nameLowerCase;
      } else {
        livelinkObjectTypeName = llObjTypeName;
      }
    }
    public String getNameLowerCase() {
      return nameLowerCase;
    }

    /**
     * Returns the object type name fixed in the constructor: the lowercase constant name unless a
     * name was passed.
     */
    public String getLivelinkObjektTypeName() {
      return livelinkObjectTypeName;
    }
  }

  /**
   * Rows of five strings, each starting with an attribute name that the mode methods later read
   * through getProcessedAttribute. The constructor merges these rows with the standard dynament
   * attributes, so an attribute read here but missing from this table depends on the standard set.
   */
  public static final String[][] dmPrivateAttributes = {
      { "item-tag", "no", "yes", "", "rde-rd:result-item" },
      { "tag", "no", "yes", "", "rde-rd:repository-result" },
      { "mode", "yes", "yes", "", "" },
      { "connector", "no", "yes", "", "" },
      { "item", "no", "yes", "", "" },
      { "content-name", "no", "no", "", "" },
      { "context-mode", "no", "yes", "", "mixed" },
      { "metainfo", "no", "yes", "", "" },
      { "cached-metainfo", "no", "yes", "", "rdeallmetainfo" },
      { "include-mode", "no", "yes", "", "" },
      { "encoding", "no", "yes", "", "" },
      { "child-depth", "no", "yes", "", Integer.toString(10) },
      { "maxhits", "no", "yes", "", "50" },
      { "repository-attribute", "no", "yes", "", "rdeRepository" },
      { "ref-type", "no", "yes", "", "embedded" },
      { "ref", "no", "yes", "", "" },
      { "contentclass-name", "no", "yes", "", "" },
      { "contentclass", "no", "yes", "", "" },
      { "contentclass-action", "no", "yes", "", "add" },
      { "folder", "no", "yes", "", "" },
      { "item-type", "no", "yes", "", "" },
      { "abort-events", "no", "yes", "", "" },
      { "access", "no", "yes", "", "all" },
      { "dateformat-in", "no", "yes", "", "" },
      { "dateformat-out", "no", "yes", "", "" },
      { "collaboration", "no", "yes", "", "discussion" },
      { "child-depth", "no", "yes","", "0"},
      { "search-template", "no", "yes", "", "" },
      { "display-template", "no", "yes", "", "" },
      { "xmlfields", "no", "yes", "", "" },
      { "chunksize", "no", "yes", "", "" },
      { "chunk", "no", "yes", "", "1" },
      { "sortedby", "no", "yes", "", "" },
      { "sortorder", "no", "yes", "", "" },
  };

  /**
   * No post-processing result is produced for this dynament, so the caller always receives null.
   */
  @Override
  public Element doPostProcess(XmlWebServerProcessingContext context) {
    Element result = null;
    return result;
  }

  @Override
  public DynaMentConstants.DynamentType getType() {
    return DynaMentConstants.DynamentType.LIVELINK;
  }
  /**
   * Constructor for XmlLivelinkDynaMent
   */
  public XmlLivelinkDynaMent() {
    // Registers the merged private and standard attribute table before any processing call,
    // because getProcessedAttribute lookups rely on it.
    this.setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
  }

  /**
   * Runs a stored search template of a connector and returns the requested chunk of its cached
   * result. The steps are: check the connector attribute, build the shared request context, look
   * up the connector configuration and the template by alias, and, for "Search Template" types,
   * resolve the query definition against rde-rd:parameter values. It then builds a cache key and
   * fetches or creates the cached result. Each early failure reports error -301 and returns null;
   * later exceptions become an ERROR element.
   */
  private Element processXmlSearchMode(XmlDynaMentProcessingContext context) {
    Element result = null;
    String connectorName = context.getDynamentElement().getAttribute("connector");
    if ((connectorName == null) || (connectorName.length() == 0)) {
      XmlDynamentHelper.reportError(this, context, -301, "Error", "name is undefined");
      return result;
    }
    Document document = getDocument(context);

    // A null context means the project could not be resolved; nothing more is attempted and the
    // result stays null.
    SerializableValueContext repRequestCtx = buildRepositoryRequestContext(context, connectorName);
    if (repRequestCtx == null) {
      return result;
    }
    // Unlike the other modes, the search default for include-mode is "xmlfields". It overwrites
    // the includemode value buildRepositoryRequestContext stored with a null default.
    String includemode = getProcessedAttribute(context, "include-mode", "xmlfields");
    repRequestCtx.putValue("includemode", includemode);
    String displaytemplate = getProcessedAttribute(context, "display-template", null);
    repRequestCtx.putValue("template_display", displaytemplate);
    String xmlFields = getProcessedAttribute(context, "xmlfields", null);
    repRequestCtx.putValue("xmlfields", xmlFields);

    String searchtemplateAlias = getProcessedAttribute(context, "search-template", null);
    Attribute connectorData = null;
    Attribute searchTmplAttr;
    String searchTmplType, searchTmplId, searchTmplQueryDef;
    // The template locals are assigned inside this try so they are definitely assigned on the only
    // path that continues. The catch always returns.
    try {
      connectorData = RepositoryUtils.getConfigurationAttribute(connectorName);
      searchTmplAttr = null;
      searchTmplType = null;
      searchTmplId = null;
      searchTmplQueryDef = null;
    } catch (Exception e) {
      logLogger.info("", e);
      String errorMsg = "Specified connector is unknown. (connector=" + connectorName + ")";
      XmlDynamentHelper.reportError(this, context, -301, "Error", errorMsg);
      contentrepositoriesLogger.error("{}", e, errorMsg);
      return result;
    }

    try {
      try {
        // A RuntimeException here is logged only at info. searchTmplAttr then stays null, and the
        // check below reports the alias as unknown.
        searchTmplAttr = RepositoryUtils.getConnectorTemplateAttribute(connectorData, searchtemplateAlias);
      } catch (RuntimeException rex) {
        logLogger.info("", rex);
        String errorMsg = "Connector configuration does not contain any template information. (connector=" + connectorName + "/templateAlias="
            + searchtemplateAlias + ")";
        contentrepositoriesLogger.info("{}{}", errorMsg, rex.toString());
      }

      if (searchTmplAttr == null) {
        String errorMsg = "Specified template alias is unknown. (connector=" + connectorName + "/templateAlias=" + searchtemplateAlias + ")";
        XmlDynamentHelper.reportError(this, context, -301, "Error", errorMsg);
        contentrepositoriesLogger.error("{}", errorMsg);
        return result;
      }
      // The template type decides which value is read. A search reference carries an object id in
      // seTmplLiliId; any other type carries a query definition in seTmpl_value.
      searchTmplType = RepositoryUtils.getConnectorValue(searchTmplAttr, "seTmplType");
      if ("Livelink Search Reference".equals(searchTmplType)) {
        searchTmplId = RepositoryUtils.getConnectorValue(searchTmplAttr, "seTmplLiliId");
      } else {
        searchTmplQueryDef = RepositoryUtils.getConnectorValue(searchTmplAttr, "seTmpl_value");
      }
    } catch (Exception ex) {
      String errorMsg = "Problem examining information of template. (connector=" + connectorName + "/templateAlias=" + searchtemplateAlias + ")";
      XmlDynamentHelper.reportError(this, context, -301, "Error", errorMsg);
      contentrepositoriesLogger.error("{}", ex, errorMsg);
      return result;
    }

    try {
      repRequestCtx.putValue("template_searchName", searchtemplateAlias);
      repRequestCtx.putValue("template_searchType", searchTmplType);
      repRequestCtx.putValue("template_searchLiliId", searchTmplId);
      // Starts empty so that non-"Search Template" types add no parameter pairs to the cache key
      // or the parammap entry.
      Map<String, String[]> queryParamMap = Collections.emptyMap();
      if ("Search Template".equals(searchTmplType)) {
        queryParamMap = handleParameterChildElements(context);
        // resolve the inline expressions of the query definition against the rde-rd:parameter values
        InlineFunctionParser parser = context.forceInlineFunctionParser(this);
        context.getInlineFunctionDatas().setDoProtocol(true);
        InlineFunctionDatas oldDatas = parser.getDatas();
        ParameterHandlerList parameterHandlerList = new ParameterHandlerList();
        parameterHandlerList.set(new MapParameterHandler(queryParamMap),
            new NameBean(AttributeConstants.Source.PARAM, "..."));
        InlineFunctionDatas newDatas = new DefaultInlineFunctionDatas(parameterHandlerList, false);
        parser.setDatas(newDatas);
        searchTmplQueryDef = parser.replaceInlineExpression(searchTmplQueryDef);
        parser.setDatas(oldDatas);
        repRequestCtx.putValue("template_searchQueryDef", searchTmplQueryDef);
      }
      Session session = context.getBaseSession();
      // The effective user name goes into the request context before buildXMLSearchQueryCacheID
      // runs, because the cache key includes it and different users must not share results.
      RepositoryCredentials llUserCredentials = RepositoryUtils.getCurrentRepositoryUserCredentials(session, connectorData);
      repRequestCtx.putValue("username_eff", llUserCredentials.getName());
      repRequestCtx.putValue("parammap", queryParamMap);
      String prjId = (String) repRequestCtx.getValue("project");
      String locale = (String) repRequestCtx.getValue("locale");
      int searchCachingTime = getCachingtime(context);
      // Built after template_searchName, username_eff and parammap are set, because the key is
      // read from those entries. An example trace is at buildXMLSearchQueryCacheID.
      String queryAlias = buildXMLSearchQueryCacheID(repRequestCtx);
      SearchArgs sa = new SearchArgs(SearchEngineConstants.EngineType.LIVELINK_XMLSEARCH, prjId, locale, null, "", true,
          (String) repRequestCtx.getValue("maxhits"), null, (String) repRequestCtx.getValue("sortedby"), (String) repRequestCtx.getValue("sortorder"),
          (String) repRequestCtx.getValue("contextmode"), "", (String) repRequestCtx.getValue("xmlfields"),
          (String) repRequestCtx.getValue("includemode"), null, "1", false,
          null, null, (String) repRequestCtx.getValue("sources"), "", null);

      // The whole request context rides along as the optional argument, so the search engine side
      // gets the template and connector values that SearchArgs has no parameter for.
      sa.setOptionalArgObject(repRequestCtx);
      sa.setIgnoreConstraintsMode(DynaMentConstants.IgnoreConstraintsMode.COMPLETELY);
      sa.setEffectiveQuery(queryAlias);

      // A caching time of 0 adds "/no-cache" to the key. For example "K" becomes "K/no-cache", so
      // an uncached search never picks up an entry created by a cached search with the same
      // arguments.
      String cacheKey = sa.getCacheKey();
      if (0 == searchCachingTime) {
        cacheKey += "/no-cache";
      }
      sa.setCacheKey(cacheKey);
      SearchEngineResult rsr = SearchEngineResultCache.getInstance().forceSearchEngineResult(SearchEngineResult.SearchType.REPOSITORY,
          context.getBaseSession().getId(), sa);
            
      boolean created = false;
      // A last valid time of -1 marks a result object freshly created by forceSearchEngineResult.
      // Only then is the leasing time set, converting minutes to milliseconds: cachingtime 5 gives
      // 5 * 60 * 1000 = 300000 ms.
      if (rsr.getLastValidTime() == -1) {
        created = true;
        rsr.setLeasingTime(searchCachingTime * 60 * 1000);
      }

      // The -1, -1 arguments are passed for the chunk range, and the result and item tag names
      // come from the tag and item-tag attributes stored in the context.
      result = ((RepositorySearchResult) rsr).getContentChunk(getDocument(context), context.getBaseSession(), -1, -1, (String) repRequestCtx.getValue("tag"),
          (String) repRequestCtx.getValue("itemtag"), null, (DSWebletRequest) context.getWebletRequest());
      result.setAttribute("xmlfields", xmlFields);
      // Checked after the chunk was read, because only then does the result know whether it may be
      // kept. A fresh result that must not be cached gets leasing time 0 again.
      if (created && !rsr.isToBeCached()) {
        rsr.setLeasingTime(0);
      }

      ErrorRecord error = rsr.getError();
      if (error.getErrorReported()) {
        // The error code arrives as a string and is parsed here. A non-numeric code throws
        // NumberFormatException, which the catch below turns into an ERROR element that replaces
        // the chunk result.
        int errCode = Integer.parseInt(DocumentRecordUtils.getErrorCode(error));
        String errMsg = BasicStringTool.escapeIllegalXmlChars(DocumentRecordUtils.getDetail(error));
        XmlDynamentHelper.reportError(this, context, errCode, "Error", errMsg);
      }

    } catch (Exception ex) {
      result = handleGeneralProcessModeException(context, document, ex);
    }
    return result;
  }

  /**
   * Reads the cachingtime attribute as minutes, defaulting to "0". A malformed value such as "5m"
   * reports warning 27103 and yields 0, which disables caching for the xmlsearch path.
   */
  private int getCachingtime(XmlDynaMentProcessingContext context) {
    int cachingtime = 0;

    String cachingTimeStr = getProcessedAttribute(context, "cachingtime", CACHINGTIME_DEFAULT + "");
    try {
      cachingtime = Integer.parseInt(cachingTimeStr);
    } catch (NumberFormatException nfe) {
      XmlDynamentHelper.reportError(this, context, 27103, "Warn", "cachingtime is malformed.");
    }
    return cachingtime;
  }

  /**
   * Entry point for processing. It runs the shared attribute and child-value preparation, picks
   * the mode handler and wraps the call in a response-time transaction named with the mode. An
   * unknown mode reports -313 and returns null.
   */
  @Override
  public Element doProcess(XmlDynaMentProcessingContext context) {
    Element result = null;
    exchange_requestLogger.debug("DynaMent Livelink process");
    // Cachingtime handling and the child value processing for the six parameter tags run before
    // the mode is read, so every mode handler works with values already prepared by these helpers.
    XmlDynamentHelper.handleAttributeCachingtime(this, context, "Livelink-DynaMent", -1);
    XmlDynamentHelper.processChildNodeValues(this, context, TAG_PERIODFROM, true);
    XmlDynamentHelper.processChildNodeValues(this, context, TAG_FILTER, true);
    XmlDynamentHelper.processChildNodeValues(this, context, TAG_MARK_AS_READ, true);
    XmlDynamentHelper.processChildNodeValues(this, context, TAG_COMMENT, true);
    XmlDynamentHelper.processChildNodeValues(this, context, TAG_KEYWORDS, true);
    XmlDynamentHelper.processChildNodeValues(this, context, TAG_TEXT, true);

    String mode = getProcessedAttribute(context, "mode", null);

    XmlDynamentHelper.noteComplexity(getType(), mode, 1);
    // The transaction is ended after the dispatch in every non-throwing case, including the
    // unknown-mode branch.
    ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("XmlLivelinkDynaMent.doProcess", "mode=" + mode);

    if (mode.equals("read")) {
      result = processReadMode(context);
    } else if (mode.equals("delete")) {
      result = processDeleteMode(context);
    } else if (mode.equals("create")) {
      result = processCreateMode(context);
    } else if (mode.equals("navigate")) {
      result = processNavigateMode(context);
    } else if (mode.equals("xmlsearch")) {
      result = processXmlSearchMode(context);
    } else {
      XmlDynamentHelper.reportError(this, context, -313, "Error", "Unknown mode '" + mode + "'.");
    }
    ResponseTimer.endTransaction(rtt);
    return result;
  }

  /**
   * Deletes the item named by the item attribute through the ExecCollabAction request. It requires
   * a non-empty connector and item, and otherwise reports -301 and returns null. The reply's
   * Boolean result becomes a performed CDATA child: "true", "false" or "NULL" when absent.
   */
  private Element processDeleteMode(XmlDynaMentProcessingContext context) {
    Element result = null;
    // extract needed data
    String connectorName = context.getDynamentElement().getAttribute("connector");
    if ((connectorName == null) || (connectorName.length() == 0)) {
      XmlDynamentHelper.reportError(this, context, -301, "Error", "connector is undefined");
      return result;
    }

    String contentName = getProcessedAttribute(context, "item", null);
    if ((contentName == null) || (contentName.length() == 0)) {
      XmlDynamentHelper.reportError(this, context, -301, "Error", "item is undefined");
      return result;
    }

    Document document = getDocument(context);
    SerializableValueContext repRequestCtx = buildRepositoryRequestContext(context, connectorName);
    if (repRequestCtx == null) {
      return result;
    }

    // The request carries the full shared context, including mode "delete", so the receiving iolet
    // selects the action from that entry.
    IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ICRC, "ExecCollabAction", repRequestCtx);
    try {
      IoletResponse response = context.handleRequest(request);
      // A message reply is reported as a warning and leaves the result null; only a value context
      // reply yields an element.
      if (IoletUtils.isMessage(response)) {
        handleIoletRequestErrorMsg(context, response);
      } else {
        SerializableValueContext serializableResult = (SerializableValueContext) response.getValue();
        result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:repository-result");
        Boolean done = (Boolean) serializableResult.getValue("result");
        result.appendChild(DOMHelper.createElementWithCdataNode(document, "performed", done == null ? "NULL" : done.toString()));
        List errors = (List) serializableResult.getValue("errors");
        int errorcode = 0;
        String errorMsg = "";
        // Only the highest-severity error is reported and written as the error attribute. With
        // several errors, e.g. codes 10 and 20 where 20 is highest, the element gets error="20".
        if (!errors.isEmpty()) {
          RepositoryRequestContext.ErrorMessage highestError = (RepositoryRequestContext.ErrorMessage) serializableResult.getValue("highesterror");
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
   * Creates a new item of the given item-type under the repository. Validation order is:
   * connector, item-name, a valid item-type, then type-specific parameters. Any failure reports an
   * error and returns null before a request is sent. The reply result is used directly when it is
   * already an Element; otherwise it is taken as a content id string and wrapped in a performed
   * child.
   */
  private Element processCreateMode(XmlDynaMentProcessingContext context) {
    Element result = null;
    // extract needed data
    String connectorName = context.getDynamentElement().getAttribute("connector");
    if ((connectorName == null) || (connectorName.length() == 0)) {
      XmlDynamentHelper.reportError(this, context, -301, "Error", "connector is undefined");
      return result;
    }

    String contentName = getProcessedAttribute(context, ATTR_ITEMNAME, null);
    if ((contentName == null) || (contentName.length() == 0)) {
      XmlDynamentHelper.reportError(this, context, -301, "Error", "item-name is undefined");
      return result;
    }

    Document document = getDocument(context);
    SerializableValueContext repRequestCtx = buildRepositoryRequestContext(context, connectorName);
    if (repRequestCtx == null) {
      return result;
    }
    ItemType itemType = (ItemType) repRequestCtx.getValue("item_type_enum");
    if (itemType == null) {
      XmlDynamentHelper.reportError(this, context, -301, "Error", "item-type: undefined or invalid value");
      return result;
    }

    // URL and SHORTCUT types need extra parameters; false means their validation already reported
    // the missing value.
    boolean paramsValid = extendRequestContextByItemTypeModeCreate(context, repRequestCtx, itemType);
    if (!paramsValid) {
      return result;
    }

    // comment text and attachments for TOPIC and REPLY
    String rawContent = null;

    if ((ItemType.TOPIC == itemType) || (ItemType.REPLY == itemType)) {
      // The comment text is taken as serialized child markup without inline expression
      // replacement. The rawContent entry is left unset when no comment child exists.
      rawContent = getTextFromChild(context.getDynamentElement(), context, TAG_COMMENT, false);
      if (rawContent != null) {
        repRequestCtx.putValue("rawContent", rawContent);
      }
      Element attachmentSectionElement = DOMHelper.getTagByName(context.getDynamentElement(), "attachments");
      if (attachmentSectionElement != null) {
        List<String> llAttachments = new ArrayList<String>();
        List<ValueContext> extAttachments = new ArrayList<ValueContext>();
        List<Element> attachmentList = DOMHelper.getChildElementsByName(attachmentSectionElement, "attachment");
        // An attachment with an llid and no content-name refers to an object already in the
        // repository and is passed by id. Any other attachment, including one with both
        // attributes, becomes an external record with reftype, ref, encoding and content_name.
        for (Element attachment : attachmentList) {
          String llAttachmentId = attachment.getAttribute(ATTR_LLID);
          String attachmentName = attachment.getAttribute("content-name");
          if ((llAttachmentId != null) && (llAttachmentId.length() > 0) && ((attachmentName == null) || (attachmentName.length() == 0))) {
            // reference to an object already in Livelink
            String processedLlAttachmentId = XmlDynamentHelper.replaceAttributeVariable(this, context, true, llAttachmentId);
            llAttachments.add(processedLlAttachmentId);
          } else {
            ValueContext aExtAttachmentRecord = null;
            aExtAttachmentRecord = new ValueContext();
            String reftype = attachment.getAttribute("ref-type");
            // DOM getAttribute returns an empty string for a missing attribute, so the empty
            // checks here act as the absence tests. An absent ref-type becomes "embedded".
            if (reftype.isEmpty()) {
              reftype = "embedded";
            }
            String ref = attachment.getAttribute("ref");
            String encoding = attachment.getAttribute("encoding");

            reftype = XmlDynamentHelper.replaceAttributeVariable(this, context, true, reftype);
            // Empty attribute values are stored as null rather than run through variable
            // replacement, so the receiver can distinguish unset from set.
            ref = ref.isEmpty() ? null : XmlDynamentHelper.replaceAttributeVariable(this, context, true, ref);
            encoding = encoding.isEmpty() ? null : XmlDynamentHelper.replaceAttributeVariable(this, context, true, encoding);
            attachmentName = attachmentName.isEmpty() ? null : XmlDynamentHelper.replaceAttributeVariable(this, context, true, attachmentName);
            aExtAttachmentRecord.putValue("reftype", reftype);
            aExtAttachmentRecord.putValue("ref", ref);
            aExtAttachmentRecord.putValue("encoding", encoding);
            aExtAttachmentRecord.putValue("content_name", attachmentName);

            // Only embedded attachments carry their content inline: the serialized children of the
            // text child become rawContent. Other ref types rely on ref.
            if ("embedded".equals(reftype)) {
              String externalAttachmentPlain = null;
              StringBuilder sb = new StringBuilder();
              Node attachmentText = DOMHelper.getTagByName(attachment, TAG_TEXT);
              appendChildsAsString(attachmentText, sb);
              externalAttachmentPlain = sb.toString();
              aExtAttachmentRecord.putValue("rawContent", externalAttachmentPlain);
            }

            extAttachments.add(aExtAttachmentRecord);

          }
        }
        // Both lists are stored even when empty, as long as an attachments element exists.
        repRequestCtx.putValue("llAttachments", llAttachments);
        repRequestCtx.putValue("extAttachments", extAttachments);
      }
    }


    // imported keywords for DISCUSSION
    String metadata = null;
    if (ItemType.DISCUSSION == itemType) {
      // Keywords are taken from the first keywords element below rde-rd:import. When there is
      // none, the import element itself is serialized and its separator attributes are used.
      Element element = DOMHelper.getTagByName(context.getDynamentElement(), TAG_IMPORT);
      if (element != null) {
        NodeList nl = element.getElementsByTagName(TAG_KEYWORDS);
        if (nl != null && nl.getLength() > 0) {
          element = (Element) (nl.item(0));
        }
        StringBuilder sb = new StringBuilder();
        if (element != null) {
          appendChildsAsString(element, sb);
          metadata = sb.toString();
        }
        // Separator settings are stored only when keyword text exists. The defaults are ","
        // between keywords and ":" between name and value, so "a:1,b:2" is read as two name-value
        // pairs under the defaults.
        if ((metadata != null) &&
            (metadata.length() > 0)) {
          String keywordSep = element.getAttribute("keyword-separator");
          if ((keywordSep == null) || (keywordSep.length() == 0)) {
            keywordSep = ",";
          } else {
            keywordSep = XmlDynamentHelper.replaceAttributeVariable(this, context, true, keywordSep);
          }
          String nameValueSep = element.getAttribute("name-value-separator");
          if ((nameValueSep == null) || (nameValueSep.length() == 0)) {
            nameValueSep = ":";
          } else {
            nameValueSep = XmlDynamentHelper.replaceAttributeVariable(this, context, true, nameValueSep);
          }
          String valueDelims = element.getAttribute("value-delimiters");
          valueDelims = XmlDynamentHelper.replaceAttributeVariable(this, context, true, valueDelims);
          String resolveEntities = element.getAttribute("resolve-entities");
          resolveEntities = XmlDynamentHelper.replaceAttributeVariable(this, context, true, resolveEntities);
          // The resolve-entities attribute is reduced to a Boolean flag after variable
          // replacement.
          Boolean resolveEntitiesFlag = BasicStringTool.isPositive(resolveEntities);
          repRequestCtx.putValue("impkeywordep", keywordSep);
          repRequestCtx.putValue("impnamevaluesep", nameValueSep);
          repRequestCtx.putValue("impvaluedelims", valueDelims);
          repRequestCtx.putValue("impresolveEntities", resolveEntitiesFlag);
        } 
      } 
    }

    // Metadata is stored only for DISCUSSION items with import content; other types never set it.
    if (metadata != null) {
      repRequestCtx.putValue("metadata", metadata);
    }

    IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ICRC, "ExecCollabAction", repRequestCtx);
    try {
      IoletResponse response = context.handleRequest(request);
      if (IoletUtils.isMessage(response)) {
        handleIoletRequestErrorMsg(context, response);
      } else {
        SerializableValueContext serializableResult = (SerializableValueContext) response.getValue();
        Object contentIdDescription = serializableResult.getValue("result");
        // The reply's result may already be a prepared element, which is returned as is and
        // receives the error attribute if errors exist.
        if (contentIdDescription instanceof Element) {
          result = (Element) contentIdDescription;
        } else {
          result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:repository-result");
          String contentID = (String) serializableResult.getValue("result");
          result.appendChild(DOMHelper.createElementWithCdataNode(document, "performed", contentID == null ? "" : contentID));
        }
        List errors = (List) serializableResult.getValue("errors");
        int errorcode = 0;
        String errorMsg = "";
        if (!errors.isEmpty()) {
          RepositoryRequestContext.ErrorMessage highestError = (RepositoryRequestContext.ErrorMessage) serializableResult.getValue("highesterror");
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
   * Appends the string form of every direct child of node, so mixed text and markup is kept in
   * order. A null node appends nothing, which leaves callers with an empty string.
   */
  private void appendChildsAsString(Node node, StringBuilder buffer) {
    if (node != null) {
      NodeList nodeList = node.getChildNodes();
      int len = nodeList.getLength();
      for (int i = 0; i < len; i++) {
        buffer.append(DOMHelper.toString(nodeList.item(i)));
      }
    }
  }

  /**
   * Navigates from the item given by the item attribute. Unlike the other modes it builds a small
   * context of only mode, connector, content id, collaboration mode and include mode, with no
   * project check or locale. The reply's ContentDisplayItem metadata becomes the result, or an
   * empty repository-result element when none is returned.
   */
  private Element processNavigateMode(XmlDynaMentProcessingContext context) {
    Element result = null;
    // extract needed data
    String connectorName = context.getDynamentElement().getAttribute("connector");
    String contentName = getProcessedAttribute(context, "item", null);
    // The item attribute is read before the connector check, but the connector is validated first,
    // so a missing connector is the reported error when both are absent.
    if ((connectorName == null) || (connectorName.length() == 0)) {
      XmlDynamentHelper.reportError(this, context, -301, "Error", "connector is undefined");
      return result;
    }
    if ((contentName == null) || (contentName.length() == 0)) {
      XmlDynamentHelper.reportError(this, context, -301, "Error", "item is undefined");
      return result;
    }


    Document document = getDocument(context);
    String includemode = getProcessedAttribute(context, "include-mode", null);
    String collab = getProcessedAttribute(context, "collaboration", null);
    SerializableValueContext repRequestCtx = new SerializableValueContext();
    repRequestCtx.putValue("mode", "navigate");
    repRequestCtx.putValue("connectorname", connectorName);
    repRequestCtx.putValue("content_id", contentName);
    repRequestCtx.putValue("collabmode", collab);
    repRequestCtx.putValue("includemode", includemode);
    IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ICRC, "ExecCollabAction", repRequestCtx);
    try {
      IoletResponse response = context.handleRequest(request);
      if (IoletUtils.isMessage(response)) {
        handleIoletRequestErrorMsg(context, response);
      } else {
        SerializableValueContext serializableResult = (SerializableValueContext) response.getValue();
        ContentDisplayItem cdi = (ContentDisplayItem) serializableResult.getValue("result");
        if (cdi != null) {
          result = cdi.getMetadata();
        } else {
          result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:repository-result");
        }

        List errors = (List) serializableResult.getValue("errors");
        int errorcode = 0;
        String errorMsg = "";
        if (!errors.isEmpty()) {
          RepositoryRequestContext.ErrorMessage highestError = (RepositoryRequestContext.ErrorMessage) serializableResult.getValue("highesterror");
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

  /**
   * Reads an item and returns its metadata element. Besides the shared context, it adds shortcut
   * destination settings and the periodFrom, filter, mark-as-read and display values from the
   * rde-rd:param child. Validation and reply handling match navigate mode.
   */
  private Element processReadMode(XmlDynaMentProcessingContext context) {
    Element result = null;
    // extract needed data
    String connectorName = context.getDynamentElement().getAttribute("connector");
    String contentName = getProcessedAttribute(context, "item", null);
    if ((connectorName == null) || (connectorName.length() == 0)) {
      XmlDynamentHelper.reportError(this, context, -301, "Error", "connector is undefined");
      return result;
    }
    if ((contentName == null) || (contentName.length() == 0)) {
      XmlDynamentHelper.reportError(this, context, -301, "Error", "item is undefined");
      return result;
    }

    Document document = getDocument(context);
    SerializableValueContext repRequestCtx = buildRepositoryRequestContext(context, connectorName);
    if (repRequestCtx == null) {
      return result;
    }

    // we need additional params depending on item type
    ItemType itemType = (ItemType) repRequestCtx.getValue("item_type_enum");
    // The boolean result is not checked because this method returns true for every item type,
    // including null.
    extendRequestContextByItemTypeModeRead(context, repRequestCtx, itemType);

    // Only the first rde-rd:param child is used. Within it, the first element of each of the four
    // names is serialized, possibly from any depth, since getElementsByTagName searches all
    // descendants.
    Element element = DOMHelper.getChildElementByName(context.getDynamentElement(), TAG_PARAM);
    if (element != null) {
      NodeList nl = element.getElementsByTagName(TAG_PERIODFROM);
      Element periodFromElem = null;
      if (nl != null && nl.getLength() > 0) {
        periodFromElem = (Element) (nl.item(0));
      }
      StringBuilder sb = new StringBuilder();
      // An element present but empty still stores an empty string, while a missing element leaves
      // the key unset.
      if (periodFromElem != null) {
        appendChildsAsString(periodFromElem, sb);
        repRequestCtx.putValue("periodFrom", sb.toString());
      }
      //filter
      nl = element.getElementsByTagName(TAG_FILTER);
      Element showElem = null;
      if (nl != null && nl.getLength() > 0) {
        showElem = (Element) (nl.item(0));
      }
      sb = new StringBuilder();
      if (showElem != null) {
        appendChildsAsString(showElem, sb);
        // The filter tag is stored under the key showmode, and display below under displaymode.
        repRequestCtx.putValue("showmode", sb.toString());
      }

      //mark-as-read
      nl = element.getElementsByTagName(TAG_MARK_AS_READ);
      Element markAsReadElem = null;
      if (nl != null && nl.getLength() > 0) {
        markAsReadElem = (Element) (nl.item(0));
      }
      sb = new StringBuilder();
      if (markAsReadElem != null) {
        appendChildsAsString(markAsReadElem, sb);
        repRequestCtx.putValue("markAsRead", sb.toString());
      }

      //display
      nl = element.getElementsByTagName(TAG_DISPLAY);
      Element displayElem = null;
      if (nl != null && nl.getLength() > 0) {
        displayElem = (Element) (nl.item(0));
      }
      sb = new StringBuilder();
      if (displayElem != null) {
        appendChildsAsString(displayElem, sb);
        repRequestCtx.putValue("displaymode", sb.toString());
      }
    }
    
    IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ICRC, "ExecCollabAction", repRequestCtx);
    try {
      IoletResponse response = context.handleRequest(request);
      if (IoletUtils.isMessage(response)) {
        handleIoletRequestErrorMsg(context, response);
      } else {
        SerializableValueContext serializableResult = (SerializableValueContext) response.getValue();
        ContentDisplayItem cdi = (ContentDisplayItem) serializableResult.getValue("result");
        if (cdi != null) {
          result = cdi.getMetadata();
        } else {
          result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:repository-result");
        }

        List errors = (List) serializableResult.getValue("errors");
        int errorcode = 0;
        String errorMsg = "";
        if (!errors.isEmpty()) {
          RepositoryRequestContext.ErrorMessage highestError = (RepositoryRequestContext.ErrorMessage) serializableResult.getValue("highesterror");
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

  /**
   * Shared fallback for exceptions in the mode methods. It logs, reports the exception and returns
   * a plain ERROR element, with no namespace, holding the escaped exception text, so the caller
   * still gets an element to embed.
   */
  private Element handleGeneralProcessModeException(XmlDynaMentProcessingContext context, Document document, Exception ex) {
    logLogger.info("", ex);
    XmlDynamentHelper.reportError(this, context, ex, "");
    String value = ex.toString();
    Element result = document.createElement("ERROR");
    result.appendChild(document.createTextNode(BasicStringTool.escapeIllegalXmlChars(value)));
    return result;
  }

  /**
   * Treats a message reply from the iolet as a warning with code -1 and echoes its text to the
   * console. The caller's result stays null.
   */
  private void handleIoletRequestErrorMsg(XmlDynaMentProcessingContext context, IoletResponse response) {
    Message msg = (Message) response.getValue();
    Console.out.println("message=" + msg.getText());
    XmlDynamentHelper.reportError(this, context, -1, "Warn", BasicStringTool.escapeIllegalXmlChars(msg.getText()));
  }

  /**
   * Collects the processed dynament attributes into the key-value context that the ICRC iolet and
   * the xmlsearch path read. It returns null only when handleProjectParameter yields no project.
   * Values left unset are stored as null, so every key exists in the context.
   */
  private SerializableValueContext buildRepositoryRequestContext(XmlDynaMentProcessingContext context, String connectorName) {
    String project = XmlDynamentHelper.handleProjectParameter(this, context);
    if (project == null) {
      return null;
    }
    String mode = getProcessedAttribute(context, "mode", null);
    String contentID = getProcessedAttribute(context, "item", null);
    String contentName = getProcessedAttribute(context, "item-name", null);
    String locale = getProcessedAttribute(context, "locale", null);
    String tag = getProcessedAttribute(context, "tag", null);
    String itemtag = getProcessedAttribute(context, "item-tag", null);
    String version = getProcessedAttribute(context, "version", null);
    String chunkNr = getProcessedAttribute(context, "chunk", null);
    String chunkSize = getProcessedAttribute(context, "chunksize", null);
    String sortedby = getProcessedAttribute(context, "sortedby", null);
    String sortorder = getProcessedAttribute(context, "sortorder", null);
    String metainfo = getProcessedAttribute(context, "metainfo", null);
    String cachedMetainfo = getProcessedAttribute(context, "cached-metainfo", null);
    String contextMode = getProcessedAttribute(context, "context-mode", "mixed");
    String includemode = getProcessedAttribute(context, "include-mode", null);
    String cache_id = getProcessedAttribute(context, "cache-id", null);
    String size_max = getProcessedAttribute(context, "size-max", null);
    String size_swap = getProcessedAttribute(context, "size-swap", null);
    String size_determine = getProcessedAttribute(context, "size-determine", null);
    String encoding = getProcessedAttribute(context, "encoding", null);
    String repAttr = getProcessedAttribute(context, "repository-attribute", null);
    String prefDataRef = getProcessedAttribute(context, "preferred-data-reference", null);
    String refType = getProcessedAttribute(context, "ref-type", null);
    String ref = getProcessedAttribute(context, "ref", null);

    // contentclass-name takes precedence; contentclass is read only when the first is empty.
    String contentclassname = getProcessedAttribute(context, "contentclass-name", null);
    if ((contentclassname == null) || (contentclassname.length() == 0)) {
      contentclassname = getProcessedAttribute(context, "contentclass", null);
    }
    String contentclassaction = getProcessedAttribute(context, "contentclass-action", null);
    String folder = getProcessedAttribute(context, "folder", null);
    String itemtype = getProcessedAttribute(context, "item-type", null);

    // An unknown or absent item-type yields null here. Create mode rejects that, while read mode
    // accepts it.
    ItemType itemTypeEnum = EnumHelper.valueOf(ItemType.class, itemtype, null);

    String abortEvents = getProcessedAttribute(context, "abort-events", null);
    String access = getProcessedAttribute(context, "access", null);
    String collab = getProcessedAttribute(context, "collaboration", null);
    String childdepth = getProcessedAttribute(context, "child-depth", null);

    String maxHits = getProcessedAttribute(context, "maxhits", null);

    String dateformatIn = getProcessedAttribute(context, "dateformat-in", null);
    String dateformatOut = getProcessedAttribute(context, "dateformat-out", null);

    String queryId = getProcessedAttribute(context, ATTR_QUERYID, null);
    ParameterHandler reqParamHandler = context.getData().getRequestParameters();
    String reqRelId = reqParamHandler.getParameter("rdeRequestRelId");

    SerializableValueContext repRequestCtx = new SerializableValueContext();
    // The processing context itself is stored so the receiving side can reach it.
    repRequestCtx.putValue("dmCtx", context);
    repRequestCtx.putValue("connectorname", connectorName);
    repRequestCtx.putValue("mode", mode);
    repRequestCtx.putValue("project", project);
    // An empty locale falls back to the project's default locale converted to its string form, so
    // the locale entry is always set when a project exists.
    if (locale == null || locale.length() == 0){
      locale = LocaleUtils.toString(ProjectPropertyUtils.getProject(project).getDefaultLocale());
    }
    repRequestCtx.putValue("locale", locale);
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

    repRequestCtx.putValue("item_type", itemtype);
    repRequestCtx.putValue("item_type_enum", itemTypeEnum);

    repRequestCtx.putValue("reqrelid", reqRelId);

    repRequestCtx.putValue("abortevents", abortEvents);

    repRequestCtx.putValue("access", access);
    repRequestCtx.putValue("collabmode", collab);

    repRequestCtx.putValue("childdepth", childdepth);

    repRequestCtx.putValue("saved_query_id", queryId);
    repRequestCtx.putValue("maxhits", maxHits);

    // Date patterns are stored as ready SimpleDateFormat objects only when non-empty. An invalid
    // pattern makes the constructor throw IllegalArgumentException, which this method does not
    // catch.
    if ((dateformatIn != null) && (dateformatIn.length() > 0)) {
      DateFormat dateformatInFormatter = new SimpleDateFormat(dateformatIn);
      repRequestCtx.putValue("dateformatin", dateformatInFormatter);
    }
    if ((dateformatOut != null) && (dateformatOut.length() > 0)) {
      DateFormat dateformatOutFormatter = new SimpleDateFormat(dateformatOut);
      repRequestCtx.putValue("dateformatout", dateformatOutFormatter);
    }

    return repRequestCtx;
  }

  /**
   * Collects the rde-rd:parameter children of rde-rd:parameters into a name to single-value map,
   * with both name and text content run through variable replacement. A parameter without a name
   * reports warning 27130 and is skipped. A repeated name overwrites the earlier value, since put
   * replaces the entry.
   */
  private Map<String, String[]> handleParameterChildElements(XmlDynaMentProcessingContext context) {
    Map<String, String[]> queryParamMap = new HashMap<String, String[]>();
    Element parameters = DOMHelper.getChildElementByNamespaceName(context.getDynamentElement(), "http://www.elvotec.de/2000/rde/rd", "parameters");
    if (parameters != null) {
      List<Element> children = DOMHelper.getChildElementsByNamespaceName(parameters, "http://www.elvotec.de/2000/rde/rd", "parameter");
      for (int i = 0; i < children.size(); i++) {
        Element child = children.get(i);
        String name = XmlDynamentHelper.replaceAttributeVariable(this, context, true, child.getAttribute("name"));
        if (BasicStringTool.isEmptyString(name)) {
          XmlDynamentHelper.reportError(this, context, 27130, "WARN", "rde-rd:parameter: attribute 'name' missing");
        } else {
          String[] value = new String[1];
          value[0] = XmlDynamentHelper.replaceAttributeVariable(this, context, true, child.getTextContent());
          queryParamMap.put(name, value);
        }
      }
    }
    return queryParamMap;
  }

  /**
   * Stops processing early when the connector attribute is empty after processing, reporting -302.
   * The mode methods re-check it with -301 on their own path.
   */
  @Override
  public boolean doPreProcess(XmlDynaMentProcessingContext context) {
    boolean result;

    String alias = getProcessedAttribute(context, "connector", null);
    result = !BasicStringTool.isEmptyString(alias);
    if (!result) {
      XmlDynamentHelper.reportError(this, context, -302, "Error", "connector is undefined");
    }
    return result;
  }

  /**
   * Concatenates the values that distinguish one search result from another. For connector "c1",
   * template "t1", display template unset, chunk "1", chunksize unset, user "u1" and parameter
   * q=abc, the key is "c1,t1,null,1,null,u1,q=abc, ". StringBuilder writes null strings as "null".
   * Parameters follow the map's iteration order.
   */
  private String buildXMLSearchQueryCacheID(SerializableValueContext repRequestCtx) {
    StringBuilder keyBuf = new StringBuilder();
    String connectorName = (String) repRequestCtx.getValue("connectorname");
    String searchTemplateName = (String) repRequestCtx.getValue("template_searchName");
    String displayTemplate = (String) repRequestCtx.getValue("template_display");
    String chunkno = (String) repRequestCtx.getValue("chunknr");
    String chunksize = (String) repRequestCtx.getValue("chunksize");
    String username = (String) repRequestCtx.getValue("username_eff");
    Map<String, String[]> paramMap = (Map<String, String[]>) repRequestCtx.getValue("parammap");
    keyBuf.append(connectorName).append(',').append(searchTemplateName).append(',').append(displayTemplate).append(',').append(chunkno).append(',')
        .append(chunksize).append(',').append(username).append(',');
    for (Map.Entry<String, String[]> entry : paramMap.entrySet()) {
      keyBuf.append(entry.getKey()).append('=');
      String[] values = entry.getValue();
      String value = "";
      if (values.length > 0) {
        // only the first value takes part in the key
        value = values[0];
      }
      keyBuf.append(value).append(", ");
    }
    String key = keyBuf.toString();
    return key;
  }

  /**
   * Returns false only when URL or SHORTCUT validation fails. Other types, and a null type, need
   * nothing extra and pass.
   */
  private boolean extendRequestContextByItemTypeModeCreate(XmlDynaMentProcessingContext context, SerializableValueContext repRequestCtx, ItemType itemType) {
    boolean result = false;
    if (itemType != null) {
      switch (itemType) {
        case URL:
          result = getUrlParamsModeCreate(context, repRequestCtx);
          break;
        case SHORTCUT:
          result = getShortcutParamsModeCreate(context, repRequestCtx);
          break;
        default:
          result = true;
      }
    } else {
      result = true;
    }
    return result;
  }

  private boolean extendRequestContextByItemTypeModeRead(XmlDynaMentProcessingContext context, SerializableValueContext repRequestCtx, ItemType itemType) {
    boolean result = false;
    if (itemType != null) {
      switch (itemType) {
        case URL:
          result = true;
          break;
        case SHORTCUT:
          result = getShortcutParamsModeRead(context, repRequestCtx);
          break;
        default:
          result = true;
      }
    } else {
      result = true;
    }
    return result;
  }

  /**
   * Requires a non-empty destination-object-id inside rde-rd:param after inline replacement and
   * stores it as object_id. The description is stored as well, possibly null when the child is
   * missing. A missing id reports -301.
   */
  private boolean getShortcutParamsModeCreate(XmlDynaMentProcessingContext context, SerializableValueContext rectx) {
    boolean result = false;

    Element rdeParamElem = DOMHelper.getChildElementByNamespaceName(context.getDynamentElement(), "http://www.elvotec.de/2000/rde/rd", "param");
    if (rdeParamElem != null) {
      String objectId = getTextFromChild(rdeParamElem, context, TAG_DESTINATION_OBJECT_ID, true);
      if (!BasicStringTool.isEmptyString(objectId)) {
        result = true;
        rectx.putValue("object_id", objectId);
        String description = getTextFromChild(rdeParamElem, context, TAG_DESCRIPTION, true);
        rectx.putValue("description", description);
      }
    }
    if (!result) {
      XmlDynamentHelper.reportError(this, context, -301, "Error", "destination-object-id is undefined");
    }
    return result;
  }

  /**
   * Same pattern as the shortcut check, but requires a non-empty target-url, stored as target_url,
   * with an optional description.
   */
  private boolean getUrlParamsModeCreate(XmlDynaMentProcessingContext context, SerializableValueContext rectx) {
    boolean result = false;
    Element rdeParamElem = DOMHelper.getChildElementByNamespaceName(context.getDynamentElement(), "http://www.elvotec.de/2000/rde/rd", "param");
    if (rdeParamElem != null) {
      String targetUrl = getTextFromChild(rdeParamElem, context, TAG_TARGET_URL, true);
      if (!BasicStringTool.isEmptyString(targetUrl)) {
        result = true;
        rectx.putValue("target_url", targetUrl);
        String description = getTextFromChild(rdeParamElem, context, TAG_DESCRIPTION, true);
        rectx.putValue("description", description);
      }
    }
    if (!result) {
      XmlDynamentHelper.reportError(this, context, -301, "Error", "target-url is undefined");
    }
    return result;
  }

  /**
   * Copies include-mode and metainfo from the first rde-rd:param/destination-object element.
   * Missing attributes are stored as empty strings, since getAttribute returns "" for them.
   */
  private boolean getShortcutParamsModeRead(XmlDynaMentProcessingContext context, SerializableValueContext rectx) {
    NodeList nodeList = XPathHelper.selectNodeList(context.getDynamentElement(), "rde-rd:param/destination-object");
    if ((nodeList != null) && (nodeList.getLength() != 0)) {
      Element destObjElem = (Element) nodeList.item(0);
      String destObjIncludeMode = destObjElem.getAttribute("include-mode");
      rectx.putValue("destination-object-include-mode", destObjIncludeMode);
      String destObjMetainfo = destObjElem.getAttribute("metainfo");
      rectx.putValue("destination-object-metainfo", destObjMetainfo);
    }
    return true;//here no mandatory requiredness -> always true
  }

  /**
   * Serializes the children of the named child of parent and optionally replaces inline
   * expressions in the text. Returns null when no such child exists, and an empty string when the
   * child is empty.
   */
  private String getTextFromChild(Element parent, XmlDynaMentProcessingContext context, String tagName, boolean replaceInlineExpressions) {
    String result = null;
    Element childElem = DOMHelper.getTagByName(parent, tagName);
    StringBuilder sb = new StringBuilder("");
    if (childElem != null) {
      appendChildsAsString(childElem, sb);
      if (replaceInlineExpressions) {
        result = context.forceInlineFunctionParser(this).replaceInlineExpression(sb.toString());
      } else {
        result = sb.toString();
      }
    }
    return result;
  }


}
