package de.elvotec.xmaps.searchengine.indexingconnector;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Constants for the indexing connector framework
 * 
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface IndexingConnectorConstants extends CommonIndexingConnectorConstants {

	/**
	 * The keys in this block name session attributes. A value stored under one key can only be
	 * read back with exactly the same key.
	 */
	String SESSION_LIST_SELECTION_VALUES = "rde.selectionweblet.list.selection.values";

	String SESSION_SELECTABLE_VALUES = "indexingtask.selectable_values";

	String SESSION_LINKED_ATTR_ID = "indexingtask.linked_attribute_id";

	String SESSION_LINKED_ATTR_VALUE = "indexingtask.linked_attribute_value";

	String SERVERS = "servers";

	/**
	 * The value of this key has the same case as the stored session or request entries and must
	 * keep it.
	 */
	String LAST_ID = "lastID";

	// key in the response indicating that a set of items was selected
	String REQUEST_SELECTED_ITEMS_SET = "txSelectedItemsSet";

	// if select all button is pressed, this key is in the response
	String REQUEST_SELECT_ALL = "txSelectAllItems";

	// tells whether items have been selected successfully or none were selected
	String REQUEST_PARAM_ITEM_SELECTION_STATUS = "txIndexTask-ItemSelectionStatus";

	// return values for item selection
	String REQUEST_PARAM_ITEM_SELECTION_RESULT = "txIndexTask-ItemSelectionResult";

	// request parameter to use a certain action in the attributes generated
	// action dialog
	String PARAM_INDEXING_SACTION = "indexingconnectors.action";

	String PARAM_TASK_STATUS_MESSAGE = "indexingconnectors.taskStatusMessage";

	/**
	 * NONE_SELECTED, SELECTION_CANCELLED and ITEM_SELECTED are the possible values of
	 * REQUEST_PARAM_ITEM_SELECTION_STATUS.
	 */
	String NONE_SELECTED = "noneSelected";

	String SELECTION_CANCELLED = "selectionCancelled";

	String ITEM_SELECTED = "itemSelected";

	/**
	 * Bindname of the ONS.
	 */
	String SE_INDEXING_CONNECTOR_ONS_BINDNAME = "se-indexing-connector";

	/**
	 * Bindname of the database.
	 */
	String SE_INDEXING_CONNECTOR_DB_BINDNAME = "se-indexing-connector-RDEMASTER";

	/**
	 * Default Triggerinterval (4 hours in milliseconds)
	 */
	long DEFAULT_TRIGGER_INTERVAL = 14400000L;

	/**
	 * TAB-ID for the common tab of the "Indexing Connector" dialog
	 */
	String TAB_COMMON = "indexing-tab-common";

	/**
	 * TAB-ID for the transfer data tab of the "Indexing Connector" dialog
	 */
	String TAB_TRANSFER = "indexing-tab-transfer";

	/**
	 * TAB-ID for the search engine task data tab of the "Indexing Connector"
	 * dialog
	 */
	String TAB_TASK_DATA = "indexing-tab-task-data";

	/**
	 * TAB-ID for the xml templates tab of the "Indexing Connector" dialog
	 */
	String TAB_XML_TEMPLATES = "indexing-tab-xml-templates";

	/**
	 * TAB-ID for the test tab of the "Indexing Connector" dialog
	 */
	String TAB_CONNECTOR_TEST = "indexing-tab-test";

	/**
	 * Name of the dialog parameter showing the testresults.
	 */
	String PARAM_RESULT = "execute_result";

	// Configurable parameters

	/**
	 * Name of the dialog parameter showing the description of the indexing connector.
	 */
	String DESCRIPTION = "description";

	/**
	 * Name of the dialog parameter indicating if the indexing connectors is active.
	 */
	String ACTIVE = "active";

	/**
	 * Name of the dialog parameter showing the protocol of the indexing connector.
	 */
	String PROTOCOL = "protocol";

	/**
	 * Name of the dialog parameter used for the protocol specific parameter.
	 */
	String PROTOCOL_PARAMS = "protocol_params";

	/**
	 * Configurable destination parameter of type URL.
	 */
	String HTTP_URL = "http-url";

	/**
	 * Confiurable path parameter of type String describing a directory or file in the file system
	 */
	String FILE_PATH = "file-path";

	/**
	 * Configurable ftp parameter: the name of the ftp server
	 */
	String FTP_SERVER = "ftp-server";

	/**
	 * Configurable ftp parameter:port
	 */
	String FTP_PORT = "ftp-port";

	/**
	 * Configurable ftp parameter:login
	 */
	String FTP_LOGIN = "ftp-login";

	/**
	 * Configurable ftp parameter:password
	 */
	String FTP_PASSWORD = "ftp-password";

	/**
	 * The timeout for the ftp transfer
	 */
	String FTP_TIMEOUT = "ftp-timeout";

	/**
	 * Name of the dialog parameter containing the project information
	 */
	String PROJECTS = "projects";

	/**
	 * Name of the dialog parameter containing the transfer report category.
	 */
	String TRANSFER_REPORT_CAT = "transfer-report-category";

	/**
	 * Name of the dialog parameter containing the transfer encoding.
	 */
	String TRANSFER_ENCODING = "transfer-encoding";

	/**
	 * Name of the dialog parameter containing the list of XML templates
	 */
	String XML_TEMPLATES = "xml-templates";

	/**
	 * Name of the dialog parameter containing the alias of an XML template
	 */
	String XML_ALIAS = "xml-alias";

	/**
	 * Name of the value belonging to one template selection.
	 */
	String XML_TEMPLATE_VALUE = "xml-template-value";

	/**
	 * Name of the dialog parameter containing 1 trigger alias, which is
	 * selected for this indexing connector.
	 */
	String TRIGGER_ALIAS = "trigger-alias";

	/**
	 * Name of the dialog parameter for alias-arbitrary-text.
	 */
	String ALIAS_ARBITRARY_TEXT = "alias-arbitrary-text";

	/**
	 * The name of the private key to permit the transmission of the search
	 * engine data.
	 */
	String PRIVATE_KEY = "private-key";

	/**
	 * Name of the dialog parameter containing the minimal trigger interval.
	 */
	String MIN_TRIGGER_INTERVAL = "min-trigger-interval";

	/**
	 * Name of the configuration parameter which indicates when the indexing
	 * tasks should be deleted.
	 */
	String AUTOMATICALLY_DELETE = "automatically-delete";

	/**
	 * Possible values for the configuration parameter which indicates, that the 
	 * indexing tasks will never be deleted automatically.
	 */
	String NEVER = "never";

	/**
	 * Possible values for the configuration parameter which indicates, that the 
	 * indexing tasks will be deleted after each the task xml generation.
	 */
	String AFTER_TRIGGER_XML = "after-trigger-xml";

	/**
	 * Possible values for the configuration parameter which indicates, that the 
	 * indexing tasks will be deleted after each content delivery.
	 */
	String AFTER_CONTENT_DELIVERY = "after-content-delivery";

	/**
	 * Parameter which controls the deletion of search engine tasks after processing 
	 * the triggers.
	 */
	String DELETE_SEARCH_ENGINE_TASK = "delete-search-engine-task";

	// possible values

	/**
	 * the protocol HTTP
	 */
	String HTTP = "HTTP";

	/**
	 * The numeric codes 1 to 3 go with the protocol names HTTP, FTP and FILE. The names and codes
	 * must keep matching each other.
	 */
	int HTTP_VALUE = 1;

	/**
	 * the protocol FTP
	 */
	String FTP = "FTP";

	int FTP_VALUE = 2;

	/**
	 * the protocol FILE
	 */
	String FILE = "FILE";

	int FILE_VALUE = 3;

	/**
	 * the character encodings to use
	 */
	String ENCODING_LS = "lsEncoding";

	/**
	 * ENCODING_LS and ENCODING_GUESS are the two encoding choices. They differ only in the string
	 * value stored.
	 */
	String ENCODING_GUESS = "guessEncoding";

	// enumeration delivered
	int NO_REPORT = 0;

	/**
	 * The report levels 0 to 3 are stored in the dialog as strings through String.valueOf. A
	 * stored "1" means ERRORS_ONLY, so renumbering these levels changes how configurations saved
	 * earlier are read.
	 */
	int ERRORS_ONLY = 1;

	int ALL_INFORMATIONS = 2;

	int ALL_TRANSFER_AND_CONTENT_INFO = 3;

	/**
	 * Internal parameter for the connector active test.
	 */
	String CONNECTOR_TEST = "test";

	/**
	 * Stores the label of the notification text
	 */
	String CONFIRMATION_TEST_BOX = "confirmation_test_box";

	/**
	 * Internal parameter for possible user confirmation
	 */
	String TEST_CONFIRMATION = "test_confirmation";

	/**
	 * Internal parameter for the userid which was used to test the connectors
	 */
	String TEST_USERID = "test_userid";

	/**
	 * Internal parameter for the contentid which was used to test the connectors
	 */
	String TEST_CONTENTID = "test_contentid";

	/**
	 * Internal parameter for the projectid which was used to test the connectors
	 */
	String TEST_PROJECTID = "test_projectid";

	/**
	 * Like KEYWORD and CONSTRAINT, this is a node name. A stored name must match it exactly.
	 */
	String INDEX_ITEM = "index-item";

	/**
	 * the XMLNode keyword used
	 */
	String KEYWORD = "keyword";

	/**
	 * The XMLNode constraint used.
	 */
	String CONSTRAINT = "constraint";

	/**
	 * This value is only a string marker; the comparisons against it are done elsewhere.
	 */
	String NO_DIGEST = "noDigest";

	String DIALOG_DEF_XML_TEMPLATES_NAME = "xml-templates-dyn-dialog";

	String DIALOG_DEF_TEST_PARAMS_NAME = "test-params-dyn-dialog";

	/**
	 * Every row must have exactly seven columns, in the order given by the header comment. A null
	 * in Name, Keywords, Value or VisibleName leaves that column unset. A row with the same Name
	 * as an earlier row, such as the two XML_ALIAS rows, adds a second control for the same
	 * parameter.
	 */
	String[][] DIALOG_DEF_XML_TEMPLATES = {
	/* Name, Keywords, CisType, CISVisibilityKeyword, Value, VisibleName, TabID */
	{ XML_ALIAS, null, "cis-text", "display-ever", null, null, TAB_XML_TEMPLATES },
			{ XML_ALIAS, "self::doEditXmlTemplate", "cis-param-button", "display-ever",
					"edit_filtered.content", "EditXmlTemplate", TAB_XML_TEMPLATES},
			{ALIAS_ARBITRARY_TEXT, null, "cis-text", "display-ever", null, null, TAB_XML_TEMPLATES},
			{DELETE_SEARCH_ENGINE_TASK, null, "cis-checkbox", "display-ever", null, null, TAB_XML_TEMPLATES}};

	String DIALOG_DEF_INDEXING_CONNECTOR_NAME = "indexing-connector-dialog";

	/**
	 * Row order is the display order. Rows that share a Name, such as the four TRANSFER_REPORT_CAT
	 * rows, form one control with one option per row, in the order listed. The TabID of
	 * XML_TEMPLATES starts with "#", unlike every other row here. In that row the VisibleName
	 * column holds the name of the sub-dialog definition instead of a label.
	 */
	String[][] DIALOG_DEF_INDEXING_CONNECTOR = {
	/* Name, Keywords, CisType, CISVisibilityKeyword, Value, VisibleName, TabID */
	{ DESCRIPTION, null, "cis-textbox", "display-ever", null, null, TAB_COMMON },
			{ ACTIVE, null, "cis-checkbox", "display-ever", null, null, TAB_COMMON },
			{ null, null, "cis-group", "display-ever", null, null, TAB_COMMON },
			{ PROJECTS, null, "cis-optionlist", "display-ever", null, null, TAB_COMMON },
			{ PROJECTS, "self::doSelectProjects", "cis-param-button", "display-ever", "select",
					"Select", TAB_COMMON },
			{ TRIGGER_ALIAS, null, "cis-text", "display-readonly", null, null, TAB_COMMON },
			{ TRIGGER_ALIAS, "self::doSelectTriggerAlias", "cis-param-button", "display-ever",
					"select", "Select", TAB_COMMON },
			{ MIN_TRIGGER_INTERVAL, null, "cis-text", "display-ever", null, null, TAB_COMMON },
			{ PRIVATE_KEY, null, "cis-password", "display-ever", null, null, TAB_COMMON },
			{ AUTOMATICALLY_DELETE, null, "cis-option", "display-ever", NEVER, NEVER, TAB_COMMON },
			{ AUTOMATICALLY_DELETE, null, "cis-option", "display-ever", AFTER_TRIGGER_XML,
					AFTER_TRIGGER_XML, TAB_COMMON },
			{ AUTOMATICALLY_DELETE, null, "cis-option", "display-ever", AFTER_CONTENT_DELIVERY,
					AFTER_CONTENT_DELIVERY, TAB_COMMON },
			{ TRANSFER_REPORT_CAT, null, "cis-selectbox", "display-ever", String.valueOf(ERRORS_ONLY),
					"optErrorsOnly", TAB_COMMON },
			{ TRANSFER_REPORT_CAT, null, "cis-selectbox", "display-ever",
					String.valueOf(ALL_INFORMATIONS), "optAllInformations", TAB_COMMON },
			{ TRANSFER_REPORT_CAT, null, "cis-selectbox", "display-ever",
					String.valueOf(ALL_TRANSFER_AND_CONTENT_INFO), "optAllTransferAndContentInfo",
					TAB_COMMON },
			{ TRANSFER_REPORT_CAT, null, "cis-selectbox", "display-ever", String.valueOf(NO_REPORT),
					"optNoTransferReport", TAB_COMMON },
			{PROTOCOL, null, "cis-dyn-selectbox_event", "display-ever", null, null, TAB_TRANSFER},
			{PROTOCOL_PARAMS, null, "cis-subdialogue", "display-ever", null, null, TAB_TRANSFER},
			{XML_TEMPLATES, null, "cis-dyndialogue", "display-ever", null, DIALOG_DEF_XML_TEMPLATES_NAME,
					"#" + TAB_XML_TEMPLATES},
			{ TRANSFER_ENCODING, null, "cis-dyn-selectbox", "display-ever", null, null, TAB_COMMON },
			{CONFIRMATION_TEST_BOX, null, "cis-fieldset", "display-ever", null, null, TAB_CONNECTOR_TEST},
			{TEST_CONFIRMATION, null, "cis-checkbox_event", "display-ever", "false", null, TAB_CONNECTOR_TEST},
			{TEST_USERID, null, "cis-text", "display-ever", null, null, TAB_CONNECTOR_TEST},
			{TEST_USERID, "self::doSelectUser", "cis-param-button", "display-ever", "select", "Select",
					TAB_CONNECTOR_TEST},
			{TEST_PROJECTID, null, "cis-text", "display-ever", null, null, TAB_CONNECTOR_TEST},
			{TEST_PROJECTID, "self::doSelectProject", "cis-param-button", "display-ever", "select",
					"Select", TAB_CONNECTOR_TEST},
			{TEST_CONTENTID, null, "cis-text", "display-ever", null, null, TAB_CONNECTOR_TEST},
			{TEST_CONTENTID, "self::doSelectContent", "cis-param-button", "display-ever", "select",
					"Select", TAB_CONNECTOR_TEST},
			{null, null, "cis-fieldset", "display-ever", null, null, TAB_CONNECTOR_TEST}
	};

	String DIALOG_DEF_HTTP_PARAMS_NAME = "http-params-subdialog";

	/**
	 * Each protocol sub-dialog has a single TAB_TRANSFER row set in this layout. It must keep the
	 * same seven-column shape as the main dialog.
	 */
	String[][] DIALOG_DEF_HTTP_PARAMS = {
	/* Name, Keywords, CisType, CISVisibilityKeyword, Value, VisibleName, TabID */
	{ HTTP_URL, null, "cis-text", "display-ever", null, null, TAB_TRANSFER }};

	String DIALOG_DEF_FILE_PARAMS_NAME = "file-params-subdialog";

	String[][] DIALOG_DEF_FILE_PARAMS = {
	/* Name, Keywords, CisType, CISVisibilityKeyword, Value, VisibleName, TabID */
	{ FILE_PATH, null, "cis-text", "display-ever", null, null, TAB_TRANSFER }};

	String DIALOG_DEF_FTP_PARAMS_NAME = "ftp-params-subdialog";

	/**
	 * The Value column gives default entries: port "21", which is the standard FTP control port,
	 * and timeout "10". Both are strings, so they have to be parsed before they are used as
	 * numbers.
	 */
	String[][] DIALOG_DEF_FTP_PARAMS = {
	/* Name, Keywords, CisType, CISVisibilityKeyword, Value, VisibleName, TabID */
	{ FTP_SERVER, null, "cis-text", "display-ever", null, null, TAB_TRANSFER },
			{ FTP_PORT, null, "cis-text", "display-ever", "21", null, TAB_TRANSFER },
			{ FTP_TIMEOUT, null, "cis-text", "display-ever", "10", null, TAB_TRANSFER },
			{ FTP_LOGIN, null, "cis-text", "display-ever", null, null, TAB_TRANSFER },
			{ FTP_PASSWORD, null, "cis-password", "display-ever", null, null, TAB_TRANSFER }};

}
