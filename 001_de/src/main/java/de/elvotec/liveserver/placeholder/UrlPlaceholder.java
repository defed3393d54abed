/*
 * Expands "#RDE-URL:" placeholders into URLs. A prepared placeholder from the optional
 * UrlPlaceholderController is tried first. If it is absent or yields null, the pattern is
 * evaluated by an inline-function parser using the token's placeholder switches.
 */
package de.elvotec.liveserver.placeholder;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;

import java.io.IOException;

@RevisionInfo(revision = "$Revision: 64554 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UrlPlaceholder implements PlaceholderHandler {

  private final WebletSession session;
  private final DSWebletRequest request;
  /**
   * Built lazily on the first matched pattern and then reused, so it is bound to the parameter
   * handlers of that first controller.
   */
  private InlineFunctionParser inlineFunctionParser;
  private final UrlPlaceholderController urlPlaceholderController;

  public UrlPlaceholder(WebletSession session, DSWebletRequest request, UrlPlaceholderController urlPlaceholderController) {
    this.session = session;
    this.request = request;
    // The controller may be null, in which case the prepared-placeholder path below is skipped.
    this.urlPlaceholderController = urlPlaceholderController;
  }

  @Override
  public void append(PlaceholderTokenController controller, Appendable out, StringPartToken stringPartToken) throws IOException {
    StringBuilder patternValue = new StringBuilder();
    boolean pattern = PlaceholderUtils.readPlaceholderPattern(controller, out, patternValue, "#RDE-URL:");
    if(pattern) {
      if(inlineFunctionParser == null) {
        inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(new FunctionInlineFunctionDatas(controller.getParameterHandlers(), session, request));
      }
      String value = null;
      if(urlPlaceholderController != null) {
        PreparedUrlPlaceholder preparedUrlPlaceholder = urlPlaceholderController.get(patternValue.toString(), stringPartToken.getPlaceHolderSwitches(), session, request);
        if(preparedUrlPlaceholder != null) {
          value = preparedUrlPlaceholder.getContent(session, request);
        }
      }
      // This also covers a controller that returns no prepared placeholder or null content.
      if(value == null) {
        // The switches are embedded as a quoted argument, so switches "abs" produce the expression
        // handleUrl('abs').
        value = inlineFunctionParser.handleFunctions(patternValue.toString(), "handleUrl('" + stringPartToken.getPlaceHolderSwitches() + "')");
      }
      out.append(value);
    }
  }

  @Override
  public void append(PlaceholderTokenController controller, Appendable out, String placeholderSwitches) throws IOException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

}
