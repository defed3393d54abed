/*
 * Resolves inline-function attribute values by choosing a parameter handler per NameBean and
 * delegating that choice to a ParameterHandlerBuilder picked by the constructor. The constructors
 * that take a session, content or map first chain to the no-argument one, which sets the dummy
 * builder, the factory and a fresh handler list, and then replace the builder. The two
 * constructors that take a ParameterHandlerList set the list and builder directly and leave the
 * factory unset. getParameterHandler caches each built handler in the list and reuses it while the
 * helper allows, so a builder is asked only on a miss. The getters read from that handler and fall
 * back to the default or an empty value.
 */
package de.elvotec.liveserver.inlinefunction;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.ValueContext;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.idea.util.BasicParameterHandlerHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerFactory;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerList;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * The functionality of this class is to provide {@link ParameterHandler} objects for {@link NameBean NameBeans} to resolve the values of inline functions.
 * <p/>
 * <code>SessionContentParameterHandlerBuilder</code> resolves REQUEST attributes from the passed request parameter handler,
 * CONTENT attributes without further info from the passed content, and all other attributes from the session.
 */
@RevisionInfo(revision = "$Revision: 65055 $", name = "$Name: 16.0.0.687_201612052302 $")
public class BasicInlineFunctionParserDatas implements InlineFunctionDatas {
    /**
     * Shared, stateless default builder that returns a new MapParameterHandler, made with no
     * arguments, for every NameBean.
     */
    private static final ParameterHandlerBuilder DUMMYBUILDER = new DummyBuilder();

    /**
     * Chooses the handler for a NameBean on a cache miss; most constructors replace the dummy set
     * by the no-argument constructor.
     */
    private ParameterHandlerBuilder builder;

    /**
     * Cache of handlers per NameBean, either supplied by the caller or created in the no-argument
     * constructor.
     */
    private ParameterHandlerList parameterHandlerList;
    /**
     * Set only by the no-argument constructor. The content constructors need it, which is why they
     * chain to this() first.
     */
    private ParameterHandlerFactory parameterHandlerFactory;

    public BasicInlineFunctionParserDatas(Session session) {
        // A plain Session is handled by the CoaSession constructor with no value context.
        this(session, (ValueContext) null);
    }

    public BasicInlineFunctionParserDatas(ParameterHandlerList parameterHandlerList) {
        // Uses the caller's list with the dummy builder, so a name with no reusable handler in
        // that list gets a new MapParameterHandler, which is then stored in the list.
        this(parameterHandlerList, DUMMYBUILDER);
    }

    public BasicInlineFunctionParserDatas(ParameterHandlerList parameterHandlerList, ParameterHandlerBuilder parameterHandlerBuilder) {
        builder = parameterHandlerBuilder;
        this.parameterHandlerList = parameterHandlerList;
    }

    public BasicInlineFunctionParserDatas(CoaSession session, ValueContext context) {
        // Chained first so the factory and the list exist; the dummy builder set there is then
        // replaced.
        this();
        builder = new SessionContextBuilder(session, context);
    }

    public BasicInlineFunctionParserDatas(CoaSession session, ValueContext context, WebletResponse response) {
        this();
        builder = new SessionContextResponseBuilder(session, context, response);
    }

    public BasicInlineFunctionParserDatas(Session session, ParameterHandler requestParameter) {
        this();
        builder = new SessionParameterHandlerBuilder(session, requestParameter);
    }

    public BasicInlineFunctionParserDatas(Session session, StandardContent content, Locale locale, LocalePolicy localePolicy,
            ParameterHandler requestParameter) {
        this(session, content, null, locale, localePolicy, requestParameter);
    }

