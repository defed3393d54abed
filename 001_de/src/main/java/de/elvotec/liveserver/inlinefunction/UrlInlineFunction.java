/*
 * Turns link targets found in page content into delivery-server URLs, choosing the URL layout by
 * weblet alias. handleUrl does the main work: it returns absolute http, https and file URLs
 * unchanged. For other URLs it saves the request's project, stylesheet and content parameters,
 * parses the switches, and splits off extra parameters, the anchor and the query. It then builds
 * the path through createXsoauthUrl, createVDPWUrl or createXchgUrl, with abbreviation and weblet
 * fallbacks, and restores the saved parameters. handleOtds wraps the result of handleUrl in an
 * OTDS login URL. config must run first, because it fills the static serverInfo and dataStore that
 * both entry points dereference.
 */
package de.elvotec.liveserver.inlinefunction;

import com.weldero.deliveryserver.authentication.api.OtdsAuthenticationConfiguration;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.model.XsrfContentStoreEntry;
import com.weldero.deliveryserver.security.dialogtoken.DialogTokenUtils;
import com.weldero.deliveryserver.security.dialogtoken.LazyDialogToken;
import com.weldero.deliveryserver.socialmedia.vignette.VignetteSocialMediaConstants.CollabObjectType;
import com.weldero.deliveryserver.socialmedia.vignette.VignetteSocialMediaConstants.PortletView;
import com.weldero.otds.OtdsException;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.ReflectionMarker;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.UrlPathTokens;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.UrlInlineFunctionUtils.Switch;
import de.elvotec.liveserver.inlinefunction.UrlInlineFunctionUtils.SwitchInfo;
import de.elvotec.liveserver.utils.PushBackStringTokenizer;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.xmaps.content.webcomponent.WebComponentData;
import de.elvotec.xmaps.content.webcomponent.WebComponents;
import de.elvotec.xmaps.content.webcomponent.WebModuleData;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.reddotmode.RedDotURL;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.collections.iterators.EnumerationIterator;
import org.apache.commons.lang.StringUtils;

/**
 * Builds the URLs for relative links.
 */
