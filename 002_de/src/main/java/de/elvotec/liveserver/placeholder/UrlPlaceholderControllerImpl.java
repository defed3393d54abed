/*
 * Parses URL placeholder keys into PreparedUrlPlaceholderImpl objects and caches them per
 * controller by switches text, project parameter and raw key. Absolute keys become fixed-content
 * placeholders. Other keys are prepared only when the current request's weblet is "xchg";
 * otherwise get returns null without caching. The key loses a leading "!", the server prefix, "##"
 * parameters, "#" anchor and "?" query, and is then split on "/" into weblet, session and
 * remainder tokens, from which project, stylesheet and content name are chosen before commit. The
 * static config must run first, since get and the placeholders use its values.
 */
package de.elvotec.liveserver.placeholder;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.UrlPathTokens;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.liveserver.inlinefunction.UrlInlineFunctionUtils;
import de.elvotec.liveserver.inlinefunction.UrlInlineFunctionUtils.Switch;
import de.elvotec.liveserver.inlinefunction.UrlInlineFunctionUtils.SwitchInfo;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.reddotmode.RedDotURL;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.collections.iterators.IteratorChain;

@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UrlPlaceholderControllerImpl implements UrlPlaceholderController {

	/**
	 * The cache is guarded by synchronizing on itself; this class only adds entries, so a key seen
	 * once returns the same placeholder for later requests with the same switches and project ID.
	 */
	private final Map<String, PreparedUrlPlaceholderImpl> map = new HashMap<>();
	/**
	 * Static and shared by all controllers; config sets it.
	 */
	private static ServerInfo serverInfo;
	private static DBDataStore dataStore;
	private static String rdePrefix;
	private static String defaultWeblet;

	public UrlPlaceholderControllerImpl() {
		super();
	}

	public static void config(final ServiceConfigContext context) {
		serverInfo = context.getService(ServerInfo.class);
		dataStore = context.getService(DBDataStore.class);
		rdePrefix = serverInfo.getRdeAbsolutePrefix();
		defaultWeblet = serverInfo.getDefaultWebletName();
	}

	public PreparedUrlPlaceholder get(String key, final String switchesText, final WebletSession session, final DSWebletRequest request) {
		PreparedUrlPlaceholderImpl impl;
		// the cache key is taken before the key gets trimmed below
		final String cacheKey = switchesText + '|' + request.getParameter("rdeProjectID") + '|' + key;
		synchronized (map) {
			PreparedUrlPlaceholderImpl result = map.get(cacheKey);
			if (result == null) {
				// Absolute http, https or file keys skip all parsing and yield the key itself.
				if (key.startsWith("http://") || key.startsWith("https://") || key.startsWith("file:")) {
					result = new PreparedUrlPlaceholderImpl(key);
				} else if ("xchg".equals(request.getRequestData().getUrlPathTokens().getWebletName())) {
					final PreparedUrlPlaceholderImpl placeholder = new PreparedUrlPlaceholderImpl(serverInfo, dataStore);
					// A leading "!" turns defaults off: after the prefix, "##" and "#" parts are
					// removed, the rest of the key is stored through setQuery, and "?" is not
					// split off.
					if (key.startsWith("!")) {
						placeholder.setUseDefaults(false);
						key = key.substring(1);
					}
					if (key.startsWith(rdePrefix)) {
						key = key.substring(rdePrefix.length());
					}
					// "##" is checked before "#" so additional parameters are not taken for an
					// anchor; for example, "a/b#top##x=1" gives parameters "x=1", then anchor
					// "#top" and key "a/b".
					int index = key.indexOf("##");
					if (index > -1) {
						placeholder.setAdditionalParameters(key.substring(index + 2));
						key = key.substring(0, index);
					}
					index = key.indexOf('#');
					if (index > -1) {
						// The anchor keeps its leading "#", just as the query below keeps its "?".
						placeholder.setAnchor(key.substring(index));
						key = key.substring(0, index);
					}
					index = key.indexOf('?');
					if (index > -1 && placeholder.isUseDefaults()) {
						placeholder.setQuery(key.substring(index));
						key = key.substring(0, index);
					}
					if (placeholder.isUseDefaults()) {
						placeholder.setWebletName(defaultWeblet);
						placeholder.setSwitches(UrlInlineFunctionUtils.parseSwitches(switchesText));
						// The tokenizer skips empty segments, so leading or doubled slashes add no
						// tokens.
						final StringTokenizer pathTokenizer = new StringTokenizer(key, "/");
						if (pathTokenizer.hasMoreTokens()) {
							final MapParameterHandler pathParameterHandler = new MapParameterHandler();
							String token = UrlPathTokens.handlePathParameter(pathTokenizer.nextToken(), pathParameterHandler);
							// The first token may be a session token, a known weblet name
							// (optionally followed by a session token), or the first remainder
							// token; every later token goes to the remainder.
							if (token.startsWith("SID-") || token.startsWith("XID-")) {
								placeholder.setSessionId(WebletRequestUtils.getSessionId(token));
							} else if (WebletCache.existWeblet(token)) {
								placeholder.setWebletName(token);
								if (pathTokenizer.hasMoreTokens()) {
									token = UrlPathTokens.handlePathParameter(pathTokenizer.nextToken(), pathParameterHandler);
									if (token.startsWith("SID-") || token.startsWith("XID-")) {
										placeholder.setSessionId(WebletRequestUtils.getSessionId(token));
									} else {
										placeholder.appendQueryRemainder(token);
									}
								}
							} else {
								placeholder.appendQueryRemainder(token);
							}
							while (pathTokenizer.hasMoreElements()) {
								token = UrlPathTokens.handlePathParameter(pathTokenizer.nextToken(), pathParameterHandler);
								placeholder.appendQueryRemainder(token);
							}
						}
						SwitchInfo switchInfo = placeholder.getSwitchInfo(Switch.WEBLET);
						// An overwriting WEBLET switch with a new value replaces the weblet parsed
						// from the key.
						if (switchInfo != null && switchInfo.getNewValue() != null && switchInfo.isOverwrite()) {
							placeholder.setWebletName(switchInfo.getNewValue());
						}
						// Only links to "xchg" get project data; the others are cleared and give
						// null content.
						if ("xchg".equals(placeholder.getWebletName())) {
							if (BasicStringTool.isEmptyString(request.getParameter("rdeProjectID"))) {
								// No project set: Using default project
								placeholder.setProject(ProjectPropertyUtils.getProject(ProjectPropertyUtils.getDefaultProject()));
							} else {
								placeholder.setProject(ProjectPropertyUtils.getProject(request.getParameter("rdeProjectID")));
							}
							final Iterator<String> queryRemainderTokens = placeholder.queryRemainderTokens();
							String token = null;
							// The first remainder token is taken as the project when such a
							// project exists; otherwise it stays in token for the stylesheet step,
							// and the rdeProjectID project is tried again.
							if (queryRemainderTokens.hasNext()) {
								token = queryRemainderTokens.next();
								if (ProjectPropertyUtils.projectExists(token)) {
									placeholder.setProject(ProjectPropertyUtils.getProject(token));
									token = null;
								} else {
									final String projectId = request.getParameter("rdeProjectID");
									if (ProjectPropertyUtils.projectExists(projectId)) {
										placeholder.setProject(ProjectPropertyUtils.getProject(projectId));
									}
								}
							}
							switchInfo = placeholder.getSwitchInfo(Switch.PROJECT);
							// An overwriting PROJECT switch with a new value takes precedence over
							// both earlier choices.
							if (switchInfo != null && switchInfo.isOverwrite()) {
								if (switchInfo.getNewValue() != null) {
									placeholder.setProject(ProjectPropertyUtils.getProject(switchInfo.getNewValue()));
								}
							}
							if (placeholder.getProject() != null) {
								// For projects whose getUniqueNames is false, the separator
								// parameter is set on the request only if it is absent; getContent
								// later puts it after the stylesheet and content tokens.
								if (!placeholder.getProject().getUniqueNames() && request.getParameter("rdeXslXmlSeparator") == null) {
									request.setParameter("rdeXslXmlSeparator", "/" + ProjectPropertyUtils.getXslXmlSeparator());
								}
							}
							// The project defaults apply only when a project was found.
							if (placeholder.getProject() != null) {
								placeholder.setStylesheet(placeholder.getProject().getDefaultStylesheet());
								placeholder.setContentName(placeholder.getProject().getDefaultContent());
							}
							if (token == null && queryRemainderTokens.hasNext()) {
								token = queryRemainderTokens.next();
							}
							// With unique names, the next two tokens are stylesheet and content
							// name. Otherwise getFullPathToken reads a path from the chained
							// tokens: if tokens remain, that path was the stylesheet and the next
							// one is the content; if none remain, it is the content name alone.
							if (token != null && placeholder.getProject() != null) {
								if (placeholder.getProject().getUniqueNames()) {
									placeholder.setStylesheet(token);
									if (queryRemainderTokens.hasNext()) {
										placeholder.setContentName(queryRemainderTokens.next());
									}
								} else {
									final IteratorChain iteratorChain = new IteratorChain(Arrays.asList(token).iterator(), queryRemainderTokens);
									final String stylesheet = BasicStringTool.removeStartingSlash(RedDotURL.getFullPathToken(iteratorChain));
									if (iteratorChain.hasNext()) {
										placeholder.setStylesheet(stylesheet);
										placeholder.setContentName(BasicStringTool.removeStartingSlash(RedDotURL.getFullPathToken(iteratorChain)));
									} else {
										placeholder.setContentName(stylesheet);
									}
								}
							}
							// Hands over the tokens not consumed above as additional path tokens;
							// without a project no link is built, as for the other weblets.
							if (placeholder.getProject() != null) {
								placeholder.commit(queryRemainderTokens);
							} else {
								placeholder.clear();
							}
						} else {
							placeholder.clear();
						}
					} else {
						placeholder.setQuery(key);
					}
					result = placeholder;
				}
				// result is null only when the key is not absolute and the request's weblet is not
				// "xchg", so nothing is cached and null is returned.
				if (result != null) {
					map.put(cacheKey, result);
				}
			}
			impl = result;
		}
		return impl;
	}
}
