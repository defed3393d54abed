/*
 * Expands #RDE-PSX: placeholders by rendering a PSX module through the master weblet and writing
 * its output in place. The placeholder text is rebuilt with its prefix and a /# suffix, inline
 * expressions in it are replaced, and the result is parsed into PSXInformation. An optional
 * context parameter enters a parameter handler context around rendering, and a finally block
 * leaves it again. psxDepth limits how many renders may be in progress inside one another on this
 * instance.
 */
package de.elvotec.liveserver.placeholder;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.weblet.MasterWeblet;
import de.elvotec.idea.bb.weblet.support.WebletRequestParameterHandler;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.liveserver.inlinefunction.DefaultInlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextKey;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextUtils;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.dynament.PSXInformation;
import de.elvotec.xmaps.rendering.RenderedSite;

import java.io.IOException;
import java.util.Collection;

@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
public class PSXPlaceholder implements PlaceholderHandler {
    private static Logger rendered_site_cacheLogger = LoggerFactory.getLogger(LoggerConstants.RENDERED_SITE_CACHE);

	private MasterWeblet masterWeblet;
	private String defaultLocale;
	/**
	 * The value -1 means "not yet set". The first rendered module sets it from its depth parameter
	 * (default 5), and once it holds another value it is not read again.
	 */
	private int psxDepth;
	private InlineFunctionParser inlineFunctionParser;

	/**
	 * @param masterWeblet
	 * @param defaultLocale
	 */
	public PSXPlaceholder(MasterWeblet masterWeblet, String defaultLocale) {
		this.masterWeblet = masterWeblet;
		this.defaultLocale = defaultLocale;
		this.psxDepth = -1;
	}

	/**
	 * @param psxInformation
	 * @return {@link RenderedSite}
	 */
	private RenderedSite getPSXModule(PSXInformation psxInformation) {
		RenderedSite result = null;
		// Any exception from reading the locale or rendering is logged and leaves result null, so
		// append writes nothing for the module.
		try {
			// A missing or empty locale falls back to the constructor's default, which the factory
			// leaves null unless the weblet is an InternalWeblet.
			String locale = psxInformation.getParameters().getParameter("locale");
			if (BasicStringTool.isEmptyString(locale))
				locale = this.defaultLocale;
			psxInformation.setLocaleKey(locale);
			result = this.masterWeblet.getPSXModule(psxInformation);
		}
		catch (Exception e) {
			rendered_site_cacheLogger.warn("PSXPlaceholder.getPSXModule: Exception occurs while getting page for PSX modul", e);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see de.elvotec.liveserver.placeholder.PlaceholderHandler#append(de.elvotec.liveserver.placeholder.PlaceholderTokenController, java.lang.Appendable, java.lang.String)
	 */
	@Override
	public void append(PlaceholderTokenController controller, Appendable appendable, String parameter) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/* (non-Javadoc)
	 * @see de.elvotec.liveserver.placeholder.PlaceholderHandler#append(de.elvotec.liveserver.placeholder.PlaceholderTokenController, java.lang.Appendable, de.elvotec.liveserver.placeholder.StringPartToken)
	 */
	@Override
	public void append(PlaceholderTokenController controller, Appendable appendable, StringPartToken previousToken)
			throws IOException {
		String searchToken = "#RDE-PSX:";
		// The buffer starts with the prefix and gets /# after the body, so a body b becomes
		// #RDE-PSX:b/#. That whole string is what PSXInformation parses.
		StringBuilder sb = new StringBuilder(searchToken);
		controller.append(sb, PlaceholderConstants.PLACEHOLDERENDBREAK);
		sb.append("/#");
		// The placeholder counts as complete only when the lookahead token after the collected
		// body is a placeholder end. Otherwise the text is written back out instead of being
		// rendered.
		if (controller.getLookup().getTokenType() == PlaceholderConstants.TokenType.PLACEHOLDEREND) {
			if (inlineFunctionParser == null) {
				inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(new DefaultInlineFunctionDatas(controller.getParameterHandlers()));
			}
			// Inline expressions are resolved before parsing, using a parser created once from the
			// first controller's parameter handlers.
			String patternValue = inlineFunctionParser.replaceInlineExpression(sb.toString());
			PSXInformation psxInformation = new PSXInformation(patternValue);
			String parameterHandlerContext = psxInformation.getParameters().getParameter("context");
			ParameterHandlerContextUtils.ContextBlockBean contextBlockBean = null;
			Collection<AttributeConstants.Source> scopes = null;
			
			// The context-scope parameter selects the scopes. The key pairs the session id with
			// the context name, and the current request and session-thread parameter handlers go
			// to enterContext together with those scopes.
			if (!BasicStringTool.isEmptyString(parameterHandlerContext)) {
				String parameterHandlerContextScope= psxInformation.getParameters().getParameter("context-scope");
				scopes = ParameterHandlerContextUtils.getContextScopeList(parameterHandlerContextScope);
				
				ParameterHandlerContextKey contextInstanceKey = new ParameterHandlerContextKey(this.masterWeblet.getSession().getId(), parameterHandlerContext);
				
				WebletRequestParameterHandler webletRequestParameterHandler = this.masterWeblet.getRequest().getRequestParameterHandler();
				WrappedParameterHandler sessionThreadParameterHandler = this.masterWeblet.getSession().getSessionThreadValues().getThreadParameterHandler();
				
				contextBlockBean = ParameterHandlerContextUtils.enterContext(this.masterWeblet.getSession(), scopes, contextInstanceKey, webletRequestParameterHandler, sessionThreadParameterHandler);
			}
			try {
				RenderedSite renderedSite = getPSXModule(psxInformation);
				if (renderedSite != null) {
					// This read happens only while psxDepth is -1, which is normally on the first
					// module that renders.
					if (this.psxDepth == -1) 
						this.psxDepth = psxInformation.getInt("depth", 5);
					// The counter drops by one before output and rises again after it. With the
					// default of 5, at most five renders can be active inside one another, and at
					// 0 the module output is skipped.
					if (this.psxDepth > 0)	{
						this.psxDepth--;
						if (renderedSite.getValue() != null) {
							// Without tokens, the stored value is written as is. With tokens, a
							// child controller built from the current one processes them, so
							// placeholders inside the module are expanded as well.
							if (renderedSite.getTokens() == null) {
								appendable.append(renderedSite.getValue());
							}
							else {
								PlaceholderTokenController tokenController = new PlaceholderTokenController(controller);
								tokenController.init(renderedSite.getTokens());
								tokenController.append(appendable);
							}
						}
						this.psxDepth++;
					}
				}				
			} 
			finally {				
				// This runs even when rendering throws, so the scopes entered above are left
				// again. When no context parameter was given, contextBlockBean is null and nothing
				// is undone.
				if (contextBlockBean != null) {
					ParameterHandlerContextUtils.exitContext(scopes, contextBlockBean);
				}
			}
		}
		else {
			appendable.append("#RDE-PSX:");
			appendable.append(sb);
		}
	}
}
