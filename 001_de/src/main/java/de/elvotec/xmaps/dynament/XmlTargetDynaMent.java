/*
 * Processes an embedded target element and returns a chunk of search-engine result items as an XML
 * element. doProcess parses a request from the element and its context, checks depth and mode, and
 * hands mode 0 to processModeSelect, which also records the cache key and caching time.
 * getRequestedChunk is the API entry point and runs the same chunk-building path. That path either
 * reuses a search engine result found by cache id or builds a new one, sets its leasing time when
 * it is new, and asks it for the requested chunk. Parse errors and TargetDynamentException are
 * caught in doProcess and reported through XmlDynamentHelper.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.xmaps.cache.SearchEngineResultCache;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.TargetConstraintParseException;
import de.elvotec.xmaps.content.displayitem.TargetDynamentCreationCallback;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolFactory;
import de.elvotec.xmaps.searchengine.SearchEngineResult;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Target dynament.
 * <p/>
 * Embedded as {@literal <rde-dm:target ...>}.
 *
 */
@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlTargetDynaMent extends XmlDynaMent {

  /**
   * Used only for the debug line that logs which cache id a query reuses.
   */
  private static final Logger targetdmLogger = LoggerFactory.getLogger(LoggerConstants.TARGETDM);

  public static final String ATTR_CONSTRAINT = "constraint";
  public static final String ATTR_CONTENTGROUP = "group";
  public static final String ATTR_IGNORE_CONSTRAINTS = "ignore-constraints";
  public static final String ATTR_CONFIRM = "confirm";
  /**
   * Besides naming an input attribute, this name is written onto the result element with the index
   * alias, or with an empty string.
   */
  public static final String ATTR_DBSTRUCTURE = "db-structure";
  public static final String ATTR_FROM_CACHE = "fromCache";

  public static final String DM_TARGET = "rde-dm:target";
  public static final String DM_CHILD_CONSTRAINT = "rde-dm:constraint";

  /**
   * Attributes specific for this dynament.
   */
  public static final String[][] dmPrivateAttributes = new String[][] {
          {"tag", "no", "yes", "", "rde-rd:targetresult"},
          {"item-tag", "no", "yes", "", "rde-rd:targetresult-item"},
          {ATTR_IGNORE_CONSTRAINTS, "no", "yes", "", "no"},
          {ATTR_CONFIRM, "no", "yes", "", "chunk"},
          {ATTR_CONSTRAINT, "no", "yes", "", ""},
          {ATTR_CONTENTGROUP, "no", "yes", "", ""},
          {"project", "no", "yes", "", ""},
          {"mode", "no", "yes", "", "select"},
          {ATTR_DBSTRUCTURE, "no", "yes", "", ""},
          {"cache-id-attribute", "no", "yes", "", ""},
          {"cache-id", "no", "yes", "", ""},
          {"sortedby", "no", "yes", "", ""},
          {"sortorder", "no", "yes", "", "asc"},
          {"chunksize", "no", "yes", "", "10"},
          {"chunk", "no", "yes", "", "1"},
          {"track", "no", "yes", "", "no"},
          {"depth", "no", "yes", "", ""},
          {"attributepath", "no", "yes", "", ""},
          {"locale", "no", "yes", "", null},
          {"include-mode", "no", "yes", "", "content,notag"},
          {"context-tags", "no", "yes", "", ""},
          {"context-mode", "no", "yes", "", "mixed"},
          {"locale-policy", "no", "yes", "", ""}
  };

  @Override
  public DynaMentConstants.DynamentType getType() {
    return DynaMentConstants.DynamentType.TARGET;
  }

  public XmlTargetDynaMent() {
    // Merges this class's private attribute table (for example mode "select", chunksize "10",
    // chunk "1") with the standard dynament attributes.
    setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
  }

  @Override
  public Element doProcess(XmlDynaMentProcessingContext dmContext) {
    Element result = null;
    try {
      String modeString = getProcessedAttribute(
              dmContext, "mode", null);
      // Records a complexity weight of 1 keyed by the raw mode string, which may still be null
      // here.
      XmlDynamentHelper.noteComplexity(getType(), modeString, 1);

      TargetDynamentRequestImpl reqImpl = new TargetDynamentRequestImpl(
          dmContext.getBaseSession(), null, null, true);
      // Reads the request fields from this element and the context; a malformed constraint or
      // value throws and is caught below as error -4501.
      reqImpl.parseContext(this, dmContext);

      // A depth of zero or less is reported as error 7201 and leaves the result null.
      if (reqImpl.getDepth() <= 0) {
        XmlDynamentHelper.reportError(this, dmContext,
                7201);
      }
      else {
        // Mode 0 is the only case handled; any other parsed mode reports -313 quoting the raw mode
        // string.
        switch (reqImpl.getMode()) {
          case 0:
            result = processModeSelect(dmContext, reqImpl);
            break;
          default:
            XmlDynamentHelper.reportError(this, dmContext, -313,
                    "Error", "Unknown mode '" + modeString + "'.");
            break;
        }
      }
    }
    catch (TargetConstraintParseException | IllegalArgumentException ex) {
      XmlDynamentHelper.reportError(this, dmContext,
              -4501, "Error",
              "Parse error: " + ex.getMessage());
    }
    catch (TargetDynamentException ex) {
      XmlDynamentHelper.reportError(this,dmContext,
              ex.code, ex.level, ex.message);
    }
    // Null whenever an error was reported, so the caller gets no output element.
    return result;
  }

  private Element processModeSelect(XmlDynaMentProcessingContext dmContext,
      TargetDynamentRequestImpl reqImpl)
          throws TargetConstraintParseException {
    TargetDynamentResultImpl dmResult = new TargetDynamentResultImpl();
    Element result = getRequestedChunkElement(reqImpl, dmContext.getBaseSession(),
        dmContext.forceDocumentRequestProtocol(), getDocument(dmContext),
        dmContext.getConstraintsEvaluationContext(this), dmResult);
    // The cache key is published only when a cache-id-attribute was requested, as a one-element
    // array.
    if (!BasicStringTool.isEmptyString(reqImpl.getCacheidAttribute())) {
      XmlDynamentHelper.setCacheKeyAttribute(dmContext,
          reqImpl.getCacheidAttribute(),
          new String[] {dmResult.getCacheKey()}, this,
          "(targetDM-cachekey)");
    }
    XmlDynamentHelper.handleAttributeCachingtime(this, dmContext, "Target-DynaMent", reqImpl.getCachingTime());
    return result;
  }

  /**
   * Processes the request as an API call.
   *
   * @return the filled result.
   */
  public TargetDynamentResultImpl getRequestedChunk(
          TargetDynamentRequestImpl reqImpl, Session baseSession,
          DocumentRequestProtocol drp, Document document,
          ConstraintsEvaluationContextImpl cec) throws TargetConstraintParseException {
    TargetDynamentResultImpl result = new TargetDynamentResultImpl();
    // Marked as an API call before the build; the returned element is discarded and the caller
    // reads the filled result object instead.
    result.setApiCall(true);
    getRequestedChunkElement(reqImpl, baseSession, drp, document, cec, result);
    return result;
  }

  /**
   * Builds the element of the requested result chunk.
   *
   * @return the result element, may be null.
   */
  private Element getRequestedChunkElement(
          TargetDynamentRequestImpl reqImpl, Session baseSession,
          DocumentRequestProtocol drp, Document document,
          ConstraintsEvaluationContextImpl cec, TargetDynamentResultImpl dmResult) throws TargetConstraintParseException {
    // Defaults must be applied before any request field below is read.
    reqImpl.setDefaults(baseSession);

    SearchEngineResult ser = null;
    // A non-empty cache id tries the shared result cache first; a miss leaves ser null, so a new
    // result is built further down.
    if (!BasicStringTool.isEmptyString(reqImpl.getCacheId())) {
      targetdmLogger.debug( "execute query use cacheId: {}", reqImpl.getCacheId());
      ser = (SearchEngineResult) SearchEngineResultCache.getInstance().lookup(reqImpl.getCacheId(), true);
    }

    // The project is checked even when a cached result was found; from getRequestedChunk this
    // exception reaches the caller rather than being reported.
    Project projectObj = ProjectPropertyUtils.getProject(reqImpl.getProject());
    if (projectObj == null) {
      throw new TargetDynamentException(-320, "Error", "unknown project");
    }

    // An unset locale falls back to the session locale, and DEFAULT is the fallback value given
    // for the locale policy.
    Locale requestedLocale = LocaleUtils.toLocale(reqImpl.getLocale(), baseSession.getLocale());
    LocalePolicy localePolicy = EnumHelper.valueOf(LocalePolicy.class, StringUtils.toUpperCase(reqImpl.getLocalePolicy()), LocalePolicy.DEFAULT );
    Locale[] policyLocales = projectObj.getPolicyLocales(requestedLocale, localePolicy);


    if( dmResult != null ) {
      dmResult.init( reqImpl );
    }

    String dbStructure = null;
    TargetIndex targetIndex = null;
    // Only a freshly built result has a target index, so a cached result leaves dbStructure null
    // and the output's db-structure attribute empty.
    if (ser == null) {
      TargetDynamentUtils.Result result = TargetDynamentUtils.buildSearchEngineResult(baseSession, reqImpl, cec, dmResult);

      if (result.getTargetIndex() != null) {
	dbStructure = result.getTargetIndex().getAlias();
      }

      ser = result.getSearchEngineResult();
      targetIndex = result.getTargetIndex();
    }

    // handle cache
    boolean created = false;
    // A last-valid time of -1 marks a result that was just created; caching time is in minutes, so
    // 5 gives 300000 ms, and a negative value falls back to 10 minutes, 600000 ms.
    if (ser.getLastValidTime() == -1) {
      // flag the result as newly created
      created = true;
      int cachingtime = reqImpl.getCachingTime() >= 0 ? reqImpl.getCachingTime() : 10;
      ser.setLeasingTime(cachingtime * 60000);
    }

    // The chunk writes its document requests into its own protocol, which is merged into the
    // caller's protocol only after the chunk is built.
    final DocumentRequestProtocol myDrp = DocumentRequestProtocolFactory.newInstance(null);

    Element resultItem = ser.getContentChunk(document, baseSession,
            reqImpl.getChunk(), reqImpl.getChunksize(),
            reqImpl.getTag(), reqImpl.getItemTag(), myDrp, true,
            TargetDynamentCreationCallback.splitAttributePath(reqImpl.getAttributepath()),
            policyLocales, dmResult, reqImpl.getConfirmSize(),
            reqImpl.getWebletRequest(), dbStructure);

    // a newly created result that is not to be cached expires immediately
    if( created && !ser.isToBeCached() ) {
      ser.setLeasingTime(0);
    }
    drp.mergeDocumentRequestProtocol(myDrp);

    if (resultItem != null) {
      // Without a target index, for example when the result came from the cache, the alias is an
      // empty string.
      final String targetAlias = targetIndex == null ? "" : targetIndex.getAlias();
      resultItem.setAttribute(ATTR_DBSTRUCTURE, targetAlias);
    }

    return resultItem;
  }

  @Override
  public void postProcess(XmlProcessingContext context) {
    super.postProcess(context);
    XmlDynamentHelper.postProcessHandleXssEncoding(context);
  }

  @Override
  public void preProcess(XmlProcessingContext context) {
    super.preProcess(context);
    XmlDynamentHelper.preProcessHandleXssEncoding(context);
  }

}
