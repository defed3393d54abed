/*
 * Builds inline-function parsers that resolve placeholder expressions in connector text using
 * server and session values. config must run before any parser is built, because
 * createInlineFunctionParser reads the stored ServerInfo for the context root, servlet mapping,
 * prefixes and HTTP/HTTPS ports. Those values and the connector alias go into a map-backed
 * parameter context, which is combined with the session into a ContextData for
 * InlineFunctionUtils. WebServiceConnectorData keeps one parser per connector, while
 * replacePlaceHolders builds a new one on every call.
 */
package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.parameterhandler.data.ContextData;
import de.elvotec.util.discovery.ServiceConfigContext;

@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebServiceConnectorHelper {
    /**
     * Shared by every caller of this class and null until config has been called.
     */
    private static ServerInfo serverInfo;

    public static void config(ServiceConfigContext context) {
        serverInfo = context.getService(ServerInfo.class);
    }

    public static InlineFunctionParser createInlineFunctionParser(Session session, String alias) {
        ParameterHandler contextHandler = new MapParameterHandler();
        contextHandler.setParameter("contextRoot", serverInfo.getContextRoot());
        contextHandler.setParameter("servletMapping", serverInfo.getRdeServletMapping());
        contextHandler.setParameter("prefix", serverInfo.getRdePrefix());
        contextHandler.setParameter("absolutePrefix", serverInfo.getRdeAbsolutePrefix());
        // Lets inline expressions refer to the alias of the connector being resolved.
        contextHandler.setParameter("alias", alias);
        // httpport / httpsport
        contextHandler.setParameter("httpport", serverInfo.getHttpPort());
        contextHandler.setParameter("httpsport", serverInfo.getHttpsPort());
        return InlineFunctionUtils.createInlineFunctionParser(new ContextData(new BasicInlineFunctionParserDatas(session), contextHandler));
    }

    /**
     * Replace the inline functions in the given text and return the resulting text.
     *
     * @param session  the session
     * @param alias    from WS-Connector
     * @param text     with inline functions
     * @return the resulting text after replacing all inline functions with actual values
     */
    public static String replacePlaceHolders(Session session, String alias, String text) {
        // The fresh parser reads the server settings at the time of the call rather than reusing
        // an earlier context.
        InlineFunctionParser parser = createInlineFunctionParser(session, alias);
        String result = parser.replaceInlineExpression(text);
        return result;
    }


}
