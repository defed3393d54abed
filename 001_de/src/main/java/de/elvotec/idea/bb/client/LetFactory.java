/*
 * Creates objects of one object type by alias. It looks first in a local map from alias to class
 * name and otherwise asks an XLetFactory service taken from the config context. setMapping must be
 * called before exists or create, because both read the map directly.
 */
package de.elvotec.idea.bb.client;

import com.weldero.deliveryserver.hotdeploy.api.HotDeployConstants;
import com.weldero.deliveryserver.hotdeploy.api.XLetFactory;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 65595 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LetFactory<T> {

    /**
     * Logging object.
     */
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    private final HotDeployConstants.ObjectType objectType;

    /**
     * Fetched once in the constructor; every alias missing from the mapping is delegated to it.
     */
    private final XLetFactory xletFactory;

    private Map<String, String> mapping;

    public LetFactory(final ServiceConfigContext aContext, final HotDeployConstants.ObjectType aObjectType) {
        objectType = aObjectType;
        // get xletfactory service
        xletFactory = aContext.getService(XLetFactory.class);

    }

    public void setMapping(final Map<String, String> aMapping) {
        mapping = aMapping;
    }

    public Map<String, String> getMapping() {
        return mapping;
    }

    public boolean exists(final String aAliasName) {
        // True if either the local map or the service knows the alias for this object type; unlike
        // create, nothing is instantiated.
        boolean result = mapping.containsKey(aAliasName) || xletFactory.containsAlias(aAliasName, objectType);
        return result;
    }

    public T create(final String aAliasName) {
        T result = null;
        // The lookup is exact, so callers must pass the key in the case used when the map was
        // built; IoletCache lowercases both sides.
        String classname = mapping.get(aAliasName);
        if (classname == null) {
            // Unchecked cast: the service's result is returned as T without a type check here.
            result = (T) xletFactory.getInstance(aAliasName, objectType);
        } else {
            // get instance through classname
            try {
                final Class<T> c = ReflectionHelper.forName("LetFactory.create", classname);
                result = c.newInstance();

            } catch (InstantiationException ex) {
                // Each of the three reflective failures is logged at info level with the alias and
                // class name, and create then returns null.
                logLogger.info("LetFactory.create: alias={}, classname={}", ex, new Object[] { aAliasName, classname });
            } catch (IllegalAccessException ex) {
                logLogger.info("LetFactory.create: alias={}, classname={}", ex, new Object[] { aAliasName, classname });
            } catch (ClassNotFoundException ex) {
                logLogger.info("LetFactory.create: alias={}, classname={}", ex, new Object[] { aAliasName, classname });
            }
        }
        return result;
    }

}
