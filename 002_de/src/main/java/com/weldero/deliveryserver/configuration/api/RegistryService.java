package com.weldero.deliveryserver.configuration.api;

import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.util.ParameterHandler;

import java.util.Collection;

/**
 * The central registry (REGISTRYSERVICE): reads the registry from the database and writes
 * modifications back, telling all nodes of the new version.
 */
public interface RegistryService {

    /**
     * Reads the registry from the database again.
     */
    void readConfiguration();

    @Deprecated
    Attributes getAttributes();

    @Deprecated
    Attribute getAttribute(String aPath);

    /**
     * @return the registry as parameter handler
     */
    ParameterHandler getParameterHandler();

    /**
     * @param path a registry path
     * @return the subtree below the path as parameter handler
     */
    ParameterHandler getParameterHandler(String path);

    /**
     * Reads the registry again and tells the other nodes of the change.
     *
     * @param modifiedAttributePaths the changed paths
     */
    void dispatchRegistryUpdateNotification(Collection<String> modifiedAttributePaths);

    @Deprecated
    void setAttribute(String path, Attribute attribute);

    @Deprecated
    void deleteAttribute(String path, String name);

    /**
     * Replaces the registry by the given configuration.
     *
     * @param newConfig the configuration
     */
    void updateConfiguration(Attributes newConfig);

    /**
     * Begins a modification of the registry read for update.
     *
     * @return the block to change and commit
     */
    RegistryModificationBlock beginModification();

    /**
     * Writes the modification and raises the registry version.
     *
     * @param registryModificationBlock the block
     * @throws RegistryCommitException if the modification could not be written
     */
    void commitModifcation(RegistryModificationBlock registryModificationBlock) throws RegistryCommitException;

    /**
     * Drops the modification.
     *
     * @param registryModificationBlock the block
     */
    void cancelModification(RegistryModificationBlock registryModificationBlock);

    /**
     * @return the version of the registry read last
     */
    long getVersion();
}
