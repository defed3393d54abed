/*
 * Builds a transport package from a package Attribute tree. The constructor copies the name and
 * the user attribute values for precondition, description, active and userLogin. It then walks the
 * "transportItemCategories" child: for each category, TransportItemFactory creates one
 * TransportItem per ordered child, and fromDialogData fills it. Each category's list is stored in
 * a ListOrderedMap keyed by category name, so callers see categories in the order the child
 * iterator returned them.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.user.AttributeHelper;
import de.elvotec.idea.bb.user.imex.UserTransportPackageHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * Default transport package implementation
 * 
 */
@RevisionInfo(revision = "$Revision: 64044 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TransportPackageImpl implements TransportPackage {

  private static final long serialVersionUID = -2263212178994712804L;
  private String name;
  private String description;
  private boolean active;
  private String userLogin;
  private String precondition;

  // key is the item type
  // values hold all transport items of a given type, e.g. all AttributeItems
  private final ListOrderedMap allTransportItems = new ListOrderedMap();

  public TransportPackageImpl(Attribute packageAttr) {
    init(packageAttr);
  }

  private void init(Attribute packageAttr) {
    this.name = packageAttr.getName();
    this.precondition = UserTransportPackageHelper.getUserAttributeValue(packageAttr, "precondition");
    this.description = UserTransportPackageHelper.getUserAttributeValue(packageAttr, "description");
    // Boolean.valueOf(String) yields true only for "true" in any case; a missing value (null) or
    // any other text yields false.
    this.active = Boolean.valueOf(UserTransportPackageHelper.getUserAttributeValue(packageAttr, "active"));
    this.userLogin = UserTransportPackageHelper.getUserAttributeValue(packageAttr, "userLogin");
    // A missing userLogin becomes "", so getUserLogin never returns null.
    if (this.userLogin == null) {
      this.userLogin = "";
    }
    initTransportItemCategories(packageAttr);
  }

  private void initTransportItemCategories(Attribute packageAttr) {
    final Attribute itemCategoriesAttr = BAO.Attribute().getChildByNameNoEx(packageAttr, "transportItemCategories");

    // loop over all categories
    final Iterator<Attribute> iter = BAO.Attribute().getChildIterator(itemCategoriesAttr);
    while (iter.hasNext()) {
      // get the next category
      final Attribute categoryAttr = iter.next();
      final String itemType = categoryAttr.getName();
      List<TransportItem> transportItems = new ArrayList<TransportItem>();

      final Attribute[] orderedChildren = AttributeHelper.getOrderedChildren(categoryAttr);
      for (int i = 0; i < orderedChildren.length; i++) {
        // create the transport item
        final TransportItem transportItem = TransportItemFactory.getInstance().getTransportItem(itemType);
        if (transportItem != null) {
          transportItem.fromDialogData(orderedChildren[i]);
          transportItems.add(transportItem);
        }
      }

      // If a category name repeats, put replaces the earlier list but keeps the key's first
      // position in the map.
      allTransportItems.put(itemType, transportItems);
    }
  }

  public boolean isActive() {
    return active;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public String getName() {
    return name;
  }

  public List<TransportItem> getTransportItems(String itemType) {
    // Returns null for an item type that had no category; the cast is unchecked because the map is
    // raw.
    return (List<TransportItem>) allTransportItems.get(itemType);
  }

  @Override
  public ListOrderedMap getAllTransportItems() {
    return allTransportItems;
  }

  @Override
  public String getUserLogin() {
    return userLogin;
  }

  @Override
  public boolean isCorrupt() {
    return false;
  }

  @Override
  public String getPrecondition() {
    return precondition;
  }
}
