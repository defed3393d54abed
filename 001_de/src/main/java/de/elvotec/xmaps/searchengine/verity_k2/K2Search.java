/*
 * Runs a full-text query against a Verity K2 server and turns the returned documents into
 * DocumentRecord members of a SearchResult. The constructor builds a VSearch bound to the
 * configured server. prepare splits the query plan's sources into internal and external collection
 * aliases, and the setters supply the metadata fields, date format, highlighting, sort order and
 * hit limits. execute configures the VSearch, attaches the collections and runs the query, with up
 * to three attempts. readDocuments then walks the stored verityResult into searchResult, so the
 * expected order is prepare, setQueriedMetadata, execute, readDocuments, and finally cleanup.
 */
package de.elvotec.xmaps.searchengine.verity_k2;

import com.verity.search.AuthenticationFailure;
import com.verity.search.AuthenticationFailures;
import com.verity.search.Document;
import com.verity.search.Result;
import com.verity.search.VFieldHighlightParameters;
import com.verity.search.VSearch;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.searchengine.DocumentRecord;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.URIHelper;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.xmaps.searchengine.QueryPlanItem;
import de.elvotec.xmaps.searchengine.SearchEngineConstants;
import de.elvotec.xmaps.searchengine.SearchEngineUtils;
import de.elvotec.xmaps.searchengine.SearchResult;
import de.elvotec.xmaps.searchengine.verity.RDLSVerityException;
import de.elvotec.xmaps.searchengine.verity.VerityConstants;
import de.elvotec.xmaps.searchengine.verity.VerityRegistry;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * The Class K2Search.
 */
@RevisionInfo(revision="$Revision: 1.50 $", name="$Name: 11.0.0.329_201201102318 $")
public class K2Search implements SearchEngineConstants, VerityConstants, Verity_K2Constants {

