/*
 * Holds the table-driven definitions of the project settings dialogs, plus the request, session
 * and error key names that go with them. Each dialog table is a String[][] of seven-column rows:
 * field name, a dotted setting key or "self::" action, control type, display mode, default value,
 * button caption/label key/nested dialog name, and tab id. Rows of dialogue type point through
 * their sixth column at a nested table, which lets the top-level project table fan out into
 * syndication, cache, tagging and aggregation sub-dialogs. CONTROL_NAMES and DIALOG_NAME tie those
 * nested dialogs back to their parent controls. Extending CommonProjectConstants and
 * AttributeConstants lets any implementer reach all of these names through one type.
 */
package de.elvotec.xmaps.project;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.liveserver.tagging.impl.TaggingConfiguration;

/**
 * All needed constants
 */
@RevisionInfo(revision = "$Revision: 67556 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ProjectConstants extends CommonProjectConstants, AttributeConstants
{
	// ---------- for cis-dyndialog and cis-multidialog
	public static final String PRJ_PARAMETERS[][] = { { "description", null, "cis-textbox", "display-ever", null,
			null, "prj-tab-general" }, { "lsrepository", null, "cis-text",
			"display-readonly", null, null, "prj-tab-general"
	},
			{ "instancePrefix", null, "cis-text", "display-nochange", null, null, "prj-tab-general" },
			{ "lsdbinstance", null, "cis-text", "display-ever", null, null, "prj-tab-general" }, { "lsarchiveactive",
					null, "cis-checkbox", "display-ever", "true", null, "prj-tab-general" }, { "lsarchiverepository",
					null, "cis-dyn-selectbox_event", "display-readonly", null, null, "prj-tab-general" }, {
					"instancePrefix_archive", null, "cis-text", "display-nochange", null, null, "prj-tab-general" }, {
					"lsdbarchiveinstance", null, "cis-text", "display-ever", null, null, "prj-tab-general" }, {
					"lsdbarchiveinstance", "self::doDeleteArchiveDb", "cis-param-button", "display-ever", "delete",
					"Delete", "prj-tab-general" },

			{ "document", "default.document", "cis-text", "display-ever", null, null, "prj-tab-general" }, {
					"document", "self::doSearchdocument", "cis-param-button", "display-ever", "search", "Search",
					"prj-tab-general" }, { "stylesheet", "default.stylesheet", "cis-text", "display-ever", null, null,
					"prj-tab-general" }, { "stylesheet", "self::doSearchstylesheet", "cis-param-button",
					"display-ever", "search", "Search", "prj-tab-general" },

			{ "locales", null, "cis-optionlist", "display-ever", null, null, "prj-tab-general" }, { "locales",
					"self::doSelectLocale", "cis-param-button", "display-ever", "select", "Select", "prj-tab-general" },

			{ "leasing_time", "default.leasing_time", "cis-text", "display-ever", "60", null, "prj-tab-general" }, {
					"archive", "archive.depth", "cis-text", "display-ever", "0", null, "prj-tab-general" },
			// Parameters for authentication
			{ "dynament_security_name", null, "cis-text", "display-readonly", null, null, "prj-tab-general" }, {
					"dynament_security_name", "self::doSelectsecurity", "cis-param-button", "display-ever", "select",
					"Select", "prj-tab-general" }, { "unique_names", null, "cis-checkbox", "display-ever", "false",
					"unique", "prj-tab-general" },

			// User setup
			{ "ndsauthentication", null, "cis-dyn-selectbox", "display-ever", null, null, "prj-tab-user" }, {
					"cookies.useSystemConfiguration", null, "cis-checkbox_event", "display-ever", null, null,
					"prj-tab-user" }, { "cookies.auth-cookie", null, "cis-checkbox", "display-ever", "false", "cookie",
					"prj-tab-user" }, { "cookies.auth-sso-cookie", null, "cis-checkbox", "display-ever", "false", "",
					"prj-tab-user" }, { "enabled", "cookies.enabled", "cis-checkbox", "display-ever", "false", "",
					"prj-tab-user" }, { "cookies.sessionid-cookie", null, "cis-checkbox", "display-ever", "false", "",
					"prj-tab-user" }, { "cookies.sessionid-cookie-format", null, "cis-text", "display-ever", null,
					null, "prj-tab-user" }, { "cookies.sessionid-cookie-path", null, "cis-text", "display-ever", null,
					null, "prj-tab-user" }, { "cookies.sessionid-httponly-cookie", null, "cis-checkbox", "display-ever",
					null, null, "prj-tab-user" }, { "cookies.sessionid-secure-cookie", null, "cis-checkbox",
					"display-ever", null, null, "prj-tab-user" }, { "cookies.auth-cookie-format", null, "cis-text",
					"display-ever", null, null, "prj-tab-user" }, { "cookies.auth-cookie-path", null, "cis-text",
					"display-ever", null, null, "prj-tab-user" }, { "cookies.auth-cookie-maxage", null, "cis-text",
					"display-ever", null, null, "prj-tab-user" }, { "cookies.auth-httponly-cookie", null, "cis-checkbox",
					"display-ever", null, null, "prj-tab-user" }, { "cookies.auth-secure-cookie", null, "cis-checkbox",
					"display-ever", null, null, "prj-tab-user" },

			{ "cookies.cookie-path", null, "cis-text", "display-ever", null, null, "prj-tab-user" }, {
					"cookies.httponly", null, "cis-checkbox", "display-ever", null, null, "prj-tab-user" }, {
					"cookies.secure", null, "cis-checkbox", "display-ever", null, null, "prj-tab-user" }, {
					"multiplicity", null, "cis-dyn-selectbox", "display-ever", null, null, "prj-tab-user" }, {
					"clientCookieMethod", null, "cis-dyn-selectbox", "display-ever", null, null, "prj-tab-user" },

			// Session Rules
			{ "floating-sessions-inheritfromsystem", null, "cis-checkbox", "display-ever", "false", null,
					"prj-tab-sessionrules" }, { "floating-sessions-allow", null, "cis-checkbox", "display-ever",
					"false", null, "prj-tab-sessionrules" }, { "floating-sessions-allowwithjsessionid", null,
					"cis-checkbox", "display-ever", "false", null, "prj-tab-sessionrules" }, {
					"floating-sessions-noparallelrequest", null, "cis-checkbox", "display-ever", "false", null,
					"prj-tab-sessionrules" }, { "sessionrules-initialize-anonymous", null, "cis-checkbox",
					"display-ever", "false", null, "prj-tab-sessionrules" }, { "sessionrules-anonymous-only", null,
					"cis-checkbox", "display-ever", "false", null, "prj-tab-sessionrules" }, {
					"sessionrules-criterion-ip", null, "cis-checkbox", "display-ever", "false", null,
					"prj-tab-sessionrules" }, { "sessionrules-criterion-jsessionid", null, "cis-checkbox",
					"display-ever", "false", null, "prj-tab-sessionrules" },

			{ "header-sel-entry", null, "cis-dyndialogue", "display-ever", null, "header-sel-name",
					"prj-tab-sessionrules" }, { "cookie-sel-entry", null, "cis-dyndialogue", "display-ever", null,
					"cookie-sel-name", "prj-tab-sessionrules" }, { "requestparam-sel-entry", null, "cis-dyndialogue",
					"display-ever", null, "requestparam-sel-name", "prj-tab-sessionrules" }, {
					"servletsession-sel-entry", null, "cis-dyndialogue", "display-ever", null,
					"servletsession-sel-name", "prj-tab-sessionrules" }, { "weblet-sel-entry", null, "cis-dyndialogue",
					"display-ever", null, "weblet-sel-name", "prj-tab-sessionrules" },

			// Search Engine
			{ "no-se-index", null, "cis-checkbox", "display-ever", "false", null, "prj-tab-searchengine" }, {
					"indexing-connectors-dontuse", null, "cis-checkbox", "display-ever", "false", null,
					"prj-tab-searchengine" }, { "localePolicySearchEngine", null, "cis-option", "display-ever",
					"system", "se_localePolicy_system", "prj-tab-searchengine" }, { "localePolicySearchEngine", null,
					"cis-option", "display-ever", "any", "se_localePolicy_any", "prj-tab-searchengine" }, {
					"localePolicySearchEngine", null, "cis-option", "display-ever", "default",
					"se_localePolicy_default", "prj-tab-searchengine" }, { "localePolicySearchEngine", null,
					"cis-option", "display-ever", "none", "se_localePolicy_none", "prj-tab-searchengine" }, {
					"cachingtime_search", "default.cachingtime_search", "cis-text", "display-ever", "10", null,
					"prj-tab-searchengine" }, { "cachingtime_target", "default.cachingtime_target", "cis-text",
					"display-ever", "10", null, "prj-tab-targeting" }, { "searchEngineTagStorageProject", null,
					"cis-text", "display-ever", null, null, "prj-tab-searchengine" }, {
					"searchEngineTagStorageProject", "self::doSelectProject", "cis-param-button", "display-ever",
					"select", "Select", "prj-tab-searchengine" },

			// Targeting
			{ "targetOldSyntax", null, "cis-checkbox", "display-ever", "false", null, "prj-tab-targeting" }, {
					"targets", null, "cis-dyndialogue", "display-ever", null, "targets_name", "prj-tab-targeting" },

			// Include Pages
			{ "xsl", "global_includes.xsl", "cis-text", "display-ever", null, null, "prj-tab-include" }, { "xsl",
					"self::doSearchglobalxsl", "cis-param-button", "display-ever", "search", "Search",
					"prj-tab-include" }, { "xsl_root", "global_includes.xsl_root", "cis-checkbox", "display-ever",
					"false", "root", "prj-tab-include" }, { "xml", "global_includes.xml", "cis-text", "display-ever",
					null, null, "prj-tab-include" }, { "xml", "self::doSearchglobalxml", "cis-param-button",
					"display-ever", "search", "Search", "prj-tab-include" }, { "xml_root", "global_includes.xml_root",
					"cis-checkbox", "display-ever", "false", "root", "prj-tab-include" }, { "html",
					"global_includes.html", "cis-text", "display-ever", null, null, "prj-tab-include" }, { "html",
					"self::doSearchglobalhtml", "cis-param-button", "display-ever", "search", "Search",
					"prj-tab-include" }, { "html_root", "global_includes.html_root", "cis-checkbox", "display-ever",
					"false", "root", "prj-tab-include" }, { "defined_session_page", null, "cis-group", null, null,
					null, "prj-tab-include" }, { "standard_pages", null, "cis-dyndialogue", "display-ever", null,
					"standard_pages_name", "#prj-tab-include" },

			// cache
			{ "cache_configs", null, "cis-dyndialogue", "display-ever", null, "cache_configs_name", "prj-tab-cache" }, {
					"large_objects", null, "cis-subdialogue", "display-ever", null, "large_objects_name", "prj-tab-cache" }, {
					"cache_policy", null, "cis-dyndialogue", "display-ever", null, "cache_policy_name", "prj-tab-cache" },

			// syndication
			{ "syndication-config", null, "cis-dyndialogue", "display-ever", null, "syndication-dialog-name",
					"prj-tab-syndication" },

			{ "contentSecurityPolicy", null, "cis-multidialogue", "display-ever", null,
					"valueContentSecurityPolicyValue", "#prj-contentSecurityPloicy-include" }

	};

	/**
	 * Field rows of the nested dialog that the top-level "syndication-config" row opens; that row
	 * gives "syndication-dialog-name" as its sixth column. The seventh column is null in every row
	 * here, unlike the top-level table, where each row carries its tab id. The two URL rows keep
	 * their default text exactly as written, # markers included. The last four rows are
	 * "cis-subdialogue" controls, each naming its own nested dialog in the sixth column. Their
	 * field names also appear in DIALOG_NAME, so renaming one means changing both places.
	 */
	public static final String VALUE_SYNDICATION_DIALOG_DEFINITION[][] = {
			{ "syndication-feed-id",
					null, "cis-text", "display-ever", null, null, null },
			{ "syndication-feed-title", null, "cis-text", "display-ever", null, null, null },
			{ "syndication-feed-description", null, "cis-textbox", "display-ever", null, null, null },
			{ "syndication-feed-url", null, "cis-text", "display-ever", "#RDE-REQUEST:rdeHttpServer/#",
					null, null },
			{ "syndication-feed-item-prefix-url", null, "cis-text", "display-ever", "#RDE-REQUEST:rdeHttpServer/##RDE-URL[-sid,-xml]:/#",
					null, null },
			{ "syndication-feed-type", null, "cis-dyn-selectbox", "display-ever", null,
					null, null },
			{ "syndication-feed-active", null, "cis-checkbox", "display-ever", null,
					null, null },
			{ "syndication-feed-td", null, "cis-subdialogue", "display-ever", null, "syndication-feed-td-dialog", null },
			{ "syndication-feed-xpaths", null, "cis-subdialogue", "display-ever", null, "syndication-feed-xpaths-dialog", null },
			{ "syndication-feed-user", null, "cis-subdialogue", "display-ever", null, "syndication-feed-user-dialog", null },
			{ "syndication-feed-image", null, "cis-subdialogue", "display-ever", null, "syndication-feed-image-dialog", null },
	};
	/**
	 * Image part of a syndication feed: a description field and a content field, the latter
	 * followed by a button row. The button row repeats the field name
	 * "syndication-feed-image-content" and carries the "self::doSearchblob" action. It is the only
	 * row in this table with a tab id ("prj-tab-syndication") rather than null.
	 */
	public static final String VALUE_SYNDICATION_FEED_IMAGE[][] = {
			{ "syndication-feed-image-desc",
					null, "cis-text", "display-ever", null, null, null },
			{ "syndication-feed-image-content", null, "cis-text", "display-ever", null, null, null },
			{ "syndication-feed-image-content", "self::doSearchblob", "cis-param-button", "display-ever", "search", "Search", "prj-tab-syndication" }
	};
	/**
	 * Feed login fields. The login text field defaults to "anonymous" and is paired with a
	 * "self::doSearchuser" button row that repeats its name. The password uses the "cis-password"
	 * control type rather than plain "cis-text".
	 */
	public static final String VALUE_SYNDICATION_FEED_USER[][] = {
			{ "syndication-feed-user-login",
					null, "cis-text", "display-ever", "anonymous", null, null },
			{ "syndication-feed-user-login", "self::doSearchuser", "cis-param-button", "display-ever", "search", "Search", "prj-tab-syndication" },
			{ "syndication-feed-user-password", null, "cis-password", "display-ever", null, null, null },
	};
	/**
	 * A single free-text box holding the feed's target value; it has no default and no tab.
	 */
	public static final String VALUE_SYNDICATION_FEED_TD[][] = {
			{ "syndication-feed-target-dm", null, "cis-textbox", "display-ever", null, null, null }
	};
	/**
	 * The row order carries the grouping. A labelled "cis-fieldset" row opens each group, its
	 * fields follow, and a "cis-fieldset" row with a null name comes after the group. Feed-level
	 * paths come first, then entry-level paths, so a new field must go between the matching
	 * labelled row and its null-named row. The entry date format defaults to the pattern
	 * "yyyy-MM-dd HH:mm:ss.SSS".
	 */
	public static final String VALUE_SYNDICATION_FEED_XPATHS[][] = {
			/* feed */
			{ "lblFeedXPaths", null, "cis-fieldset", "display-ever", null, null, null },
			{ "syndication-feed-lang", null, "cis-text", "display-ever", null, null, null },
			{ "syndication-feed-entry", null, "cis-text", "display-ever", null, null, null },
			/* entry */
			{ null, null, "cis-fieldset", "display-ever", null, null, null },
			{ "lblEntryXPaths", null, "cis-fieldset", "display-ever", null, null, null },
			{ "syndication-feed-entry-title", null, "cis-text", "display-ever", null, null, null },
			{ "syndication-feed-entry-ds-content", null, "cis-text", "display-ever", null, null, null },
			{ "syndication-feed-entry-content", null, "cis-text", "display-ever", null, null, null },
			{ "syndication-feed-entry-desc", null, "cis-text", "display-ever", null, null, null },
			{ "syndication-feed-entry-publish-date", null, "cis-text", "display-ever", null, null, null },
			{ "syndication-feed-entry-format-date", null, "cis-text", "display-ever", "yyyy-MM-dd HH:mm:ss.SSS", null,
					null },
			/* end */
			{ null, null, "cis-fieldset", "display-ever", null, null, null }
	};

	// ----------------------- parameters for sub dialogues ------------------------
	public static final String TAGGINGS_DIALOG_DEFINITION[][] = { { "taggings", null, "cis-dyndialogue",
			"display-ever", null, "taggings_name", "prj-tab-tagging" } };

	// -------------------------------------------------------------------------------------
	// ---------------------------- DIALOG CONSTANTS -----------------------------
	// Dialog content properties (group config)
	public static final String VALUE_CACHE_CONFIG_NAME[][] = { { "url", null, "cis-text", "display-ever", null, null,
			null }, { "time", null, "cis-text", "display-ever", null, null, null } };

	/**
	 * Fields of the nested dialog behind the top-level "large_objects" row, whose sixth column is
	 * "large_objects_name". All four are plain text fields with no default, so empty input is
	 * passed on as given.
	 */
	public static final String VALUE_LARGE_OBJECT_NAME[][] = { { "blob-cache-maxsize", null, "cis-text", "display-ever",
			null, null, null }, { "blobs-max-dbconnections", null, "cis-text", "display-ever", null, null, null }, {
			"blob-max-dbconnections", null, "cis-text", "display-ever", null, null, null }, {
			"blobs-timeout-dbconnections", null, "cis-text", "display-ever", null, null, null } };

	/**
	 * Prefetch cache-policy dialog with fourteen rows. Content, login, xsl and taskFrequency are
	 * each followed by a button row that repeats the field name and supplies a "self::" action.
	 * The type field is "display-readonly" and the time info box is "display-nowrite". The login
	 * defaults to "anonymous" and the frequency to "0". The last three rows are multi-dialogues
	 * for request, session and user parameters, and all three name "cache_policy_parameter_name"
	 * in the sixth column.
	 */
	public static final String CACHE_POLICY_PREFETCH[][] = { { "cache_policy_type", null, "cis-text", "display-readonly",
			null, null, null }, { "cache_policy_content", null, "cis-text", "display-ever", null, null, null }, {
			"cache_policy_content", "self::doSearchcontent", "cis-param-button", "display-ever", "search", "Search",
			null }, { "cache_policy_active", null, "cis-checkbox", "display-ever", "false", null, null }, {
			"cache_policy_login", null, "cis-text", "display-ever", "anonymous", null, null }, { "cache_policy_login",
			"self::doSearchuser", "cis-param-button", "display-ever", "select", "Select", null }, {
			"cache_policy_xsl", null, "cis-text", "display-ever", null, null, null }, { "cache_policy_xsl",
			"self::doSearchxsl", "cis-param-button", "display-ever", "search", "Search", null },

	{ "taskFrequency", null, "cis-dyn-selectbox", "display-ever", "0", null, null }, { "taskFrequency",
			"self::doSchedule", "cis-param-button", "display-ever", "details", "TimePlanDetails", null }, {
			"cache_policy_time_info", null, "cis-textbox", "display-nowrite", null, null, null },

	{ "cache_policy_request_param", null, "cis-multidialogue", "display-ever", null, "cache_policy_parameter_name",
			null }, { "cache_policy_session_param", null, "cis-multidialogue", "display-ever", null,
			"cache_policy_parameter_name", null }, { "cache_policy_user_param", null, "cis-multidialogue",
			"display-ever", null, "cache_policy_parameter_name", null }, };

	/**
	 * Stale cache-policy variant. It keeps the same type, content, active and xsl rows as the
	 * prefetch table, but has no login, scheduling or parameter rows. Its one extra row is
	 * "cache_policy_time_stale".
	 */
	public static final String CACHE_POLICY_STALE[][] = { { "cache_policy_type", null, "cis-text", "display-readonly",
			null, null, null }, { "cache_policy_content", null, "cis-text", "display-ever", null, null, null }, {
			"cache_policy_content", "self::doSearchcontent", "cis-param-button", "display-ever", "search", "Search",
			null }, { "cache_policy_active", null, "cis-checkbox", "display-ever", "false", null, null }, {
			"cache_policy_xsl", null, "cis-text", "display-ever", null, null, null }, { "cache_policy_xsl",
			"self::doSearchxsl", "cis-param-button", "display-ever", "search", "Search", null }, {
			"cache_policy_time_stale", null, "cis-text", "display-ever", null, null, null }, };

	/**
	 * Name/value field pair. Its row layout matches the entries of the three parameter
	 * multi-dialogues in CACHE_POLICY_PREFETCH, which all carry "cache_policy_parameter_name".
	 */
	public static final String CACHE_POLICY_PARAMETER_NAMES[][] = { { "parameter_name", null, "cis-text",
			"display-ever", null, null, null }, { "parameter_value", null, "cis-text", "display-ever", null, null,
			null }, };

	/**
	 * Fields of one standard page entry in the top-level "standard_pages" dialogue. CONTROL_NAMES
	 * pairs "standard_pages" with "type", which is this table's first row; that field is read-only
	 * here and set only through its "self::doSelecttype" button. The page id and the stylesheet
	 * field (spelled "stysheet" in the rows) each have their own search button, and both
	 * checkboxes default to "false".
	 */
	public static final String STANDARD_PAGE_NAME[][] = { { "type", null, "cis-text", "display-readonly", null, null,
			null }, { "type", "self::doSelecttype", "cis-param-button", "display-ever", "select", "Select", null }, {
			"active", null, "cis-checkbox", "display-ever", "false", null, null }, { "stysheet", null, "cis-text",
			"display-ever", null, null, null }, { "stysheet", "self::doSearchpagexsl", "cis-param-button",
			"display-ever", "search", "Search", null }, { "id", null, "cis-text", "display-ever", null, null, null }, {
			"id", "self::doSearchpageid", "cis-param-button", "display-ever", "search", "Search", null }, {
			"no-redirect", null, "cis-checkbox", "display-ever", "false", null, null } };

	// ---------------------------- USER SETTINGS -----------------------------
	public static final String UNIQUE_PARAMETERS[][] = { { "unique_names", null, "cis-checkbox", "display-readonly",
			"true", "unique", "prj-tab-general" } };

	// Group constants for tagging assignments
	public static final String TAG_ASSIGNMENT_ATTRIBUTES_DIALOG_NAME = "tagAssignmentAttributesDialog";

	/**
	 * Used as the sixth column of the "index" row in TAG_ASSIGNMENT_DATA_DIALOG.
	 */
	public static final String TAG_ASSIGNMENT_INDICES_DIALOG_NAME = "tagAssignmentIndicesDialog";

	/**
	 * Used as the sixth column of the "tag_assignment_data" subdialogue row in VALUE_TAGGING_NAME.
	 */
	public static final String TAG_ASSIGNMENT_DATA_DIALOG_NAME = "tagAssignmentDataDialog";

	/**
	 * The user-name and save-assignment checkboxes default to "true", and the language-rubric
	 * checkbox defaults to "false". The "variants" and "index" rows are dyndialogues whose sixth
	 * column holds the attributes and indices dialog name constants. CONTROL_NAMES keys their
	 * entries by "variant_path" and "index_name".
	 */
	public static final String TAG_ASSIGNMENT_DATA_DIALOG[][] = {
			{ "tagging_user_name", null, "cis-checkbox", "display-ever", "true", null, null },
			{ "tagging_save_assignment", null, "cis-checkbox", "display-ever", "true", null, null },
			{ "tagging_assign_language_rubric", null, "cis-checkbox", "display-ever", "false", null, null },
			{ "variants", null, "cis-dyndialogue", "display-ever", null, TAG_ASSIGNMENT_ATTRIBUTES_DIALOG_NAME, null },
			{ "index", null, "cis-dyndialogue", "display-ever", null, TAG_ASSIGNMENT_INDICES_DIALOG_NAME, null }
	};

	// Group constants for tagging white list
	public static final String TAGGING_WHITE_LIST_DIALOG_NAME = "taggingWhiteListDialog";

	/**
	 * The three "tagging_suggestion" rows share a name and the "cis-selectbox_event" type, so
	 * together they give the choices of one select box. Each row's value is whatever toString()
	 * returns for a SuggestionListMode constant, and its sixth column is the option's label key.
	 * Because of those calls, this table is built when the interface is initialised, not inlined
	 * as a compile-time constant. After the select box come a checkbox and two text fields, each
	 * text field with its own select or search button row.
	 */
	public static final String TAGGING_WHITE_LIST_DIALOG[][] = {
			{ "tagging_suggestion", null, "cis-selectbox_event", "display-ever",
					TaggingConfiguration.SuggestionListMode.ALL_EDITORIAL_TAGS.toString(), "optAllEditorialTags", null },
			{ "tagging_suggestion", null, "cis-selectbox_event", "display-ever",
					TaggingConfiguration.SuggestionListMode.ALL_DEFINED_TAGS.toString(), "optAllDefinedTags", null },
			{ "tagging_suggestion", null, "cis-selectbox_event", "display-ever",
					TaggingConfiguration.SuggestionListMode.SUGGESTION_LIST.toString(), "optTagsFromList", null },
			{ "tagging_dont_allow_other_tags", null, "cis-checkbox", "display-ever", null, null, null },
			{ "tagging_white_list_project", null, "cis-text", "display-ever", null, null, null },
			{ "tagging_white_list_project", "self::doSelectproject", "cis-param-button", "display-ever", "select",
					"Select", null },
			{ "tagging_white_list_content", null, "cis-text", "display-ever", null, null, null },
			{ "tagging_white_list_content", "self::doSearchwhitecontent", "cis-param-button", "display-ever", "search",
					"Search", null }
	};

	// Group constants for tagging black list
	public static final String TAGGING_BLACK_LIST_DIALOG_NAME = "taggingBlackListDialog";

	/**
	 * Same project/content layout as the white list, but with the "self::doSearchblackcontent"
	 * search action and no suggestion-mode options.
	 */
	public static final String TAGGING_BLACK_LIST_DIALOG[][] = {
			{ "tagging_black_list_project", null, "cis-text", "display-ever", null, null, null },
			{ "tagging_black_list_project", "self::doSelectproject", "cis-param-button", "display-ever", "select",
					"Select", null },
			{ "tagging_black_list_content", null, "cis-text", "display-ever", null, null, null },
			{ "tagging_black_list_content", "self::doSearchblackcontent", "cis-param-button", "display-ever", "search",
					"Search", null }
	};
	// Group constants for aggregation attributes
	public static final String AGGREGATION_ATTRIBUTES_DIALOG_NAME = "taggingAggregationAttributesDialog";

	/**
	 * The attribute source select box defaults to "user" and also has "user" in its sixth column.
	 * The path field has no default.
	 */
	public static final String AGGREGATION_ATTRIBUTES_DIALOG[][] = {
			{ "aggregationAttributeSource", null, "cis-dyn-selectbox", "display-ever", "user", "user", null },
			{ "aggregationAttributePath", null, "cis-text", "display-ever", null, null, null }
	};

	// Group constants for aggregation timepattern
	public static final String AGGREGATION_TIMEPATTERN_DIALOG_NAME = "taggingAggregationTimepatternDialog";

	/**
	 * Time-pattern row as normally shown: the step is a "display-nochange" label, and the count
	 * can be edited.
	 */
	public static final String AGGREGATION_TIMEPATTERN_DIALOG[][] = {
			{ "aggregationTimeStep", null, "cis-label", "display-nochange", null, null, null },
			{ "aggregationTimeCount", null, "cis-text", "display-ever", null, null, null },
			{ "aggregationTimeActive", null, "cis-checkbox", "display-ever", null, null, null }
	};
	/**
	 * Same three rows as AGGREGATION_TIMEPATTERN_DIALOG. The one difference is that the count
	 * field is "display-readonly" here instead of "display-ever".
	 */
	public static final String AGGREGATION_TIMEPATTERN_DIALOG_EVER[][] = {
			{ "aggregationTimeStep", null, "cis-label", "display-nochange", null, null, null },
			{ "aggregationTimeCount", null, "cis-text", "display-readonly", null, null, null },
			{ "aggregationTimeActive", null, "cis-checkbox", "display-ever", null, null, null }
	};

	// Group constants for aggregation rules
	public static final String TAGGING_AGGREGATION_RULES_DIALOG_NAME = "taggingAggregationRukesDialog";

	/**
	 * Fields of one aggregation rule, named in VALUE_TAGGING_NAME's "tagAggregationRules" row
	 * through TAGGING_AGGREGATION_RULES_DIALOG_NAME. The first row, "aggregationName", is the
	 * field CONTROL_NAMES uses to key these entries. The last-active and last-change values are
	 * "cis-label" rows, not inputs. The final two rows open the attribute and time-pattern
	 * multi-dialogues through their dialog name constants.
	 */
	public static final String TAGGING_AGGREGATION_RULES_DIALOG[][] = {
			{ "aggregationName", null, "cis-text", "display-ever", null, null, null },
			{ "aggregationDescription", null, "cis-textbox", "display-ever", null, null, null },
			{ "aggregationActive", null, "cis-checkbox", "display-ever", null, null, null },
			{ "aggregationMultiCount", null, "cis-checkbox", "display-ever", null, null, null },
			{ "aggregationManualEdit", null, "cis-checkbox", "display-ever", null, null, null },
			{ "aggregationRuleType", null, "cis-dyn-selectbox", "display-ever", null, null, null },
			{ "aggregationLastActive", null, "cis-label", "display-ever", null, null, null },
			{ "aggregationLastChange", null, "cis-label", "display-ever", null, null, null },
			{ "aggregationConstraint", null, "cis-textbox", "display-ever", null, null, null },
			{ "aggregationAttributes", null, "cis-multidialogue", "display-ever", null, AGGREGATION_ATTRIBUTES_DIALOG_NAME, null },
			{ "aggregationTimepattern", null, "cis-multidialogue", "display-ever", null, AGGREGATION_TIMEPATTERN_DIALOG_NAME, null }
	};

	// Dialog value properties

	public static final String VALUE_TAGGING_NAME[][] = {

			{ "tagging_name", null, "cis-text", "display-ever", null, null, null },
			{ "tagging_desc", null, "cis-textbox", "display-ever", null, null, null },
			{ "tagging_active", null, "cis-checkbox", "display-ever", "false", null, null },
			{ "user_permission", null, "cis-selectbox", "display-ever", TaggingConfiguration.UserPermission.ALL_USERS.toString(), "optAllUsers", null },
			{ "user_permission", null, "cis-selectbox", "display-ever", TaggingConfiguration.UserPermission.AUTHENTICATED_USERS.toString(), "optAllAuthenticatedUsers", null },
			{ "user_permission", null, "cis-selectbox", "display-ever", TaggingConfiguration.UserPermission.USER_CONSTRAINT.toString(), "optUserConstraint", null },
			{ "tagging_user_constraint", null, "cis-textbox", "display-ever", null, null, null },
			{ "tagging_allow_community_tags", null, "cis-checkbox", "display-ever", "true", null, null },
			{ "tagging_name_tolower_case", null, "cis-checkbox", "display-ever", "true", null, null },
			{ "lblMultiAssignments", null, "cis-fieldset", "display-ever", null, null, null },
			{ "tagging_allow_multi_assignments", null, "cis-checkbox", "display-ever", "true", null, null },
			{ "tag_assignment_uniqueness_expression", null, "cis-text", "display-ever", "[#user.rde-fields.login#]", null, null },
			{ null, null, "cis-fieldset", "display-ever", null, null, null },
			{ "tag_storage_project", null, "cis-text", "display-ever", null, null, null },
			{ "tag_storage_project", "self::doSelectproject", "cis-param-button", "display-ever", "select", "Select", null },
			{ "tagging_delete_tag_assignment_if_dest_obj_not_exists", null, "cis-checkbox", "display-ever", "true", null, null },
			{ "tag_assignment_data", null, "cis-subdialogue", "display-ever", null, TAG_ASSIGNMENT_DATA_DIALOG_NAME, null },
			{ "tagging_white_list", null, "cis-subdialogue", "display-ever", null, TAGGING_WHITE_LIST_DIALOG_NAME, null },
			{ "tagging_black_list", null, "cis-subdialogue", "display-ever", null, TAGGING_BLACK_LIST_DIALOG_NAME, null },
			{ "tagAggregationRules", null, "cis-dyndialogue", "display-ever", null, TAGGING_AGGREGATION_RULES_DIALOG_NAME, null }
	};

	/**
	 * Name and description of a single tag. Both are plain text fields with no defaults.
	 */
	public static final String VALUE_TAGGING_TAG[][] = { { "tag_name", null, "cis-text", "display-ever", null, null,
			null }, { "tag_desc", null, "cis-text", "display-ever", null, null, null } };

	/**
	 * Voting entry fields. The active and reporting checkboxes default to "false". The
	 * content-attribute locale is a dynamic select box whose fifth and sixth columns hold "select"
	 * and "Select".
	 */
	public static final String VALUE_VOTING_NAME[][] = { { "voting_name", null, "cis-text", "display-ever", null, null,
			null }, { "voting_desc", null, "cis-textbox", "display-ever", null, null, null }, { "voting_active", null,
			"cis-checkbox", "display-ever", "false", null, null }, { "voting_content_attr", null, "cis-text",
			"display-ever", null, null, null },
			{ "voting_content_attr_locale", null, "cis-dyn-selectbox",
			"display-ever", "select", "Select", null },
			{ "voting_value_number", null, "cis-text", "display-ever", null, null, null }, { "voting_reporting", null,
					"cis-checkbox", "display-ever", "false", null, null } };

	// Dialog error properties

	public static final String PAGE_ERROR_INFO = "rdeErrorInfo";

	/**
	 * Each key below is the PAGE_ERROR_INFO value "rdeErrorInfo" with a suffix. This one names the
	 * error-info entry that carries the session id.
	 */
	public static final String RDE_ERROR_INFO_SID = "rdeErrorInfoSid";
	/**
	 * Error-info key for the prefix value.
	 */
	public static final String RDE_ERROR_INFO_PREFIX = "rdeErrorInfoPrefix";
	/**
	 * Error-info key for the home value.
	 */
	public static final String RDE_ERROR_INFO_HOME = "rdeErrorInfoHome";
	/**
	 * Error-info key for the first value; it is paired with the last and current keys that follow.
	 */
	public static final String RDE_ERROR_INFO_FIRST = "rdeErrorInfoFirst";
	/**
	 * Error-info key for the last value.
	 */
	public static final String RDE_ERROR_INFO_LAST = "rdeErrorInfoLast";
	/**
	 * Error-info key for the current value.
	 */
	public static final String RDE_ERROR_INFO_CURRENT = "rdeErrorInfoCurrent";
	/**
	 * Error-info key that carries the project.
	 */
	public static final String RDE_ERROR_INFO_PROJECT = "rdeErrorInfoProject";
	/**
	 * Error-info key that carries the xsl reference.
	 */
	public static final String RDE_ERROR_INFO_XSL = "rdeErrorInfoXsl";
	/**
	 * Error-info key that carries the xml reference.
	 */
	public static final String RDE_ERROR_INFO_XML = "rdeErrorInfoXml";

	/**
	 * Key for a failed SSO authentication. It uses the same "rde" prefix as the error-info keys
	 * but is not built from PAGE_ERROR_INFO.
	 */
	public static final String RDE_SSO_AUTH_FAILED = "rdeSSOAuthenticationFailed";

	/**
	 * Fifteen field names; fourteen of them appear as the first column of dyndialogue, subdialogue
	 * or multidialogue rows in the tables above, "tag_assignment_history_data" being the
	 * exception. Syndication, tagging and aggregation dialogs are listed, but the cache,
	 * targeting, session-rule and standard-page dialogues are not. The trailing comma adds no
	 * empty element.
	 */
	public static final String DIALOG_NAME[] = { "taggings", "tag_assignment_data", "tag_assignment_history_data",
			"tagging_white_list", "tagging_black_list", "tagAggregationRules", "variants", "index",
			"aggregationAttributes", "aggregationTimepattern",
			"syndication-config",
			"syndication-feed-td",
			"syndication-feed-xpaths",
			"syndication-feed-user",
			"syndication-feed-image",
	};

	// ----------------------- Input parameters from previous dialogue ------------------------
	public static final String JNDI_REPOSITORY_PREFIX = "jndi_"; // repository prefix

	/**
	 * Request parameter holding the project name, in the same dotted "xmaps.project" style as
	 * SESSION_PRJID.
	 */
	public static final String PARAM_NAME = "xmaps.project.name";

	/**
	 * Request parameter holding the project id passed in by the calling dialogue.
	 */
	public static final String PARAM_PRJ_ID = "txProjectID";

	/**
	 * Request parameter holding the project description.
	 */
	public static final String PARAM_PRJ_DESCRIPTION = "txProjectDescription";

	/**
	 * Request parameter holding the URL to return to.
	 */
	public static final String PARAM_RETURN_URL = "txReturnURL";

	// ----------------------- Session objects ------------------------
	public static final String SESSION_PRJID = "xmaps.project.prjid";

	/**
	 * Session key for the original project, kept alongside SESSION_PRJID; its value text is
	 * spelled "orginal".
	 */
	public static final String SESSION_ORG_PRJ = "xmaps.orginal.prj";

	/**
	 * Session key for the selected project; it uses the "xproject" prefix rather than "xmaps".
	 */
	public static final String SESSION_SELECTED_PROJECT = "xproject.selected.project";

	// ----------------------- Session parameter ------------------------
	// All parameters which are used for any dialogue
	public static final String SESSION_PARAM = "session.xmaps.prj.param";

	// {control name of parent dialog,name of parent control}
	public static final String CONTROL_NAMES[][] =
	{ { "taggings", "tagging_name" },
			{ "targets", "target_name" },

			{ "variants", "variant_path" },
			{ "index", "index_name" },
			{ "taggings", "tagging_name" },
			{ "votinga", "voting_name" },

			// Session Rules Meta Sessionplugin
			{ "header-sel-entry", "header-sel-headername" },
			{ "cookie-sel-entry", "cookie-sel-cookiename" },
			{ "requestparam-sel-entry", "requestparam-sel-requestparamname" },
			{ "servletsession-sel-entry", "servletsession-sel-servletsessionname" },
			{ "weblet-sel-entry", "weblet-sel-webletname" },
			{ "cache_configs", "url" },
			// Syndication
			{ "syndication-config", "syndication-feed-id" },

			{ "tagAggregationRules", "aggregationName" },
			{ "standard_pages", "type" },
	};

	// CSP
	public static final String CONTENT_SECURITY_POLICE_DATA[][] = { { "cSPName", null, "cis-text", "display-ever", "",
			null, null }, { "cSPValue", null, "cis-text", "display-ever", "", null, null } };

}
