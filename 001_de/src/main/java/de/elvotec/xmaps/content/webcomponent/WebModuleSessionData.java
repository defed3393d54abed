package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Container for the web module instances, stored by name.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebModuleSessionData implements Serializable {

    /**
     * Values are serialized with this object, so every stored instance must itself be
     * serializable.
     */
    private static final long serialVersionUID = 7025063046910138612L;

    /**
     * The web module instances by name.
     */
    private Map<String, WebModuleInstance> instances = new HashMap<String, WebModuleInstance>();

    /**
     * Stores an instance under the given name.
     * @param name the name of the instance
     * @param instance the instance 
     */
    public void putModuleInstance(String name, WebModuleInstance instance) {
        // Storing under an existing name replaces the earlier instance.
        instances.put(name, instance);
    }

    /**
     * Get an instance by its name.
     * @param name the name of the instance.
     * @return the instance
     */
    public WebModuleInstance getModuleInstance(String name) {
        // Returns null when no instance is stored under the name.
        return instances.get(name);
    }

    /**
     * The number of instances in this web module.
     * @return the number of instances
     */
    public int getModuleInstancesCount() {
        return instances.size();
    }

    /**
     * Removes a instance from this web module.
     * @param name  the instance to remove
     * @return the removed instance
     */
    public WebModuleInstance removeModuleInstance(String name) {
        return instances.remove(name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final WebModuleSessionData other = (WebModuleSessionData) obj;
        // Equality depends on the map contents alone.
        if (this.instances != other.instances && (this.instances == null || !this.instances.equals(other.instances))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Derived only from the map, consistent with equals.
        hash = 61 * hash + (this.instances != null ? this.instances.hashCode() : 0);
        return hash;
    }
}
