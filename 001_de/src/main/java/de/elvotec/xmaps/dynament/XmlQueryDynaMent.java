/*
 * Runs a full-text search as a dynament of type QUERY, split across a first pass and a
 * post-processing pass. In doProcess, a searchable region is only marked with tag "notag" and
 * returned. Otherwise the query children and rd:param children are processed, a
 * processing-instruction reference is added to the document request protocol, and post-processing
 * is requested. doPostProcessQueryMode then builds SearchArgs from the dynament attributes and
 * params, and fetches or creates a result in the shared SearchEngineResultCache. It renders one
 * chunk of that result as an Element. The caching time feeds both the protocol's minimal leasing
 * time and the cached result's leasing time.
 */
package de.elvotec.xmaps.dynament;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.taskqueue.api.DocumentRecordUtils;
import com.weldero.deliveryserver.taskqueue.model.ErrorRecord;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.cache.SearchEngineResultCache;
import de.elvotec.xmaps.content.displayitem.QueryDynamentCreationCallback;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.dynament.support.XmlWebServerProcessingContext;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolFactory;
import de.elvotec.xmaps.searchengine.SearchArgs;
import de.elvotec.xmaps.searchengine.SearchEngineConfigurationUtils;
import de.elvotec.xmaps.searchengine.SearchEngineConstants;
import de.elvotec.xmaps.searchengine.SearchEngineResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 68275 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlQueryDynaMent extends XmlDynaMent implements SearchEngineConstants {

	/**
	 * Search outcomes and problems go to the full-text search logger, and the call depth and
	 * locale of each post-processing run go to the exchange request logger.
	 */
	private static final Logger fulltextsearchLogger = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);
	private static final Logger exchange_requestLogger = LoggerFactory.getLogger(LoggerConstants.EXCHANGE_REQUEST);

	private static final String RDE_RD_PARAM = "rde-rd:param";
	private static final String ATTR_FACET = "facet";

	private static final String MARKER_UNDEFINED = "undefined";

	/**
	 * Attribute rows specific to this dynament; the constructor merges them with the standard
	 * dynament rows through XmlDynamentHelper, and the post-processing step reads these attribute
	 * names back from the dynament element.
	 */
	public static final String[][] dmPrivateAttributes = {

			// @formatter:off

		{"item-tag", "no", "yes", "", "rde-rd:searchresult-item"},
		{"searchable", "no", "yes", "", ""},
		{"locale", "no", "yes", "", null},
		{"chunksize", "no", "yes", "", "11"},
		{"chunk", "no", "yes", "", "1"},
		{"context-tags", "no", "yes", "", "title"},
		{"context-mode", "no", "yes", "", "mixed"},
		{"maxhits", "no", "yes", "", "500"},
		{"sortorder", "no", "yes", "", ""},
		{"sortedby", "no", "yes", "", ""},
		{"highlight", "no", "yes", "", "no"},
		{"metainfo", "no", "yes", "", ""},
		{"ignore-constraints", "no", "yes", "", ""},
		{"depth", "yes", "yes", "", "1"},
		{"include-mode", "no", "yes", "", "content-info,notag;context-tags,notag"},
		{"dateformat-in", "no", "yes", "", ""},
		{"dateformat-out", "no", "yes", "", ""},
		{"repository", "no", "yes", "",""},
		{"external-only", "no", "yes", "", ""},
		{"maxdocs", "no", "yes", "", "-1"},
		{"repository-user", "no", "yes", "", "connector"},
		{"facet", "no", "yes", "",""},
		{"connector", "no", "yes", "", ""},
		{"customresult", "no", "yes", "", ""}

			// @formatter:on

	};

	/**
	 * Set only in config; getConstraintsPath dereferences it, so config must run before that call.
	 */
	private ServerInfo serverInfo;

	public XmlQueryDynaMent() {
		setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
	}

	@Override
	public void config(ServiceConfigContext context) {
		super.config(context);

		serverInfo = context.getService(ServerInfo.class);
	}

	@Override
	public DynaMentConstants.DynamentType getType() {
		return DynaMentConstants.DynamentType.QUERY;
	}

	/**
	 * True for any value that BasicStringTool reads as positive or as negative, so searchable="no"
	 * still marks a searchable region; an absent or unrecognised value gives false.
	 */
	private boolean isSearchableRegion(XmlProcessingContext context) {

		boolean result = false;
		String searchable = getProcessedAttribute(context, "searchable", null);

		if (BasicStringTool.isPositive(searchable) || BasicStringTool.isNegative(searchable)) {

			result = true;

		}

		return result;
	}

	/**
	 * Returns the dynament element itself for searchable regions, and null otherwise; in the null
	 * case the actual output is produced later by doPostProcess, once post-processing has been
	 * flagged.
	 */
	@Override
	public Element doProcess(XmlDynaMentProcessingContext context) {
		Element result = null;

		if (isSearchableRegion(context)) {

			XmlDynamentHelper.noteComplexity(getType(), "searchable", 1);
			result = context.getDynamentElement();
			context.getDynamentElement().setAttribute("tag", "notag");

		} else {

			String project = getProcessedAttribute(context, "project", null);

			// A project value that already holds a ';'-separated list is kept as it stands; a
			// single project or a missing attribute is resolved through handleProjectParameter.
			if (project == null || project.indexOf(';') < 0) {
				project = XmlDynamentHelper.handleProjectParameter(this, context);
			}

			// Without a resolvable project nothing is prepared and post-processing is not
			// requested, so no search runs.
			if (project != null) {

				String mode = context.getDynamentElement().getAttribute("mode");
				XmlDynamentHelper.noteComplexity(getType(), mode, 1);

				// Gives external-only the value "ignore" by default before post-processing reads
				// it.
				setAttributeDefaultValue(context, "external-only", "ignore");

				XmlDynamentHelper.handleAttributeCachingtime(this, context, "Query-DynaMent", 0);

				XmlDynamentHelper.processChildNodeValues(this, context, "rde-dm:query-cis", true);
				XmlDynamentHelper.processChildNodeValues(this, context, "rde-dm:query-native", true);

				Element paramsElem = DOMHelper.getChildElementByNamespaceName(context.getDynamentElement(), "http://www.elvotec.de/2000/rde/rd", "params");
				if (paramsElem != null) {
					// The rd:param children are processed only when an rd:params child exists,
					// matching how doPostProcessQueryMode collects them.
					XmlDynamentHelper.processChildNodeValues(this, context, RDE_RD_PARAM, true);
				}

				// The reference on the protocol and the post-process flag together make the later
				// doPostProcess call happen for this element.
				context.forceDocumentRequestProtocol().incProcessingInstructionReference();
				context.getDynamentProcessingInformation().setPostProcess(true);

			}

		}

		return result;
	}

	@Override
	public Element doPostProcess(XmlWebServerProcessingContext context) {

		Element result = doPostProcessQueryMode(context);

		return result;
	}

	/**
	 * Returns null when the depth limit is reached, when no query or connector is found, or when
	 * an IllegalArgumentException occurs before the chunk is rendered.
	 */
	public Element doPostProcessQueryMode(XmlWebServerProcessingContext context) {

		Element result = null;
		Integer ctxDepth = (Integer)context.getValue("depth");
		// A missing "depth" context value means no limit from the caller.
		int dmCallDepth = (ctxDepth == null) ? Integer.MAX_VALUE : ctxDepth.intValue();

		exchange_requestLogger.info("DynaMent Query process  depth={} locale={}", new Object[] {dmCallDepth, context.getLocale()});
		// A depth of zero or less reports error 7201 and produces no result.
		if (dmCallDepth <= 0) {
			XmlDynamentHelper.reportError(this, context, 7201);
		} else {
			// One level is used up by this dynament. For example, a context depth of 3 leaves 2,
			// and a depth attribute of "1" is then capped by Math.min to 1.
			dmCallDepth--;

			boolean translated = false;
			Element queryNode = DOMHelper.getTagByName(context.getDynamentElement(), "rde-dm:query-cis");
			String query = null;
			boolean nativeQuery = false;

			if (queryNode != null) {
				query = DOMHelper.getTextValueFromElement(queryNode);
			}

			// The native query is the fallback when the CIS query is missing or empty; translated
			// becomes true here even when no native node exists.
			if (query == null || query.length() == 0) {
				translated = true;
				Element nativeNode = DOMHelper.getTagByName(context.getDynamentElement(), "rde-dm:query-native");
				if (nativeNode != null) {
					query = DOMHelper.getTextValueFromElement(nativeNode);
					nativeQuery = true;
				}
			}

			if (query != null) {
				query = query.trim();
			}

			String connector = context.getDynamentElement().getAttribute("connector");
			// An empty connector attribute falls back to the configured default search engine.
			if (BasicStringTool.isEmptyString(connector)) {
				connector = SearchEngineConfigurationUtils.getDefaultSearchEngine();
			}

			// With an empty query or no connector, the method returns null silently, without
			// reporting an error.
			if (!BasicStringTool.isEmptyString(query) && !BasicStringTool.isEmptyString(connector)) {
				String projectId = context.getDynamentElement().getAttribute("project");

				// Without a project attribute, the current project of the context is searched.
				if (BasicStringTool.isEmptyString(projectId)) {
					projectId = context.getCurrentProjectId();
				}

				int depth = StringTool.toInt(context.getDynamentElement().getAttribute("depth"));
				depth = Math.min(depth, dmCallDepth);

				int chunkno = StringTool.toInt(context.getDynamentElement().getAttribute("chunk"));
				int chunksize = StringTool.toInt(context.getDynamentElement().getAttribute("chunksize"));
				String itemtag = context.getDynamentElement().getAttribute("item-tag");
				String maxHitsString = context.getDynamentElement().getAttribute("maxhits");
				String maxDocsString = context.getDynamentElement().getAttribute("maxdocs");
				String sortedby = context.getDynamentElement().getAttribute("sortedby");
				String sortorder = context.getDynamentElement().getAttribute("sortorder");
				boolean doHighlight = BasicStringTool.isPositive(context.getDynamentElement().getAttribute("highlight"));
				String contextTags = context.getDynamentElement().getAttribute("context-tags");
				String contextMode = context.getDynamentElement().getAttribute("context-mode");
				String facet = context.getDynamentElement().getAttribute(ATTR_FACET);
				String metainfo = context.getDynamentElement().getAttribute("metainfo");
				// The ignore-constraints attribute is turned into the enum, with NO as the
				// fallback passed to EnumHelper.
				DynaMentConstants.IgnoreConstraintsMode ignoreConstraintsMode = EnumHelper.valueOf(DynaMentConstants.IgnoreConstraintsMode.class, context.getDynamentElement().getAttribute("ignore-constraints"), DynaMentConstants.IgnoreConstraintsMode.NO);
				String includeMode = context.getDynamentElement().getAttribute("include-mode");
				String inputDateFormat = context.getDynamentElement().getAttribute("dateformat-in");
				String outputDateFormat = context.getDynamentElement().getAttribute("dateformat-out");
				String externalIndexes = context.getDynamentElement().getAttribute("repository");
				String externalIndexesOnly = context.getDynamentElement().getAttribute("external-only");
				String repositoryUser = context.getDynamentElement().getAttribute("repository-user");

				// Repeats the "ignore" default that doProcess sets, for elements where the
				// attribute is still empty.
				if (externalIndexesOnly.length() == 0) {
					externalIndexesOnly = "ignore";
				}

				// this is the language requested by the user (if any):
				String searchLocaleStringDemanded = context.getDynamentElement().getAttribute("locale");
				// An absent or empty locale attribute means the locale of the base session is
				// used.
				if (searchLocaleStringDemanded == null || searchLocaleStringDemanded.length() == 0) {
					searchLocaleStringDemanded = LocaleUtils.toString(context.getBaseSession().getLocale());
				}

				// Produces "id,locale;" pairs for each project, for example "p1,<locale of
				// p1>;p2,undefined;" when p2 cannot be found.
				String projectsDefaultLocales = determineProjectDefaultLocales(context.getBaseSession(), projectId);

				// Maps each param name to its trimmed values in document order, so repeated names
				// add to the list; a param with an empty name or empty text is skipped.
				Map<String, List<String>> additionalQueryParams = new HashMap<String, List<String>>();
				Element paramsElem = DOMHelper.getChildElementByNamespaceName(context.getDynamentElement(), "http://www.elvotec.de/2000/rde/rd", "params");
				if (paramsElem != null) {
					List<Element> paramElems = DOMHelper.getChildElementsByNamespaceName(paramsElem, "http://www.elvotec.de/2000/rde/rd", "param");

					for (Element paramElem : paramElems) {
						String paramName = paramElem.getAttribute("name");
						if (!BasicStringTool.isEmptyString(paramName)) {
							String paramValue = paramElem.getTextContent();
							if (!BasicStringTool.isEmptyString(paramValue)) {
								List<String> values = additionalQueryParams.get(paramName);
								if (values == null) {
									values = new ArrayList<String>();
									additionalQueryParams.put(paramName, values);
								}

								values.add(paramValue.trim());
							}
						}
					}
				}

				try {

					// set minimal leasing time
					int defSearchCachingTime = getDefaultCachingTimeSearch(projectId);
					String strCachingtime = context.getDynamentElement().getAttribute("cachingtime");
					int searchCachingTime = BasicStringTool.toInt(strCachingtime, defSearchCachingTime);

					// A negative attribute value falls back to the project default, or to 10
					// minutes when that default is negative too.
					if (searchCachingTime < 0) {
						searchCachingTime = ((defSearchCachingTime >= 0) ? defSearchCachingTime : 10);
					}

					// without an explicit cachingtime attribute, pass the search caching time to the DRP as minimal leasing time
					if (BasicStringTool.isEmptyString(strCachingtime)) {
						context.forceDocumentRequestProtocol().putMinLeasingtime(searchCachingTime*60*1000, "Query-DynaMent");
					}

					// setup SearchEngineResultCacheKey parameter
					SearchArgs sa = new SearchArgs(SearchEngineConstants.EngineType.SEARCHENGINE, projectsDefaultLocales, searchLocaleStringDemanded, null, query, translated, maxHitsString, maxDocsString, sortedby, sortorder, contextMode, contextTags, metainfo, includeMode, facet, Integer.toString(depth), doHighlight, inputDateFormat, outputDateFormat, externalIndexes, externalIndexesOnly, repositoryUser);
					sa.setCreationCallback(new QueryDynamentCreationCallback());
					sa.setSession(context.getBaseSession());
					sa.setTagStorageProject(getTagStorageProject(projectId));

					sa.setConnector(connector);
					sa.setAdditionalQueryParams(additionalQueryParams);

					sa.setIgnoreConstraintsMode(ignoreConstraintsMode);
					// Page number and page size go into the search arguments only for these two
					// modes; the chunk values are still used when the result is rendered below.
					if (DynaMentConstants.IgnoreConstraintsMode.COMPLETELY.equals(ignoreConstraintsMode)
							|| DynaMentConstants.IgnoreConstraintsMode.PERMISSION.equals(ignoreConstraintsMode)) {
						sa.setPageNo(chunkno);
						sa.setPageSize(chunksize);
					}

					if (nativeQuery) {
						sa.setNativeQuery(nativeQuery);
					}

					// The unique-names setting is taken from the first project of a ';'-separated
					// list.
					if (projectId != null && projectId.length() > 0) {
						String firstProject = new StringTokenizer(projectId, ";").nextToken();
						boolean uniqueNames = ProjectPropertyUtils.getProjectUniquess(firstProject);
						sa.setUniqueNames(uniqueNames);
					}

					sa.setCustomresult(context.getDynamentElement().getAttribute("customresult"));

					// set the NO_CACHE flag
					if (searchCachingTime == 0) {
						// no caching wanted
						String cacheKey = sa.getCacheKey() + "/no-cache";

						sa.setCacheKey(cacheKey);
					}

					// fetch search engine result
					SearchEngineResult ser = SearchEngineResultCache.getInstance().forceSearchEngineResult(SearchEngineResult.SearchType.QUERY, context.getBaseSession().getLogin() + ":" + context.getBaseSession().getId(), sa);
					boolean created = false;
					// A last valid time of -1 marks an entry created by this call; only the
					// creator sets its leasing time, here in milliseconds.
					if (ser.getLastValidTime() == -1) {
						// This was the first call to result cache and it created it.
						// Set leasing time appropriately
						created = true;
						ser.setLeasingTime(searchCachingTime * 60 * 1000);
					}
					// A separate protocol with the same owner collects what rendering the chunk
					// records; it is merged into the context's protocol afterwards.
					DocumentRequestProtocol myDrp = DocumentRequestProtocolFactory.newInstance(context.forceDocumentRequestProtocol().getOwner());
					if (ignoreConstraintsMode == DynaMentConstants.IgnoreConstraintsMode.PERMISSION) {
						String[] groups = ParameterHandlerHelper.getHandler(context, this, NameBean.USER_BEAN).getParameterValues("rde-groups");
						sa.setGroups(groups);
					}

					// Renders the requested chunk under an "rde-rd:searchresult" root, with one
					// itemtag element per hit, and records the constraints mode used on that root.
					result = ser.getContentChunk(getDocument(context), context.getBaseSession(), chunkno, chunksize, "rde-rd:searchresult", itemtag, myDrp, (DSWebletRequest)context.getWebletRequest());
					result.setAttribute("ignore-constraints", ignoreConstraintsMode.name());

					// Let's see if result is cached... If caching is suppressed we do not need the result any more...
					if (created && !ser.isToBeCached()) {
						ser.setLeasingTime(0);
					}

					context.getDocumentRequestProtocol().mergeDocumentRequestProtocol(myDrp);

					ErrorRecord error = ser.getError();

					// The error code must parse as an int; a NumberFormatException is an
					// IllegalArgumentException and is therefore reported as -2 by the catch below.
					// The log key is "code" or "code/engine" when an engine is named.
					if (error.getErrorReported()) {
						int errCode = Integer.parseInt(DocumentRecordUtils.getErrorCode(error));
						String responseTimerKey = DocumentRecordUtils.getErrorCode(error) + ((DocumentRecordUtils.getAttribute(error, "error-engine") == null) ? "" : "/" + DocumentRecordUtils.getAttribute(error, "error-engine"));

						XmlDynamentHelper.reportError(this, context, errCode, "Error", DocumentRecordUtils.getAttribute(error, "error-engine"));
						fulltextsearchLogger.info("DynaMent Query process - Problem processing query prjID/langId={}/{}errorcode=:{}", new Object[] {projectId, searchLocaleStringDemanded, responseTimerKey});

					}
				} catch (IllegalArgumentException e) {
					fulltextsearchLogger.trace("", e);
					XmlDynamentHelper.reportError(this, context, -2, "Error", e.toString());
				}

			}

		}
		return result;
	}

	/**
	 * Any exception, such as a null projectIds, is only traced, and the pairs built so far are
	 * returned, so null input yields "".
	 */
	public static String determineProjectDefaultLocales(Session session, String projectIds) {
		StringBuilder sb = new StringBuilder();

		try {
			StringTokenizer st = new StringTokenizer(projectIds, ";");

			while (st.hasMoreTokens()) {
				String prjID = st.nextToken();
				sb.append(prjID);

				sb.append(',');

				String defaultLocale = MARKER_UNDEFINED;
				Project project = ProjectPropertyUtils.getProject(prjID);

				if (project != null) {
					defaultLocale = LocaleUtils.toString(project.getDefaultLocale());
				}

				sb.append(defaultLocale);
				sb.append(';');
			}
		} catch (Exception ex) {
			fulltextsearchLogger.trace("", ex);
		}

		return sb.toString();
	}

	/**
	 * The first known project's "default.cachingtime_search" value replaces the initial 10, and
	 * each later known project lowers the result through Math.min. For example, "a;b" with 30 for
	 * a and 10 read for b gives 10; unknown projects are skipped, and with no known project the
	 * result stays 10.
	 */
	private int getDefaultCachingTimeSearch(String projectIds) {
		int result = 10;
		boolean first = true;

		if (!BasicStringTool.isEmptyString(projectIds)) {
			StringTokenizer prjTokenizer = new StringTokenizer(projectIds, ";");

			while (prjTokenizer.hasMoreTokens()) {
				String prj = prjTokenizer.nextToken();
				Project project = ProjectPropertyUtils.getProject(prj);
				if (project != null) {
					String defCach = project.getParameterHandler().getParameter("default.cachingtime_search");
					if (first) {
						result = BasicStringTool.toInt(defCach, 10);
						first = false;
						continue;
					}
					result = Math.min(result, BasicStringTool.toInt(defCach, 10));
				}
			}
		}

		return result;
	}

	/**
	 * Joins "reddot.idea." with a further '.' and the server alias, so the alias "web1" gives
	 * "reddot.idea..web1".
	 */
	@Override
	public String getConstraintsPath(XmlDynaMentProcessingContext context) {
		String serverAlias = serverInfo.getServerAlias();

		StringBuilder path = new StringBuilder();
		path.append("reddot.idea.");
		path.append('.');
		path.append(serverAlias);

		return path.toString();
	}

	/**
	 * Returns default project for settings to be used by search engine.
	 *
	 * @param projectId
	 *            IDs of project dynament runs on.
	 * @return project to be used when storing/retrieving search engine related settings
	 */
	private String getTagStorageProject(String projectId) {
		String seConfigProject = projectId;
		// with multiple projects only the first one is used
		int index = seConfigProject.indexOf(';');
		if (index != -1) {
			seConfigProject = seConfigProject.substring(0, index);
		}

		// For "p1;p2" the looked-up key is
		// "reddot.xmaps.projects.p1.searchEngineTagStorageProject".
		String result = RegistryUtils.getValue("reddot.xmaps.projects." + seConfigProject + "." + "searchEngineTagStorageProject");
		return result;
	}

	/**
	 * Runs the inherited post-processing first; XSS encoding handling is added only when the
	 * element is not a searchable region.
	 */
	@Override
	public void postProcess(XmlProcessingContext context) {
		super.postProcess(context);
		if (!isSearchableRegion(context)) {
			XmlDynamentHelper.postProcessHandleXssEncoding(context);
		}
	}

	/**
	 * Mirrors postProcess: the inherited pre-processing always runs, and XSS encoding preparation
	 * is skipped for searchable regions.
	 */
	@Override
	public void preProcess(XmlProcessingContext context) {
		super.preProcess(context);
		if (!isSearchableRegion(context)) {
			XmlDynamentHelper.preProcessHandleXssEncoding(context);
		}
	}

}
