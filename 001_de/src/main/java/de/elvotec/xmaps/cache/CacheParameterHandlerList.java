package de.elvotec.xmaps.cache;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.idea.util.ParameterHandlerFactory;
import de.elvotec.idea.util.ProxyParameterHandler;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerList;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextKey;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextManager;

import java.util.HashMap;
import java.util.Map;

/**
 * collect parameter handlers for reuse
 * <ul>
 * <li>content parameter handler</li>
 * <li>parameterhandlers based on ParameterHandlerContext</li>
 * </ul>
 */
@RevisionInfo(revision = "$Revision: 61934 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CacheParameterHandlerList extends ParameterHandlerList {

    /** List of the content parameter handlers. */
    private final Map<String, ParameterHandler> contentParameterHandlers;

    /** List of parameter handlers context handlers. */
    private final Map<ParameterHandlerContextKey, ParameterHandlerList> parameterHandlerContextHandlers;

    /** The session to initialize the parameter handlers. */
    private final Session session;

    /**
     * Creates a new instance. session may be <code>null</code>
     */
    public CacheParameterHandlerList(final Session session) {
        // The session is stored as given, and a null session is passed unchanged to every handler
        // factory call below.
        super();
        this.session = session;

        // content data -> parameter handler
        this.contentParameterHandlers = new HashMap<String, ParameterHandler>();
        // Context handlers get one sub-list per context key, so equal name beans under different
        // keys do not share a handler.
        this.parameterHandlerContextHandlers = new HashMap<ParameterHandlerContextKey, ParameterHandlerList>();
    }

    /** {@inheritDoc} */
    @Override
    public ParameterHandler get(final NameBean nameBean) {
        ParameterHandler result;
        // Content parameters are cached by their data string, so two name beans with equal data
        // share one handler whatever their other fields.
        if (nameBean.getSource() == AttributeConstants.Source.CONTENT) {
            // get ContentParameterHandler
            // 1. For Content-Parameters there are different ParameterHandlers
            // 2. To reuse the Content-ParameterHandler for the same data, try to find
            // it in the list of already existing ParameterHandlers
            final String key = nameBean.getData();
            result = contentParameterHandlers.get(key);

            if (result == null) {
                // Try to add new Parameter-Handler
                ParameterHandlerFactory factory = DSHelperProvider.get(ParameterHandlerFactory.class);

                // The handler is built with the session given at construction, not one tied to the
                // current request.
                ParameterHandler handler = factory.newLocalePolicyContentParameterHandler(session, nameBean, false);

                // Wrap the original ParameterHandler to allow reset
                result = new ProxyParameterHandler(handler);
                // Add to list for further use.
                contentParameterHandlers.put(key, result);
            }
        } else {
            // get DefaultParameterHandler: data, userGroup
            result = super.get(nameBean);
        }
        return result;
    }

    /**
     * Returns the parameter handler for the given context key and name bean, creating and caching it if needed.
     */
    public ParameterHandler get(final ParameterHandlerContextKey key, final NameBean nameBean) {
        // A new empty sub-list is stored before the lookup, so a key stays in the map even if
        // creating its handler throws.
        ParameterHandlerList list = this.parameterHandlerContextHandlers.get(key);
        if (list == null) {
            list = new ParameterHandlerList();
            this.parameterHandlerContextHandlers.put(key, list);
        }
        ParameterHandler result = list.get(nameBean);

        if (result == null) {

            // Only created when the sub-list has no handler yet; later calls with an equal name
            // bean get the cached proxy.
            ParameterHandler handler = ParameterHandlerContextManager.getInstance().get(session, key, nameBean);
            // Wrap the original ParameterHandler to allow reset
            result = new ProxyParameterHandler(handler);
            // Add to list for further use.
            list.set(result, nameBean);

        }
        return result;
    }

    /**
     * Reset all proxy parameter handler to eliminate the underlying ParameterHandler.
     *
     */
    public void reset() {
        // The handlers held in the inherited list and the proxies kept in the two maps are all
        // reset before the maps are cleared.
        for (ParameterHandler proxy : this) {
            if (proxy != null && proxy.getType() == ParameterHandlerConstants.ParameterHandlerType.PROXY) {
                ProxyParameterHandler proxyParameterHandler = (ProxyParameterHandler) proxy;
                proxyParameterHandler.reset();
            }
        }
        for (ParameterHandler proxy : contentParameterHandlers.values()) {
            resetProxy(proxy);
        }
        for (ParameterHandlerList list : parameterHandlerContextHandlers.values()) {
            for (ParameterHandler proxy : list) {
                resetProxy(proxy);
            }
        }

        // Clearing the maps makes the next lookups build fresh handlers instead of handing back
        // proxies whose target was reset.
        contentParameterHandlers.clear();
        parameterHandlerContextHandlers.clear();
    }

    private static void resetProxy(final ParameterHandler proxy) {
        if (proxy != null && proxy.getType() == ParameterHandlerConstants.ParameterHandlerType.PROXY) {
            ((ProxyParameterHandler) proxy).reset();
        }
    }

}
