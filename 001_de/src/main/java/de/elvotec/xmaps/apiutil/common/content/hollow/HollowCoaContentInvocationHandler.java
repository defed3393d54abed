/*
 * Wraps a pre-filled hollow content in a dynamic CoaContent proxy that answers calls from
 * search-result data and reads the full content only when needed. newInstance builds the
 * HollowCoaContent and this handler, then the proxy that routes every interface call to invoke.
 * invoke first tries the hollow object; the first UnsupportedOperationException from it triggers
 * loadCoaContent, whose result is kept in dbContent and receives that call and every later one.
 * dbContent is the only state that changes after construction.
 */
package de.elvotec.xmaps.apiutil.common.content.hollow;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.common.content.CoaContentControllerFactory;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.apiutil.common.content.CoaContentControllerFactoryInternal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * A InvocationHandler for a {@link HollowCoaContent} object.
 *
 *
 * The following methods can be safely called:
 *
 * <pre>
 *  String getProjectId();
 *  String getPath();
 *  String getName();
 *  String getAttributeValue(String path, Locale locale);
 *  String[] getAttributeValues(String path, Locale locale);
 * </pre>
 * </p> Any other method invocation loads the content from the database and
 * delegates this and all further invocations to it.
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 65668 $")
public class HollowCoaContentInvocationHandler implements InvocationHandler {

    /**
     * Used for an info entry on each fallback to the database and on denied access during loading.
     */
    private final static Logger logger = LoggerFactory.getLogger(LoggerConstants.TARGETDM);

    private CoaSession session;
    private String projectName;
    private String path;
    private boolean useCache;
    /**
     * Answers calls only while dbContent is still null.
     */
    private CoaContent hollowContent;
    private CoaContent dbContent;


    /**
     * Returns only the proxy, which implements just CoaContent, so callers cannot reach
     * HollowCoaContent directly.
     */
    public static CoaContent newInstance(CoaSession session, String projectName, String path, boolean useCache, Collection<String> attributePaths, Map<Locale, ParameterHandler> attributes) {

        CoaContent hollowCoaContent = HollowCoaContent.newInstance(projectName, path, attributePaths, attributes);
        HollowCoaContentInvocationHandler hollowCoaContentHandler = new HollowCoaContentInvocationHandler(session, projectName, path, useCache, hollowCoaContent);

        CoaContent result = (CoaContent) Proxy.newProxyInstance(CoaContent.class.getClassLoader(), new Class[] { CoaContent.class }, hollowCoaContentHandler);

        return result;
    }


    public HollowCoaContentInvocationHandler(CoaSession session, String projectName, String path, boolean useCache, CoaContent hollowContent) {
        this.session = session;
        this.projectName = projectName;
        this.path = path;
        this.useCache = useCache;
        this.hollowContent = hollowContent;
    }


    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        Object result = null;

        // Without a loaded content, calls go to the hollow object, and only its
        // UnsupportedOperationException leads to a load.
        if (dbContent == null) {
            try {
                // The caller string matches the ReflectionMarker on HollowCoaContent; the catch
                // below expects exceptions from the target to arrive wrapped in
                // InvocationTargetException.
                result = ReflectionHelper.invoke("HollowCoaContentInvocationHandler.invoke", method, hollowContent, args);
                
            } catch (InvocationTargetException e) {
                // Example: getAttributeValue for a path outside attributePaths whose handler
                // returns null throws here, so the content is loaded; any other exception is
                // unwrapped and rethrown unchanged.
                if (e.getTargetException() instanceof UnsupportedOperationException) {
                    logger.info("invoke {} is unsupported. Load content from db. args={}", method, Arrays.deepToString(args));

                    dbContent = loadCoaContent();
                    // When loading yields null, such as after denied access, the original
                    // exception reaches the caller and dbContent stays null, so the next
                    // unsupported call tries the load again.
                    if (dbContent == null) {
                        throw e.getTargetException();
                    }
                    // Repeats the same method with the same arguments on the loaded content.
                    result = ReflectionHelper.invoke("HollowCoaContentInvocationHandler.invoke", method, dbContent, args);

                } else {
                    throw e.getTargetException();
                }
            }
        } else {
            
            // Once loaded, even getName and getPath come from the database object and the hollow
            // values are no longer consulted.
            result = ReflectionHelper.invoke("HollowCoaContentInvocationHandler.invoke", method, dbContent, args);
        }

        return result;
    }


    /**
     * Returns null when access is not granted, which invoke treats as a failed load.
     */
    private CoaContent loadCoaContent() {

        CoaContent result = null;

        try {
            CoaContentController controller;
            // The cache-on-read controller is used only when the proxy was created with useCache
            // set.
            if (useCache) {
                controller = CoaContentControllerFactoryInternal.getCoaContentController(CoaContentControllerFactory.CONTROLLER_CACHE_ON_READ);
            } else {
                controller = CoaContentControllerFactoryInternal.getCoaContentController();
            }

            result = controller.readCoaContent(session, projectName, path, 1);

        } catch (AccessNotGrantedException e) {

            // The exception is only logged at info level, with an empty message.
            logger.info("", e, new Object[0]);
        }

        return result;
    }

}
