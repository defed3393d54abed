/*
 * Declares the contract for a serializable set of Attribute entries shown in a dialog form.
 * Entries can be iterated, added, found by name, removed and stored through a WebletSession. One
 * entry at a time is marked as the edit entry, either directly or by name. The whole set can also
 * be converted into a single Attribute.
 */
package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.message.Message;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Meta Data for the editable entry with the dialog form view
 */
@RevisionInfo(revision = "$Revision: 1.10 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface IAttributeDialogData extends Serializable {

  public Iterator<Attribute> getEntryIterator();

  public boolean addEntry(Attribute entry);

  public void reset();

  public void setEditEntry(Attribute entry);

  public Attribute setEditEntryAndReplicate(String entryName);

  public Attribute setEditEntry(String entryName);

  public Attribute getEditEntry();

  public Attribute getEntryByName(String entryName);

  public boolean removeEntry(Attribute entryToDelete) throws Exception;

  public Message storeEntry(Attribute entryToStore, boolean modifyValueAttr, WebletSession session) throws Exception;

  public Message storeAttribute(WebletSession session, Attribute attribute) throws Exception;

  public String getName();

  public String getPath();

  public Attribute toAttribute();

}
