/*
 * Holds the attribute names and option values for a hot-deployment transport item, and the table
 * that lays out its settings dialog. HotDeployTransportItemDialogHelper returns DIALOG_DATA as its
 * dialog definition. The names here are therefore the keys under which the dialog shows the alias,
 * the resource export flag, and the import, file path, classpath and resource behaviour choices.
 */
package de.elvotec.idea.hotdeploy.transport;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class HotDeployTransportItemConstants {

  public static final String HOTDEPLOY_ALIAS = "HotDeployAlias";
  public static final String HOTDEPLOY_EXPORT_RESOURCES = "HotDeployExportResources";

  public static final String HOTDEPLOY_IMPORT_GROUP = "HotDeployImportGroup";
  public static final String HOTDEPLOY_IMPORT_BEHAVIOUR = "HotDeployImportBehaviour";
  /**
   * These option values are shared by several behaviour lists: OPT_INTERACTIVE is the first option
   * of every select box in DIALOG_DATA, and OPT_OVERWRITE serves both the import list and the
   * resource list.
   */
  public static final String OPT_OVERWRITE = "Overwrite";
  public static final String OPT_DO_NOT_IMPORT = "DoNotImport";
  public static final String OPT_INTERACTIVE = "Interactive";
  public static final String OPT_KEEP_SETTINGS = "keepSettings";

  public static final String HOTDEPLOY_CLASSPATH_GROUP = "HotDeployClasspathGroup";
  public static final String HOTDEPLOY_CLASSPATH_BEHAVIOUR = "HotDeployClasspathBehaviour";
  public static final String OPT_CREATE = "Create";

  public static final String HOTDEPLOY_RESOURCE_GROUP = "HotDeployResourceGroup";
  public static final String HOTDEPLOY_RESOURCE_BEHAVIOUR = "HotDeployResourceBehaviour";

  public static final String HOTDEPLOY_DEPLOY_GROUP = "HotDeployDeployGroup";
  public static final String HOTDEPLOY_DEPLOY_BEHAVIOUR = "HotDeployDeployBehaviour";
  public static final String OPT_DEPLOY_AFTER_IMPORT = "DeployAfterImport";

  public static final String HOTDEPLOY_FILE_PATH_BEHAVIOUR = "hotDeployFilePathBehaviour";

  /**
   * Each row has seven columns: attribute name, action, widget type, display mode, two value
   * columns and a trailing null. Rows that share a name each add one option to the same widget;
   * for example, the three HOTDEPLOY_RESOURCE_BEHAVIOUR rows give Interactive, Overwrite and
   * DoNotImport. Checkbox rows carry "true" or "false" in the fifth column. The alias has a second
   * row that adds a select button bound to doTransportItemParamButtonAction.
   */
  public static final String[][] DIALOG_DATA = {

      {HOTDEPLOY_ALIAS, null, "cis-text", "display-ever", null, null, null},
      {HOTDEPLOY_ALIAS, "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select",
        "Select", null},

      {HOTDEPLOY_EXPORT_RESOURCES, null, "cis-checkbox", "display-ever", "true", null, null},

      {"transport_groups", null, "cis-text", "display-ever", null, null, null},

      {HOTDEPLOY_IMPORT_GROUP, null, "cis-fieldset", "display-ever", null, null, null},

      {HOTDEPLOY_IMPORT_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_INTERACTIVE, OPT_INTERACTIVE, null},
      {HOTDEPLOY_IMPORT_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_OVERWRITE, OPT_OVERWRITE, null},

      {HOTDEPLOY_FILE_PATH_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_INTERACTIVE, OPT_INTERACTIVE, null},
      {HOTDEPLOY_FILE_PATH_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_KEEP_SETTINGS, OPT_KEEP_SETTINGS, null},

      {HOTDEPLOY_CLASSPATH_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_INTERACTIVE, OPT_INTERACTIVE, null},
      {HOTDEPLOY_CLASSPATH_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_CREATE, OPT_CREATE, null},
      {HOTDEPLOY_CLASSPATH_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_DO_NOT_IMPORT, OPT_DO_NOT_IMPORT, null},

      {HOTDEPLOY_RESOURCE_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_INTERACTIVE, OPT_INTERACTIVE, null},
      {HOTDEPLOY_RESOURCE_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_OVERWRITE, OPT_OVERWRITE, null},
      {HOTDEPLOY_RESOURCE_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_DO_NOT_IMPORT, OPT_DO_NOT_IMPORT, null},

      {OPT_DEPLOY_AFTER_IMPORT, null, "cis-checkbox", "display-ever", "false", null, null},

      {null, null, "cis-fieldset", "display-ever", null, null, null},

  };

}
