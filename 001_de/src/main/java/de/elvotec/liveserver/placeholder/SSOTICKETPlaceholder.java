/*
 * Replaces "#RDE-SSOTICKET:" placeholders with a ticket from an HTTP service. The pattern text is
 * treated as a service number and looked up in the discovered HttpServiceStore together with the
 * session and inline-function data. When no service matches, nothing is appended.
 */
package de.elvotec.liveserver.placeholder;

import com.weldero.deliveryserver.http.service.api.HttpService;
import com.weldero.deliveryserver.http.service.api.HttpServiceStore;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;

import java.io.IOException;

@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SSOTICKETPlaceholder implements PlaceholderHandler {

  private final WebletSession session;
  private final DSWebletRequest request;
  /**
   * Created on the first matched pattern and reused afterwards, so it keeps the parameter handlers
   * of the controller from that first call.
   */
  private FunctionInlineFunctionDatas functionInlineFunctionDatas;

  public SSOTICKETPlaceholder(WebletSession session, DSWebletRequest request) {
    this.session = session;
    this.request = request;
  }

  @Override
  public void append(PlaceholderTokenController controller, Appendable out, StringPartToken stringPartToken) throws IOException {
    StringBuilder patternValue = new StringBuilder();
    boolean pattern = PlaceholderUtils.readPlaceholderPattern(controller, out, patternValue, "#RDE-SSOTICKET:");
    if(pattern) {
      if(functionInlineFunctionDatas == null) {
        functionInlineFunctionDatas = new FunctionInlineFunctionDatas(controller.getParameterHandlers(), session, request);
      }

      String serviceNr = patternValue.toString();
      // The store is fetched from the discovery singleton on every expansion rather than cached.
      HttpServiceStore httpServiceStore = (Startup.getDiscoverSingleton()).get(HttpServiceStore.class);
      HttpService httpService = httpServiceStore.get(session, functionInlineFunctionDatas, serviceNr);
      // When no service is found for that number, the placeholder produces no output at all.
      if(httpService != null) {
        String value = httpService.getOTDSTicket(session);
        out.append(value);
      }
    }
  }

  @Override
  public void append(PlaceholderTokenController controller, Appendable out, String placeholderSwitches) throws IOException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

}
