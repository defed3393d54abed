/*
 * Expands "#RDE-REPORTING:" placeholders by handing the pattern to the reporting connector. The
 * mode is the text after the last dot, either "browser" or "acknowledge". A session attribute
 * counts how often browser data was sent, and after ten sends browser mode yields an empty string.
 * Any malformed pattern is echoed back unchanged.
 */
package de.elvotec.liveserver.placeholder;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.report.ReportConnectorHelper;

import java.io.IOException;
import java.util.zip.DataFormatException;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ReportPlaceholder implements PlaceholderHandler {

  private Session session;
  private WebletRequest request;

  public ReportPlaceholder(Session session, WebletRequest request) {
    this.session = session;
    this.request = request;
  }

  @Override
  public void append(PlaceholderTokenController controller, Appendable out, StringPartToken stringPartToken) throws IOException {
    StringBuilder patternValue = new StringBuilder();
    // Only a pattern that the helper reports as found is expanded; otherwise nothing is appended
    // here.
    boolean pattern = PlaceholderUtils.readPlaceholderPattern(controller, out, patternValue, "#RDE-REPORTING:");
    if(pattern) {
      out.append(getReportingPart(patternValue.toString()));
    }
  }

  @Override
  public void append(PlaceholderTokenController controller, Appendable out, String placeholderSwitches) throws IOException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Any DataFormatException, whether from parsing here or from the connector calls, turns into the
   * echoed form "#RDE-REPORTING:" + pattern + "/#".
   */
  private String getReportingPart(String patternValue) {
    ReportConnectorHelper reportConnectorHelper = ReportConnectorHelper.getInstance();
    String ret;
    try {
      int lastPoint = patternValue.lastIndexOf('.');
      // A missing dot or a trailing dot leaves no mode, so "abc" and "abc." both count as
      // malformed.
      if(lastPoint == -1 || lastPoint == patternValue.length() - 1) {
        throw new DataFormatException();
      }
      String mode = patternValue.substring(lastPoint + 1);
      // The counter is checked and stored in the session before the mode is known, so an
      // acknowledge call also initialises or caps it.
      Integer browserDataAttempts = checkBrowserDataAttempts();
      if("browser".equals(mode)) {
        ret = doReportModeBrowser(patternValue, reportConnectorHelper, browserDataAttempts);
      } else if("acknowledge".equals(mode)) {
        ret = doReportingModeAcknowledge(patternValue, reportConnectorHelper);
      } else {
        throw new DataFormatException();
      }
    } catch(DataFormatException e) { 
      ret = "#RDE-REPORTING:" + patternValue + "/#";
    }
    return ret;
  }

  private String doReportModeBrowser(String patternValue, ReportConnectorHelper reportConnectorHelper, Integer browserDataAttempts) throws DataFormatException {
    String ret = "";
    // At -1 the cap is reached and an empty string is returned without calling the connector. For
    // example, a stored 9 calls the connector and stores 10, and the next check turns 10 into -1.
    if(browserDataAttempts != -1) {
      ret = reportConnectorHelper.handleReplacementModeBrowser(session, request, patternValue);
      browserDataAttempts++;
      session.setAttribute("rdeReport-browserDataSent", browserDataAttempts);
    }
    return ret;
  }

  private String doReportingModeAcknowledge(String patternValue, ReportConnectorHelper reportConnectorHelper) throws DataFormatException {
    String ret;
    ret = reportConnectorHelper.handleReplaceModeAcknowledge(session, request, patternValue);
    return ret;
  }

  private Integer checkBrowserDataAttempts() {
    Integer browserDataAttempts = (Integer) session.getAttribute("rdeReport-browserDataSent");
    if(browserDataAttempts == null) {
      browserDataAttempts = 0;
    } else if(browserDataAttempts >= 10) {
      browserDataAttempts = -1;
    }
    session.setAttribute("rdeReport-browserDataSent", browserDataAttempts);
    return browserDataAttempts;
  }

}
