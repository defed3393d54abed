package de.elvotec.xmaps.searchengine.parser;

import com.weldero.deliveryserver.searchservice.api.query.QueryTreeNode;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.searchengine.SearchArgs;

import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface CisQueryTranslator {

	void setFields(Map<String, Class<?>> fields);

	/**
	 * Parses the query; getResult and getWordListForHighLighting report its outcome.
	 */
	void parse(String pQueryString);

	String getResult();

	/**
	 * Words from the last parse, used for highlighting the hits.
	 */
	List<String> getWordListForHighLighting();

	/**
	 * Setzt Argumente als Instanzvariable
	 * @param args die Suchargumente
	 */
	void setArgs(SearchArgs args);

	/**
	 * Returns A {@link QueryTreeNode} representing the boolean search query.
	 *
	 * @return A {@link QueryTreeNode} representing the boolean search query.
	 */
	QueryTreeNode getQueryTree();

}
