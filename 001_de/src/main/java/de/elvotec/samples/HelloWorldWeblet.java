package de.elvotec.samples;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.api.web.weblet.WebletAdapter;
import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(name="$Name: 11.0.0.329_201201102318 $", revision = "$Revision: 1.7 $")
public final class HelloWorldWeblet extends WebletAdapter {

  /**
   * Returns the same greeting on two paths: as a module result string when called internally, or
   * as an HTML page when called directly.
   */
  public final void handleRequest(final CoaSession session,
      final WebletRequest request,
      final WebletResponse response) throws Exception {

    String text = "RedDot LiveServer Sample HelloWorldWeblet says: Hello World!";
    String caller = request.getParameter("rdeInternalCaller");
    // Only the exact caller value "#RDE-WEB:" selects the module-result path; a missing or
    // different parameter falls through to the HTML page.
    if ("#RDE-WEB:".equals(caller)) {
      /**
       * The weblet has been called internally by a web module,
       * so the text is handed back as the module result.
       */
      response.setWebModuleResultString(text);
    }
    else {
      /**
       * If the weblet is called directly, e.g.
       * 
       * http://[live server]:[rde port]/[rde webdir]/[rde session ID]/[rde char set]/helloworld.wbl
       * 
       * we want to display it as web page.
       */
      response.getHttpServletResponse().setStatus(200);
      response.printString(text, false, "text/html");
    }
  }
}
