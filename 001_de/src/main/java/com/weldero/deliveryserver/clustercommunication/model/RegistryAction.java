/*
 * Cluster action carrying the version number of a registry commit and the attribute paths it
 * changed. The constructor copies the paths into its own ArrayList. Later changes to the caller's
 * collection therefore do not reach the message.
 */
package com.weldero.deliveryserver.clustercommunication.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The registry was committed with a new version; receivers with an older version read it again.
 */
public class RegistryAction implements Action {

    private static final long serialVersionUID = 1L;

    private final Collection<String> modifiedAttributePaths;

    private final long version;

    public RegistryAction(Collection<String> modifiedAttributePaths, long version) {
        // Null becomes an empty list, so getModifiedAttributePaths never returns null and can be
        // iterated directly.
        this.modifiedAttributePaths = modifiedAttributePaths == null ? new ArrayList<String>() : new ArrayList<String>(modifiedAttributePaths);
        this.version = version;
    }

    public Collection<String> getModifiedAttributePaths() {
        return modifiedAttributePaths;
    }

    public long getVersion() {
        return version;
    }

    @Override
    public ActionType getActionType() {
        return ActionType.REGISTRY;
    }

    @Override
    public String toString() {
        return "RegistryAction{modifiedAttributePaths=" + modifiedAttributePaths + ",version=" + version + '}';
    }
}
