/*
 * Expands #RDE-FUNCTION: placeholders. It reads the placeholder text, splits it into a function
 * part and an argument, and appends whatever the inline function parser returns. The parser is
 * built on the first matched placeholder from the controller's parameter handlers plus this
 * session and request, then reused for later placeholders on the same instance. The String-based
 * append is not supported and throws.
 */
package de.elvotec.liveserver.placeholder;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.IOException;

@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $",revision="$Revision: 62247 $")
public class FunctionPlaceholder implements PlaceholderHandler {
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.INLINE_NOTATION);
	
	private InlineFunctionParser inlineFunctionParser;
	private WebletSession session;
	private DSWebletRequest request;

	/**
	 * @param session
	 * @param request
	 */
	public FunctionPlaceholder(WebletSession session, DSWebletRequest request) {
		this.session = session;
		this.request = request;
	}

	/* (non-Javadoc)
	 * @see de.elvotec.liveserver.placeholder.PlaceholderHandler#append(de.elvotec.liveserver.placeholder.PlaceholderTokenController, java.lang.Appendable, de.elvotec.liveserver.placeholder.StringPartToken)
	 */
	@Override
	public void append(PlaceholderTokenController controller, Appendable appendable, StringPartToken previousToken) throws IOException {
		// read placeholder
		StringBuilder sb = new StringBuilder();
		if (PlaceholderUtils.readPlaceholderPattern(controller, appendable, sb, "#RDE-FUNCTION:")) {
			// Because creation is lazy, the parser keeps the parameter handlers of the first
			// controller seen. Later controllers passed to this instance do not replace them.
			if (inlineFunctionParser == null) {
				inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(new FunctionInlineFunctionDatas(controller.getParameterHandlers(), session, request));
			}
			String result = execute(sb.toString());
			appendable.append(result);				
		}
	}

	/* (non-Javadoc)
	 * @see de.elvotec.liveserver.placeholder.PlaceholderHandler#append(de.elvotec.liveserver.placeholder.PlaceholderTokenController, java.lang.Appendable, java.lang.String)
	 */
	@Override
	public void append(PlaceholderTokenController controller, Appendable appendable, String parameter) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * search function name and execute<br>
	 * 
	 * @param patternValue
	 * @return result string
	 */
	private String execute(String patternValue) {
		String result = null;
		// parseFunction scans from position 0. A negative result means no function was found,
		// otherwise it marks the end of the function part. The argument begins after the first
		// colon at or after that end: if the result is 4 for f(x):abc, functions is f(x) and
		// argument is abc.
		int index = inlineFunctionParser.parseFunction(0, patternValue);
		if (index > -1) {
			String functions = patternValue.substring(0, index);
			index = patternValue.indexOf(':', index);
			if (index > -1) {
				String argument = patternValue.substring(index + 1);
				result = inlineFunctionParser.handleFunctions(argument, functions);
			}
		}
		else
			if (logger.isInfoEnabled())
				logger.warn("no function name found:" + patternValue);
		// result stays null when no function is found or no colon follows it. That null is then
		// passed to Appendable.append, which by the Appendable contract appends the text null.
		return result;
	}
}
