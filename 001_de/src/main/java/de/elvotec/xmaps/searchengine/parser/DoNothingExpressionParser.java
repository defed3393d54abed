/*
 * Passes the query through untranslated: parse stores the string as given, getResult returns it
 * (null before any parse), and no query tree is produced.
 */
package de.elvotec.xmaps.searchengine.parser;

import com.weldero.deliveryserver.searchservice.api.query.QueryTreeNode;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DoNothingExpressionParser extends BasicQueryParser {
    private String result = null;

    @Override
    public String getResult() {
        return result;
    }
    
    @Override
    public void parse(String queryString) {
        result = queryString;
    }

    @Override
    public QueryTreeNode getQueryTree() {
        return null;
    }
}
