/*
 * Wraps content so that group, name and status cannot be changed. Attribute writes and deletes go
 * first to the wrapped content and then, for a non-empty path, to a fresh
 * LocalePolicyContentParameterHandler built on the underlying StandardContent. The constructor
 * also installs a ProxyParameterHandlerFactory on the wrapped content, so later lookups through
 * that factory build handlers from the session, project id and content identity. unmodifiable and
 * TRANSFORMER apply this wrapping to single items or inside commons-collections pipelines.
 */
package de.elvotec.xmaps.apiutil.common.content.wrapper;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentGroup;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.xmaps.apiutil.common.content.CoaContentImpl;
import de.elvotec.xmaps.content.LocalePolicyContentParameterHandler;

import java.util.Locale;

/**
 * CoaContentWrapper, which allows writing properties only
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentWrapperAttributeProxy extends CoaContentWrapper {

    private static final String IS_READONLY = "CoaContent is readonly";

    /**
     * Construction changes the wrapped object: super.setParameterHandlerFactory forwards to it, so
     * the proxy factory replaces the factory it held, even for other references to that content.
     */
    public CoaContentWrapperAttributeProxy(InternalCoaContent wrapped) {
        super(wrapped);
        super.setParameterHandlerFactory(new ProxyParameterHandlerFactory());
    }

    /**
     * Group, name and status changes are refused with UnsupportedOperationException. Other setters
     * inherited from CoaContentWrapper still forward.
     */
    @Override
    public void setCoaContentGroup(CoaContentGroup group) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    @Override
    public void setName(String name) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    @Override
    public void setStatus(int status) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    /**
     * Writes through the wrapped content first, then repeats the write on a new handler with
     * LocalePolicy.NONE for the same locale. An empty path skips the repeat. If the handler step
     * throws, the first write has already happened.
     */
    @Override
    public void setAttribute(String path, Locale locale, String[] values) {
        super.setAttribute(path, locale, values);
        if (path.length() > 0) {
            ParameterHandler parameterHandler = getDefaultParameterHandler(this, locale);
            parameterHandler.setParameter(path, values);
        }
    }

    @Override
    public void setAttribute(String path, Locale locale, String value) {
        super.setAttribute(path, locale, value);
        if (path.length() > 0) {
            ParameterHandler parameterHandler = getDefaultParameterHandler(this, locale);
            parameterHandler.setParameter(path, value);
        }
    }

    /**
     * Deletes the whole attribute. The handler here gets a null locale and removeAttribute is
     * used, whereas deleteAttributeValues passes the locale and calls removeParameter.
     */
    @Override
    public void deleteAttribute(String path) {
        super.deleteAttribute(path);
        if (path.length() > 0) {
            ParameterHandler parameterHandler = getDefaultParameterHandler(this, null);
            parameterHandler.removeAttribute(path);
        }
    }

    @Override
    public void deleteAttributeValues(String path, Locale locale) {
        super.deleteAttributeValues(path, locale);
        if (path.length() > 0) {
            ParameterHandler parameterHandler = getDefaultParameterHandler(this, locale);
            parameterHandler.removeParameter(path);
        }
    }

    @RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
    public static class Transformer implements org.apache.commons.collections.Transformer {

        /**
         * Adapts unmodifiable for commons-collections. A non-CoaContent input fails the cast with
         * ClassCastException, and null comes back as null.
         */
        public Object transform(Object input) {
            CoaContent result = CoaContentWrapperAttributeProxy.unmodifiable((CoaContent) input);
            return result;
        }
    }

    public static org.apache.commons.collections.Transformer TRANSFORMER = new Transformer();

    /**
     * method to wrap a CoaContent in an attribute proxy
     *
     * @param coaContent CoaContent to be wrapped
     * @return CoaContent, or null if coaContent is null
     */
    public static CoaContent unmodifiable(CoaContent coaContent) {
        // Because of the cast, any non-null argument must implement InternalCoaContent or a
        // ClassCastException is thrown. Each call builds a new proxy, which again installs the
        // factory on the wrapped content.
        CoaContent result = (coaContent == null) ? null : new CoaContentWrapperAttributeProxy(((InternalCoaContent) coaContent));
        return result;
    }

    /**
     * Builds a new handler on every call rather than caching one, bound directly to the
     * StandardContent with LocalePolicy.NONE. The cast always holds here because every caller
     * passes this.
     */
    private ParameterHandler getDefaultParameterHandler(CoaContent coaContent, Locale locale) {
        StandardContent realContent = ((InternalCoaContent) coaContent).getRealContent();
        ParameterHandler parameterHandler = new LocalePolicyContentParameterHandler(realContent,
                LocalePolicy.NONE,
                locale,
                false);
        return parameterHandler;
    }

    @RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
    private static class ProxyParameterHandlerFactory implements CoaContentImpl.ParameterHandlerFactory {

        /**
         * Resolves the content identity via BAO and the real Session via the SessionHelper from
         * DSHelperProvider. It then builds a handler keyed by project id and content id, with the
         * locale and policy the caller asks for. getDefaultParameterHandler instead works on the
         * StandardContent object.
         */
        public ParameterHandler getParameterHandler(CoaContent coaContent, Locale locale, LocalePolicy localePolicy) {
            StandardContent realContent = ((InternalCoaContent) coaContent).getRealContent();
            String contentId = BAO.StandardContent().getIdentity(realContent);
            SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
            Session session = sessionHelper.getRealSession(((InternalCoaContent) coaContent).getSession());
            ParameterHandler parameterHandler = new LocalePolicyContentParameterHandler(session,
                    ((InternalCoaContent) coaContent).getProjectId(),
                    contentId,
                    localePolicy,
                    locale,
                    false);
            return parameterHandler;
        }
    }
}
