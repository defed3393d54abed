package de.elvotec.liveserver.parameterhandler.context;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.RegExHelper;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.rendering.drp.ContextDynamentCommitTransferModeDepedency;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

@RevisionInfo(revision = "$Revision: 65647 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ParameterHandlerContextUtils {

    /**
     * Set once by config() and shared by every caller; enterContext fails with a
     * NullPointerException if config() has not run first.
     */
    private static ParameterHandlerContextManager parameterHandlerContextManager;

    private ParameterHandlerContextUtils() {
    }

    /**
     * Use discovery to find service, which is needed.
     *
     * @param context discovery
     */
    public static void config(ServiceConfigContext context) {
        parameterHandlerContextManager = context.getService(ParameterHandlerContextManager.class);
    }

    /**
     * Switch all request and session parameter handlers to context handlers
     * and returns a ContextBlockBean object to remember the old handlers for a call of the exitContext-function.
     * <p/>
     * The exitContext function restores the old parameter contexts.
     *
     * @param session
     * @param scopes               attribute scope list
     * @param contextInstanceKey
     * @param webletRequestHandler request parameter handler
     * @param sessionValuesHandler session parameter handler
     * @return old parameter contexts
     */
    public static ContextBlockBean enterContext(Session session, Collection<AttributeConstants.Source> scopes,
                                                ParameterHandlerContextKey contextInstanceKey,
                                                WrappedParameterHandler webletRequestHandler,
                                                WrappedParameterHandler sessionValuesHandler) {
        // The bean is built before either handler is replaced, so it captures the handlers that
        // were active on entry; exitContext puts exactly these back.
        ContextBlockBean result = new ContextBlockBean(webletRequestHandler, sessionValuesHandler);

        // A null scope list means all scopes, so both request and session are switched.
        if (scopes == null || scopes.contains(AttributeConstants.Source.REQUEST)) {
            // replace the current request parameter handler by a request context handler
            ParameterHandler requestPermanentData = parameterHandlerContextManager.get(session, contextInstanceKey, NameBean.REQUEST_BEAN);

            // The new context handler wraps the handler that was active on entry as its parent, so
            // nested contexts form a chain back to the outer one.
            ContextParameterHandler requestContextParameterHandler = new ContextParameterHandler(contextInstanceKey,
                    result.previousRequestParameterHandler, requestPermanentData);

            webletRequestHandler.setParameterHandler(requestContextParameterHandler);
        }

        if (scopes == null || scopes.contains(AttributeConstants.Source.SESSION)) {
            // replace the current session parameter handler by a session context handler
            ParameterHandler sessionPermanentData = parameterHandlerContextManager.get(session, contextInstanceKey, NameBean.SESSION_BEAN);
            ContextParameterHandler sessionContextParameterHandler = new ContextParameterHandler(contextInstanceKey,
                    result.previousSessionParameterHandler, sessionPermanentData);
            sessionValuesHandler.setParameterHandler(sessionContextParameterHandler);
        }

        return result;
    }

    /**
     * Restores the old parameter contexts from a ContextBlockBean which has bee returned by enterContext()
     *
     * @param scopes   attribute scope list
     * @param contextBlockBean old parameter contexts
     */
    public static void exitContext(Collection<AttributeConstants.Source> scopes, ContextBlockBean contextBlockBean) {
        // Exit restores session before request, the reverse of entry order. Pass the same scopes
        // given to enterContext, or a handler stays switched or gets reset needlessly.
        if (scopes == null || scopes.contains(AttributeConstants.Source.SESSION)) {
            contextBlockBean.sessionThreadParameterHandler.setParameterHandler(contextBlockBean.previousSessionParameterHandler);
        }
        if (scopes == null || scopes.contains(AttributeConstants.Source.REQUEST)) {
            contextBlockBean.webletRequestParameterHandler.setParameterHandler(contextBlockBean.previousRequestParameterHandler);
        }
    }


    /**
     * Transforms the scope string to a collection with attribute scopes.
     *
     * @param contextScopeValue attribute scope names separated by ';'.
     * @return collection with attribute scope enums.
     */
    public static Collection<AttributeConstants.Source> getContextScopeList(String contextScopeValue) {
        // A set, so a scope named twice such as "REQUEST;REQUEST" appears once.
        Collection<AttributeConstants.Source> result = new HashSet<AttributeConstants.Source>();

        // Empty tokens are skipped by the tokenizer, so "REQUEST;;SESSION" yields two scopes. An
        // empty string gives an empty collection, which switches no scope, unlike null.
        StringTokenizer stringTokenizer = new StringTokenizer(contextScopeValue, ";");
        while (stringTokenizer.hasMoreTokens()) {
            AttributeConstants.Source source = EnumHelper.valueOf(AttributeConstants.Source.class, stringTokenizer.nextToken(),
                    AttributeConstants.Source.UNSPECIFIED);
            // Names that do not resolve come back as UNSPECIFIED and are dropped rather than
            // rejected.
            if (source != AttributeConstants.Source.UNSPECIFIED) {
                result.add(source);
            }
        }

        return result;
    }

    /**
     * Bean which is used to save the old Parameterhandler contexts while the output in a changed context is created.
     */
    public static class ContextBlockBean {

        private WrappedParameterHandler webletRequestParameterHandler;
        private WrappedParameterHandler sessionThreadParameterHandler;

        private ParameterHandler previousRequestParameterHandler;
        private ParameterHandler previousSessionParameterHandler;

        /**
         * Extracts current handlers before replacing them with context handlers.
         *
         * @param webletRequestParameterHandler
         * @param sessionValuesParameterHandler
         */
        public ContextBlockBean(WrappedParameterHandler webletRequestParameterHandler, WrappedParameterHandler sessionValuesParameterHandler) {
            this.webletRequestParameterHandler = webletRequestParameterHandler;
            this.sessionThreadParameterHandler = sessionValuesParameterHandler;

            // Read at construction time; creating the bean after a wrapper has been switched would
            // record the context handler instead of the original.
            previousRequestParameterHandler = webletRequestParameterHandler.getParameterHandler();
            previousSessionParameterHandler = sessionValuesParameterHandler.getParameterHandler();
        }
    }

    /**
     * Copy values from parent or local scope to local or parent scope.
     *
     * @param attributeNameBeans attributes should be copied
     * @param contextParameterHandler context parameter handler which is wrapper around parent and local scope
     * @param isTransfer wheter or not the parameter handler should be transfered
     */
    public static void copy(List<ContextDynamentCommitTransferModeDepedency.AttributeNameBean> attributeNameBeans, ContextParameterHandler contextParameterHandler, boolean isTransfer) {
        ParameterHandler source;
        ParameterHandler destination;
        // Transfer pulls values from the parent into the transient local scope; otherwise the
        // transient values are committed to the permanent store.
        if (isTransfer) {
            source = contextParameterHandler.getParentParameterHandler();
            destination = contextParameterHandler.getTransientParameterHandler().getProxyParameters();
        }
        else {
            source = contextParameterHandler.getTransientParameterHandler().getProxyParameters();
            destination = contextParameterHandler.getPermanentParameterHandler();
        }

        copy(attributeNameBeans, source, destination);
    }

    /**
     * Copy attributes from source parameterhandler to destination parameterhandler.
     *
     * @param attributeNameBeans attributes should be copied
     * @param source source scope
     * @param destination destination scope
     */
    public static void copy(List<ContextDynamentCommitTransferModeDepedency.AttributeNameBean> attributeNameBeans, ParameterHandler source, ParameterHandler destination) {
        // Nothing to select, so the source is not iterated at all.
        if (attributeNameBeans.isEmpty()) {
            return;
        }
        // Glob patterns, for example "user.*", are used for INCLUDE and EXCLUDE.
        RegExHelper regExHelper = new RegExHelper(RegExHelper.Type.GLOB, false);

        Set<String> attributeNames = new HashSet<String>();

        // Entries apply in list order: an EXCLUDE removes only names gathered before it, and a
        // later INCLUDE or NAME can add them back.
        for(ContextDynamentCommitTransferModeDepedency.AttributeNameBean attributeNameBean : attributeNameBeans) {
            switch (attributeNameBean.getOperation()) {
                // A plain name is taken as given even when the source has no such attribute.
                case NAME: {
                    //add to set
                    attributeNames.add(attributeNameBean.getName());
                    break;
                }
                case INCLUDE: {
                    Iterator<String> iterator = source.iterator();
                    while (iterator.hasNext()) {
                        String attribute = iterator.next();
                        if (regExHelper.match(attributeNameBean.getName(), attribute, false)) {
                            attributeNames.add(attribute);
                        }
                    }
                    break;
                }
                case EXCLUDE: {
                    Iterator<String> iterator = source.iterator();
                    while (iterator.hasNext()) {
                        String attribute = iterator.next();
                        if (regExHelper.match(attributeNameBean.getName(), attribute, false)) {
                            attributeNames.remove(attribute);
                        }
                    }
                    break;
                }
            }
        }

        // Each selected attribute overwrites the destination with the full value array from the
        // source.
        for (String attribute : attributeNames) {
            String[] values = source.getParameterValues(attribute);
            destination.setParameter(attribute, values);
        }
    }

}
