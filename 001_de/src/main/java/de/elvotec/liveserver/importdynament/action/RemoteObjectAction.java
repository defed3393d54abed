package de.elvotec.liveserver.importdynament.action;

import de.elvotec.liveserver.urn.api.URN;

import java.util.Map;
import java.util.Set;

/**
 * A <code>remoteObject</code> of an import: the parameters (name/value) of an object kept in a remote
 * system through a connector, the names of the parameters that identify the object there (uniques)
 * and whether the object is the same for all language variants.
 */
public interface RemoteObjectAction {

    /**
     * @return the live, modifiable map of parameter names to values, in the order they were read
     */
    Map<String, String> getNameValues();

    /**
     * @return the names of the parameters that identify the remote object
     */
    Set<String> getUniques();

    /**
     * True when one remote object serves every language variant of the content.
     */
    boolean isLanguageVariantIndependent();

    /**
     * @param project the project of the import
     * @param variant the language variant the name stands for (e.g. "all")
     * @param excludedUniques unique parameters that are left out of the name (e.g. the language variant)
     * @return a name of the remote object in the project, for locking it
     */
    URN createUrn(String project, String variant, String[] excludedUniques);
}
