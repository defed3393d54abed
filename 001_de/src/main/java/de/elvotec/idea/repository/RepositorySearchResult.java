/*
 * Runs one search against a content repository through an ICRC iolet call and serves the hits as
 * DOM elements. Instances come only from newInstance, which calls prepareExpression right after
 * construction. getContentChunk records the calling session, calls executeQuery when no result is
 * cached yet, then copies the metadata of every hit under a result element named by the caller and
 * stamps the search arguments onto it. executeQuery tries to take a local write lock keyed on this
 * result's key while it replaces hitList, chunkInfo, numberOfHits and error. Those fields are the
 * state that getContentChunk reads afterwards.
 */
package de.elvotec.idea.repository;

import com.weldero.deliveryserver.taskqueue.api.DocumentRecordUtils;
import com.weldero.deliveryserver.taskqueue.model.ErrorRecord;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.SerializableValueContext;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.lock.impl.LocalLockService;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.content.displayitem.ContentDisplayItem;
import de.elvotec.xmaps.dynament.XmlDynamentHelper;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.searchengine.SearchArgs;
import de.elvotec.xmaps.searchengine.SearchEngineResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * SearchResult for implementation of repositories. The query is sent to the
 * repository via the ICRC iolet.
 * 
 */
@RevisionInfo(revision = "$Revision: 67145 $",
  name = "$Name: 16.0.0.687_201612052302 $")