    /**
     * Before the handler is built, missing inputs get defaults: a new StandardContent, the locale
     * policy derived from it, and the session locale. A content without a name is named "dummy".
     * An explicit projectId wins over the content's own project id.
     */
    public BasicInlineFunctionParserDatas(Session session, StandardContent content, String projectId, Locale locale, LocalePolicy localePolicy, ParameterHandler requestParameter) {
        this();
        if (content == null) {
            content = BAO.StandardContent().newStandardContent();
        }
        if (localePolicy == null) {
            localePolicy = BAO.StandardContent().getLocalePolicy(content, null, null);
        }

        if (locale == null) {
            locale = session.getLocale();
        }

        if (content.getName() == null) {
            content.setName("dummy");
        }

        // The content handler is created once here, and the builder returns that same instance for
        // every CONTENT name without extra info.
        builder = new SessionContentParameterHandlerBuilder(session, requestParameter, parameterHandlerFactory.newLocalePolicyContentParameterHandler(session,
                ((projectId != null) ? projectId : content.getDbIdent().getProjectId()), BAO.StandardContent().getIdentity(content), localePolicy, locale, false));
    }

    /**
     * Works like the content constructor but takes the ids directly, so no content object or
     * policy default is built; a null locale policy is passed on as it is.
     */
    public BasicInlineFunctionParserDatas(Session session, String projectId, String contentId, Locale locale, LocalePolicy localePolicy, ParameterHandler requestParameter) {
        this();
        if (locale == null) {
            locale = session.getLocale();
        }
        builder = new SessionContentParameterHandlerBuilder(session, requestParameter, parameterHandlerFactory.newLocalePolicyContentParameterHandler(session, projectId, contentId, localePolicy, locale, false));
    }

    /**
     * Only CONTEXT names read from the given map.
     */
    public BasicInlineFunctionParserDatas(Map<String, String[]> simpleContext) {
        this();
        builder = new SessionContextRequestHandlerBuilder(simpleContext);
    }

    /**
     * Base initialisation that the session, content and map constructors chain to; the factory is
     * looked up here, once per instance.
     */
    public BasicInlineFunctionParserDatas() {
        builder = DUMMYBUILDER; // dummy context
        parameterHandlerFactory = DSHelperProvider.get(ParameterHandlerFactory.class);
        parameterHandlerList = new ParameterHandlerList();
    }

    public Collection<Object> getAdditionalParameters() {
        return Collections.emptyList();
    }

    public boolean replaceSources(NameBean nameBean) {
        return true;
    }

    public boolean executeInlineFunctions(NameBean nameBean) {
        return true;
    }

