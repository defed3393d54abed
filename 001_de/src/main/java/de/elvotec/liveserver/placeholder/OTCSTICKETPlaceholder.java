/*
 * Expands #RDE-OTCSTICKET: placeholders by looking up an HttpService under the placeholder text as
 * its name and appending the ticket string that service returns. The service store is fetched from
 * Startup's discovery singleton for each matched placeholder. Both the lookup and the ticket call
 * receive the session and a shared FunctionInlineFunctionDatas. The String-based append is not
 * supported.
 */
package de.elvotec.liveserver.placeholder;

import com.weldero.deliveryserver.http.service.api.HttpService;
import com.weldero.deliveryserver.http.service.api.HttpServiceStore;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;

import java.io.IOException;

/**
 * $Revision: 65568 $
 * $Name: 16.0.0.687_201612052302 $
 */
@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class OTCSTICKETPlaceholder implements PlaceholderHandler {
    private final WebletSession session;
    private final DSWebletRequest request;

    /**
     * Created on the first matched placeholder and reused afterwards, so its parameter handlers
     * come from the first controller seen.
     */
    private FunctionInlineFunctionDatas functionInlineFunctionDatas;

    public OTCSTICKETPlaceholder(WebletSession session, DSWebletRequest request) {
        this.session = session;
        this.request = request;
    }

    @Override
    public void append(PlaceholderTokenController controller, Appendable appendable, StringPartToken previousToken) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (PlaceholderUtils.readPlaceholderPattern(controller, appendable, sb, "#RDE-OTCSTICKET:")) {
            if (functionInlineFunctionDatas == null) {
                functionInlineFunctionDatas = new FunctionInlineFunctionDatas(controller.getParameterHandlers(), session, request);
            }
            String name = sb.toString();
            HttpServiceStore httpServiceStore = Startup.getDiscoverSingleton().get(HttpServiceStore.class);
            // The placeholder body is used as the service name, e.g. #RDE-OTCSTICKET:abc looks up
            // abc.
            HttpService httpService = httpServiceStore.get(session, functionInlineFunctionDatas, name);
            // When no service matches the name, this handler appends no ticket for the
            // placeholder.
            if (httpService != null) {
                String result = httpService.getOTCSTicket(session, functionInlineFunctionDatas);
                appendable.append(result);
            }
        }
    }

    @Override
    public void append(PlaceholderTokenController controller, Appendable appendable, String parameter) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