@ReflectionMarker(caller = "InlineFunctionResult.invoke")
@RevisionInfo(revision = "$Revision: 68353 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UrlInlineFunction {

	/**
	 * Weblet names that handleUrl recognizes through EnumHelper.valueOf; any unmatched name maps
	 * to UNSPECIFIED, which skips URL building entirely, and aliases not handled in the final
	 * switch add no weblet path.
	 */
	private enum WebletAlias {
		UNSPECIFIED,
		XFW,
		XFW2,
		XFW3,
		XCHG,
		JCHG,
		XABBR,
		IVPDPW,
		XVPDPW,
		XFEED,
		XSOAUTH,
		ISPPDPW,
		XPAW,
		ICSPDPW, XSOLO
	}

	/**
	 * Weblet that replaces XABBR when a path cannot be abbreviated; it defaults to "xchg" and is
	 * read again by both config and reconfig.
	 */
	private String urlMappingWebletFallback = "xchg";
	/**
	 * These fields are static, so a config call on any instance sets them for all instances; they
	 * stay null until config has run.
	 */
	private static ServerInfo serverInfo;
	private static DBDataStore dataStore;

	public UrlInlineFunction() {

	}

	public void config(ServiceConfigContext context) {
		urlMappingWebletFallback = context.getProperty("opentext.urlmapping.fallback.weblet", "xchg");
		serverInfo = context.getService(ServerInfo.class);
		dataStore = context.getService(DBDataStore.class);
	}

	/**
	 * Only the fallback weblet is refreshed here; the services keep the values set by config.
	 */
	public void reconfig(ServiceConfiguration context) {
		urlMappingWebletFallback = context.getProperty("opentext.urlmapping.fallback.weblet", "xchg");
	}

	/**
	 * Returns an empty string when the data store holds no OTDS configuration; otherwise it
	 * returns an OTDS login URL that redirects back to the link built by handleUrl.
	 */
	public String handleOtds(String url, String switches, WebletSession session, DSWebletRequest request) throws OtdsException, UnsupportedEncodingException {
		String result = "";
		OtdsAuthenticationConfiguration configuration = dataStore.get(OtdsAuthenticationConfiguration.class);
		if (configuration != null) {
			String otdsUrl;
			// An OTDS switch with a non-empty new value replaces the configured WSDL URL; without
			// that switch, or with an empty value, the configured URL is used.
			Map<Switch, SwitchInfo> switchInfos = UrlInlineFunctionUtils.parseSwitches(switches);
			SwitchInfo otdsSwitch = switchInfos.get(Switch.OTDS);
			if (otdsSwitch != null) {
				if (!otdsSwitch.getNewValue().isEmpty()) {
					otdsUrl = otdsSwitch.getNewValue();
				} else {
					otdsUrl = configuration.getWsdlUrl();
				}
			} else {
				otdsUrl = configuration.getWsdlUrl();
			}
			SwitchInfo protocolSwitch = switchInfos.get(Switch.PROTOCOL);
			if (protocolSwitch != null) {
				if ("http".equalsIgnoreCase(protocolSwitch.getNewValue())) {
					if (otdsUrl.startsWith("https:")) {
						otdsUrl = "http" + otdsUrl.substring("https".length());
					}
				} else if ("https".equalsIgnoreCase(protocolSwitch.getNewValue())) {
					if (otdsUrl.startsWith("http:")) {
						otdsUrl = "https" + otdsUrl.substring("http".length());
					}
				}
			}
			// The redirect target is built with the same switches; when the input url is not
			// absolute, the server's HTTP prefix is put in front so the login page gets a full URL
			// to return to.
			String redirectUrl = handleUrl(url, switches, session, request);
			if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file:")) {
				redirectUrl = serverInfo.getHttpServer() + redirectUrl;
			}
			SwitchInfo logoutSwitch = switchInfos.get(Switch.LOGOUT);
			String additionalParameter = "";
			if (logoutSwitch != null) {
				// A LOGOUT switch with a positive value adds "logout&" in front of the RFA
				// parameter.
				if (BasicStringTool.isPositive(logoutSwitch.getNewValue())) {
					additionalParameter = "logout&";
				}
			}
			result = otdsUrl + "/otdsws/login?" + additionalParameter + "RFA=" + configuration.getResourceId() + ":" + URLEncoder.encode(redirectUrl, "UTF-8") + "&PostTicket=true";
		}
		return result;
	}

	public String handleUrl(String url, String switches, XmlDynaMentProcessingContext context) {
		// The cast needs the context's weblet request to be a DSWebletRequest; any other type
		// throws ClassCastException.
		return handleUrl(url, switches, context.getBaseSession(), (DSWebletRequest) context.getWebletRequest());
	}

	public String handleUrl(String url, String switches, Session session, DSWebletRequest request) {

		// Absolute http, https and file URLs are returned unchanged, and the request parameters
		// are not touched.
		String result = url;
		if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file:")) {

			// save the request context, it is restored at the end
			request.setParameter("rdeProjectID.previous", request.getParameter("rdeProjectID"));
			request.setParameter("rdeXslID.previous", request.getParameter("rdeXslID"));
			request.setParameter("rdeXmlID.previous", request.getParameter("rdeXmlID"));

			Map<Switch, SwitchInfo> switchInfos = UrlInlineFunctionUtils.parseSwitches(switches);

			// For the ipaw and xpaw weblets, the "paw-redirect-weblet" parameter names the weblet
			// the link is built for; when it is empty, the weblet keeps its own name.
			String webletName = request.getRequestData().getUrlPathTokens().getWebletName();
			if ("ipaw".equals(webletName)) {
				webletName = StringUtils.defaultIfEmpty(request.getParameter("paw-redirect-weblet"), "ipaw");
			} else if ("xpaw".equals(webletName)) {
				webletName = StringUtils.defaultIfEmpty(request.getParameter("paw-redirect-weblet"), "xpaw");
			}
			WebletAlias weblet = EnumHelper.valueOf(WebletAlias.class, webletName, WebletAlias.UNSPECIFIED);
			/*
			 * if we received an unknown weblet, take the current request
			 * weblet...
			 */
			if (weblet == WebletAlias.UNSPECIFIED) {
				webletName = request.getWebletName();
				weblet = EnumHelper.valueOf(WebletAlias.class, webletName, WebletAlias.UNSPECIFIED);
			}

			// For XPAW links, "weblet=xpaw" is passed to UrlPathTokens as a request parameter.
			ParameterHandler requestParameter = new MapParameterHandler();
			if (weblet == WebletAlias.XPAW) {
				requestParameter.setParameter("weblet", "xpaw");
			}

			// Set only in the exchange branch below, when the XSRF store asks for a token for the
			// linked content.
			boolean appendDialogToken = false;

			if (weblet != WebletAlias.UNSPECIFIED) {

				boolean useDefaults = true;

				/*
				 * If first character is '!', do not use default publication,
				 * project and content
				 */
				if (url.startsWith("!")) {
					useDefaults = false;
					// Drop the marker so it does not become part of the path.
					url = url.substring(1);
				}
				url = WebletRequestUtils.removeAbsolutePrefix(url);

				String additionalParameters = "";
				// The parts are split off in a fixed order: "##" parameters, then the '#' anchor,
				// then the '?' query. For example, "a/b?x=1#top##p=2" gives additional parameters
				// "p=2", anchor "#top", query "?x=1" and path "a/b".
				int index = url.indexOf("##");
				if (index > -1) {
					additionalParameters = url.substring(index + 2);
					url = url.substring(0, index);
				}

				String anchor = "";
				int anchorStart = url.indexOf('#');
				if (anchorStart > -1) {
					anchor = url.substring(anchorStart);
					url = url.substring(0, anchorStart);
				}

				String query = "";
				int queryStart = url.indexOf('?');
				if (queryStart > -1) {
					query = url.substring(queryStart);
					url = url.substring(0, queryStart);
				}

				StringBuilder builder = new StringBuilder();

				// IVPDPW, ISPPDPW and ICSPDPW links start with the idea prefix; every other weblet
				// starts with the rde prefix.
				if (weblet != WebletAlias.IVPDPW && weblet != WebletAlias.ISPPDPW && weblet != WebletAlias.ICSPDPW) {
					builder.append(serverInfo.getRdeAbsolutePrefix());
				} else {
					builder.append(serverInfo.getIdeaAbsolutePrefix());
				}

				// Switches are applied before tokenizing, so overridden session id and weblet name
				// are already set in urlTokens, and overridden project, stylesheet and content are
				// already set as request parameters for the steps below.
				UrlPathTokens urlTokens = new UrlPathTokens(serverInfo, url, new MapParameterHandler(), requestParameter);
				applySwitches(switchInfos, urlTokens, request);
				PushBackStringTokenizer tokenizer = new PushBackStringTokenizer(urlTokens.getQueryRemainder(), "/");

				// An xsoauth target is recognized from the link itself; the other branches are
				// chosen by the current weblet alias.
				WebletAlias urlWeblet = EnumHelper.valueOf(WebletAlias.class, urlTokens.getWebletName(), WebletAlias.UNSPECIFIED);

				// Stays null except in the exchange branch, which needs the query before
				// abbreviating; the other branches compute it after the branch from the tokens
				// that remain.
				String queryPart = null;
				if (urlWeblet == WebletAlias.XSOAUTH) {
					// xsoauth/sessionID/ProjectName/ConnectorName/ProviderName/
					createXsoauthUrl(session, request, urlTokens, tokenizer, switchInfos, builder);
				} else if (weblet == WebletAlias.IVPDPW || weblet == WebletAlias.XVPDPW || weblet == WebletAlias.ISPPDPW || weblet == WebletAlias.ICSPDPW) {
					createVDPWUrl(session, request, weblet, builder, urlTokens, tokenizer);
				} else {

					String xsl = null;
					String xml = null;
					Project project;

					// If the first token names an existing project, it is used as the project and
					// the next token starts the stylesheet; otherwise the token is kept as the
					// stylesheet and the project comes from the request or the default.
					if (tokenizer.hasMoreTokens()) {
						// use extracted project
						String token = tokenizer.nextToken();
						if (ProjectPropertyUtils.projectExists(token)) {
							project = ProjectPropertyUtils.getProject(token);
							if (tokenizer.hasMoreTokens()) {
								token = tokenizer.nextToken();
							} else {
								token = null;
							}
						} else {
							// use project from request
							String projectId = request.getParameter("rdeProjectID");
							if (ProjectPropertyUtils.projectExists(projectId)) {
								project = ProjectPropertyUtils.getProject(projectId);
							} else {
								project = ProjectPropertyUtils.getProject(ProjectPropertyUtils.getDefaultProject());
							}
						}
						if (token != null) {
							// With unique names, one token each is read for stylesheet and
							// content; otherwise the token is pushed back and each name is read as
							// a full path token without its leading slash.
							if (project.getUniqueNames()) {
								xsl = token;
								if (tokenizer.hasMoreTokens()) {
									xml = tokenizer.nextToken();
								}
							} else {
								tokenizer.pushBack(token);
								xsl = BasicStringTool.removeStartingSlash(RedDotURL.getFullPathToken(tokenizer));
								if (tokenizer.hasMoreTokens()) {
									xml = BasicStringTool.removeStartingSlash(RedDotURL.getFullPathToken(tokenizer));
								}
							}
						}
					} else {
						// use project from request
						String token = request.getParameter("rdeProjectID");
						if (ProjectPropertyUtils.projectExists(token)) {
							project = ProjectPropertyUtils.getProject(token);
						} else {
							project = ProjectPropertyUtils.getProject(ProjectPropertyUtils.getDefaultProject());
						}
					}

					// A project named by an overwriting PROJECT switch replaces the project chosen
					// above.
					SwitchInfo switchInfo = switchInfos.get(Switch.PROJECT);
					if (switchInfo != null && switchInfo.overwrite) {
						project = ProjectPropertyUtils.getProject(switchInfo.newValue);
					}

					// Projects without unique names need the stylesheet/content separator; it is
					// stored on the request only if not already set, and createXchgUrl appends it
					// after each path segment.
					if (project != null && !project.getUniqueNames() && request.getParameter("rdeXslXmlSeparator") == null) {
						request.setParameter("rdeXslXmlSeparator", "/" + ProjectPropertyUtils.getXslXmlSeparator());
					}

					String defaultWeblet = serverInfo.getDefaultWebletName();

					StringBuilder abbreviatePath = new StringBuilder();
					StringBuilder xchgBuilder = new StringBuilder();
					// xchgBuilder receives the weblet and session segments, and abbreviatePath
					// receives the project/stylesheet/content path; that path is then parsed again
					// to learn which project and content the link actually targets.
					createXchgUrl(session, switchInfos, request, defaultWeblet, urlTokens, project, useDefaults, xsl, xml, xchgBuilder, abbreviatePath);
					String[] parsedQueryRemainder = WebletRequestUtils.parseExchangeQueryRemainder(abbreviatePath.toString(), null);
					String prjID = parsedQueryRemainder[0];
					Project xsrfProject = ProjectPropertyUtils.getProject(prjID);
					xsl = parsedQueryRemainder[1];
					xml = parsedQueryRemainder[2];

					// A dialog token is considered only when the project resolves and content is
					// known. If an XSRF switch is present but does not overwrite, the XSRF store
					// is not asked and no token is added.
					if ((xsrfProject != null) && (xml != null)) {

						switchInfo = switchInfos.get(Switch.XSRF);
						if ((switchInfo == null) || (switchInfo.overwrite)) {
							XsrfContentStoreEntry contentStoreEntry = dataStore.get(XsrfContentStoreEntry.class);
							appendDialogToken = contentStoreEntry.isRequiresValidXsrfToken(xsrfProject.getName(), xml);
						}

					}

					// The query is computed before abbreviating because abbreviatePath takes it;
					// any tokens still left in the tokenizer are passed on as an enumeration.
					queryPart = UrlInlineFunctionUtils.prepareQueryPart(session, request, additionalParameters, query, new EnumerationIterator(tokenizer));

					// On success abbreviatePath writes the short path into builder itself; only
					// when it returns false is the weblet-specific path appended below.
					if (!UrlInlineFunctionUtils.abbreviatePath(abbreviatePath.toString(), session, switchInfos, request, builder, queryPart)) {

						/*
						 * If the path could not be abbreviated:
						 * - use fallback weblet
						 */
						if (WebletAlias.XABBR == weblet) {
							// XABBR falls back to the configured weblet; if that name is not a
							// known alias, weblet becomes UNSPECIFIED and the default case appends
							// nothing after the prefix.
							defaultWeblet = urlMappingWebletFallback;
							weblet = EnumHelper.valueOf(WebletAlias.class, urlMappingWebletFallback, WebletAlias.UNSPECIFIED);
						}

						switch (weblet) {
							case XCHG:
							case JCHG:
							case XFEED:
							case XPAW:
								 {
								// Exchange-style links: weblet and session segments, then the full
								// project/stylesheet/content path.
								builder.append(xchgBuilder).append(abbreviatePath);
							}
							break;
							case XSOLO:
								// Solo links use the "/xpaw" segment with an optional session id,
								// followed by the same path.
								builder.append(createSoloUrl(session.getId(), switchInfos)).append(abbreviatePath);
								break;
							case XFW3:
							case XFW:
								// XFW links build their own path from stylesheet and content and
								// do not use abbreviatePath.
								createXfwUrl(session, weblet, switchInfos, request, defaultWeblet, urlTokens, project, useDefaults, xsl, xml, builder);
								break;
							default:
								break;
						}
					}
				}

				// Reached for the xsoauth and VDPW branches, and also for the exchange branch when
				// it was skipped; the query then uses the tokens those builders left unread.
				if (queryPart == null) {
					queryPart = UrlInlineFunctionUtils.prepareQueryPart(session, request, additionalParameters, query, new EnumerationIterator(tokenizer));
				}

				builder.append(queryPart);

				// The dialog token is added before the anchor, so the anchor stays at the end of
				// the URL.
				if (appendDialogToken) {
					LazyDialogToken lazyDialogToken = (LazyDialogToken) ThreadCenter.getThreadInfo().getParameter(LazyDialogToken.class);
					result = DialogTokenUtils.appendDialogToken(lazyDialogToken.getToken(), builder.toString()) + anchor;
				} else {
					builder.append(anchor);
					result = builder.toString();
				}
			}

			// restore context and project - might have changed by link
			request.setParameter("rdeProjectID", request.removeParameter("rdeProjectID.previous"));
			// Putting the saved values back keeps project, stylesheet and content changes from
			// applySwitches or from the link out of later links on the same request.
			request.setParameter("rdeXslID", request.removeParameter("rdeXslID.previous"));
			request.setParameter("rdeXmlID", request.removeParameter("rdeXmlID.previous"));
		}
		return result;
	}

	/**
	 * Reads one to three tokens: "c/p" gives connector c and provider p with the project taken
	 * from the request; "P/c/p" also sets the project to P. The result is
	 * "/xsoauth[/sid]/project/connector/provider", with the weblet name in lower case.
	 */
	private void createXsoauthUrl(Session session, DSWebletRequest request, UrlPathTokens urlTokens, PushBackStringTokenizer tokenizer, Map<Switch, SwitchInfo> switchInfos, StringBuilder builder) {
		String projectId = request.getParameter("rdeProjectID");
		String connector = "";
		String provider = "";
		if (tokenizer.hasMoreTokens()) {
			connector = tokenizer.nextToken();
			if (tokenizer.hasMoreTokens()) {
				provider = tokenizer.nextToken();
				if (tokenizer.hasMoreTokens()) {
					// full form with project is used
					projectId = connector;
					connector = provider;
					provider = tokenizer.nextToken();
				}
			}
		}

		Project project;
		if (ProjectPropertyUtils.projectExists(projectId)) {
			project = ProjectPropertyUtils.getProject(projectId);
		} else {
			project = ProjectPropertyUtils.getProject(ProjectPropertyUtils.getDefaultProject());
		}

		builder.append('/').append(BasicStringTool.toLowerCase(urlTokens.getWebletName()));

		// SID switch rule, repeated in the other builders: with no switch, appendSessionId
		// decides; an overwriting switch adds its applied value; a switch that does not overwrite
		// adds no session segment.
		SwitchInfo switchSID = switchInfos.get(Switch.SID);
		if (switchSID == null) {
			appendSessionId(session, request, builder);
		} else if (switchSID.overwrite) {
			builder.append('/').append(switchSID.applySwitch(session.getId()));
		}

		builder.append('/')
			.append(project.getName())
			.append('/')
			.append(connector)
			.append('/')
			.append(provider);
	}

	/**
	 * The session id is added only when the session has no floating key and the current request
	 * carried a non-empty rdeUrlPathSessionID, so the new link copies the session-in-path style of
	 * the current URL.
	 */
	public static void appendSessionId(Session session, DSWebletRequest request, StringBuilder builder) {
		if ((session.getFloatingSessionKey() == null) && !(BasicStringTool.isEmptyString(request.getParameter("rdeUrlPathSessionID")))) {
			builder.append('/').append(session.getId());
		}
	}

	/**
	 * Only switches that have a new value and overwrite take effect; other switch kinds have no
	 * case here and are ignored.
	 */
	private void applySwitches(Map<Switch, SwitchInfo> switchInfos, UrlPathTokens urlTokens, DSWebletRequest request) {
		for (Entry<Switch, SwitchInfo> entry : switchInfos.entrySet()) {
			if (entry.getValue().newValue != null && entry.getValue().overwrite) {
				switch (entry.getKey()) {
					case SID:
						urlTokens.setSessionId(entry.getValue().newValue);
						break;
					case PROJECT:
						request.setParameter("rdeProjectID", entry.getValue().newValue);
						break;
					case STYLESHEET:
						request.setParameter("rdeXslID", entry.getValue().newValue);
						break;
					case XML:
						request.setParameter("rdeXmlID", entry.getValue().newValue);
						break;
					case WEBLET:
						urlTokens.setWebletName(entry.getValue().newValue);
						break;
				}
			}
		}
	}

	/**
	 * The weblet segment is left out when the alias is the default weblet; an overwriting WEBLET
	 * switch always writes "/xfw", even for XFW3. XFW3 then appends the raw path remainder as it
	 * is.
	 */
	private void createXfwUrl(Session session, WebletAlias alias, Map<Switch, SwitchInfo> switchInfos, DSWebletRequest request, String defaultWeblet, UrlPathTokens urlTokens, Project project, boolean useDefaults,
							  String xsl, String xml, StringBuilder builder) {
		SwitchInfo switchWebletAlias = switchInfos.get(Switch.WEBLET);
		if (switchWebletAlias == null) {
			if (!alias.name().equalsIgnoreCase(defaultWeblet)) {
				builder.append('/').append(BasicStringTool.toLowerCase(alias.name()));
			}
		} else {
			if (switchWebletAlias.overwrite) {
				builder.append('/').append(BasicStringTool.toLowerCase(WebletAlias.XFW.name()));
			}
		}

		SwitchInfo switchSID = switchInfos.get(Switch.SID);
		if (switchSID == null) {
			appendSessionId(session, request, builder);
		} else if (switchSID.overwrite) {
			builder.append('/').append(switchSID.applySwitch(session.getId()));
		}

		switch (alias) {
			case XFW3:
				builder.append('/').append(urlTokens.getQueryRemainder());
				break;
			default:
				// With defaults, segments equal to the project defaults are left out. For example,
				// the default project with the default stylesheet and content "news" gives just
				// "/news".
				if (useDefaults) {
					if (!project.getName().equals(ProjectPropertyUtils.getDefaultProject())) {
						builder.append('/').append(project.getName());
					}

					if (xsl != null) {
						// A stylesheet token alone names content, so it is compared with the
						// project's default content.
						if (xml == null) {
							if (!xsl.equals(project.getDefaultContent())) {
								builder.append('/').append(xsl);
							}
						} else {
							if (!xsl.equals(project.getDefaultStylesheet())) {
								builder.append('/').append(xsl);
							}
							if (!xml.equals(project.getDefaultContent())) {
								builder.append('/').append(xml);
							}
						}
					}
				} else {
					// Without defaults ('!' prefix), the path remainder from the link is used as
					// written.
					builder.append('/').append(urlTokens.getQueryRemainder());
				}
				break;
		}
	}

	/**
	 * Unlike the other builders, this does not call appendSessionId; a session segment appears
	 * only when an SID switch is present, whether or not it overwrites.
	 */
	private StringBuilder createSoloUrl(String sessionId, Map<Switch, SwitchInfo> switchInfos) {
		StringBuilder result = new StringBuilder();
		result.append("/xpaw");
		SwitchInfo switchSID = switchInfos.get(Switch.SID);
		if (switchSID != null) {
			result.append('/').append(switchSID.applySwitch(sessionId));
		}
		return result;
	}

	/**
	 * Weblet and session segments go into builder, while the project/stylesheet/content path goes
	 * into pathToBuilder, which handleUrl then tries to abbreviate.
	 */
	private void createXchgUrl(Session session, Map<Switch, SwitchInfo> switchInfos, DSWebletRequest request, String defaultWeblet, UrlPathTokens urlTokens, Project project, boolean useDefaults, String stylesheet,
							   String content, StringBuilder builder, StringBuilder pathToBuilder) {
		String xsl = stylesheet;
		String xml = content;
		String webletAlias = "xchg";
		if ("ipaw".equals(urlTokens.getWebletName())) {
			webletAlias = "ipaw";
		} else if ("xpaw".equals(urlTokens.getWebletName())) {
			webletAlias = "xpaw";
		}

		// With neither name given, stylesheet and content come from the request or the project
		// defaults; content stays null when an XML switch that does not overwrite has a new value.
		// With one name given, it is the content and the stylesheet is looked up, except for xbcr,
		// where it stays the stylesheet.
		if (xml == null) {
			if (xsl == null) {
				xsl = request.getParameter("rdeXslID");
				if (xsl == null) {
					xsl = project.getDefaultStylesheet();
				}
				SwitchInfo switchInfo = switchInfos.get(Switch.XML);
				if (switchInfo == null || switchInfo.overwrite || switchInfo.newValue == null) {
					xml = request.getParameter("rdeXmlID");
					if (xml == null) {
						xml = project.getDefaultContent();
					}
				}
			} else {
				if ("xbcr".equals(urlTokens.getWebletName())) {
					webletAlias = "xbcr";
				} else {
					xml = xsl;
					xsl = request.getParameter("rdeXslID");
					if (xsl == null) {
						xsl = project.getDefaultStylesheet();
					}
				}
			}
		}

		// Without a WEBLET switch, the alias segment is written unless it equals the default
		// weblet; an overwriting switch writes the switched alias; a switch that does not
		// overwrite writes nothing.
		SwitchInfo switchWebletAlias = switchInfos.get(Switch.WEBLET);
		if (switchWebletAlias == null) {
			if (!webletAlias.equalsIgnoreCase(defaultWeblet)) {
				builder.append('/').append(webletAlias);
			}
		} else {
			if (switchWebletAlias.overwrite) {
				webletAlias = switchWebletAlias.applySwitch(webletAlias);
				builder.append('/').append(webletAlias);
			}
		}

		// A session segment is considered only for sessions with a public id.
		if (session.isPublicId()) {
			SwitchInfo switchSID = switchInfos.get(Switch.SID);
			if (switchSID == null) {
				appendSessionId(session, request, builder);
			} else if (switchSID.overwrite) {
				builder.append('/').append(switchSID.applySwitch(session.getId()));
			}
		}

		// Each segment is followed by the separator parameter, or nothing if it is unset; with
		// project "P", stylesheet "s", content "c" and separator "/-", the path is "/P/s/-/c/-".
		if (useDefaults) {
			SwitchInfo switchProject = switchInfos.get(Switch.PROJECT);
			if (switchProject == null) {
				pathToBuilder.append('/').append(project.getName());
			} else if (switchProject.overwrite) {
				pathToBuilder.append('/').append(switchProject.applySwitch(project.getName()));
			}
			SwitchInfo switchStyleSheet = switchInfos.get(Switch.STYLESHEET);
			if (switchStyleSheet == null) {
				pathToBuilder.append('/').append(xsl);
				pathToBuilder.append(StringUtils.defaultIfEmpty(request.getParameter("rdeXslXmlSeparator"), ""));
			} else if (switchStyleSheet.overwrite || xsl == null) {
				pathToBuilder.append('/').append(switchStyleSheet.applySwitch(xsl));
				pathToBuilder.append(StringUtils.defaultIfEmpty(request.getParameter("rdeXslXmlSeparator"), ""));
			}

			// xbcr links have no content segment. An XML switch that does not overwrite keeps the
			// content as it is when it has a new value and writes nothing when it has none; in all
			// other cases the switch is applied.
			if (!"xbcr".equals(webletAlias)) {
				SwitchInfo switchXml = switchInfos.get(Switch.XML);
				if (switchXml == null) {
					pathToBuilder.append('/').append(xml);
					pathToBuilder.append(StringUtils.defaultIfEmpty(request.getParameter("rdeXslXmlSeparator"), ""));
				} else if (!switchXml.overwrite && xml != null) {
					if (!switchXml.overwrite && switchXml.newValue != null) {
						pathToBuilder.append('/').append(xml);
						pathToBuilder.append(StringUtils.defaultIfEmpty(request.getParameter("rdeXslXmlSeparator"), ""));
					}
				} else {
					pathToBuilder.append('/').append(switchXml.applySwitch(xml));
					pathToBuilder.append(StringUtils.defaultIfEmpty(request.getParameter("rdeXslXmlSeparator"), ""));
				}
			}
		} else {
			pathToBuilder.append('/').append(urlTokens.getQueryRemainder());
		}
	}

	/**
	 * Adds the web component's instance parameter when the request has "rdweco.instance" and the
	 * module uses instance context. An empty query becomes "?name=value", and "?a=1" becomes
	 * "?a=1&name=value"; nothing is added when the name is already in the query.
	 */
	public static String handleRdwecoInstanceParam(Session session, DSWebletRequest request, String query) {
		String result = query;

		String rdwecoInstance = request.getParameter("rdweco.instance");
		if (!BasicStringTool.isEmptyString(rdwecoInstance)) {
			String componentProject = request.getParameter("rdweco.componentProject");
			WebComponents webComponents = WebComponents.getInstanceFromONS(session, componentProject);
			if (webComponents != null) {
				String componentName = request.getParameter("rdweco.componentName");
				WebComponentData componentData = webComponents.getComponentData(session, componentName);
				if (componentData != null) {
					String moduleName = request.getParameter("rdweco.moduleName");
					WebModuleData moduleData = componentData.getWebModule(moduleName);
					if (moduleData.getUseInstanceContext()) {
						String actionParamName = moduleData.getCurrentInstanceParameterName();
						if (BasicStringTool.isEmptyString(query)) {
							result = '?' + actionParamName + "=" + rdwecoInstance;
						} else if (!query.contains(actionParamName + "=")) {
							result = query + "&" + actionParamName + "=" + rdwecoInstance;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Builds "/weblet[/sid][/ipaw|/xpaw]/type/view". Type and view start from the current
	 * request's path and are overridden by the link: two tokens set both, one token sets only the
	 * view. The type/view segment is written only when both resolve.
	 */
	private void createVDPWUrl(Session session, DSWebletRequest request, WebletAlias weblet, StringBuilder builder, UrlPathTokens urlTokens, PushBackStringTokenizer tokenizer) {
		builder.append('/').append(BasicStringTool.toLowerCase(weblet.name()));

		appendSessionId(session, request, builder);

		if ("ipaw".equals(urlTokens.getWebletName())) {
			builder.append("/ipaw");
		} else if ("xpaw".equals(urlTokens.getWebletName())) {
			builder.append("/xpaw");
		}

		String typeName = "defaultType";
		String viewName = "defaultView";

		PushBackStringTokenizer origRequestTokenizer = new PushBackStringTokenizer(request.getRequestData().getQueryRemainder(), "/");
		if (origRequestTokenizer.hasMoreTokens()) {
			typeName = origRequestTokenizer.nextToken();
			if (origRequestTokenizer.hasMoreTokens()) {
				viewName = origRequestTokenizer.nextToken();
			}
		}

		String token1 = null;
		String token2 = null;
		if (tokenizer.hasMoreTokens()) {
			token1 = tokenizer.nextToken();
			if (tokenizer.hasMoreTokens()) {
				token2 = tokenizer.nextToken();
			}
		}
		if (token1 != null && token2 != null) {
			typeName = token1;
			viewName = token2;
		} else if (token1 != null) {
			viewName = token1;
		}
		CollabObjectType type = EnumHelper.valueOf(CollabObjectType.class, typeName, CollabObjectType.UNSPECIFIED);
		// ipaw and xpaw are already written as their own segment above, so they are not accepted
		// as the object type.
		if (type == CollabObjectType.IPAW || type == CollabObjectType.XPAW) {
			type = CollabObjectType.UNSPECIFIED;
		}
		// fallback to rdeCurrentXslId
		if (type == CollabObjectType.UNSPECIFIED) {
			typeName = request.getParameter("rdeCurrentXslId");
			type = EnumHelper.valueOf(CollabObjectType.class, typeName, CollabObjectType.UNSPECIFIED);
		}

		PortletView view = EnumHelper.valueOf(PortletView.class, viewName, PortletView.UNSPECIFIED);
		// fallback to rdeCurrentXmlId
		if (view == PortletView.UNSPECIFIED) {
			viewName = request.getParameter("rdeCurrentXmlId");
			view = EnumHelper.valueOf(PortletView.class, viewName, PortletView.UNSPECIFIED);
		}

		if (type != CollabObjectType.UNSPECIFIED && view != PortletView.UNSPECIFIED) {
			builder.append('/').append(BasicStringTool.toLowerCase(type.name())).append('/').append(BasicStringTool.toLowerCase(view.name()));
		}
	}

}
