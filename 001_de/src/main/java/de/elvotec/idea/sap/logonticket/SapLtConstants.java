package de.elvotec.idea.sap.logonticket;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Keys and parameter tables for the SAP logon ticket configuration dialogs. Each row of
 * SAPLT_PARAMETERS and SAPLT_WORKSPACES has seven columns, in the order NAME, DEFAULT, TYPE,
 * DIFFPATTERN, DSTR, TITLE, DIV, and the dialog reads them by position. SAPLT_LOGINNAME_TYPE
 * appears in two rows, one per option, so the portal and R3 choices share one parameter name and
 * differ only in DSTR and TITLE. Rows whose DIV starts with "#" embed a subdialogue or dynamic
 * dialogue. Their TITLE column holds the name of the nested dialog, not a caption. Workspace rows
 * leave DIV null because they are not placed on a tab.
 */
@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public interface SapLtConstants
{
	/**
	 * Session attribute/parameter name.
	 */
	public static final String SAPLT_ATTR_NAME = "saplogonticket";

	/**
	 * Attribute path.
	 */
	public static final String SAPLT_PATH = "reddot.idea.auth.saplogonticket";

	/**
	 * Session key for ticket generator in SAP app server.
	 */
	public static final String SAPLT_SESSION_ATTRDIAGHELPER = "sap.loginticket.attr.diaghelper";

	/**
	 * Diagnosis <-> SAP App Server connector.
	 */
	public static final String SAPLT_PARAMETERS_NAME = "cis-saplt-diag-connector";

	/**
	 * Name of the workspaces dialogue.
	 */
	public static final String SAPLT_WORKSPACES_NAME = "cis-saplt-workspaces-name";

	/**
	 * General tab.
	 */
	public static final String SAPLT_TAB_GENERAL = "saplt-tab-general";

	/**
	 * Workspace tab.
	 */
	public static final String SAPLT_TAB_WORKSPACES = "saplt-tab-workspace";

	/**
	 * Description.
	 */
	public static final String SAPLT_DESCRIPTION = "description";

	/**
	 * Activated?
	 */
	public static final String SAPLT_ACTIVE = "saplt-active";

	/**
	 * Logonname type (portal/r3)
	 */
	public static final String SAPLT_LOGINNAME_TYPE = "loginname-type";

	/**
	 * Portal user.
	 */
	public static final String SAPLT_LOGINNAME_TYPE_PORTAL = "user-portal";

	/**
	 * R3 user.
	 */
	public static final String SAPLT_LOGINNAME_TYPE_R3 = "user-r3";

	/**
	 * Login name fallback.
	 */
	public static final String SAPLT_LOGINNAME_FALLBACK = "loginname-fallback";

	/**
	 * Fix directory service.
	 */
	public static final String DIRECTORYSERVICE = "directoryservice";

	/**
	 * Whether a valid ticket is required.
	 */
	public static final String SAPLT_SESSION_REQUIRES_VALID_TICKET = "requiresValidTicket";

	/**
	 * Constraints subdialogue.
	 */
	public static final String DS_CONSTRAINTS = "ds-constraints";

	/**
	 * Data dialog for editing the constraints data.
	 */
	public static final String CONSTRAINTS_DATA_DIALOG_NAME = "constraints-data-dialog-name";

	/**
	 * Attribute value.
	 */
	public static final String SAPLT_ATTRVALUE = "saplt-attrvalue";

	/**
	 * Workspace entry.
	 */
	public static final String SAPLT_WORKSPACE_ENTRY = "saplt-workspace-entry";

	/**
	 * System id for workspace identification.
	 */
	public static final String SAPLT_WORKSPACE_SYSTEMID = "saplt-workspace-systemid";

	/**
	 * Client id for workspace identification.
	 */
	public static final String SAPLT_WORKSPACE_CLIENTID = "saplt-workspace-clientid";

	/**
	 * Parameters on general dialog:
	 * NAME, DEFAULT, TYPE, DIFFPATTERN, DSTR, TITLE, DIV
	 */
	public static final String[][] SAPLT_PARAMETERS =
		{
			{SAPLT_DESCRIPTION, null, "cis-textbox", "display-ever", null, null, SAPLT_TAB_GENERAL},
			{SAPLT_ACTIVE, null, "cis-checkbox", "display-ever", "true", SAPLT_ACTIVE, SAPLT_TAB_GENERAL},
			{SAPLT_ATTRVALUE, null, "cis-text", "display-ever", "SAP", null, SAPLT_TAB_GENERAL},
			{SAPLT_LOGINNAME_TYPE, null, "cis-option", "display-ever", SAPLT_LOGINNAME_TYPE_PORTAL, SAPLT_LOGINNAME_TYPE_PORTAL, SAPLT_TAB_GENERAL},
			{SAPLT_LOGINNAME_TYPE, null, "cis-option", "display-ever", SAPLT_LOGINNAME_TYPE_R3, SAPLT_LOGINNAME_TYPE_R3, SAPLT_TAB_GENERAL},
			{SAPLT_LOGINNAME_FALLBACK, null, "cis-checkbox", "display-ever", "true", SAPLT_LOGINNAME_FALLBACK, SAPLT_TAB_GENERAL},
			{SAPLT_SESSION_REQUIRES_VALID_TICKET, null, "cis-checkbox", "display-ever", "false", SAPLT_SESSION_REQUIRES_VALID_TICKET, SAPLT_TAB_GENERAL},
			{DIRECTORYSERVICE, null, "cis-dyn-selectbox", "display-ever", "", null, SAPLT_TAB_GENERAL},
			{SAPLT_WORKSPACE_ENTRY, null, "cis-dyndialogue", "display-ever", null, SAPLT_WORKSPACES_NAME, "#" + SAPLT_TAB_GENERAL},
			{"userconfiguration", null, "cis-subdialogue", "display-ever", null, "userconfiguration-general-dialog", "#" + SAPLT_TAB_GENERAL},
			{SapLtConstants.DS_CONSTRAINTS, null, "cis-subdialogue", "display-ever", null, CONSTRAINTS_DATA_DIALOG_NAME, "#" + SAPLT_TAB_GENERAL}
		};

	/**
	 * Parameters on the workspaces tab.
	 * NAME, DEFAULT, TYPE, DIFFPATTERN, DSTR, TITLE, DIV
	 */
	public static final String[][] SAPLT_WORKSPACES =
		{
			{SAPLT_WORKSPACE_SYSTEMID, null, "cis-text", "display-ever", null, null, null},
			{SAPLT_WORKSPACE_CLIENTID, null, "cis-text", "display-ever", null, null, null}
		};
}
