package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Shared constant names for request parameters, session keys and settings used across the
 * application.
 */
@RevisionInfo(revision = "$Revision: 67857 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PFS extends BasicPFS
{
    /**
     * Durations in milliseconds: one minute is 60000 and one hour is 3600000.
     */
    public static final long ONE_MINUTE = 60 * 1000;
    public static final long ONE_HOUR = 60 * ONE_MINUTE;

    /**
     * The default prefix used for ordinary callable methods
     */
    public static final String DEFAULT_METHOD_PREFIX = "doExec";


    public static final String CIS_INTROMENU = "cis.intro";
    public static final String CIS_ADMINMENU = "cis.adminmenu";

    /**
     * All leading/trailing whitespace removal is disabled from CIS request
     */
    public static final String PARAM_RDE_NOTRIM = "rdenotrim";

    /**
     * Mask for passwords
     */
    public static final String PASSWORD_MASK = "*****";

    /**
     * Turns off the cca.log for the specified execution.
     */
    public static final String PARAM_NOLOG = "txNolog";

    /**
     * This param should be set to true in a current request, if the rueckgabe template provides useful information.
     * If this is the case, the content will be stored to the cca.log. Default is false (template will not be stored).
     */
    public static final String PARAM_LOGIMPORTANT_ONLY = "rde.log.important.only";

    /**
     * MODE_FIRST signals that the current context must be reset to first element
     */
    public static final int MODE_FIRST = 0;
    /**
     * MODE_PREVIOUS signals that the current context must be shifted one slot back
     */
    public static final int MODE_PREVIOUS = 1;
    /**
     * MODE_NEXT signals that the current context must be shifted one slot forward
     */
    public static final int MODE_NEXT = 2;
    /**
     * MODE_LAST signals that the current context must be shifted to last element
     */
    public static final int MODE_LAST = 3;
    /**
     * Integer constant to actual string table for debugging purposes
     */
    public static final String[] SHIFT_MODE_NAMES = {"FIRST", "PREVIOUS", "NEXT", "LAST"};


    public static final String PARAM_LOCALESTRING = "rdeLocale";
    public static final String PARAM_SESSIONLOCALESTRING = "rdeSessionLocale";



    /**
     * The project provided to CIS
     */
    public static final String SESSION_PRJID = "xmaps.project.id";
    /**
     * Holds the same key as SESSION_PRJID, so both names address one session entry.
     */
    public static final String SESSION_PRJ_ID = "xmaps.project.id";
    public static final String SESSION_PRJ_DESCRIPTION = "xmaps.project.description";
    public static final String SESSION_REDIRECT = "idea.intro.redirect";
    public static final String SESSION_BROWSERINFO = "idea.intro.browserinfo";
    public static final String SESSION_RDE_DEFAULT_PROJECT_ID = "rdeDefaultProjectId";
    public static final String XMAPS_DEFAULT_PROJECT = "pfs.xmaps.default.project";
    public static final String XMAPS_DEFAULT_PROJECT_DESCRIPTION = "pfs.xmaps.default.project.description";

    public static final String PARAM_PROJECT = "project.name";
    public static final String PARAM_VALUE = "value.value";
    public static final String PARAM_STEP = "step.step";
    public static final String PARAM_PRJ_ID = "txProjectID";
    public static final String PARAM_PRJ_DESCRIPTION = "txProjectDescription";

    /**
     * Occurring PARAM_LOGIN has to be set
     */
    public static final String PARAM_LOGIN = "txLogin";
    public static final String PARAM_PASSWORD = "txPassword";

    /**
     * Language used by e. g. sql qidoc's
     */
    public static final String PARAM_LOCALE = "txLanguage";

    /**
     * If occurring PARAM_LOCALE has to be set.
     * If occurring the current profile of the session
     * is changed as a whole (as oppossed to PARAM_LOCALE,
     * which changes only the current language setting).
     */
    public static final String PARAM_CHANGEPROFILE = "txProfile";

    /**
     * Name of the dialogue controlling cm_runtime
     */
    public static final String PARAM_DIALOGUE_NAME = "txDlgName";

    /**
     * Value must match <branch>-<timestamp> as provided by stream TL_TS2ID
     */
    public static final String PARAM_DIALOGUE_KEY = "txDlgKey";

    public static final String PARAM_PREVIEW_URL = "lru_previewUrl";

    /**
     * if an empty session from the client is provided, the PFS creates an embedded session and
     * calls doExecInitializeServiceSession in order to initiate the session.
     */
    public static final String PARAM_SERVICESESSION = "rdeServiceSession";

    public static final String RETAIN_LASTURL = "xchange.retain.lasturl";

    /**
     * Identifies notification via email
     */
    public static final String NOTIFICATION_EMAIL = "email";
    /**
     * Identifies notification via sms
     */
    public static final String NOTIFICATION_SMS = "sms";
    /**
     * Identifies notification via fax
     */
    public static final String NOTIFICATION_FAX = "fax";
    /**
     * Identifies a notification which has no template involved, always direct access
     */
    public static final String NOTIFICATION_DIRECT = "direct";

    /**
     * Name of the notification properties for the e-mail address
     */
    public static final String NOTIFICATION_EMAIL_ADDRESS = "notification_email_address";

    /**
     * Name of the notification properties for the mailserver address
     */
    public static final String NOTIFICATION_MAIL_SERVER = "notification_mail_server";

    /**
     * Name of the notification properties for the determination if authentification of the server
     * should be used.
     */
    public static final String NOTIFICATION_MAIL_SERVERR_AUTHENTIFICATION_PARAMETER = "notification_mail_server_authentification_parameter";

    /**
     * Key that identifies the SearchForsight fulltext search query term.
     */
    public static final String FULLTEXT_URLKEY_QUERY = "query";

    /**
     * Trailing comments give where each value is used.
     */
    public static final String VALUE_PRJID = "PROJECT_ID";               // ase.session.param
    public static final String VALUE_LANGUAGE = "LANGUAGE";               // ase.session.param.getUserLanguage
    public static final String CHECK_PERMISSION = "CHECK_PERMISSION_VALUE";  // ase.session.param
    public static final String MASTER_DB_DESC = "hflMasterDatabaseDescription"; // ase.stel.odbc.connect
    public static final String USER_DB_DESC = "hflUserDatabaseDescription"; // ase.stel.odbc.connect

    public static final String WRITE_USER_ANONYMOUS = "iuser.write.user.anonymous";

    public static final String WRITE_USER_ATTR_GUARDED = "iuser.write.user.attr.guarded";

    public static final String CONSOLIDATE_USER_ATTRS = "iuser.read.consolidate.attrs";

    public static final String WEB_COMPONENT_ONS_KEY = "cps.web.component.ons.key";
    public static final String WS_INFORMATION_SERVICE_GET_PROJECTS_RESULT = "rde.ws.informationService.getProjects.result";
    public static final String WS_WEBCOMPONENT_SERVICE_GET_ALL_WEBCOMPONENTS_RESULT = "rde.ws.webComponentService.getAllComponents.result";
    public static final String WS_WEBCOMPONENT_SERVICE_GET_WEBCOMPONENTS_RESULT = "rde.ws.webComponentService.getWebComponents.result";

    public static final String SKIP_LDAP_UPDATE = "user.skip.ldap.update";
    public static final String UPDATE_USER_ROLES = "user.roles.update";
    public static final String UPDATE_USER_GROUPS = "user.groups.update";



    /**
     * admininstration pages paging
     */
    public static final String USER_LIST_PAGE = "USER_LIST_PAGE";
    /**
     * Number of entries on one page of the user list.
     */
    public static final int USER_LIST_PAGE_SIZE = 20;

    public static final String CHANGED_LIST_PAGE = "CHANGED_LIST_PAGE";
    /**
     * Number of entries on one page of the changed-items list.
     */
    public static final int CHANGED_LIST_PAGE_SIZE = 40;
    
    /**
     * parameters provided from frontend for user group assignments.
     */
    public static final String USER_NO_GROUP = "NO_GROUP";

    /**
     * remote IP of conversation
     */
    public static final String VALUE_REMOTE_IP = "remote_ip";
    /**
     * IP Mask Name  of conversation
     */
    public static final String VALUE_IPMASK_NAME = "reddot.ipmask.name";
    /**
     * Type Mask  of conversation
     */
    public static final String VALUE_IPMASK_TYPE = "reddot.ipmask.type";

    /**
     * Type Mask for export is reddot.ipmask.type.xchg for xchg
     * or ipmask.type.deliver for deliver.
     */
    public static final String IPMASK_TYPE_XCHG    = "reddot.ipmask.type.xchg";
    public static final String IPMASK_TYPE_DELIVER = "reddot.ipmask.type.deliver";

	/**
	 * The first list is the other two combined; keep them consistent when adding a license code.
	 */
	public static final String[] SEARCHENGINE_LICENSES = { "SEIT", "OAPI", "OTSE", "OTSN" };
	public static final String[] SEARCHENGINE_LICENSES_WITHOUTINDEXINGCONNECTOR = { "OAPI", "OTSE", "OTSN" };
	public static final String[] SEARCHENGINE_LICENSES_INDEXING = { "SEIT" };
	
	
    /**
     * Java property which enables the XServiceChangeConnection to provide all necessary information
     * (http://localhost:port) for CIS auto calls.</br>
     * Do not change that property, since it is set by XServiceChangeConnection.
     */
    public static final String LOCAL_HTTP_PORT_PROPERTY = "reddot.server.port";

    /**
     * Numeric type code compared against stored values, so it must not be renumbered.
     */
    public static final int IOLETTYPE_EXTERNAL = 1;

    /**
     * The session attribute name for retrieving the social social auth manager.
     */
    public static final String SESSION_SOCIAL_AUTH_MANAGER_PREFIX = "rdeSocialAuthManager";
}
