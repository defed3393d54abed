/*
 * Forwards each call on a proxy to the wrapped object while the CMIS class loader from
 * ClassLoaderService is active. invoke opens that loader context with begin, delegates through
 * ReflectionHelper, and hands the loader returned by begin back to end, so every begin is paired
 * with an end.
 */
package de.elvotec.idea.repository;

import com.weldero.deliveryserver.lang.ClassLoaderService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ClassLoaderWrapper implements InvocationHandler {


    private ClassLoaderService classLoaderService;
    private Object wrapped;


    public ClassLoaderWrapper(Object wrapped, ClassLoaderService classLoaderService) {
        this.classLoaderService = classLoaderService;
        this.wrapped = wrapped;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        Object result = null;

        // The returned loader must be kept, because end needs it to close this context.
        ClassLoader classLoader =
            classLoaderService.begin(ClassLoaderService.ClassLoaderType.CMIS);

        try {
            result = ReflectionHelper.invoke("CloassLoaderWrapper.invoke", method, wrapped, args);
        } finally {
            // Calling end in finally closes the context even when the delegated call throws; the
            // exception still reaches the caller.
            classLoaderService.end(classLoader);
        }

        return result;
    }
}
