/*
 * Runs Java methods named in event actions as "ClassName::methodName" strings, each method taking
 * a single Map argument. getMethodAndObject loads the class by name and creates an instance with
 * the no-argument constructor, or asks the XLetFactory when Class.forName cannot find the class.
 * executeMethod caches the method and instance per full name in the methods map, and it caches
 * failed lookups as well. As a DefaultStoreEntry the helper lives in the DBDataStore.
 * removeFromStore reports whether a notification carries the evt:MethodActionHelper action, which
 * RegisteredJavaMethodsHelper.saveDataToDb sends after saving the method list.
 */
package de.elvotec.idea.bb.event;

import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.model.DefaultStoreEntry;
import com.weldero.deliveryserver.hotdeploy.api.HotDeployConstants;
import com.weldero.deliveryserver.hotdeploy.api.XLetFactory;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

@RevisionInfo(
    revision = "$Revision: 65568 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class JavaMethodActionHelper extends DefaultStoreEntry {
    private static final Logger eventLogger = LoggerFactory.getLogger(LoggerConstants.EVENT);
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    public static final String ONS_BIND_NAME = "evt:MethodActionHelper";
    // cached for lookups that failed, so they are not retried on every call
    private static final JavaMethodActionHelper.MethodMapValueEntry DUMMY_MAP_ENTRY = new JavaMethodActionHelper.MethodMapValueEntry((Method)null, (Object)null);
    /**
     * Keyed by the full "ClassName::methodName" string and filled only by executeMethod. An entry
     * is never replaced, so a class that becomes loadable later is still skipped until this helper
     * itself is replaced.
     */
    private final Map<String, JavaMethodActionHelper.MethodMapValueEntry> methods;
    private final XLetFactory xletFactory;

    public JavaMethodActionHelper(XLetFactory xletFactory) {
        this.xletFactory = xletFactory;
        this.methods = new HashMap();
    }

    /**
     * Returns the helper of the server: the entry of the data store (formerly bound in the object
     * naming service under {@link #ONS_BIND_NAME}), dropped and built again when the registered
     * methods change.
     */
    public static JavaMethodActionHelper getInstanceFromOns() {
        DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
        return dataStore.get(JavaMethodActionHelper.class);
    }

    /**
     * Returns null when the method can be used, otherwise a resource key. It gives
     * pmtClassNotFound when the class cannot be found, instantiated or accessed. It gives
     * pmtNoSuchMethod when the method lookup throws NoSuchMethodException, when the return type is
     * Void, or when the method is not public. The result is not cached, so each call loads and
     * instantiates the class again.
     */
    public String isMethodAndClassAvailable(String methodName, String className) {
        String result = null;

        try {
            JavaMethodActionHelper.MethodMapValueEntry pair = this.getMethodAndObject(methodName, className);
            // A null pair means that neither Class.forName nor the XLetFactory supplied the class.
            if (pair == null) {
                result = "pmtClassNotFound";
            } else {
                Method method = pair.getMethod();
                if (Void.class.equals(method.getReturnType()) || !Modifier.isPublic(method.getModifiers())) {
                    result = "pmtNoSuchMethod";
                }
            }
        } catch (NoSuchMethodException e) {
            logLogger.trace("", e, new Object[0]);
            result = "pmtNoSuchMethod";
        } catch (InstantiationException e) {
            logLogger.trace("", e, new Object[0]);
            result = "pmtClassNotFound";
        } catch (IllegalAccessException e) {
            logLogger.trace("", e, new Object[0]);
            result = "pmtClassNotFound";
        }

        return result;
    }

    /**
     * Splits the name at the first "::": for example, "a.b.C::run" gives class a.b.C and method
     * run. A name without "::" is ignored silently. The first call for a name resolves and caches
     * the method, and later calls reuse the same target instance. Exceptions raised while
     * resolving are only logged; the exceptions declared for the invocation can reach the caller.
     */
    public void executeMethod(String classAndMethodName, Map params) throws InvocationTargetException, IllegalAccessException {
        int index = classAndMethodName.indexOf("::");
        if (index != -1) {
            String className = classAndMethodName.substring(0, index);
            String methodName = classAndMethodName.substring(index + 2, classAndMethodName.length());
            JavaMethodActionHelper.MethodMapValueEntry valueEntry = this.methods.get(classAndMethodName);
            if (valueEntry == null) {
                try {
                    valueEntry = this.getMethodAndObject(methodName, className);
                } catch (NoSuchMethodException e) {
                    logLogger.info("JavaMethodActionHelper.executeMethode: classAndMethodName={}, params={} ", e, new Object[]{classAndMethodName, params});
                } catch (InstantiationException e) {
                    logLogger.info("JavaMethodActionHelper.executeMethode: classAndMethodName={}, params={} ", e, new Object[]{classAndMethodName, params});
                } catch (IllegalAccessException e) {
                    logLogger.info("JavaMethodActionHelper.executeMethode: classAndMethodName={}, params={} ", e, new Object[]{classAndMethodName, params});
                }

                // A null value here means the class was not found or a lookup exception was logged
                // above.
                if (valueEntry == null) {
                    valueEntry = DUMMY_MAP_ENTRY;
                    this.methods.put(classAndMethodName, DUMMY_MAP_ENTRY);
                } else {
                    this.methods.put(classAndMethodName, valueEntry);
                }
            }

            // MethodMapValueEntry does not override equals, so this compares identity with the
            // shared marker.
            if (!DUMMY_MAP_ENTRY.equals(valueEntry)) {
                Method method = valueEntry.getMethod();
                Object object = valueEntry.getObject();
                eventLogger.trace("process java method name={}, class={}", new Object[]{methodName, className});
                ReflectionHelper.invoke("JavaMethodActionHelper.executeMethod.", method, object, new Object[]{params});
            }

        }
    }

    /**
     * Tries Class.forName and newInstance first; only a ClassNotFoundException leads to the
     * XLetFactory with type JAVAMETHODACTION, and the class is then taken from the returned
     * object. Instantiation and access failures propagate to the caller. Returns null only when
     * the factory also yields no object.
     */
    private JavaMethodActionHelper.MethodMapValueEntry getMethodAndObject(String methodName, String className) throws NoSuchMethodException, InstantiationException, IllegalAccessException {
        JavaMethodActionHelper.MethodMapValueEntry result = null;
        Class<?> clazz = null;
        Object object;
        try {
            clazz = Class.forName(className);
            object = clazz.newInstance();
        } catch (ClassNotFoundException e) {
            logLogger.trace("", e, new Object[0]);
            object = this.xletFactory.getInstance(className, HotDeployConstants.ObjectType.JAVAMETHODACTION);
            if (object != null) {
                clazz = object.getClass();
            }
        }

        if (clazz != null) {
            // Looks up a method with exactly one Map parameter, which matches the single params
            // argument that executeMethod passes.
            Method method = ReflectionHelper.getMethod("JavaMethodActionHelper.getMethodAndObject", clazz, methodName, new Class[]{Map.class});
            result = new JavaMethodActionHelper.MethodMapValueEntry(method, object);
        }

        return result;
    }

    public boolean removeFromStore(Notification notification) {
        return this.containsStringAction(notification, "evt:MethodActionHelper");
    }

    @RevisionInfo(
        revision = "$Revision: 65568 $",
        name = "$Name: 16.0.0.687_201612052302 $"
    )
    private static class MethodMapValueEntry {
        private final Method method;
        private final Object object;

        private MethodMapValueEntry(Method method, Object object) {
            this.method = method;
            this.object = object;
        }

        private Method getMethod() {
            return this.method;
        }

        private Object getObject() {
            return this.object;
        }
    }
}
