/*
 * Builds the link text for one URL placeholder: either a fixed string given to the constructor, or
 * a link put together from path tokens, switches, query, anchor and an optional dialog token. A
 * caller fills the fields through the setters and then calls commit, which applies any switches
 * and turns weblet, project, stylesheet and content name into slash-prefixed path tokens.
 * getContent later reads those tokens for each request. With defaults on, commit must run before
 * getContent, because getContent reads the additionalPathTokens list and the pathTokens map that
 * commit fills.
 */
package de.elvotec.liveserver.placeholder;

import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.model.XsrfContentStoreEntry;
import com.weldero.deliveryserver.security.dialogtoken.DialogTokenUtils;
import com.weldero.deliveryserver.security.dialogtoken.LazyDialogToken;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.inlinefunction.UrlInlineFunction;
import de.elvotec.liveserver.inlinefunction.UrlInlineFunctionUtils;
import de.elvotec.liveserver.inlinefunction.UrlInlineFunctionUtils.Switch;
import de.elvotec.liveserver.inlinefunction.UrlInlineFunctionUtils.SwitchInfo;
import de.elvotec.xmaps.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@RevisionInfo(revision = "$Revision: 67726 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PreparedUrlPlaceholderImpl implements PreparedUrlPlaceholder {
	private ServerInfo serverInfo;
	private DBDataStore dataStore;
	/**
	 * When non-null, getContent returns this unchanged and ignores every other field; only the
	 * string constructor sets it, and clear resets it.
	 */
	private String fixContent = null;

	/**
	 * Starts as an empty map so getSwitchInfo and getContent can look up switches before
	 * setSwitches is called; setSwitches must not be given null, since lookups call get on it
	 * directly.
	 */
	private Map<Switch, SwitchInfo> switches = Collections.emptyMap();
	/**
	 * Path tokens kept in the order appendQueryRemainder receives them; the controller reads them
	 * back through queryRemainderTokens.
	 */
	private final List<String> queryRemainders = new ArrayList<>();
	private boolean useDefaults = true;
	private String additionalParameters = "";
	private String anchor = "";
	private String query = "";
	private String sessionId = null;
	private String webletName;
	private Project project;
	private String stylesheet;
	private String contentName;
	private String queryRemainder;
	private List<String> additionalPathTokens;

	/**
	 * Filled by commit through handleSwitch; each value is either empty or starts with "/", so
	 * getContent can join them directly.
	 */
	private final Map<Switch, String> pathTokens = new EnumMap<>(Switch.class);

	/**
	 * Used for links built from parts; getContent and commit need serverInfo and dataStore.
	 */
	public PreparedUrlPlaceholderImpl(final ServerInfo serverInfo, final DBDataStore dataStore) {
		super();
		this.serverInfo = serverInfo;
		this.dataStore = dataStore;
	}

	/**
	 * Used for absolute links; serverInfo stays null, so commit must not be called on such an
	 * instance.
	 */
	public PreparedUrlPlaceholderImpl(final String content) {
		super();
		fixContent = content;
	}

	public void setSwitches(final Map<Switch, SwitchInfo> switches) {
		this.switches = switches;
	}

	public void setUseDefaults(final boolean useDefaults) {
		this.useDefaults = useDefaults;
	}

	public boolean isUseDefaults() {
		return useDefaults;
	}

	public void setAdditionalParameters(final String additionalParameters) {
		this.additionalParameters = additionalParameters;
	}

	public void setAnchor(final String anchor) {
		this.anchor = anchor;
	}

	public void setQuery(final String query) {
		this.query = query;
	}

	public void setSessionId(final String sessionId) {
		this.sessionId = sessionId;
	}

	public void setProject(final Project project) {
		this.project = project;
	}

	public Project getProject() {
		return project;
	}

	public void setStylesheet(final String stylesheet) {
		this.stylesheet = stylesheet;
	}

	public void setContentName(final String contentName) {
		this.contentName = contentName;
	}

	/**
	 * Set the name of the weblet where the link points at.
	 * 
	 * @param webletName
	 */
	public void setWebletName(final String webletName) {
		this.webletName = webletName;
	}

	public String getWebletName() {
		return webletName;
	}

	public void setQueryRemainder(final String queryRemainder) {
		this.queryRemainder = queryRemainder;
	}

	public void appendQueryRemainder(final String token) {
		queryRemainders.add(token);
	}

	public SwitchInfo getSwitchInfo(final Switch switchType) {
		final SwitchInfo result = switches.get(switchType);
		return result;
	}

	public Iterator<String> queryRemainderTokens() {
		return queryRemainders.iterator();
	}

	/**
	 * Creates the URL.
	 * 
	 * @return the URL a browser has to access.
	 */
	public String getContent(final WebletSession session, final DSWebletRequest request) {
		if (fixContent != null) {
			return fixContent;
		}
		String result = null;
		String queryPart = "";
		final StringBuilder abbreviatePath = new StringBuilder();
		// With defaults off, the result is the raw queryRemainder, and abbreviatePath and
		// queryPart stay empty for the abbreviation step below.
		if (useDefaults) {
			// Only inline function to the ECL Weblet will be replaced
			if ("xchg".equals(getWebletName())) {
				final StringBuilder builder = new StringBuilder();
				// The link order is prefix, weblet, session part, project, stylesheet, separator,
				// content, separator, query part, anchor; for example, weblet "", project "/p",
				// stylesheet "/s", content "/c" and no separator give prefix, session part, then
				// "/p/s/c".
				builder.append(serverInfo.getRdeAbsolutePrefix());
				builder.append(pathTokens.get(Switch.WEBLET));
				abbreviatePath.append(pathTokens.get(Switch.WEBLET));
				final SwitchInfo switchSID = switches.get(Switch.SID);
				if (switchSID == null) {
					// No Switch for SID set: Use the current SID
					UrlInlineFunction.appendSessionId(session, request, builder);
				} else if (switchSID.isOverwrite()) {
					// An overwriting SID switch rewrites the current session id; a non-overwriting
					// one leaves the session out of the link.
					builder.append('/').append(switchSID.applySwitch(session.getId()));
				}
				builder.append(pathTokens.get(Switch.PROJECT));
				abbreviatePath.append(pathTokens.get(Switch.PROJECT));
				builder.append(pathTokens.get(Switch.STYLESHEET));
				// The request's separator parameter follows both the stylesheet and the content
				// token, and a missing parameter adds nothing; abbreviatePath gets the same tokens
				// but no prefix, session or query.
				builder.append(StringUtils.defaultIfEmpty(request.getParameter("rdeXslXmlSeparator"), ""));
				abbreviatePath.append(pathTokens.get(Switch.STYLESHEET));
				abbreviatePath.append(StringUtils.defaultIfEmpty(request.getParameter("rdeXslXmlSeparator"), ""));
				builder.append(pathTokens.get(Switch.XML));
				builder.append(StringUtils.defaultIfEmpty(request.getParameter("rdeXslXmlSeparator"), ""));
				abbreviatePath.append(pathTokens.get(Switch.XML));
				abbreviatePath.append(StringUtils.defaultIfEmpty(request.getParameter("rdeXslXmlSeparator"), ""));
				// additionalPathTokens is set only by commit, so commit must have run first.
				queryPart = UrlInlineFunctionUtils.prepareQueryPart(session, request, additionalParameters, query, additionalPathTokens.iterator());
				builder.append(queryPart);
				boolean appendDialogToken = false;
				// A dialog token is added only when a project is known and the XSRF store marks
				// this project and content token as needing one.
				if (project != null && pathTokens.get(Switch.XML) != null) {
					final XsrfContentStoreEntry contentStoreEntry = dataStore.get(XsrfContentStoreEntry.class);
					appendDialogToken = contentStoreEntry.isRequiresValidXsrfToken(project.getName(), pathTokens.get(Switch.XML));
				}
				if (appendDialogToken) {
					final LazyDialogToken dialogToken = (LazyDialogToken) ThreadCenter.getThreadInfo().getParameter(LazyDialogToken.class);
					// The anchor goes after the token so it stays the last part of the URL.
					result = DialogTokenUtils.appendDialogToken(dialogToken.getToken(), builder.toString()) + anchor;
				} else {
					builder.append(anchor);
					result = builder.toString();
				}
			}
		} else {
			result = queryRemainder;
		}
		// With defaults on and a weblet other than "xchg", result stays null and null is returned;
		// otherwise abbreviatePath may write a shorter form into a new builder, and when it
		// returns false the full link is kept.
		if (result != null) {
			final StringBuilder builder = new StringBuilder();
			if (UrlInlineFunctionUtils.abbreviatePath(abbreviatePath.toString(), session, switches, request, builder, queryPart)) {
				result = builder.toString();
			}
		}
		return result;
	}

	/**
	 * Drops the fixed content and the weblet name, so with defaults on getContent returns null for
	 * this instance.
	 */
	public void clear() {
		fixContent = null;
		webletName = null;
	}

	/**
	 * Drains the iterator into a new list so getContent can walk the tokens on every call. The
	 * default weblet gets an empty path token, which leaves its name out of links. Project,
	 * stylesheet and content tokens are built only with defaults on, and then project must be
	 * non-null.
	 */
	public void commit(final Iterator<String> pathTokenIterator) {
		additionalPathTokens = new ArrayList<>();
		while (pathTokenIterator.hasNext()) {
			additionalPathTokens.add(pathTokenIterator.next());
		}
		if (serverInfo.getDefaultWebletName().equals(webletName)) {
			pathTokens.put(Switch.WEBLET, "");
		} else {
			handleSwitch(Switch.WEBLET, webletName);
		}
		if (useDefaults) {
			handleSwitch(Switch.PROJECT, project.getName());
			handleSwitch(Switch.STYLESHEET, stylesheet);
			handleSwitch(Switch.XML, contentName);
		}
	}

	/**
	 * With no switch the token is "/" plus the default; an overwriting switch gives "/" plus the
	 * switched default; a non-overwriting switch gives "". For example, PROJECT with no switch and
	 * project "p" gives "/p".
	 */
	private void handleSwitch(final Switch switchType, final String defaultValue) {
		final SwitchInfo switchInfo = switches.get(switchType);
		if (switchInfo != null) {
			if (switchInfo.isOverwrite()) {
				pathTokens.put(switchType, "/" + switchInfo.applySwitch(defaultValue));
			} else {
				pathTokens.put(switchType, "");
			}
		} else {
			pathTokens.put(switchType, "/" + defaultValue);
		}
	}
}
