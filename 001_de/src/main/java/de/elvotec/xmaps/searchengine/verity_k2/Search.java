package de.elvotec.xmaps.searchengine.verity_k2;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.searchengine.DocumentRecord;
import de.elvotec.dbaccess.xmaps.searchengine.ErrorRecord;
import de.elvotec.xmaps.searchengine.ISearch;
import de.elvotec.xmaps.searchengine.QueryPlanItem;
import de.elvotec.xmaps.searchengine.SearchResult;
import de.elvotec.xmaps.searchengine.verity.RDLSVerityException;
import de.elvotec.xmaps.searchengine.verity.VerityConstants;
import de.elvotec.xmaps.searchengine.verity.VerityRegistry;

@RevisionInfo(revision = "$Revision: 1.11 $", name = "$Name: 11.0.0.329_201201102318 $")
public class Search implements ISearch, VerityConstants {


    //private fields
    private boolean            prepared   = false;
    private String             locale     = null;
    private K2Search           search     = null;
    private ErrorRecord        errorRecord = null;


    /**
   * Construct a new VeritySearch Object.
   *
   */
    public Search() {
        prepared   = false;
        search = new K2Search();
    }

    /**
   * Prepare a VeritySearch Object for a use with the local database.
   *
   * @param qpItem QueryPlanItem to search this element with.
   * @exception RDLSVerityException if this object was already prepared
   */
    public void prepare(QueryPlanItem qpItem) throws RDLSVerityException {
        // A second prepare without cleanup is refused and leaves error record -5321, so the
        // earlier preparation of the underlying search is not replaced.
        if (prepared == true) {
            setErrorRecord(BAO.ErrorRecord().newErrorRecord("-5321"));
            throw new RDLSVerityException("Search-Object was already prepared.");
        }

        // The search always runs against the local collection index from the registry, whatever
        // the query plan item names.
        int idxLocalDB = VerityRegistry.getInstance().getVerityLocalCollectionIndex();
        String repositoryRootPath = VerityRegistry.getInstance().getDatabasePath(idxLocalDB);

        search.prepare(this, repositoryRootPath, qpItem);
        // Set only after the underlying prepare returns; if it throws, the object stays unprepared
        // and prepare may be retried.
        prepared = true;
    }

    /**
   * <code>setQueriedMetadata</code> sets Search instance specific attribute queriedMetadata
   *
   * @param queriedMetadata a <code>String[]</code> value
   */
    public void setQueriedMetadata(String[] queriedMetadata) {
        search.setQueriedMetadata(queriedMetadata);
    }

    /**
   * set input/output date formats
   *
   * @param in input dateformat
   * @param out output dateformat
   */
    public void setDateFormats(String in, String out) {
        search.setDateFormats(in, out);
    }

    /**
   * set highlight for search
   *
   * @param dohighlight
   */
    public void setHighlighting(boolean dohighlight) {
        search.setHighlighting(dohighlight);
    }

    /**
   * execute a prepared query.
   */
    public void execute(String query) throws RDLSVerityException {
        // Calling execute before prepare records -5322 and throws, without touching the underlying
        // search.
        if (prepared == false) {
            setErrorRecord(BAO.ErrorRecord().newErrorRecord("-5322"));
            throw new RDLSVerityException("Search-Object is not prepared yet.");
        }
        try {
            String error = search.execute(query);
            // A non-null string from the underlying search is an error code; it is recorded but
            // not thrown, so callers must check getErrorRecord after execute.
            if (error != null) {
                setErrorRecord( BAO.ErrorRecord().newErrorRecord(error) );
            }
        }
        catch (RDLSVerityException vex) {
            // An exception replaces any earlier error record with -5330 and is rethrown unchanged.
            setErrorRecord(BAO.ErrorRecord().newErrorRecord("-5330"));
            throw vex;
        }
    }

    /**
   * get the total number of results for a query.
   *
   * @return number of results
   */
    public int getTotalResultSize() {
        return search.getResultSize();
    }



    /**
     * Reads up to range documents starting at rank; on a search exception an empty SearchResult is
     * returned instead of null, so the failure is visible only as no hits.
     */
    public SearchResult readDocuments(int range, String[] fields, int rank) {
        SearchResult lsResult =null;

        try{

            search.readDocuments(rank, range, fields);

            lsResult = search.getSearchResult();

        }
        catch(RDLSVerityException vex){
            lsResult = new SearchResult();
        }

        return lsResult;
    }

    public SearchResult readDocuments(String[] fields) {

        // Reads every result from rank 1 on, using the current total size as the range.
        return readDocuments( search.getResultSize(), fields, 1);

    }

   public SearchResult readDocuments(int range, String[] fields) {

        return readDocuments(range, fields, 1);

    }

    public DocumentRecord readDocument(int rank, String[] fields) {
        //TODO: implement me
        return null;
    }

    /**
   * Clean up the underlying search object and mark this object as not prepared.
   * The error record is kept.
   *
   */
    public void cleanup() {
        // The error record is left as is, so it still reports the last failure after cleanup.
        if (search != null) {
            search.cleanup();
        }
        prepared = false;
    }



    /**
   * set a sort specification for the search result.
   */
    public void setSortSpec(String sortSpec) {
        search.setSortSpec(sortSpec);
    }

    /**
   *
   *
   * @param maxHits a maximum number of hits to be retrieved (if less then total number of hits the limit will take place)
   *
   */
    public void setMaxHits(int maxHits) {
        search.setMaxHits(maxHits);
    }

    /**
   * Set the max number of documents to be processed.
   *
   * @param maxDocs a <code>int</code> value
   */
    public void setMaxDocs(int maxDocs) {
        search.setMaxDocs(maxDocs);
    }

    /**
    * Get Query String.
    */
    public String getQuery() {
        return search.getQuery();
    }

    /**
    * Get SortSpec
    */
    public String getSortSpec() {
        return search.getSortSpec();
    }


    public SearchResult getSearchResult() {
        return search.getSearchResult();
    }



    /**
   * Get the search error information.
   * @return A ErrorRecord holding any error information relating to this Search object.
   */
    public ErrorRecord getErrorRecord() {
        return errorRecord;
    }

    /**
  * Set the search error information.
  */
    public void setErrorRecord(ErrorRecord errorRec) {
        errorRecord = errorRec;
    }

}
