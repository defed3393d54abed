package de.elvotec.samples;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.api.web.weblet.WebletAdapter;
import de.elvotec.common.revision.RevisionInfo;

import java.util.Enumeration;

/**
 * Weblet that lists the parameters of the received request as an HTML table.
 */
@RevisionInfo(name="$Name: 11.0.0.329_201201102318 $", revision = "$Revision: 1.6 $")
public final class DemoWebletRequest extends WebletAdapter {

  /**
   * Writes every request parameter as one table row, with all values of a parameter joined by "; "
   * in a single cell; names and values are HTML-escaped before output.
   */
  public void handleRequest(
      final CoaSession session,
      final WebletRequest request,
      final WebletResponse response) throws Exception {

    // Generate a table of the received parameters that are available in the WebletRequest:
    final StringBuffer sb = new StringBuffer("<HTML>\n<BODY>\n");

    sb.append("<H1>" + this.getClass().getName() + "</H1>\n");
    sb.append(" <H2>Parameters given within the WebletRequest:</H2>\n");
    sb.append(" <TABLE BORDER=\"2\">\n");
    sb.append(" <TH>Key</TH><TH>Value</TH>\n");

    // Iterates the enumeration by hand, so the loop has no update clause; each pass consumes
    // exactly one parameter name.
    for (Enumeration keyEnum = request.getParameterNames(); keyEnum.hasMoreElements();) { // Iterate over parameter names
      String paramName = (String) keyEnum.nextElement();
      String values[] = request.getParameterValues(paramName);
         // Get values for each parameter name
      StringBuffer valueList = new StringBuffer(escapeHtml(values[0]));
      for (int i = 1; i < values.length; i++) {
         valueList.append("; ");
         valueList.append(escapeHtml(values[i]));
      }
      sb.append("<TR><TD>");
      sb.append(escapeHtml(paramName));
      sb.append("</TD>");
      sb.append("<TD>");
      sb.append(valueList);
      sb.append("</TD></TR>\n");
    }

    sb.append("</TABLE>\n");
    sb.append("</BODY>\n</HTML>\n");

    // The status is set on the underlying servlet response before the body is printed.
    response.getHttpServletResponse().setStatus(200);
    response.printString(sb.toString(), false, "text/html");
  }

  /**
   * Returns null for null input; otherwise it replaces the five characters that are significant in
   * HTML text and attribute values with their entities. For example, a<"b" becomes
   * a&lt;&quot;b&quot;.
   */
  private static String escapeHtml(final String text) {
    if (text == null) {
      return null;
    }
    final StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      final char c = text.charAt(i);
      switch (c) {
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '&': out.append("&amp;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
}
