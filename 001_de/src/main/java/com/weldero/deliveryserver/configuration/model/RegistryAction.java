/*
 * Carries, as an Action of type REGISTRY, the registry attribute paths that were changed together
 * with a version number. It is a plain mutable holder: the constructor and setters keep the given
 * collection reference as it is, and toString prints both fields.
 */
package com.weldero.deliveryserver.configuration.model;

import com.weldero.deliveryserver.clustercommunication.model.Action;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Collection;

@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class RegistryAction
        implements Action {
    private static final long serialVersionUID = 1L;
    private Collection<String> modifiedAttributePaths;
    private long version;

    /**
     * Neither argument is checked, so a null collection is stored and then printed as null by
     * toString.
     */
    public RegistryAction(Collection<String> modifiedAttributePaths, long version) {
        this.modifiedAttributePaths = modifiedAttributePaths;
        this.version = version;
    }

    @Override
    public Action.ActionType getActionType() {
        return Action.ActionType.REGISTRY;
    }

    public Collection<String> getModifiedAttributePaths() {
        return this.modifiedAttributePaths;
    }

    public void setModifiedAttributePaths(Collection<String> modifiedAttributePaths) {
        this.modifiedAttributePaths = modifiedAttributePaths;
    }

    public long getVersion() {
        return this.version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "RegistryAction{modifiedAttributePaths=" + this.modifiedAttributePaths + ", version=" + this.version + '}';
    }
}