  /**
   * logLogger receives the stack traces of caught exceptions, and fulltextsearchLogger receives
   * the search diagnostics.
   */
  private static Logger logLogger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);
  private static Logger fulltextsearchLogger = LoggerFactory.getLogger(BasicLoggerConstants.FULLTEXTSEARCH);

  /**
   * System property that switches the date-output workaround on; execute and readDocuments both
   * read it, so both see the same setting.
   */
  public static final String HANDLE_K2_DATEOUTPUTFORMAT_BUG_SYSPROPPATH="reddot.searchengine.k2.enhance_dateoutput_format";
  /**
   * System property holding the text appended after the marker; when it is unset, "${yyyy}" is
   * used.
   */
  public static final String HANDLE_K2_DATEOUTPUTFORMAT_BUG_EXTENSION_SYSPROPPATH="reddot.searchengine.k2.enhance_dateoutput_format.extension";
  /**
   * Separator placed between the real date format and the extension; readDocuments cuts each field
   * value at this marker.
   */
  public static final String HANDLE_K2_DATEOUTPUTFORMAT_BUG_MARKER="_rdlshidden_";

  /**
   * Tags that the server wraps around highlighted terms in the passage summary, applied only when
   * doHighlight is true.
   */
  private static String HIGHLIGHT_OPEN_TAG="<rde-rd:ts>";
  private static String HIGHLIGHT_CLOSE_TAG="</rde-rd:ts>";

  private String query;
  private String repositoryRootPath;
  private Set<String> internalSources; // includes suffix '_i_<collection index>'
  private Set<String> externalSources; // 'logical' names without a suffix
  private boolean doHighlight;
  private String localePackage;
  /**
   * Field names requested per document, filled by setQueriedMetadata. readDocuments iterates this
   * set without a null check, so it must be set before results are read.
   */
  private Set queriedMetadata;
  /**
   * Only the output format is kept; execute passes it to setDateFormat, with or without the
   * workaround suffix.
   */
  private String dateOutputFormat;

  /**
   * Collects the records built by readDocuments; cleanup sets it to null.
   */
  private SearchResult searchResult=null;

  /**
   * Result of the latest attempt in execute; readDocuments reads its documents.
   */
  private Result verityResult = null;
  private VSearch vsearch = null;
  /**
   * maxHits defaults to 65535, and a maxDocs below zero means the document count falls back to
   * maxHits.
   */
  private int maxHits;
  private int maxDocs;

  private String sortSpec;

  static {
    // Runs once at class load and prints the configured K2 server address, its alias and the local
    // collection index.
    Console.out.println("- Loading  RedDot <K2_Search>");
    VerityRegistry registry = VerityRegistry.getInstance();

    Console.out.println("Verity K2 Server:"+registry.getVerityK2SearchServerAddr()+" ("+registry.getVerityK2SearchServerAlias()+")");
    Console.out.println("used collection index:"+VerityRegistry.getInstance().getVerityLocalCollectionIndex());
    Console.out.println("- Loaded  RedDot <K2_Search>");
  }

  /**
   * Instantiates a new k2 search.
   */
  public K2Search() {
    // false keeps a fresh empty SearchResult, unlike cleanup.
    init(false);
  }

  /**
   * Resets the query state and replaces vsearch; doHighlight and dateOutputFormat keep their
   * current values. With cleanup the result is dropped to null, otherwise a new empty SearchResult
   * is created.
   */
  private void init(boolean cleanup) {
    newVSearch();
    maxHits = 65535;
    maxDocs = -1;
    sortSpec = null;
    query = "";
    repositoryRootPath = null;
    internalSources = null;
    externalSources = null;
    localePackage = null;
    queriedMetadata = null;
    if (cleanup) {
      searchResult = null;
    } else {
      searchResult = new SearchResult();
    }
  }

  /**
   * Exceptions are only printed. If the VSearch constructor fails, the previous vsearch stays in
   * place; if setServerSpec fails, the new object is kept without a server spec.
   */
  private void newVSearch() {
    try {
      vsearch = new VSearch();
      vsearch.setServerSpec(VerityRegistry.getInstance().getVerityK2SearchServerAddr());

    } catch (RuntimeException e) {
      e.printStackTrace(Console.out);
      Console.out.println("RuntimeError:" + e.getMessage());
    } catch (Exception e) {
      e.printStackTrace(Console.out);
      Console.out.println("Unknown error while connection to server.");
    }
  }

  /**
   * Prepare.
   *
   * @param search the search
   * @param repositoryRootPath the repository root path
   * @param qpItem the qp item
   *
   * @throws RDLSVerityException the RDLS vrty exception
   */
  public void prepare(Search search, String repositoryRootPath, QueryPlanItem qpItem) throws RDLSVerityException {
    // The sets are rebuilt on every call, so sources from an earlier prepare do not carry over.
    this.repositoryRootPath = repositoryRootPath;
    // Verity knows internal collections under a suffixed alias; for example, local collection
    // index 2 and alias "news" give "news_i_2".
    String suffix="_i_" + VerityRegistry.getInstance().getVerityLocalCollectionIndex();
    internalSources = new HashSet<String>();
    externalSources = new HashSet<String>();

    // collect the sources of the query plan item
    List<String> internalSourcesUnexpanded = new ArrayList<String>();
    // A source whose "type" property equals INDEXTYPE_INTERNAL is internal; any other type,
    // including a missing one, makes it external and keeps its plain alias.
    for (Iterator aliasIter = qpItem.getRepositoryIterator(); aliasIter.hasNext();) {
      String sourceAlias = (String) aliasIter.next();
      Map properties = qpItem.getRepositoryProperties(sourceAlias);

      Integer sourceType = (Integer) properties.get("type");
      if (INDEXTYPE_INTERNAL.equals(sourceType)) {
        internalSourcesUnexpanded.add(sourceAlias);
        internalSources.add(sourceAlias + suffix); // add a suffix for verity
      } else {
        externalSources.add(sourceAlias); // just add the original alias-name; no suffix attached
      }
    }
    // The implementation-dependent data is taken to be a String and later handed to
    // vsearch.setLocale.
    localePackage=(String) qpItem.getImplDependentData();
  }

  /**
   * Builds a new set on each call, so duplicate names in the array collapse into one entry.
   */
  public void setQueriedMetadata(String[] queriedMetadata) {
    this.queriedMetadata = new HashSet();
    CollectionUtils.addAll(this.queriedMetadata, queriedMetadata);
  }

  /**
   * Only the output format is stored.
   */
  public void setDateFormats(String in, String out) {
    this.dateOutputFormat = out;
  }

  /**
   * Read by execute to decide whether passage summaries get highlight tags.
   */
  public void setHighlighting(boolean dohighlight) {
    this.doHighlight = dohighlight;
  }

  /**
   * Execute.
   *
   * @param query the query
   * @return the error code, or null if the search succeeded
   * @throws RDLSVerityException the RDLS vrty exception
   */
  public String execute(String query) throws RDLSVerityException {
    // Stays null on success; otherwise it holds "-5301/" followed by a K2 or authentication error
    // code.
    String errorcode=null;
    // Ended in the finally block, so the timing is closed on every exit, including thrown
    // exceptions.
    ResponseTimeTransaction transaction = ResponseTimer.beginTransaction("K2Search.execute");
    // The counter is decremented before each attempt, so the three attempts see retry values 2, 1
    // and 0.
    int retry=3;
    try {
      while (retry > 0) {
        retry--;
        try {
          // the search is retried up to three times if documents with an empty key or authentication failures are returned

          vsearch.setMaxDocCount(maxDocs >= 0 ? maxDocs : maxHits);
          vsearch.setMaxHits(maxHits);
          vsearch.setDocsStart(1);
          vsearch.setDocsCount(maxHits);

          // If the property is unset, "utf8" is used; the literal text "null" clears the char map;
          // any other value is used as given.
          final String searchCharMap = SysProp.getProperty("reddot.searchengine.verity.charsetmapping.search");
          String searchCharMapOverrideFinal = searchCharMap;
          if (searchCharMapOverrideFinal != null) {
            if ("null".equals(searchCharMap)) {
              searchCharMapOverrideFinal = null;
            }
            fulltextsearchLogger.debug("overriding default searchCharMap by config-settings searchCharMap={}", new Object[]{searchCharMapOverrideFinal});
          } else {
            searchCharMapOverrideFinal = "utf8";
          }
          vsearch.setCharMap(searchCharMapOverrideFinal);

          vsearch.setLocale(this.localePackage);

          vsearch.setSortSpec(sortSpec);

          // ---------------- workaround for the K2 date output format
          // optionally a marker and an extension are appended to the date output format.
          // The marker and everything after it are removed again in readDocuments(..)

          String addDummyYear=SysProp.getProperty(HANDLE_K2_DATEOUTPUTFORMAT_BUG_SYSPROPPATH,"false");
          // Example: a date output format F with the default extension becomes
          // "F_rdlshidden_${yyyy}".
          if (BasicStringTool.isPositive(addDummyYear)) {
            String extension=SysProp.getProperty(HANDLE_K2_DATEOUTPUTFORMAT_BUG_EXTENSION_SYSPROPPATH,"${yyyy}");
            fulltextsearchLogger.debug("handling dateformatout bug: extension={}", new Object[]{extension});
            vsearch.setDateFormat(dateOutputFormat + HANDLE_K2_DATEOUTPUTFORMAT_BUG_MARKER + extension);
          } else {
            vsearch.setDateFormat(dateOutputFormat);
          }
          // --------------  end: workaround for the K2 date output format

          vsearch.setFieldReadFlag((short) 1);
          vsearch.setQuickSearch((short) 0);
          // Clears the field list left from an earlier execute on the same VSearch before the
          // fields are added again.
          vsearch.removeAllFields();
          // K2DOCKEY is always requested because verifyResult, the deduplication and the key
          // parsing in readDocuments all depend on it.
          vsearch.addField("K2DOCKEY"); // special field, which must always be attached
          if (queriedMetadata != null) {
            for (Iterator metadataIter = queriedMetadata.iterator(); metadataIter.hasNext(); ) {
              String metadata = (String) metadataIter.next();
              // The passage-based summary is limited to 4 passages of 200 bytes; the query text
              // and parser are passed to the highlight parameters, and tags are added only when
              // doHighlight is true.
              if ("VDKPBSUMMARY".equalsIgnoreCase(metadata)){ // passage based summary, optionally highlighted
                vsearch.addField(metadata);
                vsearch.setSummaryMaxPassageBytes(200);
                vsearch.setSummaryMaxPassageCount(4);

                VFieldHighlightParameters hl=vsearch.getFieldHighlightParameters();
                hl.setUserQueryText(query);
                hl.setQueryParser(vsearch.getQueryParser());
                if (doHighlight) {
                  hl.addFieldHighlight(metadata, HIGHLIGHT_OPEN_TAG, HIGHLIGHT_CLOSE_TAG);
                }
              } else {
                vsearch.addField(metadata);
              }
            }
          }

          // special-fields should be attached, in case constraints are to be used
          SearchEngineConstants.ConstraintPolicy constraintPolicy = SearchEngineUtils.getConstraintPolicy();
          // Unless the policy is DATABASE_ONLY, the three constraint fields are requested for
          // readDocuments, skipping any that are already queried. queriedMetadata must be non-null
          // at this point.
          if (constraintPolicy != ConstraintPolicy.DATABASE_ONLY) {
            if (!queriedMetadata.contains("CIS_DATEFROM")) {
              vsearch.addField("CIS_DATEFROM");
            }
            if (!queriedMetadata.contains("CIS_DATETO")) {
              vsearch.addField("CIS_DATETO");
            }
            if (!queriedMetadata.contains("CIS_CONSTRAINT")) {
              vsearch.addField("CIS_CONSTRAINT");
            }
          }

          // attach INTERNAL collections
          if (internalSources != null) {
            for (Iterator iter = internalSources.iterator(); iter.hasNext();) {
              String alias = (String) iter.next();
              try {
                com.verity.search.Collection vrtyColl = vsearch.collectionByAlias(alias);
                vsearch.addCollection(vrtyColl.getName());
              } catch (Exception e) {
                logLogger.log("", e, new Object[] {});
                fulltextsearchLogger.warn("cannot attach internal collection: alias={}{}", new Object[] { alias, e.toString() });
              }
            }
          }
          // attach EXTERNAL collections
          if (externalSources != null) {
            // External aliases are resolved the same way, by their plain names.
            for (Iterator iter = externalSources.iterator(); iter.hasNext();) {
              String alias = (String) iter.next();
              try {
                com.verity.search.Collection vrtyColl = vsearch.collectionByAlias(alias);
                vsearch.addCollection(vrtyColl.getName());
              } catch (Exception e) {
                logLogger.log("", e, new Object[] {});
                fulltextsearchLogger.warn("cannot attach internal collection: alias={}{}", new Object[] { alias, e.toString() });
              }
            }
          }

          vsearch.setQueryParser("Simple");
          // Stores the query so that readDocuments and getQuery can see it.
          this.query = query;
          vsearch.setQueryText(query);
          verityResult = vsearch.getResult();
          // Every authentication failure is logged, and the first one is kept to supply an error
          // code.
          AuthenticationFailure firstAuthFailure = null;
          AuthenticationFailures failures = verityResult.failedCollections();
          for (Iterator failureIter = failures.iterator(); failureIter.hasNext();) {
            AuthenticationFailure failure = (AuthenticationFailure) failureIter.next();
            if (firstAuthFailure == null) {
              firstAuthFailure = failure;
            }
            String authFailureMsg = "errorCode=" + failure.getErrorCode() + "/message=" + failure.getErrorMessage() + "/name=" + failure.getName();
            fulltextsearchLogger.warn("Unexpected Results - auth failure - retry {} warningMessage:{}", new Object[] { retry, authFailureMsg });
          }

          if (fulltextsearchLogger.isDebugEnabled()) {
            printResults(verityResult);
          }

          // A document with an empty K2DOCKEY or any authentication failure counts as a failed
          // attempt.
          Document defectDocument = verifyResult(verityResult);
          if ((defectDocument != null) || (firstAuthFailure != null)) {

            // retry is already decremented here. The first failure (2) sleeps 300 ms and the
            // second (1) sleeps 1000 ms. The third (0) gives up: for example, warning code 0 with
            // an auth failure code of 17 yields "-5301/17", and the failed verityResult stays
            // stored.
            switch (retry) {
              case 0 :
                fulltextsearchLogger.error("Unexpected Results - empty dockey - retry {} warningCode:{} warningMessage:{} -> unknown problem", new Object[] { retry, verityResult.getWarningCode(), verityResult.getWarningMessage() });
                errorcode="-5301/"+( verityResult.getWarningCode()==0 && firstAuthFailure != null ? firstAuthFailure.getErrorCode(): verityResult.getWarningCode());
                break; // give up
              case 1 :
                fulltextsearchLogger.warn("Unexpected Results - empty dockey - retry {} warningCode:{} warningMessage:{}", new Object[] { retry, verityResult.getWarningCode(), verityResult.getWarningMessage() });
                Thread.sleep(1000);
                break;
              case 2 :
                fulltextsearchLogger.warn("Unexpected Results - empty dockey - retry {} warningCode:{} warningMessage:{}", new Object[] { retry, verityResult.getWarningCode(), verityResult.getWarningMessage() });
                Thread.sleep(300);
                break;
              default :
                // no special treatment  for others
            }
            if ((defectDocument != null) && fulltextsearchLogger.isWarnEnabled()) {
              printDocument(defectDocument, Level.WARN);
            }

          } else {
            // A clean result ends the loop with errorcode still null.
            retry = 0; // we are done with retrying
          }
          // Each further attempt gets a new VSearch, which execute then configures again from
          // scratch.
          if (retry > 0) {
            newVSearch();
          }
        } catch (Exception ex) {
            // An exception ends the retries at once; this includes an interrupted sleep.
            retry = 0; // we are done with retrying
            String exString=ex.toString();
            // find pattern 'K2Errcode:<number>'
            int markerIdx=exString.indexOf("K2Errcode:");
            // The marker must appear after position 0, and the code is taken after the last colon,
            // which must be followed by at least two characters. For example, "...K2Errcode:-42"
            // gives "-5301/-42".
            if (markerIdx >0) {
                int startIdx=exString.lastIndexOf(':');
                if (exString.length()>(startIdx+2)) {
                    String errorcodeCandidate=exString.substring(startIdx+1);
                    try {
                        Integer.parseInt(errorcodeCandidate);
                        errorcode="-5301/"+errorcodeCandidate;
                    } catch (NumberFormatException nfe) {
                        logLogger.log("", nfe, new Object[] {});
                    }
                }
            }
            // If no numeric code was found, the exception is turned into an RDLSVerityException;
            // otherwise the code is logged and returned.
            if (errorcode==null) {
                fulltextsearchLogger.error("K2Search.execute failed", ex, new Object[] {});
                throw new RDLSVerityException(ex.getMessage());
            }
            fulltextsearchLogger.error("K2Search.execute failed  - errorcode={}{}",new Object[]{errorcode,ex.toString()});
        }
      }
    } finally {
      ResponseTimer.endTransaction(transaction);
    }
    return errorcode;
  }

  // returns the first document with an empty K2DOCKEY, or null if all documents have a key
  private Document verifyResult(Result res) {
         // Stops at the first document whose K2DOCKEY is null or empty and returns it; an empty
         // result returns null.
         boolean resultOk=true;

         Enumeration docEnum=res.documents().elements();
         Document defectDocument=null;
         while (resultOk && docEnum.hasMoreElements()) {
             Document doc=(Document) docEnum.nextElement();


         String dockey=doc.field("K2DOCKEY");
         resultOk = ( (dockey != null) && (   dockey.length() > 0 ));
          if (!resultOk) { defectDocument=doc; }
         }
         return defectDocument;
  }

  /**
   * Logs the hit counts at debug level and each document only when trace is enabled.
   */
  private static void printResults(Result res) {
    fulltextsearchLogger.debug("Hits: {}/{} warningcode:{} warning:{}", new Object[] { res.docsFound, res.docsSearched, res.getWarningCode(), res.getWarningMessage() });

    if (fulltextsearchLogger.isTraceEnabled()) {
      Enumeration docEnum = res.documents().elements();
      while (docEnum.hasMoreElements()) {
        Document doc = (Document) docEnum.nextElement();
        printDocument(doc, Level.TRACE);
      }
    }
      fulltextsearchLogger.debug("Hits: {}/{}", new Object[] { res.docsFound, res.docsSearched });
  }


  private static void printDocument(Document doc, Level loglevel) {

      // Writes one line with fixed fields, then a second line with every field the document
      // reports.
      StringBuffer sb = new StringBuffer();
      sb.append(" RANK: ").append(doc.getRank());
      sb.append(" SCORE: ").append(doc.getScore());
      sb.append(" COLLECTION: ").append(doc.collectionName());
      sb.append(" TITLE: ").append(doc.field("TITLE"));
      sb.append(" DATE: ").append(doc.field("DATE"));
      sb.append(" K2DOCKEY: ").append(doc.field("K2DOCKEY"));
      sb.append(" PB Summary: ").append(doc.getPassageBasedSummary());
      sb.append(" VDK Summary: ").append(doc.field("VDKSUMMARY"));

      fulltextsearchLogger.log(loglevel, " Result:" + sb.toString(), new Object[] {});
      sb=new StringBuffer();
      String[] fieldNames=doc.getFieldNames();
      if (fieldNames!=null) {
        sb=new StringBuffer();
        for (int i=0;i<fieldNames.length;i++) {
          String fieldName=fieldNames[i];
          sb.append(" ").append(fieldName).append(":").append(doc.field(fieldName));
        }
       fulltextsearchLogger.log(loglevel, " Result:" + sb.toString(), new Object[] {});
      }
    }


  /**
   * Populate unique key info.
   *
   * @param tmpResultMember the tmp result member
   * @param value the value
   */
  private void populateUniqueKeyInfo(DocumentRecord tmpResultMember,String value) {
    // External records keep the key handling done by readDocuments.
    if (tmpResultMember.getExternal()) {
      return ;
    }
    fulltextsearchLogger.debug("value:{}",new Object[]{value});
    // Each search starts after the previous marker, skipping its length (7, 7 and 8 characters).
    // For example, "x?prjID=A&cntID=B&langID=C&authID=D" yields "A", "B" and "C", which are
    // URL-decoded.
    int prjID_Index   = value.indexOf("?prjID=");
    int cntID_Index   = value.indexOf("&cntID=",prjID_Index+7);
    int langID_Index  = value.indexOf("&langID=",cntID_Index+7);
      int authID_Index = value.indexOf("&authID=",langID_Index+8);

    fulltextsearchLogger.debug("prjID_Index:{} cntID_Index:{} langID_Index:{} authID_Index:{}",
                                  new Object[]{prjID_Index,cntID_Index,langID_Index,authID_Index});
    String prjID=null;
    String cntID=null;
    String langID=null;

    try {
      prjID    = value.substring(prjID_Index+7, cntID_Index);
      cntID    = value.substring(cntID_Index+7, langID_Index);
      langID   = value.substring(langID_Index+8, authID_Index);
      BAO.DocumentRecord().setProjectKey(tmpResultMember,URIHelper.decode(prjID));;
      BAO.DocumentRecord().setContentKey(tmpResultMember,URIHelper.decode(cntID));;
      tmpResultMember.setLangID(URIHelper.decode(langID));

    } catch (IndexOutOfBoundsException indEx) {
      BAO.DocumentRecord().setAttribute(tmpResultMember,"K2DOCKEY",value);
      tmpResultMember.setExternal(true);
      tmpResultMember.setPrjID("");
      tmpResultMember.setCntID(value);
      tmpResultMember.setLangID("");
      fulltextsearchLogger.debug("IndexOutOfBoundsException value:{} prjID:{} cntID:{} langID:{} prjID_Index:{} cntID_Index:{} langID_Index:{} authID_Index:{}",
                                  new Object[]{value,prjID,cntID,langID,prjID_Index,cntID_Index,langID_Index,authID_Index});
    }
  }

  /**
   * Read documents.
   *
   * @param rank the rank
   * @param range the range
   * @param fields the fields
   * @throws RDLSVerityException the RDLS vrty exception
   */
  public void readDocuments(int rank, int range, String[] fields) throws RDLSVerityException {
    // Only the lower bound of rank is checked; all documents of verityResult are read.
    if (rank < 1) {
      throw new IndexOutOfBoundsException("rank must be positive");
    } else {
      String addDummyYear=SysProp.getProperty(HANDLE_K2_DATEOUTPUTFORMAT_BUG_SYSPROPPATH,"false");
      // Must match execute's setting so that the marker added there is removed here.
      boolean handleDateOutputFormatBug=BasicStringTool.isPositive(addDummyYear);

      SearchEngineConstants.ConstraintPolicy constraintPolicy = SearchEngineUtils.getConstraintPolicy();
      // Built per call, so documents are deduplicated by K2DOCKEY only within one readDocuments
      // run; a second null key also counts as a duplicate.
      Set<String> deduplicationSet=new HashSet<String>();

      Enumeration docEnum = verityResult.documents().elements();
      while (docEnum.hasMoreElements()) {
        Document doc = (Document) docEnum.nextElement();
        String primaryKey=doc.field("K2DOCKEY");
        if (deduplicationSet.contains(primaryKey) && !"VdkVgwKey <STARTS> http ".equals(query)) {
          // deduplication is not applied to the external-search query
          fulltextsearchLogger.warn("deduplication of document with primary key:{} ",new Object[] {primaryKey});
          continue;
        }
        deduplicationSet.add(primaryKey);

        DocumentRecord tmpResultMember = BAO.DocumentRecord().newDocumentRecord();
        String coll = doc.collectionName();
        tmpResultMember.setCollID(coll);
        // A record is external only when external sources exist and its collection name is not
        // among the suffixed internal aliases.
        if ((externalSources != null) && !externalSources.isEmpty() && !internalSources.contains(coll)) {
          tmpResultMember.setExternal(true); // valid only for DocumentRecord resultList
        }
        populateUniqueKeyInfo(tmpResultMember,doc.field("K2DOCKEY"));
        // external results: collection name and K2DOCKEY are used as keys
        if (tmpResultMember.getExternal()) {
          // For external results, the collection name and K2DOCKEY replace the project and content
          // IDs.
          tmpResultMember.setPrjID(coll);
          tmpResultMember.setCntID(doc.field("K2DOCKEY"));  // K2DOCKEY != CntId
          tmpResultMember.setLangID("");
        }
        for (Iterator metadataIter = queriedMetadata.iterator(); metadataIter.hasNext(); ) {
          String fieldname = (String) metadataIter.next();
          if ("VDKPBSUMMARY".equalsIgnoreCase(fieldname)){
            BAO.DocumentRecord().setAttribute(tmpResultMember,fieldname, doc.getPassageBasedSummary());
          } else {
            String fieldValue = doc.field(fieldname);
            // With the workaround on, "X_rdlshidden_Y" becomes "X"; values without the marker are
            // kept as they are.
            if ((fieldValue != null) && handleDateOutputFormatBug) {
              int markerIdx=fieldValue.indexOf(HANDLE_K2_DATEOUTPUTFORMAT_BUG_MARKER,0);
              if (markerIdx>=0) {
                  fieldValue=fieldValue.substring(0,markerIdx);
              }
            }
            BAO.DocumentRecord().setAttribute(tmpResultMember,fieldname,fieldValue);
          }
        }

        // Stores the constraint fields under "_HIDDEN" names, matching the fields added in execute
        // under the same policy.
        if (constraintPolicy != ConstraintPolicy.DATABASE_ONLY) {
          String fieldValue = doc.field("CIS_DATEFROM");
          BAO.DocumentRecord().setAttribute(tmpResultMember,"CIS_DATEFROM_HIDDEN",fieldValue);
          fieldValue=doc.field("CIS_DATETO");
          BAO.DocumentRecord().setAttribute(tmpResultMember,"CIS_DATETO_HIDDEN",fieldValue);
          fieldValue=doc.field("CIS_CONSTRAINT");
          BAO.DocumentRecord().setAttribute(tmpResultMember,"CIS_CONSTRAINT_HIDDEN",fieldValue);
        }

        // searchResult is null after cleanup, so records can only be added before it.
        searchResult.addMember(tmpResultMember);
      }
      // The total counts all members, including those from earlier readDocuments calls on the same
      // result.
      searchResult.setTotalSize(searchResult.getNumberOfMembers());
    }
  }

  /**
   * Cleanup.
   */
  public void cleanup() {
    // Drops the result and resets state so the instance can be prepared again.
    init(true);
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // Lists the query settings and the current result, mainly for logging.
    StringBuilder sb = new StringBuilder(getClass().getName());
    sb.append(";query=").append(query);
    sb.append(";repositoryPath=").append(repositoryRootPath);
    sb.append(";internalSources=").append(internalSources);
    sb.append(";externalSources=").append(externalSources);
    sb.append(";maxHits=").append(maxHits);
    sb.append(";maxDocs=").append(maxDocs);
    sb.append(";sortSpec=").append(sortSpec);
    sb.append(";sr=").append(searchResult);
    return sb.toString();
  }

  /**
   * Passed to vsearch.setSortSpec on each attempt; null leaves the sort unset.
   */
  public void setSortSpec(String sortSpec){
    this.sortSpec = sortSpec;
  }

  /**
   * Sets the max hits.
   *
   * @param maxHits the new max hits
   */
  public void setMaxHits(int maxHits) {
    // Used as the hit limit and the document window size, and as the document count when maxDocs
    // is negative.
    this.maxHits = maxHits;
  }

  /**
   * Sets the max docs.
   *
   * @param maxDocs the new max docs
   */
  public void setMaxDocs(int maxDocs) {
    // A value of 0 or above replaces maxHits as the document count in execute.
    this.maxDocs = maxDocs;
  }

  /**
   * Gets the result size.
   *
   * @return the result size
   */
  public int getResultSize() {
    // Returns 0 after cleanup, when searchResult is null.
    return searchResult == null ? 0 : searchResult.getTotalSize();
  }

  public String getQuery(){
    return query;
  }

  public String getSortSpec() {
    return sortSpec;
  }


  /**
   * Returns null after cleanup.
   */
  public SearchResult getSearchResult() {
    return searchResult;
  }

}
