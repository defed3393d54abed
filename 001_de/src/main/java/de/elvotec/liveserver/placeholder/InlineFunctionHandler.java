/*
 * Serves inline function tokens. The token-based append copies the controller's output up to the
 * placeholder end break unchanged. The String-based append collects that same text, applies the
 * given inline function expression to it, and appends the parser's result. The parser is built
 * lazily from the first controller's parameter handlers and kept.
 */
package de.elvotec.liveserver.placeholder;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.inlinefunction.DefaultInlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;

import java.io.IOException;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class InlineFunctionHandler implements PlaceholderHandler {
	private InlineFunctionParser inlineFunctionParser;

	@Override
	public void append(PlaceholderTokenController controller, Appendable appendable, StringPartToken previousToken)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		controller.append(sb, PlaceholderConstants.PLACEHOLDERENDBREAK);
		appendable.append(sb);
	}

	@Override
	public void append(PlaceholderTokenController controller, Appendable appendable, String inlineFunction)
			throws IOException {
		if (inlineFunctionParser == null) {
			inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(new DefaultInlineFunctionDatas(
					controller.getParameterHandlers()));
		}
		StringBuilder sb = new StringBuilder();
		controller.append(sb, PlaceholderConstants.PLACEHOLDERENDBREAK);
		// The collected text is the input, and inlineFunction names the functions applied to it.
		String result = inlineFunctionParser.handleFunctions(sb.toString(), inlineFunction);
		appendable.append(result);
	}

}
