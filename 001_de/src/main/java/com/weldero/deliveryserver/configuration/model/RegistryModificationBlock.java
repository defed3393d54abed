/*
 * Gathers registry attribute changes into an attribute tree and keeps a list of every path passed
 * to setAttribute or addAttributePath. Callers set the attribute container, and the transaction
 * handler used for merges into existing attributes, before calling setAttribute. The parameter
 * handler getters read the same container that setAttributes stored.
 */
package com.weldero.deliveryserver.configuration.model;

import de.elvotec.common.revision.RevisionInfo;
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
 * Collects registry attribute modifications and the paths that were modified.
 * Usage:
 * RegistryModificationBlock modificationBlock = new RegistryModificationBlock();
 * modificationBlock.setAttributes(attributeContainer);
 * modificationBlock.setAttribute("mydivision.mysplace.myattributes", myAttr);
 */
@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public class RegistryModificationBlock
{
  private TransactionHandler transactionHandler;
  private Attributes attributes;

  /**
   * An ArrayList, so a path added twice is kept twice, in call order.
   */
  private Collection<String> modifiedAttributePaths = new ArrayList<String>();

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
    // Builds a new handler over the current container on each call, so a container replaced later
    // is seen only by handlers created after the change.
    return new AttributesParameterHandler(this.attributes, AttributeConstants.Source.REGISTRY);
  }

  public ParameterHandler getParameterHandler(String path) {
    ParameterHandler result = new SubTreeParameterHandler(getParameterHandler(), path);
    return result;
  }

  public TransactionHandler getTransactionHandler() {
    return this.transactionHandler;
  }

  public void setTransactionHandler(TransactionHandler transactionHandler) {
    this.transactionHandler = transactionHandler;
  }

  public void setAttribute(String path, Attribute attribute) {
    Attribute parentAttr = BAO.Attributes().getAttributeByNameNoEx(this.attributes, path);
    // The path is recorded before the tree is touched, so it stays in the list even if one of the
    // attribute calls below throws.
    this.modifiedAttributePaths.add(path);
    // When no attribute exists at the path, forceAttributePath is asked for one so that the child
    // has a parent to attach to.
    if (parentAttr == null)
      parentAttr = BAO.Attributes().forceAttributePath(attributes, path);

    // A child with the same name already under the parent is merged with synchronize against
    // RDEMASTER, using the stored transaction handler. Otherwise the new attribute is appended as
    // a fresh child.
    Attribute previousAttribute = BAO.Attribute().getChildByNameNoEx(parentAttr, attribute.getName());

    if (previousAttribute == null)
    {
      BAO.Attribute().appendChild(parentAttr, attribute);
    }
    else {
      BAO.Attribute().synchronize(previousAttribute, attribute, DBIdent.RDEMASTER, this.transactionHandler, true);
    }
  }
}