    /**
     * The initial "" is always overwritten. A null handler or an empty value yields the default,
     * or "" when the default is null; for example, an empty value with default "x" returns "x".
     */
    public String getAttributeValue(NameBean nameBean, String defaultValue) {
        String result = "";
        ParameterHandler handler = getParameterHandler(nameBean);
        if (handler != null) {
            result = handler.getParameter(nameBean.getAttributeName());
        } else {
            result = null;
        }

        if (BasicStringTool.isEmptyString(result)) {
            if (defaultValue != null) {
                result = defaultValue;
            } else {
                result = "";
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public String[] getAttributeValues(NameBean nameBean, String defaultValue) {
        // Index -1 reads all values under the attribute name, and any other index reads the single
        // value at that position under the raw attribute name. An empty outcome gives a
        // one-element array with the default, or the empty array.
        String[] result = BasicPFS.EMPTYSTRINGARRAY;
        ParameterHandler handler = getParameterHandler(nameBean);

        if (handler != null) {
            if (nameBean.getIndex() == -1) {
                result = handler.getParameterValues(nameBean.getAttributeName());
            } else {
                String value = handler.getParameter(nameBean.getRawAttributeName(), nameBean.getIndex());
                if (value != null) {
                    result = new String[] { value };
                }
            }
        } else {
            result = null; // unknown source
        }

        if (BasicStringTool.isStringArrayEmpty(result)) {
            if (defaultValue != null) {
                result = new String[] { defaultValue };
            } else {
                result = BasicPFS.EMPTYSTRINGARRAY;
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("BasicInlineFunctionParserDatas:");
        sb.append("builder=").append(builder).append(';');
        sb.append("parameterHandlerList=").append(parameterHandlerList).append(';');
        return sb.toString();
    }

    /**
     * Gets parameter handler matching {@link NameBean}.
     *
     * @param nameInfo the name info
     * @return the parameter handler or null if this instance cannot resolve
     */
    public ParameterHandler getParameterHandler(NameBean nameInfo) {
        // A handler is built only when none is cached or the helper rules out the cached one for
        // this NameBean. The result, even a null from a builder such as PlaceboBuilder2, is stored
        // in the list, and the getters treat a null handler as an unknown source.
        ParameterHandler result = parameterHandlerList.get(nameInfo);
        if (result == null || !BasicParameterHandlerHelper.canReUsed(nameInfo, result)) {
            result = builder.createParameterHandler(nameInfo);
            parameterHandlerList.set(result, nameInfo);
        }
        return result;
    }

    /**
     * The Interface ParameterHandlerBuilder.
     */
    public interface ParameterHandlerBuilder {
        /**
         * Creates the parameter handler.
         *
         * @param nameInfo the name info
         * @return the parameter handler
         */
        ParameterHandler createParameterHandler(NameBean nameInfo);
    }

    /**
     * The Class DummyBuilder.
     */
    @RevisionInfo(revision = "$Revision: 65055 $", name = "$Name: 16.0.0.687_201612052302 $")
    private static class DummyBuilder implements ParameterHandlerBuilder {
        /**
         * {@inheritDoc}
         */
        public ParameterHandler createParameterHandler(NameBean nameInfo) {
            // Returns a new handler on every call, so no handler is shared between names.
            return new MapParameterHandler();
        }
    }

    /**
     * Simple replacement of functionality using a given {@link ParameterHandlerList} as source
     */
    public static class PlaceboBuilder2 implements ParameterHandlerBuilder {
        private ParameterHandlerList parameterHandlerList;

        public PlaceboBuilder2(ParameterHandlerList parameterHandlerList) {
            this.parameterHandlerList = parameterHandlerList;
        }

        /**
         * {@inheritDoc}
         */
        public ParameterHandler createParameterHandler(NameBean nameInfo) {
            // Reads from the list given to this builder, not from the outer instance's list; the
            // outer getParameterHandler then stores the result in its own list.
            return parameterHandlerList.get(nameInfo);
        }
    }

    /**
     * The Class SessionContextBuilder.
     */
    @RevisionInfo(revision = "$Revision: 65055 $", name = "$Name: 16.0.0.687_201612052302 $")
    private static class SessionContextBuilder implements ParameterHandlerBuilder {
        private CoaSession session;
        private ValueContext context;

        /**
         * Instantiates a new session context builder.
         *
         * @param session the session
         * @param context the context
         */
        public SessionContextBuilder(CoaSession session, ValueContext context) {
            this.session = session;
            this.context = context;
        }

        /**
         * {@inheritDoc}
         */
        public ParameterHandler createParameterHandler(NameBean nameInfo) {
            // Every source is resolved by the helper from the session and value context given at
            // construction.
            ParameterHandler result = ParameterHandlerHelper.getHandler(session, context, nameInfo);
            return result;
        }
    }

    /**
     * The Class SessionContextResponseBuilder.
     */
    @RevisionInfo(revision = "$Revision: 65055 $", name = "$Name: 16.0.0.687_201612052302 $")
    private static class SessionContextResponseBuilder extends SessionContextBuilder {
        private WebletResponse response;

        /**
         * Instantiates a new session context response builder.
         *
         * @param session  the session
         * @param context  the context
         * @param response the response
         */
        public SessionContextResponseBuilder(CoaSession session, ValueContext context, WebletResponse response) {
            super(session, context);
            this.response = response;
        }

        /**
         * {@inheritDoc}
         */
        public ParameterHandler createParameterHandler(NameBean nameInfo) {
            ParameterHandler result;
            // RESPONSE names are resolved against the response alone, with session and context
            // passed as null; all other names go through the session-context lookup.
            if (nameInfo.getSource() == AttributeConstants.Source.RESPONSE) {
                result = ParameterHandlerHelper.getHandler(null, null, response, nameInfo);
            } else {
                result = super.createParameterHandler(nameInfo);
            }
            return result;
        }
    }

    /**
     * The Class SessionParameterHandlerBuilder.
     */
    @RevisionInfo(revision = "$Revision: 65055 $", name = "$Name: 16.0.0.687_201612052302 $")
    private static class SessionParameterHandlerBuilder implements ParameterHandlerBuilder {
        private Session session;

        private ParameterHandler requestParameter;

        /**
         * Instantiates a new session request parameter builder.
         *
         * @param session          the session
         * @param requestParameter the request parameter
         */
        public SessionParameterHandlerBuilder(Session session, ParameterHandler requestParameter) {
            this.session = session;
            this.requestParameter = requestParameter;
        }

        /**
         * {@inheritDoc}
         */
        public ParameterHandler createParameterHandler(NameBean nameInfo) {
            ParameterHandler result = null;
            // REQUEST names return the caller's request handler itself, so every REQUEST name
            // shares that one instance; other sources are resolved from the session.
            if (nameInfo.getSource() == AttributeConstants.Source.REQUEST) {
                result = requestParameter;
            } else {
                result = ParameterHandlerHelper.getHandler(session, nameInfo);
            }
            return result;
        }
    }

    /**
     * The Class SessionContentParameterHandlerBuilder.
     */
    @RevisionInfo(revision = "$Revision: 65055 $", name = "$Name: 16.0.0.687_201612052302 $")
    private static class SessionContentParameterHandlerBuilder extends SessionParameterHandlerBuilder {
        /**
         * Built once per data instance and returned for each CONTENT name whose first info part is
         * empty.
         */
        private ParameterHandler localePolicyContentParameterHandler;

        /**
         * Instantiates a new session content parameter handler builder.
         *
         * @param session                           the session
         * @param requestParameter                  the request parameter
         * @param localePolicyContentParameterHandler the locale policy content parameter handler
         */
        public SessionContentParameterHandlerBuilder(Session session, ParameterHandler requestParameter, ParameterHandler localePolicyContentParameterHandler) {
            super(session, requestParameter);
            this.localePolicyContentParameterHandler = localePolicyContentParameterHandler;
        }

        /**
         * {@inheritDoc}
         */
        public ParameterHandler createParameterHandler(NameBean nameInfo) {
            ParameterHandler result;
            if ((nameInfo.getSource() == AttributeConstants.Source.CONTENT)) {
                // CONTENT names with an empty first info part use the content handler built in the
                // constructor; a CONTENT name with info falls back to the session lookup, like any
                // other source.
                if (BasicStringTool.isEmptyString(nameInfo.getInfo(0))) {
                    result = localePolicyContentParameterHandler;
                } else {
                    result = super.createParameterHandler(nameInfo);
                }
            } else {
                result = super.createParameterHandler(nameInfo);
            }
            return result;
        }
    }

    /**
     * The Class SessionContextRequestHandlerBuilder.
     */
    @RevisionInfo(revision = "$Revision: 65055 $", name = "$Name: 16.0.0.687_201612052302 $")
    private static class SessionContextRequestHandlerBuilder implements ParameterHandlerBuilder {
        private Map<String, String[]> simpleContext;

        /**
         * Instantiates a new context request handler builder.
         *
         * @param simpleContext the simple context
         */
        public SessionContextRequestHandlerBuilder(Map<String, String[]> simpleContext) {
            // The map is kept by reference and wrapped anew for each CONTEXT name.
            this.simpleContext = simpleContext;
        }

        /**
         * {@inheritDoc}
         */
        public ParameterHandler createParameterHandler(NameBean nameInfo) {
            ParameterHandler result = null;
            // CONTEXT names get a new handler over the given map on each call; every other source
            // gets a new MapParameterHandler made with no arguments.
            if (nameInfo.getSource() == AttributeConstants.Source.CONTEXT) {
                result = new MapParameterHandler(simpleContext);
            } else {
                result = new MapParameterHandler();
            }
            return result;
        }
    }

}
