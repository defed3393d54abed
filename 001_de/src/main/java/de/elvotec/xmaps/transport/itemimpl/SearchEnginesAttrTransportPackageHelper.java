/*
 * Formats the report and progress line for an exported search-engine attribute declaration through
 * one shared instance; for example, the name News gives searchengineattr:News.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.transport.TransportPackageHelper;

@RevisionInfo (revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchEnginesAttrTransportPackageHelper extends TransportPackageHelper {
    
    private static final SearchEnginesAttrTransportPackageHelper INSTANCE = new SearchEnginesAttrTransportPackageHelper();
    
    public static SearchEnginesAttrTransportPackageHelper getInstance() {
        return INSTANCE;
    }
    
    // Private, so code outside this class can only obtain the instance through getInstance.
    private SearchEnginesAttrTransportPackageHelper() {
        super();
    }
    
    public String getSearchEnginesAttrInfoLine(String searchengineattr) {
        StringBuilder sb = new StringBuilder();
        sb.append("searchengineattr");
        sb.append(':');
        // A null name is appended as the text null.
        sb.append(searchengineattr);
        return sb.toString();
    } 

}
