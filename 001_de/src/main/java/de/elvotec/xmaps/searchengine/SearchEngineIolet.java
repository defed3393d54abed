package de.elvotec.xmaps.searchengine;

import com.weldero.deliveryserver.searchservice.api.SearchServer;
import com.weldero.deliveryserver.searchservice.api.collections.Collection;
import com.weldero.deliveryserver.searchservice.api.exception.QueryException;
import com.weldero.deliveryserver.searchservice.api.query.Hit;
import com.weldero.deliveryserver.searchservice.api.query.Query;
import com.weldero.deliveryserver.searchservice.api.query.QueryTreeNode;
import com.weldero.deliveryserver.searchservice.api.query.ValueNode;
import com.weldero.deliveryserver.taskqueue.api.DocumentRecordUtils;
import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;
import com.weldero.deliveryserver.taskqueue.model.ErrorRecord;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The iolet of the full-text search (alias XSEARCHENGINE): searches the contents of projects for
 * the query of a query dynament (SearchContentForText, see SearchEngineUtils.getQueryResultAsList)
 * on the search server of its connector.
 */
public class SearchEngineIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);

	/** The base module, as the other internal iolets of the content repository. */
	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * Searches with the SearchArgs of the request value: its query tree (else its query as one
	 * value) on the collections of its projects in its locale (in all their locales without one)
	 * of the running search server of its connector, at most "maxhits" hits.
	 *
	 * @return the SearchQueryResult: one DocumentRecord per hit, the most relevant first, with
	 *         project, content, language, the stored fields as attributes and the relevance as
	 *         "Score"; an ErrorRecord at the end if the connector has no running search server
	 *         (-5530) or the search failed (-5330)
	 */
	public IoletResponse doSearchContentForText(IoletSession session, IoletRequest request) throws Exception {
		SearchArgs args = request.getValue();
		List<DocumentRecord> records = new ArrayList<DocumentRecord>();
		SearchServer searchServer = null;
		// A null or empty connector leaves searchServer null. That is reported as
		// ERRORCODE_CONNECTOR_NOT_AVAILABLE in the result, not thrown.
		if (!BasicStringTool.isEmptyString(args.getConnector())) {
			searchServer = Startup.getDiscoverSingleton().get(SearchServerService.class).getSearchServer(args.getConnector());
		}
		if (searchServer == null) {
			records.add(error(SearchEngineConstants.ERRORCODE_CONNECTOR_NOT_AVAILABLE, args.getConnector(),
					"connector not available: " + args.getConnector()));
		} else {
			List<String> projects = getProjects(args);
			// Without a locale, the collections of every locale of the listed projects are
			// searched.
			Locale locale = BasicStringTool.isEmptyString(args.getLocaleString()) ? null : LocaleUtils.newLocale(args.getLocaleString());
			Query query = searchServer.createQuery();
			for (Collection collection : searchServer.getCollections().values()) {
				// A collection is added only if its project is listed. An empty project list adds
				// no collection at all.
				if (projects.contains(collection.getProjectId()) && (locale == null || locale.equals(collection.getLocale()))) {
					query.addCollection(collection);
				}
			}
			QueryTreeNode queryTree = args.getQueryTree();
			// The query tree takes precedence over the original query. With neither set, a null
			// tree is passed to the query.
			if (queryTree == null && !BasicStringTool.isEmptyString(args.getOriginalQuery())) {
				queryTree = new ValueNode(args.getOriginalQuery());
			}
			query.setQueryTree(queryTree);
			// Integer.MAX_VALUE is the fallback given to toInt, so without a usable maxhits the
			// hits are not capped.
			query.setMaxHits(BasicStringTool.toInt(args.getMaxHits(), Integer.MAX_VALUE));
			try {
				for (Hit hit : query.execute()) {
					DocumentRecord record = DocumentRecordUtils.newDocumentRecord(hit.getProject(), hit.getContentName(), hit.getLocale());
					for (Map.Entry<String, Object> field : hit.getFields().entrySet()) {
						Object value = field.getValue();
						// String arrays (multi-valued fields) are kept as they are. Any other
						// value becomes a one-element array of String.valueOf, so a null value
						// becomes "null".
						record.getAttributes().put(field.getKey(), value instanceof String[] ? (String[]) value : new String[] {String.valueOf(value)});
					}
					// The relevance is stored as text, e.g. a score of 0.75 becomes "0.75".
					DocumentRecordUtils.setAttribute(record, SearchEngineConstants.METADATAFIELD_SCORE, Double.toString(hit.getScore()));
					records.add(record);
				}
			} catch (QueryException ex) {
				// Only a QueryException is turned into a record. Hits added before the failure
				// stay in the list, and the error record follows them.
				logger.info("SearchEngineIolet.doSearchContentForText: connector={}", ex, args.getConnector());
				records.add(error(SearchEngineConstants.ERRORCODE_CANNOT_EXECUTE_SEARCH, searchServer.getProductname(), ex.getMessage()));
			}
		}
		SearchQueryResult result = new SearchQueryResult();
		result.setDocumentRecords(records);
		return new IoletResponseImpl(result);
	}

	/**
	 * @return the projects of the search: "p1,locale;p2,locale;" without the locales
	 */
	private static List<String> getProjects(SearchArgs args) {
		List<String> result = new ArrayList<String>();
		// projectNames takes precedence over projectNamesWithDefaultLocales. With neither set, the
		// list is empty and no collection matches.
		String names = args.getProjectNames() != null ? args.getProjectNames() : args.getProjectNamesWithDefaultLocales();
		if (names != null) {
			for (String name : names.split(";")) {
				// E.g. "p1,de;p2;" gives [p1, p2], because split drops the trailing empty string.
				// "p1;;p2" would add an empty name.
				int index = name.indexOf(',');
				result.add(index > -1 ? name.substring(0, index) : name);
			}
		}
		return result;
	}

	private static ErrorRecord error(String code, String engine, String detail) {
		ErrorRecord result = new ErrorRecord(code, detail);
		// The engine is the connector name or the search server product, whichever side failed.
		DocumentRecordUtils.setAttribute(result, "error-engine", engine);
		return result;
	}
}
