/*
 * Expands #RDE-OTDS: placeholders by running the read placeholder text through a fixed
 * handleOtds(...) inline function call. The previous token's placeholder switches are passed as
 * the call's quoted argument, and the result is appended. The parser is built once with the
 * session and request as extra parameters.
 */
package de.elvotec.liveserver.placeholder;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;

import java.io.IOException;

@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $",revision="$Revision: 62455 $")
public class OtdsPlaceholder implements PlaceholderHandler {
	private final WebletSession session;
	private final DSWebletRequest request;
	
	private InlineFunctionParser inlineFunctionParser;

	/**
	 * @param session
	 * @param request
	 */
	public OtdsPlaceholder(WebletSession session, DSWebletRequest request) {
		this.session = session;
		this.request = request;
	}

	@Override
	public void append(PlaceholderTokenController controller, Appendable appendable, StringPartToken previousToken) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (PlaceholderUtils.readPlaceholderPattern(controller, appendable, sb, "#RDE-OTDS:")) {
			if (inlineFunctionParser == null) {
				inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(new FunctionInlineFunctionDatas(controller.getParameterHandlers(), session, request));
			}
			// The switches are inserted verbatim between single quotes, so switches abc give
			// handleOtds('abc'). previousToken must not be null here, or this line throws a
			// NullPointerException.
			String result = inlineFunctionParser.handleFunctions(sb.toString(), "handleOtds('"+ previousToken.getPlaceHolderSwitches() + "')");
			appendable.append(result);				
		}
	}

	@Override
	public void append(PlaceholderTokenController controller, Appendable appendable, String parameter) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
