package de.elvotec.xmaps.searchengine;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.searchengine.DocumentRecord;
import de.elvotec.dbaccess.xmaps.searchengine.ErrorRecord;

/**
 * Interface of a SearchEngine client implementation. The searchengine client is responsible to send a search
 * query to the searchengine, to obtain and evaluate results.
 */

@RevisionInfo (revision = "$Revision: 1.14 $",
                name = "$Name: 11.0.0.329_201201102318 $")

public interface ISearch
 {

   /**
     * Sets the query plan.
     *
     * @param    queryplanItem        a  {@link de.elvotec.xmaps.searchengine.QueryPlanItem}
     * @exception de.elvotec.xmaps.searchengine.SearchEngineException
     */
    public void prepare(QueryPlanItem queryplanItem) throws SearchEngineException;

    /**
     * Sets the queried metadata attributes. Only these are delivered when using readDocuments(..) calls.
     *
     * @param    metadatanames        The metadata names that should be delivered within the results. If parameter is null, all are delivered.
     */
    public void setQueriedMetadata(String metadatanames[]);

    /**
     * Maximum number of hits. The search can be terminated after this number
     * of hits is reached, even if there are more hits for the query.
     *
     * @param    maxhits
     */
    public void setMaxHits(int maxhits);

    /**
     * Maximum number of distinct documents (documents can be split into document sections)
     *
     * @param    maxdocs
     */
    public void setMaxDocs(int maxdocs);

    /**
     * Sets the date/time formats for a result's metadata.
     *
     * @param    datePattern        the date part of a result's metadata
     * @param    timePattern        the time part of a result's metadata
     * @see                                         #readDocument(int, String[])
     */
    public void setDateFormats(String datePattern, String timePattern);

    /**
     * Sets up the ordering criteria for sorting search results.
     *
     * @param    sortCriteria  the ordering sort criteria.
     *                                      Several criteria can be concatenated separated by blanks. For example:<br><br>
     * <em>"meta(publishdate) desc meta(&lt;metaName&gt;:&lt;metaType&gt;=noscope('startdate'))
     * order(german) meta(&lt;metaName&gt;:&lt;metaType&gt;=noscope('enddate')) asc"</em>
     */
    public void setSortSpec(String sortCriteria);

    /**
     * If set, excerpts within the searchresults are being highlighted.
     * @param on
     */
    public void setHighlighting(boolean on);

    /**
     * Executes a search. After successful search, the relevant metadata and excerpts are available.
     *
     * @param    query           the search query
     * @exception de.elvotec.xmaps.searchengine.SearchEngineException
     * @see                                         #prepare(QueryPlanItem)
     */
    public void execute(String query) throws SearchEngineException;

    /**
     * Delivers the total number of found documents. Until readDocument(..) has been called, the number
     * of all found hits is delivered. This number differs from the size of a searchresult collection
     * provided by readDocuments(..) since documents can be split into sections in which case hits and
     * documents differ.
     *
     * @return   -1 if the totalnumber was not available. Returns the total number otherwise.
     * @see      #readDocument(int, String[])
     * @see      #readDocuments(int, String[], int)
     */
    public int getTotalResultSize();

    /**
     *
     * Reads the metadata of the result item
     *
     * @param    position     the position of the result row in the Hit List
     * @param    metadatanames  the metadata names for which the values should be read
     * @return       the metadata and a few other fields (by using null). If no record
     * at the resultposition exists, null is provided; Excerpts are contained only if
     * readDocuments(..) is used
     * @see                                         #readDocuments(int, String[], int)
     */
    public DocumentRecord readDocument(int position, String metadatanames[]);

    /**
     * Reads the metadata of the result items. Be aware that a number of rows greater 0 will set on the
     * boundaries of the result rows and may modify those number (maxhits, maxdocs)
     *
     * @param    rowstart     the first result position to be read. Counting starts with zero.
     * @param    metadatanames         the metadata names of queried values. If null, the metadata values are not being read.
     * @param    rows         the number of rows to be read from rowstart. -1 means unlimited
     * @return       the multiple result rows or null if no results are available
     */
    public SearchResult readDocuments(int rowstart, String metadatanames[], int rows);

    /**
     * Release searchengine's resources. readDocument(..) calls are invalid afterwards.
     */
    public void cleanup();

    /**
     *  Checks for status or error conditions
     */
    public ErrorRecord getErrorRecord();

}
