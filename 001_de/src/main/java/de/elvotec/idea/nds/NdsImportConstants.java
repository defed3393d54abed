package de.elvotec.idea.nds;

import de.elvotec.common.revision.RevisionInfo;

/**
 * This interface hold some constants which are required to display
 * the form elements and labels in the LDAP import page.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface NdsImportConstants {
  /**
   * The path to the import nodes
   */
  public static final String PATH_NDS_IMPORT = "reddot.idea.user.nds-import";
  
  /**
   * prefix for the translation labels.
   */
  public static final String NDS_LABEL_RSRC_PREFIX = "NdsImport";
  
  /**
   * The name of the node where the form is located
   */
  public static final String NDS_IMPORT_FORM_DATA_NAME = "nds-import-form-data";
  
  /**
   * The label and the id for the general tab
   */
  public static final String NDS_IMPORT_TAB_GENERAL = "nds-import-tab-general";
  
  /**
   * The name for the description field
   */
  public static final String NDS_IMPORT_DESCRIPTION = "nds-import-description";
  
  /**
   * The name for the ldap connector field
   */
  public static final String NDS_IMPORT_NDS_CONN = "nds-import-nds-conn";
  
  /**
   * The name for the replace users checkbox
   */
  public static final String NDS_IMPORT_REPLACE_USERS = "nds-import-replace-users";
  
  /**
   * The name for the activate users checkbox
   */
  public static final String NDS_IMPORT_ACTIVATE_USERS = "nds-import-activate-users";
  
  /**
   * The name for the save logs checkbox
   */
  public static final String NDS_IMPORT_LOG = "nds-import-log";

  /**
   * Parameter name of the checkbox for setting the authentication system
   */
  public static final String NDS_IMPORT_SET_AUTHENTICATIONSYSTEM = "nds-import-AuthenticationSystem";
  
  /**
   * Parameter name of the checkbox for activating the delete removed users
   */
  public static final String NDS_IMPORT_DELETE_REMOVED_USERS = "nds-import-delete-users";
  
  /**
   * Used for making the id field disabled
   */
  public static final String PARAM_ALIAS = "nds-import-alias";
  
  /**
   * The name of the node where the alias is saved
   */
  public static final String NDS_IMPORT_ALIAS = "nds-import-alias";

  /**
   * Parameter name of the checkbox for activating the group import
   */
  public static final String NDS_IMPORT_GROUP = "nds-import-group";
  
  /**
   * Parameter name of the group filter
   */
  public static final String NDS_IMPORT_GROUP_FILTER = "nds-import-group-filter";
  
  /**
   * This array provides all data to create the standard form elements.
   * At table abbreviations:
   * <OL>
   * <LI>id:                 Form element id
   * <LI>fayId:              id for fay request (optional)
   * <LI>typeId:             Form element type
   * <LI>displayId:          Form element display mode
   * <LI>addParms:           Optional parms (e.g. specialized for event)
   * <LI>value:              Value for checkbox and interface elements
   * <LI>foldSectionName:    Section inside the group which is currently displayed (label Id)
   * </OL>
   * <p>
   * Columns without data contain null.
   */
  public static final String NDS_IMPORT_FORM_DATA[][] = new String[][] { 
      // id /fayId /typeId /display-id. /add-Parms /value /section-id
          { NDS_IMPORT_DESCRIPTION, null, "cis-textbox", "display-ever", null, null, NDS_IMPORT_TAB_GENERAL },
          { NDS_IMPORT_NDS_CONN, null, "cis-text", "display-readonly", null, null, NDS_IMPORT_TAB_GENERAL },
          // fay
          { NDS_IMPORT_NDS_CONN, "indsimp::chooseconnector", "cis-param-button", "display-ever", "select", "ChooseConnector",
              NDS_IMPORT_TAB_GENERAL },
          { NDS_IMPORT_REPLACE_USERS, null, "cis-checkbox", "display-ever", null, NDS_IMPORT_REPLACE_USERS, NDS_IMPORT_TAB_GENERAL },
          { NDS_IMPORT_ACTIVATE_USERS, null, "cis-checkbox", "display-ever", null, NDS_IMPORT_ACTIVATE_USERS, NDS_IMPORT_TAB_GENERAL },
          { NDS_IMPORT_SET_AUTHENTICATIONSYSTEM, null, "cis-checkbox_event", "display-ever", null,
              NDS_IMPORT_SET_AUTHENTICATIONSYSTEM, NDS_IMPORT_TAB_GENERAL },
          { NDS_IMPORT_DELETE_REMOVED_USERS, null, "cis-checkbox", "display-ever", null, NDS_IMPORT_DELETE_REMOVED_USERS, NDS_IMPORT_TAB_GENERAL },
          { NDS_IMPORT_GROUP, null, "cis-checkbox_event", "display-ever", null, NDS_IMPORT_GROUP, NDS_IMPORT_TAB_GENERAL },
          { NDS_IMPORT_GROUP_FILTER, null, "cis-text", "display-ever", null, null, NDS_IMPORT_TAB_GENERAL },
          { NDS_IMPORT_LOG, null, "cis-checkbox", "display-ever", null, NDS_IMPORT_LOG, NDS_IMPORT_TAB_GENERAL } };

}
