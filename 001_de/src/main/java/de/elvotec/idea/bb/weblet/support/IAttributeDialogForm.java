package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;

import java.util.List;

@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface IAttributeDialogForm {

  /**
   * is both a key for store as a data and to call a dialog for a specific
   * datatype
   */
  public String getDialogKey();

  /**
   * According to this an attribute dialog can pickup it's own entry
   */
  public String getDialogKeyPrefix();

  /**
   * Title of the window used to edit a single entry.
   */
  public String getEditWindowTitle();

  /**
   * Title of the window that lists all entries.
   */
  public String getListWindowTitle();

  public List getTabulators();

  public String getDefaultTabulator();

  /**
   * Key of the dialog that a return message is sent to.
   */
  public String getReturnMessageDialogKey();

  public void setReturnMessageDialogKey(String key);

}
