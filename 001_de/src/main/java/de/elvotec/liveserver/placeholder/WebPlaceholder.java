/*
 * Replaces "#RDE-WEB:" placeholders with the output of an internally called weblet. The
 * constructor builds a dedicated DSWebletResponse bound to the session. executeWeblet splits the
 * pattern into alias and query string, marks the request as an internal call, and returns the
 * response's module result string.
 */
package de.elvotec.liveserver.placeholder;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletResponseUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.IOException;

@RevisionInfo(revision = "$Revision: 61930 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebPlaceholder implements PlaceholderHandler {

  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.EXCHANGE_REQUEST);

  private final Session session;
  private final WebletRequest webletRequest;
  private final DSWebletResponse webletResponse;

  public WebPlaceholder(WebletSession session, DSWebletRequest webletRequest, DSWebletResponse webletResponse) {
    this.session = session;
    this.webletRequest = webletRequest;
    // A separate response object is built from the underlying servlet response, so the weblet's
    // result can be read back from it with getWebModuleResultString.
    DSWebletResponse webletO5Response = WebletResponseUtils.newInstance(webletResponse.getHttpServletResponse(), webletRequest);
    webletO5Response.setSession(session);
    this.webletResponse = webletO5Response;
  }

  @Override
  public void append(PlaceholderTokenController controller, Appendable out, StringPartToken stringPartToken) throws IOException {
    StringBuilder patternValue = new StringBuilder();
    boolean pattern = PlaceholderUtils.readPlaceholderPattern(controller, out, patternValue, "#RDE-WEB:");
    if(pattern) {
      out.append(executeWeblet(patternValue.toString()));
    }
  }

  @Override
  public void append(PlaceholderTokenController controller, Appendable out, String placeholderSwitches) throws IOException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   *
   * @param patternValue identifier of the weblet
   * @return content for this call, null is returned in case of an error
   */
  private String executeWeblet(String patternValue) {
    String result = null;
    // The alias is everything before "/$$", and the query is everything after "??" with each
    // further "?" turned into "&". For example, "news/$$x??a=1?b=2" gives alias "news" and query
    // "a=1&b=2".
    int patIndex = patternValue.indexOf("/$$");
    String webletAlias = patternValue.substring(0, patIndex);
    // Always passed as an empty remainder to callWeblet.
    String queryRemainder = "";
    patIndex = patternValue.indexOf("??");
    String queryString = patternValue.substring(patIndex + 2);
    queryString = BasicStringTool.replace(queryString, "?", "&");
    try {
      // The caller marker is set only for the duration of the call, and the previous values
      // returned by setParameter are put back afterwards.
      String[] oldCaller = webletRequest.setParameter("rdeInternalCaller", "#RDE-WEB:");
      WebletResponseUtils.callWeblet(session, webletRequest, webletResponse, webletAlias, queryRemainder, null, queryString, 0);
      webletRequest.setParameter("rdeInternalCaller", oldCaller);
      result = webletResponse.getWebModuleResultString();
    } catch(Exception ex) {
      // Failures are only logged at info level, so the placeholder expands to whatever null
      // produces in the output.
      logger.info("cannot replace WEB-Module by calling weblet (alias={})", ex, webletAlias);
    }
    return result;
  }

}
