package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.common.content.CoaContentControllerFactory;
import de.elvotec.api.common.content.CoaContentGroupController;
import de.elvotec.api.common.content.CoaContentVersionController;
import de.elvotec.xmaps.apiutil.common.content.wrapper.CoaContentControllerWrapperAttributeProxy;
import de.elvotec.xmaps.apiutil.common.content.wrapper.CoaContentControllerWrapperCache;
import de.elvotec.xmaps.apiutil.common.content.wrapper.CoaContentControllerWrapperConstraints;
import de.elvotec.xmaps.apiutil.common.content.wrapper.CoaContentControllerWrapperReadOnly;
import de.elvotec.xmaps.apiutil.common.content.wrapper.CoaContentControllerWrapperReplicate;

/**
 * Builds the content controllers of the content API: the plain (versioning) controller or the one
 * without versions, decorated according to the flags of {@link CoaContentControllerFactory}.
 */
public final class CoaContentControllerFactoryInternal {

    private CoaContentControllerFactoryInternal() {
    }

    /**
     * @return the plain content controller, which keeps versions
     */
    public static CoaContentController getCoaContentController() {
        // Flags 0 give the versioning controller with no wrapper at all.
        return getCoaContentController(0);
    }

    /**
     * @param noVersion true for the controller that keeps no versions
     * @return the content controller
     */
    public static CoaContentController getCoaContentController(boolean noVersion) {
        return getCoaContentController(noVersion ? CoaContentControllerFactory.CONTROLLER_NOVERSION : 0);
    }

    /**
     * Builds a content controller with the given flags: without versions (NOVERSION), evaluating
     * the content constraints (RESPECT_CONTENTCONSTRAINTS), caching what it reads
     * (CACHE_ON_READ, CACHE_ON_ITERATOR; a writable controller hands out copies of cached
     * contents), with attribute proxies (USE_ATTRIBUTE_PROXY) and read-only (READONLY).
     *
     * @param flags the CONTROLLER_ flags of {@link CoaContentControllerFactory}
     * @return the content controller
     */
    public static CoaContentController getCoaContentController(int flags) {
        // The base controller; each flag below only wraps it, and every wrapper receives the full
        // flags.
        CoaContentController result = (flags & CoaContentControllerFactory.CONTROLLER_NOVERSION) != 0
                ? CoaContentControllerNoVersionImpl.getInstance()
                : CoaContentControllerImpl.getInstance();
        // Innermost wrapper, so the cache and proxy wrappers further out see results that have
        // already passed through the constraints wrapper.
        if ((flags & CoaContentControllerFactory.CONTROLLER_RESPECT_CONTENTCONSTRAINTS) != 0) {
            result = new CoaContentControllerWrapperConstraints(result, flags);
        }
        boolean readOnly = (flags & CoaContentControllerFactory.CONTROLLER_READONLY) != 0;
        // Either cache flag adds one cache wrapper; the wrapper gets the flags and can tell the
        // two apart.
        if ((flags & (CoaContentControllerFactory.CONTROLLER_CACHE_ON_READ | CoaContentControllerFactory.CONTROLLER_CACHE_ON_ITERATOR)) != 0) {
            result = new CoaContentControllerWrapperCache(result, flags);
            // Over the cache of a writable controller, so that changes callers make to a content
            // do not reach the cached one.
            if (!readOnly) {
                result = new CoaContentControllerWrapperReplicate(result, flags);
            }
        }
        if ((flags & CoaContentControllerFactory.CONTROLLER_USE_ATTRIBUTE_PROXY) != 0) {
            result = new CoaContentControllerWrapperAttributeProxy(result, flags);
        }
        // Outermost, so every call passes the read-only wrapper first. For CACHE_ON_READ|READONLY
        // the result is ReadOnly(Cache(base)), with no Replicate; for
        // RESPECT_CONTENTCONSTRAINTS|CACHE_ON_READ it is Replicate(Cache(Constraints(base))).
        if (readOnly) {
            result = new CoaContentControllerWrapperReadOnly(result, flags);
        }
        return result;
    }

    /**
     * @return the controller of the content versions
     */
    public static CoaContentVersionController getCoaContentVersionController() {
        return CoaContentVersionControllerImpl.getInstance();
    }

    /**
     * @return the controller of the content groups
     */
    public static CoaContentGroupController getCoaContentGroupController() {
        return CoaContentGroupControllerImpl.getInstance();
    }
}