public class RepositorySearchResult extends SearchEngineResult implements
  RepositoryConstants {
  /**
   * One logger in the content repositories category, shared by all instances and handed out
   * through getLogger.
   */
  private static Logger logger = LoggerFactory
    .getLogger(LoggerConstants.CONTENTREPOSITORIES);

  /**
   * one DisplayItem per Element.
   */

  private List hitList = new ArrayList();

  /**
   * chunk information returned by the repository query
   */
  private int[] chunkInfo = null;

  // ----------------------------------------------------------------------------

  public static RepositorySearchResult newInstance(final SearchType type,
    final String sessionId, final SearchArgs args) {
    // prepareExpression runs only after the superclass constructor has completed, on the fully
    // built object.
    final RepositorySearchResult result =
      new RepositorySearchResult(type, sessionId, args);
    result.prepareExpression();
    return result;
  }

  /**
   * private constructor, to avoid instantiation object with incomplete
   * prepareExpression-method.
   */
  private RepositorySearchResult(final SearchType type,
    final String sessionId, final SearchArgs args) {
    super(type, sessionId, args, true);
  }

  @Override
  public Element getContentChunk(final Document document, final Session aSession,
    final int aChunkno, final int aChunksize, final String aTagName,
    final String anItemtagName,
    final DocumentRequestProtocol drp, final DSWebletRequest webletRequest) {
    // The per-session table is fetched or created only to serve as the monitor around the hit copy
    // below; nothing is stored in it here.
    Map sessionInfoTable = null;
    Element resultElement = DOMHelper.createElementNS(document, aTagName);

    final ResponseTimeTransaction rtt =
      ResponseTimer.beginTransaction("RepositorySearchResult.getContentChunk",
        getRttPrefix(),
        " getChunk");
    try {
      // Locking on this makes the use-time update, the counter increment and the get-or-create of
      // the session table one atomic step, so two concurrent calls for the same session end up
      // with the same Hashtable.
      synchronized (this) {
        updateLastUseTime();
        accessCounter++;
        getVisitingSessions().add(aSession.getId());
        sessionInfoTable = (Map) getSessionResults().get(aSession.getId());
        if (sessionInfoTable == null) {
          sessionInfoTable = new Hashtable();
          getSessionResults().put(aSession.getId(), sessionInfoTable);
        }
      }

      // This check is made outside any lock, but executeQuery checks isQueryExecuted again after
      // taking its lock, so a racing second call returns early there unless a cache_id is set.
      if (!isQueryExecuted()) {
        logger.debug(getRttPrefix() + " Query  execute Query (not cached)");
        executeQuery(aSession);
      }
      else {
        logger.debug(getRttPrefix() +
          " Query execute Query (read from cache)");
      }

      // The monitor is per session, so calls from different sessions copy hits at the same time.
      synchronized (sessionInfoTable) {

        final Iterator hitIter = this.hitList.iterator();
        while (hitIter.hasNext()) { // combining all results
          final ContentDisplayItem currentHit =
            (ContentDisplayItem) hitIter.next();
          Element childItemElement = null;

          // Null hits and hits without metadata are skipped, so the output can hold fewer items
          // than hitList. Each metadata element is deep-cloned, so appending its children leaves
          // the cached element unchanged.
          if (currentHit != null) {
            final Element cachedChildItemElement = currentHit.getMetadata();
            if (cachedChildItemElement != null) {
              // also take over attributes of the displayItem!
              childItemElement =
                (Element) cachedChildItemElement.cloneNode(true);
            }
          }

          if (childItemElement != null) {
            // With the item tag "notag" in any case, or an empty tag, the hit's children go flat
            // into the result element and the hit's own attributes are dropped. Otherwise each hit
            // gets its own wrapper: tag "hit" with metadata <m id="7"><t/></m> yields <hit
            // id="7"><t/></hit>.
            if (anItemtagName.equalsIgnoreCase("notag") ||
              anItemtagName.length() == 0) {
              DOMHelper.appendChildren(resultElement, childItemElement
                .getChildNodes());
            }
            else {
              // copy the child nodes into an element with the item tag name
              Element renamedElement =
                DOMHelper.createElementNS(document, anItemtagName);
              DOMHelper.appendChildren(renamedElement, childItemElement
                .getChildNodes());
              resultElement.appendChild(renamedElement);
              // copy the attributes of childItemElement onto the renamed element
              NamedNodeMap nnm = childItemElement.getAttributes();
              for (int i = 0; i < nnm.getLength(); i++) {
                final Attr attr = (Attr) nnm.item(i);
                // getName returns the qualified name, so a prefixed attribute keeps its prefix
                // along with its namespace URI.
                renamedElement.setAttributeNS(
                  attr.getNamespaceURI(),
                  attr.getName(),
                  attr.getValue());
              }
            }
          }

        }// while all hit-elements
      }

      // The search arguments are echoed as attributes, so the consumer can see which engine,
      // project, locale, limits and sorting produced the hits.
      if (resultElement != null) {
        resultElement.setAttribute(
          "searchengine",
          BasicStringTool.toLowerCase(this.searchArgs.getSearchEngineName()
            .name()));
        resultElement
          .setAttribute("project", this.searchArgs.getProjectNames());
        resultElement.setAttribute("locale", this.searchArgs.getLocaleString());
        // Chunk attributes are added only when the repository returned chunk information.
        if (this.chunkInfo != null) {
          XmlDynamentHelper.addChunkInfo(resultElement, this.chunkInfo);
        }

        resultElement.setAttribute("maxhits", this.searchArgs.getMaxHits());
        resultElement.setAttribute("sortorder", this.searchArgs.getSortorder());
        resultElement.setAttribute("sortedby", this.searchArgs.getSortedby());
        resultElement.setAttribute(
          "include-mode",
          this.searchArgs.getIncludeModeString());
        // The error code of the last executeQuery is written on every chunk. A query answered with
        // a message therefore still yields an element, with no hits, that carries the code.
        resultElement.setAttribute(
          "error",
          DocumentRecordUtils.getErrorCode(this.error));
        // context-mode is written only together with context-tags.
        if (this.searchArgs.getContextTagsString() != null) {
          resultElement.setAttribute(
            "context-tags",
            this.searchArgs.getContextTagsString());
          resultElement
            .setAttribute("context-mode", this.searchArgs.getContextMode());
        }
        if (this.searchArgs.getMetainfoString() != null) {
          resultElement
            .setAttribute("metainfo", this.searchArgs.getMetainfoString());
        }
      }

      ResponseTimer.endTransaction(rtt);
    }
    catch (final Exception e) {
      // The exception is not rethrown; the element filled so far is returned.
      e.printStackTrace(Console.err);
    }
    return resultElement;
  }

  // ----------------------------------------------------------------------------
  @Override
  public void executeQuery(final Session aSession) {
    // Fills hitList, chunkInfo, numberOfHits and error from one ICRC "QueryRepository" request and
    // then marks the query executed. A result that has already run is queried again only when the
    // request context carries a non-empty cache_id.
    logger.trace("RepositorySearch executeQuery, first=" + isQueryExecuted() +
      " " + toString());

    final ResponseTimeTransaction rtt =
      ResponseTimer.beginTransaction("RepositorySearchResult.executeQuery",
        getRttPrefix(),
        " Query");

    // Keying the lock on this result's key serializes concurrent executions of the same search
    // while different searches run in parallel.
    RepositorySearchResultURN repositorySearchResultURN =
      new RepositorySearchResultURN(this.getKey());// use
                                                   // RepositorySearchResult-Key
                                                   // as
                                                   // lock-urn

    try {
      LocalLockService.getInstance().lock(repositorySearchResultURN,
        LockType.WRITE);
    }
    catch (LockNotGrantedException e) {
      // When the lock is refused, the URN is set to null so that neither unlock path releases a
      // lock this thread does not hold; the query then runs without the lock.
      repositorySearchResultURN = null;
    }

    // The optional argument object must be a SerializableValueContext. It supplies cache_id and is
    // also the payload sent to the repository.
    SerializableValueContext repRequestCtx =
      (SerializableValueContext) this.searchArgs.getOptionalArgObject();

    String cacheId =
      (String) repRequestCtx
        .getValue("cache_id");

    // Only execute an already executed query again if the cacheId field is
    // not empty
    if (isQueryExecuted() && StringUtils.isEmpty(cacheId)) {
      // This early return lies outside the try whose finally unlocks, so it has to release the
      // lock itself.
      if (repositorySearchResultURN != null) {
        LocalLockService.getInstance().unlock(repositorySearchResultURN);
      }
      return;
    }

    try {
      // hitList is emptied before the request, so a message answer leaves no hits from an earlier
      // run.
      this.hitList = Collections.EMPTY_LIST;

      IoletRequest request =
        new IoletRequestImpl(IoletCache.IoletAlias.ICRC, "QueryRepository",
          repRequestCtx);

      IoletResponse response = aSession.handleRequest(request);

      // A Message response becomes an error record with the fixed code -27571 and the message
      // text. The exception path below uses the same code.
      if (IoletUtils.isMessage(response)) {
        Message msg = (Message) response.getValue();
        this.error =
          new ErrorRecord(Integer.toString(-27571), msg
            .getText());
      }
      else {
        // The result context is read under the keys displayitems, chunkinfo, errors and
        // highesterror.
        SerializableValueContext serializableResult =
          (SerializableValueContext) response.getValue();

        this.hitList =
          (List) serializableResult
            .getValue("displayitems");

        this.chunkInfo =
          (int[]) serializableResult
            .getValue("chunkinfo");
        if (this.chunkInfo != null) {
          // numberOfHits is updated only when chunk info came back; otherwise it keeps its earlier
          // value.
          this.numberOfHits = this.hitList.size();
        }

        List errors =
          (List) serializableResult
            .getValue("errors");
        int errorcode = 0;
        String errorMsg = "";
        // Only the highest error is kept. With three entries in errors, only the code and text of
        // highesterror reach the error record. A timing transaction named after the code is opened
        // and closed at once, so the problem appears in the response time records.
        if (!errors.isEmpty()) {
          RepositoryRequestContext.ErrorMessage highestError =
            (RepositoryRequestContext.ErrorMessage) serializableResult
              .getValue("highesterror");
          errorcode = highestError.getErrorCode();
          errorMsg = highestError.getMsg();
          this.error =
            new ErrorRecord(Integer.toString(errorcode), errorMsg);

          ResponseTimeTransaction rttError =
            ResponseTimer.beginTransaction(
              "RepositorySearchResult.executeQuery",
              "XMAPS Process Repository-query - Problem: " + errorcode);
          ResponseTimer.endTransaction(rttError);

        }
      }

      ResponseTimer.endTransaction(rtt);
      // The size estimate grows by 500 per hit on every execution; for example, 40 hits add 20000.
      incSize(this.hitList.size() * 500);
      // The flag is set only after a complete response. A call that throws leaves it as it was, so
      // an unexecuted query is tried again on the next chunk request.
      setQueryExecuted(true);
    }
    catch (final Exception e) {
      // The failure is logged at info level and turned into an error record with the fixed code
      // and the exception text, so getContentChunk reports it in its error attribute.
      logger.info("RepositorySearch excuteQuery", e);
      this.error =
        new ErrorRecord(Integer.toString(-27571), e
          .toString());
    }

    finally {
      if (repositorySearchResultURN != null) {
        LocalLockService.getInstance().unlock(repositorySearchResultURN);
      }
    }

  }

  // ----------------------------------------------------------------------------
  @Override
  public String getRttPrefix() {
    // Prefix shared by the timing transactions and debug messages of this class.
    return "Livelink-XMLSearch ";
  }

  /**
   * Dieser callback liefert ich für das Loggingsystem den konkreten Logger.
   */
  @Override
  public Logger getLogger() {
    return logger;
  }


}
