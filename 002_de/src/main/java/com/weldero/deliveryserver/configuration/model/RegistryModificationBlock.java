package com.weldero.deliveryserver.configuration.model;

import com.weldero.deliveryserver.configuration.api.RegistryCommitException;
import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributesParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A modification of the registry, begun by {@link RegistryService#beginModification()}. The
 * changes are written by {@link RegistryService#commitModifcation(RegistryModificationBlock)};
 * used in try-with-resources, closing commits when {@link #commitOnCleanup()} was called and
 * cancels otherwise.
 */
public class RegistryModificationBlock implements AutoCloseable {

    private final RegistryService registryService;

    private TransactionHandler transactionHandler;

    private Attributes attributes;

    private final Collection<String> modifiedAttributePaths = new ArrayList<String>();

    private boolean commitOnCleanup;

    private boolean closed;

    public RegistryModificationBlock(Attributes attributes, RegistryService registryService) {
        this.attributes = attributes;
        this.registryService = registryService;
    }

    public Collection<String> getModifiedAttributePaths() {
        return this.modifiedAttributePaths;
    }

    public void addAttributePath(String path) {
        this.modifiedAttributePaths.add(path);
    }

    @Deprecated
    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    @Deprecated
    public Attributes getAttributes() {
        return this.attributes;
    }

    public ParameterHandler getParameterHandler() {
        return new AttributesParameterHandler(this.attributes, AttributeConstants.Source.REGISTRY);
    }

    public ParameterHandler getParameterHandler(String path) {
        return new SubTreeParameterHandler(getParameterHandler(), path);
    }

    public TransactionHandler getTransactionHandler() {
        return this.transactionHandler;
    }

    public void setTransactionHandler(TransactionHandler transactionHandler) {
        this.transactionHandler = transactionHandler;
    }

    /**
     * Sets the attribute below the path; a missing path is created, an existing child of the same
     * name is synchronized with the new one.
     */
    public void setAttribute(String path, Attribute attribute) {
        Attribute parentAttr = BAO.Attributes().getAttributeByNameNoEx(this.attributes, path);
        this.modifiedAttributePaths.add(path);
        if (parentAttr == null) {
            parentAttr = BAO.Attributes().forceAttributePath(attributes, path);
        }
        Attribute previousAttribute = BAO.Attribute().getChildByNameNoEx(parentAttr, attribute.getName());
        if (previousAttribute == null) {
            BAO.Attribute().appendChild(parentAttr, attribute);
        } else {
            BAO.Attribute().synchronize(previousAttribute, attribute, DBIdent.RDEMASTER, this.transactionHandler, true);
        }
    }

    /**
     * Marks the block to be committed when it is closed.
     */
    public void commitOnCleanup() {
        this.commitOnCleanup = true;
    }

    /**
     * Commits the block if {@link #commitOnCleanup()} was called, cancels it otherwise.
     *
     * @throws RegistryCommitException if the commit failed
     */
    @Override
    public void close() throws RegistryCommitException {
        if (!closed) {
            closed = true;
            if (commitOnCleanup) {
                registryService.commitModifcation(this);
            } else {
                registryService.cancelModification(this);
            }
        }
    }
}
