package de.elvotec.idea.nds;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Interface NdsConstants, defines all constants needed for dealing
 * with directory services.
 */
@RevisionInfo(revision = "$Revision: 62691 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface NdsConstants extends CommonNdsConstants {

    /**
     * Key under which a bind result is kept in the session.
     */
    String SESSION_BIND_RESULT = "session.bind.result";

    /**
     * Full property name for the directory services page size. It already contains the complete
     * dotted prefix, so it is used as given and not combined with an NDS prefix.
     */
    String PAGE_SIZE_PROPERTY = "reddot.idea.directoryservices.pagesize";

    /**
     * Constant used internally for determining that no user source is defined however there exist a liveserver
     */
    int NDS_USERSOURCE_NONE = 0;

    /**
     * Constant used internally for determining that user source is the liveserver repository
     */
    int NDS_USERSOURCE_LIVESERVERREPOSITORY = 1;

    /**
     * Constant used internally for determining that user source is a directory service
     */
    int NDS_USERSOURCE_DIRECTORYSERVICE = 2;

    /**
     * Constant used internally for making the difference to JNDI Defined SearchScope
     */
    int NDS_DEFINED_SCOPE = -1;

    /**
     * Initialization data: index 0: flag for failed eDirectory initialization
     */
    boolean initEdData[] = {false};

    /**
     * Maximum of user returned by NDS as users which Describe the filter char every one
     */
    int NDS_SEARCHUSERFILTER_MAX = 16384;

    /**
     * Marker for a missing NDS
     */
    String NDS_MISSING = "nds-missing";

    /**
     * Defines the prefix for all properties for every repository type
     */
    String NDS_DOMAIN = "reddot.idea";

    /**
     * Defines the prefix for all properties for every repository type
     */
    String PATH_NDS = "reddot.idea.nds";

    /**
     * Request parameter for a temporary new nds
     */
    String PARAM_NEWNDS = "txNewNds";

    /**
     * Request parameter for temporary filter test on this nds
     */
    String PARAM_TESTFILTER = "txTestFilter";

    /**
     * temporary set timeout
     */
    String PARAM_TIMEOUT = "txTimeout";

    /**
     * temporary set result limit
     */
    String PARAM_RESULT_LIMIT = "txLimit";

    /**
     * temporary set of additional attributes
     */
    String PARAM_ADDITIONAL_ATTRS = "txAddAttrs";

    // properties defined for customizing NDS ....

    /**
     * Name of NDS with prefix loading the alias property to get alias of that connection
     */
    String NDS_ALIAS = "nds-alias";

    /**
     * Name of NDS with prefix loading the host-name property to get node name
     */
    String NDS_HOSTNAME = "host-name";

    /**
     * Name of NDS with prefix loading the description property
     */
    String NDS_DESCRIPTION = "description";

    /**
     * Name of NDS with prefix loading the port property
     */
    String NDS_PORT = "port";

    /**
     * Name of NDS with prefix loading the ssl port property
     */
    String NDS_SSL_PORT = "ssl-port";

    /**
     * Name of NDS with prefix loading the provider property
     */
    String NDS_PROVIDER = "provider";

    /**
     * Default provider for connecting an nds value to use on that system.
     */
    String NDS_PROVIDER_STANDARD = "com.sun.jndi.ldap.LdapCtxFactory";

    /**
     * Name of NDS with prefix loading the login-field property
     */
    String NDS_LOGINFIELD = "login-field";

    /**
     * Name of NDS with prefix loading the sort-field property
     */
    String NDS_SORTFIELD = "sort-field";

    /**
     * name of NDS with prefix loading the login-field-dn property
     */
    String NDS_LOGINFIELD_DN = "login-field-dn";

    /**
     * Constant singalizing, that the dn has to be given by a search query
     */
    String NDS_GET_DN_VIA_SEARCH = "login-get-dn-via-search";

    /**
     * Constant singalizing, that the user account was found but no attributes could be read i.e. it is not accessible
     * via search any more.
     */
    String NDS_ACCEPT_USER_WITHOUT_ATTRS = "accept-user-without-attributes";

    /**
     * Name of NDS with prefix loading the authsystems property
     */
    String NDS_AUTHSYSTEMS = "authsystems";

    /**
     * Constant for ldap only authentication
     */
    String NDS_AUTHSYSTEM_LDAP = "authsystems-ldap";

    /**
     * Constant for ldap only authentication
     */
    String NDS_LBL_AUTHSYSTEM_LDAP = "lblauthsystems-ldap";

    /**
     * Constant for liveserver only authentication
     */
    String NDS_AUTHSYSTEM_LIVESERVER = "authsystems-ls";

    /**
     * Constant for liveserver only authentication
     */
    String NDS_LBL_LIVESERVER = "lblauthsystems-ls";

    /**
     * Constant for liveserver first then ldap authentication
     */
    String NDS_AUTHSYSTEM_LS_LDAP = "authsystems-ls-ldap";

    /**
     * Constant for liveserver first then ldap authentication
     */
    String NDS_LBL_AUTHSYSTEM_LS_LDAP = "lblauthsystems-ls-ldap";

    /**
     * Constant for ldap first then liveserver authentication
     */
    String NDS_AUTHSYSTEM_LDAP_LS = "authsystems-ldap-ls";

    /**
     * Constant for ldap first then liveserver authentication
     */
    String NDS_LBL_AUTHSYSTEM_LDAP_LS = "lblauthsystems-ldap-ls";

    /**
     * Name of NDS with prefix flag for checking a ldap attribute password
     */
    String NDS_CHECK_PWD_ATTR = "password-field-check";

    /**
     * Constant for label for the check password field attribute
     */
    String NDS_LBL_CHECK_PWD_ATTR = "lblpassword-field-check";

    /**
     * Name of NDS with prefix loading the password-field property
     */
    String NDS_PASSWORDFIELD = "password-field";

    /**
     * Parameter name for a digest authentication attribute.
     */
    String NDS_ATTR_DIGESTAUTHENTICATION = "digestauth-field";

    /**
     * Parameter name for a digest security key for cookies.
     */
    String NDS_COOKIE_DIGESTKEY = "cookie-digestkey";

    /**
     * Name of NDS with prefix loading the search-user-base property
     */
    String NDS_SEARCHUSERBASE = "search-user-base";

    /**
     * Name of NDS with prefix loading the search-user-filter property
     */
    String NDS_SEARCHUSERFILTER = "search-user-filter";

    /**
     * Name of NDS with prefix loading the search-user-scope property
     */
    String NDS_SEARCHUSERSCOPE = "search-user-scope";

    /**
     * Value for SearchScope property
     */
    String SCOPE_SUBTREE = "search-user-scope-subtree";

    /**
     * Value for SearchScope property
     */
    String SCOPE_ONELEVEL = "search-user-scope-onelevel";

    /**
     * Default page size.
     */
    int DEFAULT_PAGING_SIZE = 50;

    /**
     * Name of NDS with prefix loading the paging size from this user user source (not NDS administrated)
     */
    String NDS_DEFAULT_PAGESIZE = "defaultpagesize";

    /**
     * Name of NDS with prefix loading the paging size from this user user source (not NDS administrated)
     */
    String NDS_PAGE_SIZE = "pageSize";

    /**
     * Name of NDS with prefix loading the base-dn property
     */
    String NDS_BASE_DN = "base-dn";

    /**
     * Name of NDS with prefix loading the bind-dn property
     */
    String NDS_BIND_DN = "bind-dn";

    /**
     * Name of NDS with prefix loading the bind-pw property
     */
    String NDS_BIND_PW = "bind-pw";

    /**
     * Name of NDS with prefix loading the search-attr-base property
     */
    String NDS_SEARCHATTRBASE = "search-attr-base";

    /**
     * Name of NDS with prefix loading the search-attr-filter property
     */
    String NDS_SEARCHATTRFILTER = "search-attr-filter";

    /**
     * Name of NDS with prefix loading the timeout property
     */
    String NDS_TIMEOUT = "timeout";

    /**
     * Name of NDS with prefix loading the security property
     */
    String NDS_SECURITY = "security";

    /**
     * Name of NDS with prefix loading the security-other property
     */
    String NDS_SECURITY_OTHER = "security-other";

    /**
     * Name of NDS with prefix SSL usage property
     */
    String NDS_SECURITY_SSL = "security-ssl";

    /**
     * Name of NDS with prefix loading the mastersecurity property
     */
    String NDS_MASTERSECURITY = "mastersecurity";

    /**
     * Name of NDS with prefix loading the mastersecurity-other property
     */
    String NDS_MASTERSECURITY_OTHER = "mastersecurity-other";

    /**
     * Name of NDS with prefix SSL usage property
     */
    String NDS_MASTER_SSL = "mastersecurity-ssl";

    /**
     * Name of NDS with prefix loading the standard-connection property. Has to be sset of defining main connection, if not it is fallback
     */
    String NDS_STANDARDCONN = "standard-connection";

    /**
     * Name of NDS with prefix loading the main-connection property . This NDS is the conventional main connection repository.
     */
    String NDS_MAINCONN = "main-connection";

    /**
     * Name of NDS with prefix defining, if a fallback action should be of NDS's user not found.
     */
    String NDS_FALLBACK_ON_USERNOTFOUND = "fallback-on-usernotfound";

    /**
     * Name of NDS with prefix loading the myfallback property
     */
    String NDS_MYFALLBACK = "myfallback";

    /**
     * Name of NDS with prefix loading the cis-fallback property
     */
    String NDS_CISFALLBACK = "cis-fallback";

    /**
     * Name of NDS with prefix loading the delete-user property
     */
    String NDS_DELETEUSER = "delete-user";


    // cross lists of ldapAtrribute 2 CiS in sync values
    String NDS_LDAPCISATTR = "ldap-cis-attr";
    /**
     * Key of one of the cross lists between LDAP attributes and the CiS attributes kept in sync.
     * It has no row in NDS_FORM_DATA, so it is not edited through the connector form.
     */
    String NDS_ALLLDAPATTR = "all-ldap-attr";
    /**
     * Key of the reverse cross list, from CiS attributes to LDAP attributes. Like the other cross
     * list keys, it has no row in NDS_FORM_DATA.
     */
    String NDS_CISLDAPATTR = "cis-ldap-attr";

    /**
     * name of NDS with prefix loading the attr-synchro property
     */
    String NDS_ATTRSYNCHRO = "attr-synchro";

    /**
     * Attributes list of the user are read via this nds at the master (root context) user upon declaration ...
     */
    String NDS_ATTRS_READ_BY = "nds-attrs-read-by";

    /**
     * Attributes list of the user are written via this nds at the master (root context) user upon declaration or modification ...
     */
    String NDS_ATTRS_WRITE_BY = "nds-attrs-write-by";

    /**
     * Holds the root or user search context for this NDS
     */
    String NDS_ROOT_CONTEXT = "root";

    /**
     * Holds the root or user search context for this NDS
     */
    String NDS_USER_CONTEXT = "user";

    /**
     * LDAP version to use for connecting
     */
    String NDS_LDAP_VERSION = "ldap-version";

    /**
     * Discover LDAP Version
     */
    String NDS_LDAP_VER_DISCOVER = "ldap-version-discover";

    /**
     * LDAP version 2
     */
    String NDS_LDAP_V2 = "ldap-version-2";

    /**
     * LDAP version 3
     */
    String NDS_LDAP_V3 = "ldap-version-3";

    /**
     * check for ssl in case of reading the RootDse only.
     */
    String NDS_USE_SSL_FOR_DSE = "lds-version-ssl";

    /**
     * Property for connection timeout
     */
    String NDS_CONNECTION_TIMEOUT = "connection-timeout";

    /**
     * Property for connection timeout - in case of an negtive answer
     */
    String NDS_CONNECTION_TIMEOUT_CACHEINGTIME = "connection-timeout-cachingtime";

    /**
     * Property for environment properties other then our JNDI connection standard ones. These are non standard for extending the connection on non-standard level
     */
    String NDS_ENVIRONMENT_PROPERTIES = "env-props";

    // attribute handling stuff
    String NDS_USERMIX_ALLOW = "usermix-allow";
    /**
     * Selectbox on the mixed mode tab offering all five usermix options. Which attributes it
     * applies to is chosen by NDS_USERMIX_ATTRSET, which can be all, non-mapped or mapped.
     */
    String NDS_USERMIX_ATTRIBUTES = "usermix-attributes";
    /**
     * Selectbox on the mixed mode tab offering only the "do not use" and "overwrite" options.
     * Which fields it applies to is chosen by NDS_USERMIX_FIELDSET.
     */
    String NDS_USERMIX_FIELDS = "usermix-fields";
    /**
     * Selectbox on the mixed mode tab offering the "do not use", "add" and "overwrite" options for
     * groups.
     */
    String NDS_USERMIX_GROUPS = "usermix-groups";
    /**
     * Selectbox on the mixed mode tab offering the "do not use", "add" and "overwrite" options for
     * roles. It has the same option set as the groups selectbox.
     */
    String NDS_USERMIX_ROLES = "usermix-roles";

    // usage for single attribute
    String NDS_USERMIX_FIELDSET = "usermix-fieldset";

    // set of attribute selectable
    String NDS_USERMIX_ATTRSET = "usermix-attrset";

    // set of attribute selectable
    String NDS_USERUPDATE_ATTRSET = "userupdate-attrset";

    /**
     * Label key for the NDS_USERMIX_DONTUSE option. Every usermix selectbox in NDS_FORM_DATA
     * (attributes, fields, groups, roles) lists this option first, so it is the first choice shown
     * in each of them.
     */
    String NDS_LBL_USERMIX_DONTUSE = "lblusermixDontuse";
    /**
     * Stored value of the "do not use" usermix option. It sits in the default column (index 4) of
     * each usermix selectbox row, while its label key sits in index 5.
     */
    String NDS_USERMIX_DONTUSE = "usermix-dontuse";

    /**
     * Label key paired with NDS_USERMIX_ADD in the secondary label column of NDS_FORM_DATA.
     */
    String NDS_LBL_USERMIX_ADD = "lblusermixAdd";
    /**
     * Stored value for the "add" usermix option. It is offered for attributes, groups and roles,
     * but not for fields, whose selectbox offers only the "do not use" and "overwrite" options.
     */
    String NDS_USERMIX_ADD = "usermix-add";

    /**
     * Label key paired with NDS_USERMIX_ADDVALUES.
     */
    String NDS_LBL_USERMIX_ADDVALUES = "lblusermixAddvalues";
    /**
     * Stored value for the "add values" option. Of all the usermix selectboxes, only
     * NDS_USERMIX_ATTRIBUTES offers it.
     */
    String NDS_USERMIX_ADDVALUES = "usermix-addvalues";

    /**
     * Label key paired with NDS_USERMIX_OVERWRITE.
     */
    String NDS_LBL_USERMIX_OVERWRITE = "lblusermixOverwrite";
    /**
     * Stored value for the "overwrite" option. It is offered in all four usermix selectboxes. In
     * the attributes selectbox it is listed after the "overwrite values" option.
     */
    String NDS_USERMIX_OVERWRITE = "usermix-overwrite";

    /**
     * Label key paired with NDS_USERMIX_OVERWRITEVALUES. Its casing ("Values" with a capital V)
     * differs from the lowercase "values" in the add-values label key, so it must be spelled
     * exactly as written here.
     */
    String NDS_LBL_USERMIX_OVERWRITEVALUES = "lblusermixOverwriteValues";
    /**
     * Stored value for the "overwrite values" option. Only NDS_USERMIX_ATTRIBUTES offers it.
     */
    String NDS_USERMIX_OVERWRITEVALUES = "usermix-overwritevalues";

    /**
     * Constant for the setting of the referral-mode
     */
    String NDS_REFERRAL_MODE = "referral-mode";

    // values for NDS_RFERRAL_MODE
    /**
     * Constant for the value follow
     */
    String LDAP_REFERRAL_FOLLOW = "follow";

    /**
     * Constant for the value ignore
     */
    String LDAP_REFERRAL_IGNORE = "ignore";

    /**
     * Constant for the value throw
     */
    String LDAP_REFERRAL_THROW = "throw";

    /**
     * Defines the SChema (or authentication mechanism) for DirContext initialization
     */
    String NDS_ALT_AUTHENTICATION = "alt-authentication";

    /**
     * Defines the Schema (or authentication mechanism) for DirContext initialization
     */
    String NDS_AUTHENTICATION = "authentication";

    /**
     * Name of NDS with prefix loading the user attribute mapping property
     */
    String NDS_MAPPING_ATTRIBUTE = "map-attr-name";

    /**
     * Name of NDS with prefix for loading the control flags
     */
    String NDS_MAPPINGOPT_CLASS = "mapopt-class";

    /**
     * Name of NDS with prefix loading the user name mapping property
     */
    String NDS_MAPPING_USER = "map-user-name";

    /**
     * Name of NDS with prefix loading the group name mapping property
     */
    String NDS_MAPPING_GROUP = "map-group-name";

    /**
     * Property selecting where group names come from. It joins words with an underscore, unlike
     * the hyphenated keys around it, so it must be spelled exactly as written here. Its four
     * options in NDS_FORM_DATA are NDS_GROUP_ATTRVALUE, NDS_GROUP_FUNCTION, NDS_GROUP_ATTRIBUTE
     * and NDS_GROUP_NODE. Each option uses the same string as both its value and its label.
     */
    String NDS_GROUP_SOURCE = "map-group_source";

    /**
     * Name of NDS with prefix loading the group attribute-value mapping property
     */
    String NDS_GROUP_ATTRVALUE = "map-group-attrvalue";

    /**
     * Name of NDS with prefix loading the group attribute inline function property
     */
    String NDS_GROUP_FUNCTION = "map-group-function";

    /**
     * Name of NDS with prefix loading the group via attribute mapping property
     */
    String NDS_GROUP_ATTRIBUTE = "map-group-attribute";

    /**
     * Fourth option value of NDS_GROUP_SOURCE. It is the only group source option with no matching
     * role source option. Its settings are NDS_GROUP_NODE_SEARCHBASE and
     * NDS_GROUP_NODE_SEARCHFILTERATTRIBUTE.
     */
    String NDS_GROUP_NODE = "map-group-node";

    /**
     * Search base used with the NDS_GROUP_NODE group source. Its form default is the empty string
     * rather than null, so an unset form field yields "" and never null.
     */
    String NDS_GROUP_NODE_SEARCHBASE = "map-group-node-search";

    /**
     * Filter attribute name used with the NDS_GROUP_NODE group source. As with the search base,
     * its form default is "" rather than null.
     */
    String NDS_GROUP_NODE_SEARCHFILTERATTRIBUTE = "map-group-node-filter-attribute";

    /**
     * Name of NDS with prefix loading the group attribute mapping property
     */
    String NDS_GROUP_METHOD = "map-group-method";

    /**
     * Name of NDS with prefix loading the group attributename property
     */
    String NDS_GROUP_ATTRNAME = "map-group-attrname";

    /**
     * Name of NDS with prefix loading the group alternative inline property
     */
    String NDS_GROUP_ADDITIONAL = "map-group-additional";

    /**
     * Name of NDS with prefix, whether to create a new group for any occurance of a group
     */
    String NDS_CREATE_GROUPS = "nds-import-create-groups";

    /**
     * Name of NDS with prefix, containing the group description for any occurance of a group
     */
    String NDS_GROUP_DESC = "nds-import-group-desc";


    /**
     * Name of NDS with prefix loading the role name mapping property
     */
    String NDS_MAPPING_ROLE = "map-role-name";

    /**
     * Property selecting where role names come from. Like the group source, it uses an underscore.
     * It has only three options: the group source's NDS_GROUP_NODE option has no role counterpart.
     * In NDS_FORM_DATA the role options store the role keys as values, but reuse the group keys as
     * their labels.
     */
    String NDS_ROLE_SOURCE = "map-role_source";

    /**
     * Name of NDS with prefix loading the role attribute-value mapping property
     */
    String NDS_ROLE_ATTRVALUE = "map-role-attrvalue";

    /**
     * Name of NDS with prefix loading the role attribute inline function property
     */
    String NDS_ROLE_FUNCTION = "map-role-function";

    /**
     * Name of NDS with prefix loading the role via attribute mapping property
     */
    String NDS_ROLE_ATTRIBUTE = "map-role-attribute";

    /**
     * Name of NDS with prefix loading the role attribute mapping property
     */
    String NDS_ROLE_METHOD = "map-role-method";

    /**
     * Name of NDS with prefix loading the role attributename property
     */
    String NDS_ROLE_ATTRNAME = "map-role-attrname";

    /**
     * Name of NDS with prefix loading the role alternative inline property
     */
    String NDS_ROLE_ADDITIONAL = "map-role-additional";

    /**
     * Name of NDS with prefix, whether to create a new role for any occurance of a role
     */
    String NDS_CREATE_ROLES = "nds-import-create-roles";

    /**
     * Name of NDS with prefix, containing the role description for any occurance of a role
     */
    String NDS_ROLE_DESC = "nds-import-role-desc";

    /**
     * Name of NDS with prefix loading the user template mapping property
     */
    String NDS_MAPPING_USERTEMPLATE = "map-usertemplate";

    /**
     * Name of NDS with prefix defining if or if not attributes should be imported where the mapping field in CiS is not existent.
     */
    String NDS_ALLOW_DECLARED_MAPPING = "mapopt-attr-allow-delcared";

    /**
     * Name of NDS with prefix defining User synchronization rules, whether to
     * obtain a user automatically when he logs in
     */
    String NDS_USER_SYNCHRONIZATION = "ldap-user-synch";

    /**
     * Defining if or if not an user can be retrieved any cis based user is stored the living information in eContentServer.
     * <p/>
     * If it is "false", then this user is on the fly (readonly) and will be EXPECTED to be recreated on any request. This is only on the fly by going to master store.
     */
    String NDS_ALLOW_USERRETRIEVAL = "ldap-user-retrieve";

    /**
     * Label key for the "no read" option of NDS_ALLOW_USERRETRIEVAL. In NDS_FORM_DATA it sits in
     * the secondary label column (index 5), while the stored value is NDS_MODE_NONE, which is the
     * string "false". The label and the stored value differ, so renaming this key changes only
     * what is displayed, not what is persisted.
     */
    String NDS_NO_READ = "ldap-no-read";

    /**
     * Label key for the "read as root" option of NDS_ALLOW_USERRETRIEVAL. The value actually
     * stored for this option is NDS_MODE_ROOT, which is "true", so code reading the property must
     * compare against that value, not against this label.
     */
    String NDS_READ_AS_ROOT = "ldap-read-as-root";

    /**
     * Label key for the "read as user" option of NDS_ALLOW_USERRETRIEVAL. Its stored value is
     * NDS_MODE_USER, which is "user". That makes the property three-valued ("false", "true",
     * "user"), so a plain boolean parse of it would lose the user mode.
     */
    String NDS_READ_AS_USER = "ldap-read-as-user";

    /**
     * Value for reading as root
     */
    String NDS_MODE_ROOT = "true";

    /**
     * Value for reading as user (running under logged in user)
     */
    String NDS_MODE_USER = "user";

    /**
     * Value for no reading
     */
    String NDS_MODE_NONE = "false";

    /**
     * Defining if or if not a group can be retrieved from the directory service.
     */
    String NDS_ALLOW_GROUPRETRIEVAL = "ldap-group-retrieve";

    /**
     * Label key for allowing user write back. The form row for NDS_ALLOW_USERUPDATE uses
     * NDS_ALLOW_USERUPDATE itself as its label, not this key.
     */
    String NDS_ALLOW_USERUPDATE_LABEL = "ldap-user-write-label";
    /**
     * Allowing user update via LDAP, that means the user is treated as cache
     * entry and force to be be updated to its master (main connection) upon
     * every modification.
     */
    String NDS_ALLOW_USERUPDATE = "ldap-user-write";

    /**
     * Allowing groups update via LDAP, that means the group is treated as cache
     * entry and force to be be updated to its master (main connection) upon
     * every modification.
     */
    String NDS_ALLOW_GROUPWRITE = "ldap-group-write";

    /**
     * Flag key for creating users through LDAP. No row of NDS_FORM_DATA carries it, so it does not
     * appear on the connector form.
     */
    String NDS_ALLOW_USERCREATE = "ldap-user-create";

    /**
     * Flag key for creating groups through LDAP. Like the user create flag, it is not part of
     * NDS_FORM_DATA.
     */
    String NDS_ALLOW_GROUPCREATE = "ldap-group-create";

    /**
     * Rules by which the user is stored in eContentServer's database .
     */
    String NDS_CISSTORE_RULES = "ldap-cisstore-rules";

    /**
     * Marker, that the cache login for all users is enabled.
     */
    String NDS_NEW_USER_CISSTORE = "ldap-user-cisstore";

    /**
     * Marker, that the cache login for all users is still do be done.
     */
    String NDS_DO_USER_CISSTORE = "ldap-user-do-cisstore";

    /**
     * Marker, that the cache login for all users with passwords is still do be done.
     */
    String NDS_DO_PWD_CISSTORE = "ldap-pwd-do-cisstore";

    /**
     * Rules by which the user attribute sheet is stored in eContentServer's database .
     */
    String NDS_CISSTORE_ATTRS = "ldap-cisstore-attrs";

    /**
     * Possible value for cache all user attributes.
     */
    String NDS_CISSTORE_ATTRS_ALL = "ldap-cisstore-attrs-all";

    /**
     * Possible value for cache only non mapped attributes.
     */
    String NDS_CISSTORE_ATTRS_NONMAPPED = "ldap-cisstore-attrs-nonmapped";

    /**
     * Possible value for cache only mapped attributes.
     */
    String NDS_CISSTORE_ATTRS_MAPPED = "ldap-cisstore-attrs-mapped";


    /**
     * Possible value for cache all user's fields.
     */
    String NDS_FIELDS_CISSTORE_ATTRS_ALL = "ldap-fields-cisstore-attrs-all";

    /**
     * Possible value for cache only non mapped user's fields.
     */
    String NDS_FIELDS_CISSTORE_ATTRS_NONMAPPED = "ldap-fields-cisstore-attrs-nonmapped";

    /**
     * Possible value for cache only mapped fields.
     */
    String NDS_FIELDS_CISSTORE_ATTRS_MAPPED = "ldap-fields-cisstore-attrs-mapped";

    /**
     * Marker for synchronizing groups of stored users.
     */
    String NDS_CISSTORE_SYNCHGROUPS = "ldap-cisstore-synchgroups";

    /**
     * Marker for synchronizing roles of stored users.
     */
    String NDS_CISSTORE_SYNCHROLES = "ldap-cisstore-synchroles";

    /**
     * Processing rule to be done on import of a user if there already exists a user in CiS, but this has no mapped Id and therefore is no cached user.
     */
    String NDS_USER_CONFLICT = "ldap-user-conflict";

    /**
     * Possible value for using the directory service as scoure upon conflict.
     */
    String NDS_USER_NDS = "ldap-user-source-service";

    /**
     * Possible value for using the repository as source upon conflict.
     */
    String NDS_USER_REPOSITORY = "ldap-user-source-repository";

    /**
     * Possible value for using the directory service first, then the repository as source upon conflict.
     */
    String NDS_USER_NDS_REPOSITORY = "ldap-user-source-service-repository";

    /**
     * Possible value for using the repository first, then the directory service as source upon conflict.
     */
    String NDS_USER_REPOSITORY_NDS = "ldap-user-source-repository-service";

    // default data

    /**
     * Default port
     */
    String DEFAULT_PORT = "389";

    /**
     * Default ssl port
     */
    String DEFAULT_SSL_PORT = "636";

    /**
     * MS Active Directory default for any user having in the first position a defined group within the DN defined group tree, this is the 1st group after that definition top (i.e. group dn in edirectory)
     */
    String DEFAULT_USER_GROUPATTR = "memberOf";

    /**
     * Our default inline funtion for getting the default group as the first position behind defined contexts. This function is for Active directory.
     */
    String DEFAULT_INLINE_FUNCTION = "getUserGroupFromDN";

    /**
     * Our default role inline function is empty
     */
    String DEFAULT_ROLE_INLINE_FUNCTION = "";

    /**
     * Our group mapping attribute (for now the simpliest)
     */
    String DEFAULT_GROUP_ATTR = "name";

    /**
     * Our role mapping attribute (for now none because for default eDirectory, the dn directly delivers the role)
     */
    String DEFAULT_ROLE_ATTR = "";

    /**
     * Our group desc (most probably LDAP)
     */
    String DEFAULT_GROUP_DESC = "LDAP";

    /**
     * Our role desc (most probably LDAP)
     */
    String DEFAULT_ROLE_DESC = "LDAP";

    /**
     * Our user role attribute mapping (for now this has to be set to empty because there is no default for Active directory and edirectory has no role on user bases)
     */
    String DEFAULT_USER_ROLEATTR = "";


    // Some tabulator related data

    /**
     * general tabulator (name)
     */
    String NDS_TABULATOR_GENERAL = "nds-tab-general";

    /**
     * referral tabulator (name)
     */
    String NDS_TABULATOR_REFERRAL = "nds-tab-referral";

    /**
     * masterconnection tabulator (name)
     */
    String NDS_TABULATOR_MASTERCONNECTION = "nds-tab-masterconnection";

    /**
     * user connection tabulator (name)
     */
    String NDS_TABULATOR_USERCONNECTION = "nds-tab-userconnection";

    /**
     * user synchronization tabulator (name)
     */
    String NDS_TABULATOR_USERSYNCHRONIZATION = "nds-tab-usersynchronization";

    /**
     * group synchronization tabulator (name)
     */
    String NDS_TABULATOR_GROUPSYNCHRONIZATION = "nds-tab-groupsynchronization";

    /**
     * role synchronization tabulator (name)
     */
    String NDS_TABULATOR_ROLESYNCHRONIZATION = "nds-tab-rolesynchronization";

    /**
     * mixed mode tabulator (name)
     */
    String NDS_TABULATOR_MIXEDMODE = "nds-tab-mixedmode";

    /**
     * attribute declaration tabulator (name)
     */
    String NDS_TABULATOR_ATTRIBUTE_DECLARATION = "nds-tab-attribute-declaration";

    /**
     * search base tabulator (name)
     */
    String NDS_TABULATOR_SEARCHBASE = "nds-tab-searchbase";

    /**
     * liveserver repository tabulator (name)
     */
    String NDS_TABULATOR_LIVESERVER_REPOSITORY = "nds-tab-liveserver-repository";


    // SPECIAL VALUES FOR LDAP HANDLING:
    /**
     * Prefix for onLine storage of LDAP capabilities
     */
    String ONS_PREFIX_RDE_LDAP_CAPABILITIES = "rde.ldap.capabilities.";

    /**
     * Prefix for onLine storage of LDAP timeouts
     */
    String ONS_PREFIX_RDE_LDAP_TIMEOUTLOCKS = "rde.ldap.timeoutlocks.";

    // LDAP strings
    String LDAP_SECURITY_EXISTS = "exists";
    /**
     * Second entry of LDAP_SECURITY_NAMES (index 1). It is the first of the two master security
     * options in NDS_FORM_DATA, so it is also the master connection's default, and it is one of
     * the three user connection security options. Moving it within LDAP_SECURITY_NAMES shifts the
     * index of every later entry, so any code reading that table by position must change with it.
     */
    String LDAP_SECURITY_NONE = "none";
    /**
     * Third entry of LDAP_SECURITY_NAMES (index 2). It is offered as an option for both the master
     * connection (NDS_MASTERSECURITY) and the user connection (NDS_SECURITY) in NDS_FORM_DATA,
     * with the value and the label column both set to this string.
     */
    String LDAP_SECURITY_SIMPLE = "simple";
    /**
     * Fourth entry of LDAP_SECURITY_NAMES (index 3). No row of NDS_FORM_DATA offers it as an
     * option, so it can only be reached through the names table or a stored property value.
     */
    String LDAP_SECURITY_STRONG = "strong";
    /**
     * Last entry of LDAP_SECURITY_NAMES (index 4). Like the strong value, it has no option row in
     * NDS_FORM_DATA. The security-other and mastersecurity-other property names are separate keys
     * and do not refer to this string.
     */
    String LDAP_SECURITY_OTHER = "other";

    /**
     * Globally constant LDAP names table
     */
    String LDAP_SECURITY_NAMES[] =
            {
                    LDAP_SECURITY_EXISTS, LDAP_SECURITY_NONE, LDAP_SECURITY_SIMPLE, LDAP_SECURITY_STRONG, LDAP_SECURITY_OTHER
            };


    /**
     * Globally constant LDAP version value table
     */
    String LDAP_VERSIONS[] =
            {
                    NDS_LDAP_VER_DISCOVER, NDS_LDAP_V2, NDS_LDAP_V3
            };


    /**
     * Standard LDAP attribute name for a user's password.
     */
    String LDAP_PWD_ATTR = "userPassword";

    /**
     * Label Prefix used for resource stored labels of all NDS field labels.
     */
    String LABEL_RESSOURCE_PREFIX = "lblNds";

    /**
     * Related to parameter definition array, this constant defines an ID column Mark
     */
    int NDS_PARAM_ID = 0;

    /**
     * Related to parameter definition array, this constant defines an control type column Mark
     */
    int NDS_PARAM_CONTROL = 2;

    /**
     * Related to parameter definition array, this constant defines an Display type column Mark
     */
    int NDS_PARAM_DISPLAY = 3;

    /**
     * Related to parameter definition array, this constant defines an display property column Mark
     */
    int NDS_PARAM_DEFAULT = 4;

    /**
     * Related to parameter definition array, this constant defines an secondary label column Mark
     */
    int NDS_PARAM_SECONDARYLABEL = 5;

    /**
     * Related to parameter definition array, this constant defines an tabulator column Mark
     */
    int NDS_PARAM_TABULATOR = 6;


    // CHECK SSL bindings

    /**
     * Related to SSL checks for error handling and according provider setup in case of port (SSL) selection via selectbox (instead of checkbox like ldaps, otherwise first on "lds") and authentication uses
     * at least roottest
     */
    int CHECK_SSL_FOR_DSE = 0;

    /**
     * Related to SSL checks for error handling and according provider setup in case of port (SSL) selection via selectbox (instead of checkbox like ldaps)
     */
    int CHECK_SSL_FOR_MASTER = 1;

    /**
     * Related to SSL checks for error handling and according provider setup in case of port (SSL) selection via selectbox (instead of checkbox like ldaps)
     */
    int CHECK_SSL_FOR_USER = 2;


    // predefined the list special NDS data which are defined in the form their attributes from

    /**
     * our NDS data form name
     */
    String NDS_FORM_DATA_NAME = "nds-connector-form";

    /**
     * our NDS data form fields. This data field is needed with all NDS prefix related fields within the database
     */
    String NDS_FORM_DATA[][] =
            {
                    // {dbname, method, ctrltype, visible, defaultValue, resource label, tabulator}

                    {NDS_DESCRIPTION, NDS_DESCRIPTION, "cis-textbox", "display-ever", null, null, NDS_TABULATOR_GENERAL},

                    {NDS_HOSTNAME, null, "cis-text", "display-ever", null, null, NDS_TABULATOR_GENERAL},

                    {NDS_PORT, null, "cis-text", "display-ever", DEFAULT_PORT, null, NDS_TABULATOR_GENERAL},

                    {NDS_SSL_PORT, null, "cis-text", "display-ever", DEFAULT_SSL_PORT, null, NDS_TABULATOR_GENERAL},

                    {NDS_MASTER_SSL, null, "cis-checkbox", "display-ever", null, null, NDS_TABULATOR_GENERAL},

                    {NDS_SECURITY_SSL, null, "cis-checkbox", "display-ever", null, null, NDS_TABULATOR_GENERAL},

                    {NDS_PROVIDER, null, "cis-text", "display-ever", NDS_PROVIDER_STANDARD, null, NDS_TABULATOR_GENERAL},

                    {NDS_LDAP_VERSION, null, "cis-option", "display-ever", NDS_LDAP_VER_DISCOVER, NDS_LDAP_VER_DISCOVER, NDS_TABULATOR_GENERAL},
                    {NDS_LDAP_VERSION, null, "cis-option", "display-ever", NDS_LDAP_V2, NDS_LDAP_V2, NDS_TABULATOR_GENERAL},
                    {NDS_LDAP_VERSION, null, "cis-option", "display-ever", NDS_LDAP_V3, NDS_LDAP_V3, NDS_TABULATOR_GENERAL},

                    // connection handling tricks
                    {NDS_CONNECTION_TIMEOUT, null, "cis-text", "display-ever", null, null, NDS_TABULATOR_GENERAL},
                    {NDS_CONNECTION_TIMEOUT_CACHEINGTIME, null, "cis-text", "display-ever", null, null, NDS_TABULATOR_GENERAL},

                    // special case for passing properties which can be set as additional input environment to connections
                    {NDS_ENVIRONMENT_PROPERTIES, null, "cis-textbox", "display-ever", null, null, NDS_TABULATOR_GENERAL},

                    // NDS main connection marker (read only)
                    {NDS_MAINCONN, null, "cis-checkbox", "display-readonly", null, null, NDS_TABULATOR_GENERAL},

                    {NDS_MYFALLBACK, null, "cis-dyn-selectbox", "display-ever", null, null, NDS_TABULATOR_GENERAL},

                    // NDS can be treated in case of non existent user as immediate fallback (mal-name case)
                    {NDS_FALLBACK_ON_USERNOTFOUND, null, "cis-checkbox", "display-ever", "false", NDS_FALLBACK_ON_USERNOTFOUND, NDS_TABULATOR_GENERAL},


                    // master connection data
                    {NDS_BIND_DN, null, "cis-text", "display-ever", null, null, NDS_TABULATOR_MASTERCONNECTION},

                    {NDS_BIND_PW, null, "cis-password", "display-ever", null, null, NDS_TABULATOR_MASTERCONNECTION},

                    {NDS_TIMEOUT, null, "cis-text", "display-ever", null, null, NDS_TABULATOR_MASTERCONNECTION},

                    {NDS_MASTERSECURITY, null, "cis-option", "display-ever", LDAP_SECURITY_NONE, LDAP_SECURITY_NONE, NDS_TABULATOR_MASTERCONNECTION},
                    {NDS_MASTERSECURITY, null, "cis-option", "display-ever", LDAP_SECURITY_SIMPLE, LDAP_SECURITY_SIMPLE, NDS_TABULATOR_MASTERCONNECTION},

                    // user related database and search context definition
                    {NDS_BASE_DN, null, "cis-text", "display-ever", null, null, NDS_TABULATOR_SEARCHBASE},

                    {NDS_SEARCHUSERBASE, null, "cis-text", "display-ever", null, null, NDS_TABULATOR_SEARCHBASE},

                    {NDS_SEARCHUSERFILTER, null, "cis-text", "display-ever", null, null, NDS_TABULATOR_SEARCHBASE},

                    {NDS_SEARCHUSERSCOPE, null, "cis-option", "display-ever", SCOPE_ONELEVEL, SCOPE_ONELEVEL, NDS_TABULATOR_SEARCHBASE},
                    {NDS_SEARCHUSERSCOPE, null, "cis-option", "display-ever", SCOPE_SUBTREE, SCOPE_SUBTREE, NDS_TABULATOR_SEARCHBASE},

                    {NDS_LOGINFIELD, null, "cis-text", "display-ever", null, null, NDS_TABULATOR_SEARCHBASE},

                    {NDS_SORTFIELD, null, "cis-text", "display-ever", null, null, NDS_TABULATOR_SEARCHBASE},

                    {NDS_PAGE_SIZE, null, "cis-text", "display-ever", Integer.toString(DEFAULT_PAGING_SIZE), null, NDS_TABULATOR_SEARCHBASE},

                    // Referral handling
                    {NDS_REFERRAL_MODE, null, "cis-option", "display-ever", LDAP_REFERRAL_IGNORE, LDAP_REFERRAL_IGNORE, NDS_TABULATOR_REFERRAL},
                    {NDS_REFERRAL_MODE, null, "cis-option", "display-ever", LDAP_REFERRAL_THROW, LDAP_REFERRAL_THROW, NDS_TABULATOR_REFERRAL},
                    {NDS_REFERRAL_MODE, null, "cis-option", "display-ever", LDAP_REFERRAL_FOLLOW, LDAP_REFERRAL_FOLLOW, NDS_TABULATOR_REFERRAL},

                    {NDS_ALT_AUTHENTICATION, null, "cis-dyn-selectbox", "display-ever", "", null, NDS_TABULATOR_REFERRAL},

                    // user connection data
                    // this is UserDN
                    {NDS_LOGINFIELD_DN, null, "cis-text", "display-ever", null, null, NDS_TABULATOR_USERCONNECTION},

                    // for getting the dn
                    {NDS_GET_DN_VIA_SEARCH, null, "cis-checkbox", "display-ever", "false", NDS_GET_DN_VIA_SEARCH, NDS_TABULATOR_USERCONNECTION},

                    // user connection security
                    {NDS_SECURITY, null, "cis-option", "display-ever", LDAP_SECURITY_EXISTS, LDAP_SECURITY_EXISTS, NDS_TABULATOR_USERCONNECTION},
                    {NDS_SECURITY, null, "cis-option", "display-ever", LDAP_SECURITY_NONE, LDAP_SECURITY_NONE, NDS_TABULATOR_USERCONNECTION},
                    {NDS_SECURITY, null, "cis-option", "display-ever", LDAP_SECURITY_SIMPLE, LDAP_SECURITY_SIMPLE, NDS_TABULATOR_USERCONNECTION},

                    // upon this switch, the fact of matching its own ldap user but without any attributes visible (not allowed via search set) we accept this user. This user will be accepted by this private user source but
                    // never show up in the option list
                    {NDS_ACCEPT_USER_WITHOUT_ATTRS, null, "cis-checkbox", "display-ever", "false", NDS_ACCEPT_USER_WITHOUT_ATTRS, NDS_TABULATOR_USERCONNECTION},

                    {NDS_AUTHSYSTEMS, null, "cis-selectbox", "display-ever", NDS_AUTHSYSTEM_LDAP, NDS_LBL_AUTHSYSTEM_LDAP, NDS_TABULATOR_USERCONNECTION},
                    {NDS_AUTHSYSTEMS, null, "cis-selectbox", "display-ever", NDS_AUTHSYSTEM_LDAP_LS, NDS_LBL_AUTHSYSTEM_LDAP_LS, NDS_TABULATOR_USERCONNECTION},
                    {NDS_AUTHSYSTEMS, null, "cis-selectbox", "display-ever", NDS_AUTHSYSTEM_LS_LDAP, NDS_LBL_AUTHSYSTEM_LS_LDAP, NDS_TABULATOR_USERCONNECTION},
                    {NDS_AUTHSYSTEMS, null, "cis-selectbox", "display-ever", NDS_AUTHSYSTEM_LIVESERVER, NDS_LBL_LIVESERVER, NDS_TABULATOR_USERCONNECTION},

                    {NDS_CHECK_PWD_ATTR, null, "cis-checkbox", "display-ever", "false", NDS_LBL_CHECK_PWD_ATTR, NDS_TABULATOR_USERCONNECTION},

                    {NDS_PASSWORDFIELD, null, "cis-text", "display-ever", null, null, NDS_TABULATOR_USERCONNECTION},

                    // digest authentication values.
                    {NDS_ATTR_DIGESTAUTHENTICATION, null, "cis-text", "display-ever", null, null, NDS_TABULATOR_USERCONNECTION},
                    {NDS_COOKIE_DIGESTKEY, null, "cis-password", "display-ever", null, null, NDS_TABULATOR_USERCONNECTION},

                    // user synchronization data
                    // some switches about the behavior of the area
                    {NDS_ALLOW_USERRETRIEVAL, null, "cis-option", "display-ever", NDS_MODE_NONE, NDS_NO_READ, NDS_TABULATOR_USERSYNCHRONIZATION},
                    {NDS_ALLOW_USERRETRIEVAL, null, "cis-option", "display-ever", NDS_MODE_ROOT, NDS_READ_AS_ROOT, NDS_TABULATOR_USERSYNCHRONIZATION},
                    {NDS_ALLOW_USERRETRIEVAL, null, "cis-option", "display-ever", NDS_MODE_USER, NDS_READ_AS_USER, NDS_TABULATOR_USERSYNCHRONIZATION},

                    {NDS_ALLOW_DECLARED_MAPPING, null, "cis-checkbox", "display-ever", "true", null, NDS_TABULATOR_USERSYNCHRONIZATION},

                    // attribute mapping
                    {NDS_MAPPING_ATTRIBUTE, null, "cis-text", "display-ever", null, null, NDS_TABULATOR_USERSYNCHRONIZATION},
                    {"lblNdsAllowUpdate", null, "cis-fieldset", "display-ever", null, null, NDS_TABULATOR_USERSYNCHRONIZATION},

                    // Allow user write back to main connection
                    {NDS_ALLOW_USERUPDATE, null, "cis-checkbox", "display-ever", "false", NDS_ALLOW_USERUPDATE, NDS_TABULATOR_USERSYNCHRONIZATION},
                    // prime attributes
                    {NDS_USERUPDATE_ATTRSET, null, "cis-option", "display-ever", NDS_CISSTORE_ATTRS_ALL, NDS_CISSTORE_ATTRS_ALL, NDS_TABULATOR_USERSYNCHRONIZATION},
                    {NDS_USERUPDATE_ATTRSET, null, "cis-option", "display-ever", NDS_CISSTORE_ATTRS_MAPPED, NDS_CISSTORE_ATTRS_MAPPED, NDS_TABULATOR_USERSYNCHRONIZATION},
                    // end
                    {null, null, "cis-fieldset", "display-ever", null, null, NDS_TABULATOR_USERSYNCHRONIZATION},

                    // group synchronization handling
                    // group mapping attribute mapping
                    {NDS_GROUP_SOURCE, null, "cis-option", "display-ever", NDS_GROUP_ATTRVALUE, NDS_GROUP_ATTRVALUE, NDS_TABULATOR_GROUPSYNCHRONIZATION},

                    {NDS_GROUP_SOURCE, null, "cis-option", "display-ever", NDS_GROUP_FUNCTION, NDS_GROUP_FUNCTION, NDS_TABULATOR_GROUPSYNCHRONIZATION},

                    {NDS_GROUP_SOURCE, null, "cis-option", "display-ever", NDS_GROUP_ATTRIBUTE, NDS_GROUP_ATTRIBUTE, NDS_TABULATOR_GROUPSYNCHRONIZATION},

                    {NDS_GROUP_SOURCE, null, "cis-option", "display-ever", NDS_GROUP_NODE, NDS_GROUP_NODE, NDS_TABULATOR_GROUPSYNCHRONIZATION},

                    // group name in CiS
                    {NDS_MAPPING_GROUP, null, "cis-text", "display-ever", null, null, NDS_TABULATOR_GROUPSYNCHRONIZATION},

                    // group inline method
                    {NDS_GROUP_METHOD, null, "cis-text", "display-ever", DEFAULT_INLINE_FUNCTION, null, NDS_TABULATOR_GROUPSYNCHRONIZATION},

                    // group attribute name
                    {NDS_GROUP_ATTRNAME, null, "cis-text", "display-ever", DEFAULT_GROUP_ATTR, null, NDS_TABULATOR_GROUPSYNCHRONIZATION},

                    // group search base
                    {NDS_GROUP_NODE_SEARCHBASE, null, "cis-text", "display-ever", "", null, NDS_TABULATOR_GROUPSYNCHRONIZATION},

                    // group search filter attribute
                    {NDS_GROUP_NODE_SEARCHFILTERATTRIBUTE, null, "cis-text", "display-ever", "", null, NDS_TABULATOR_GROUPSYNCHRONIZATION},

                    // group alternative for cn or group path to cn ...
                    {NDS_GROUP_ADDITIONAL, null, "cis-text", "display-ever", null, null, NDS_TABULATOR_GROUPSYNCHRONIZATION},

                    {NDS_GROUP_ADDITIONAL, "self::doSelectgroup", "cis-param-button", "display-ever", "select", "Select", NDS_TABULATOR_GROUPSYNCHRONIZATION},

                    // creation handling flag
                    {NDS_CREATE_GROUPS, null, "cis-checkbox", "display-ever", "false", null, NDS_TABULATOR_GROUPSYNCHRONIZATION},

                    // group description for creation
                    {NDS_GROUP_DESC, null, "cis-text", "display-ever", "LDAP", null, NDS_TABULATOR_GROUPSYNCHRONIZATION},

                    // role syncrhonization handling
                    // role mapping attribute mapping
                    {NDS_ROLE_SOURCE, null, "cis-option", "display-ever", NDS_ROLE_ATTRVALUE, NDS_GROUP_ATTRVALUE, NDS_TABULATOR_ROLESYNCHRONIZATION},

                    {NDS_ROLE_SOURCE, null, "cis-option", "display-ever", NDS_ROLE_FUNCTION, NDS_GROUP_FUNCTION, NDS_TABULATOR_ROLESYNCHRONIZATION},

                    {NDS_ROLE_SOURCE, null, "cis-option", "display-ever", NDS_ROLE_ATTRIBUTE, NDS_GROUP_ATTRIBUTE, NDS_TABULATOR_ROLESYNCHRONIZATION},

                    // role name in CiS
                    {NDS_MAPPING_ROLE, null, "cis-text", "display-ever", "", null, NDS_TABULATOR_ROLESYNCHRONIZATION},

                    // no inline method or attr for role (special for Active Directory)
                    {NDS_ROLE_METHOD, null, "cis-text", "display-ever", "", null, NDS_TABULATOR_ROLESYNCHRONIZATION},

                    // no inline method or attr for role
                    {NDS_ROLE_ATTRNAME, null, "cis-text", "display-ever", "", null, NDS_TABULATOR_ROLESYNCHRONIZATION},

                    // role alternative search base and eventually information attr for role ...
                    {NDS_ROLE_ADDITIONAL, null, "cis-text", "display-ever", null, null, NDS_TABULATOR_ROLESYNCHRONIZATION},

                    // role alternative search base and eventually information attr for role ...
                    {NDS_ROLE_ADDITIONAL, "self::doSelectrole", "cis-param-button", "display-ever", "select", "Select", NDS_TABULATOR_GROUPSYNCHRONIZATION},

                    // mixed mode values
                    // usermix conflict related handling
                    {NDS_USER_CONFLICT, null, "cis-option", "display-ever", NDS_USER_NDS, NDS_USER_NDS, NDS_TABULATOR_MIXEDMODE},
                    {NDS_USER_CONFLICT, null, "cis-option", "display-ever", NDS_USER_REPOSITORY, NDS_USER_REPOSITORY, NDS_TABULATOR_MIXEDMODE},

                    // synchronized areas
                    {NDS_USERMIX_ALLOW, null, "cis-checkbox", "display-ever", "false", null, NDS_TABULATOR_MIXEDMODE},

                    {"lblMixedSynch", null, "cis-fieldset", "display-ever", null, null, NDS_TABULATOR_MIXEDMODE},
                    // allow prime attribute handling
                    {NDS_USERMIX_ATTRIBUTES, null, "cis-selectbox", "display-ever", NDS_USERMIX_DONTUSE, NDS_LBL_USERMIX_DONTUSE, NDS_TABULATOR_MIXEDMODE},
                    {NDS_USERMIX_ATTRIBUTES, null, "cis-selectbox", "display-ever", NDS_USERMIX_ADD, NDS_LBL_USERMIX_ADD, NDS_TABULATOR_MIXEDMODE},
                    {NDS_USERMIX_ATTRIBUTES, null, "cis-selectbox", "display-ever", NDS_USERMIX_ADDVALUES, NDS_LBL_USERMIX_ADDVALUES, NDS_TABULATOR_MIXEDMODE},
                    {NDS_USERMIX_ATTRIBUTES, null, "cis-selectbox", "display-ever", NDS_USERMIX_OVERWRITEVALUES, NDS_LBL_USERMIX_OVERWRITEVALUES, NDS_TABULATOR_MIXEDMODE},
                    {NDS_USERMIX_ATTRIBUTES, null, "cis-selectbox", "display-ever", NDS_USERMIX_OVERWRITE, NDS_LBL_USERMIX_OVERWRITE, NDS_TABULATOR_MIXEDMODE},
                    // attribute selector
                    {NDS_USERMIX_ATTRSET, null, "cis-option", "display-ever", NDS_CISSTORE_ATTRS_ALL, NDS_CISSTORE_ATTRS_ALL, NDS_TABULATOR_MIXEDMODE},
                    {NDS_USERMIX_ATTRSET, null, "cis-option", "display-ever", NDS_CISSTORE_ATTRS_NONMAPPED, NDS_CISSTORE_ATTRS_NONMAPPED, NDS_TABULATOR_MIXEDMODE},
                    {NDS_USERMIX_ATTRSET, null, "cis-option", "display-ever", NDS_CISSTORE_ATTRS_MAPPED, NDS_CISSTORE_ATTRS_MAPPED, NDS_TABULATOR_MIXEDMODE},
                    // field handling
                    {NDS_USERMIX_FIELDS, null, "cis-selectbox", "display-ever", NDS_USERMIX_DONTUSE, NDS_LBL_USERMIX_DONTUSE, NDS_TABULATOR_MIXEDMODE},
                    {NDS_USERMIX_FIELDS, null, "cis-selectbox", "display-ever", NDS_USERMIX_OVERWRITE, NDS_LBL_USERMIX_OVERWRITE, NDS_TABULATOR_MIXEDMODE},
                    // field selector
                    {NDS_USERMIX_FIELDSET, null, "cis-option", "display-ever", NDS_FIELDS_CISSTORE_ATTRS_ALL, NDS_FIELDS_CISSTORE_ATTRS_ALL, NDS_TABULATOR_MIXEDMODE},
                    {NDS_USERMIX_FIELDSET, null, "cis-option", "display-ever", NDS_FIELDS_CISSTORE_ATTRS_NONMAPPED, NDS_FIELDS_CISSTORE_ATTRS_NONMAPPED, NDS_TABULATOR_MIXEDMODE},
                    {NDS_USERMIX_FIELDSET, null, "cis-option", "display-ever", NDS_FIELDS_CISSTORE_ATTRS_MAPPED, NDS_FIELDS_CISSTORE_ATTRS_MAPPED, NDS_TABULATOR_MIXEDMODE},

                    // group handling
                    {NDS_USERMIX_GROUPS, null, "cis-selectbox", "display-ever", NDS_USERMIX_DONTUSE, NDS_LBL_USERMIX_DONTUSE, NDS_TABULATOR_MIXEDMODE},
                    {NDS_USERMIX_GROUPS, null, "cis-selectbox", "display-ever", NDS_USERMIX_ADD, NDS_LBL_USERMIX_ADD, NDS_TABULATOR_MIXEDMODE},
                    {NDS_USERMIX_GROUPS, null, "cis-selectbox", "display-ever", NDS_USERMIX_OVERWRITE, NDS_LBL_USERMIX_OVERWRITE, NDS_TABULATOR_MIXEDMODE},

                    // role handling
                    {NDS_USERMIX_ROLES, null, "cis-selectbox", "display-ever", NDS_USERMIX_DONTUSE, NDS_LBL_USERMIX_DONTUSE, NDS_TABULATOR_MIXEDMODE},
                    {NDS_USERMIX_ROLES, null, "cis-selectbox", "display-ever", NDS_USERMIX_ADD, NDS_LBL_USERMIX_ADD, NDS_TABULATOR_MIXEDMODE},
                    {NDS_USERMIX_ROLES, null, "cis-selectbox", "display-ever", NDS_USERMIX_OVERWRITE, NDS_LBL_USERMIX_OVERWRITE, NDS_TABULATOR_MIXEDMODE},
                    {null, null, "cis-fieldset", "display-ever", null, null, NDS_TABULATOR_MIXEDMODE},


                    // liveserver repository
                    // allow login for everybody
                    {NDS_NEW_USER_CISSTORE, null, "cis-checkbox_event", "display-ever", "false", NDS_CISSTORE_RULES, NDS_TABULATOR_LIVESERVER_REPOSITORY},

                    // store users upon next login
                    {NDS_DO_USER_CISSTORE, null, "cis-checkbox_event", "display-ever", "false", NDS_DO_USER_CISSTORE, NDS_TABULATOR_LIVESERVER_REPOSITORY},

                    // store passwords upon next login
                    {NDS_DO_PWD_CISSTORE, null, "cis-checkbox", "display-ever", "false", NDS_DO_PWD_CISSTORE, NDS_TABULATOR_LIVESERVER_REPOSITORY},

                    // on delete remove the user ...
                    {NDS_DELETEUSER, null, "cis-checkbox", "display-ever", "false", NDS_DELETEUSER, NDS_TABULATOR_LIVESERVER_REPOSITORY},

                    // also groups ...
                    {NDS_CISSTORE_SYNCHGROUPS, null, "cis-checkbox", "display-ever", "false", NDS_CISSTORE_SYNCHGROUPS, NDS_TABULATOR_LIVESERVER_REPOSITORY},

                    // also roles ...
                    {NDS_CISSTORE_SYNCHROLES, null, "cis-checkbox", "display-ever", "false", NDS_CISSTORE_SYNCHROLES, NDS_TABULATOR_LIVESERVER_REPOSITORY},

                    // store attributes rules ...
                    {NDS_CISSTORE_ATTRS, null, "cis-option", "display-ever", NDS_CISSTORE_ATTRS_ALL, NDS_CISSTORE_ATTRS_ALL, NDS_TABULATOR_LIVESERVER_REPOSITORY},
                    {NDS_CISSTORE_ATTRS, null, "cis-option", "display-ever", NDS_CISSTORE_ATTRS_NONMAPPED, NDS_CISSTORE_ATTRS_NONMAPPED, NDS_TABULATOR_LIVESERVER_REPOSITORY},
                    {NDS_CISSTORE_ATTRS, null, "cis-option", "display-ever", NDS_CISSTORE_ATTRS_MAPPED, NDS_CISSTORE_ATTRS_MAPPED, NDS_TABULATOR_LIVESERVER_REPOSITORY},
            };

    /**
     * Authentication result unknown
     */
    int AUTH_RESULT_UNKNOWN = 0;

    /**
     * Authentication, nds denys authentication for this IP address
     */
    int AUTH_RESULT_IPMISMATCH = 1;

    /**
     * Authentication result, not able to reach nds
     */
    int AUTH_RESULT_NDSNOTREACHED = 2;

    /**
     * Authentication result, nds master reject authentication
     */
    int AUTH_RESULT_NDSMASTERBINDFAIL = 3;

    /**
     * Authentication result for user not found
     */
    int AUTH_RESULT_USERNOTFOUND = 4;

    /**
     * Authentication result for user waiting for follow up authentication
     */
    int AUTH_RESULT_USERFOUND = 5;

    /**
     * Authentication result for an inactive user
     */
    int AUTH_RESULT_USER_INACTIVE = 6;

    /**
     * Authentication result for illegal pwd with this user
     */
    int AUTH_RESULT_PWDILLEGAL = 7;

    /**
     * Authentication result for a login method which isn't allowed
     */
    int AUTH_RESULT_LOGIN_METHOD_DENIED = 8;

    /**
     * Authentication result for password OK
     */
    int AUTH_RESULT_PWDOK = 9;

    /**
     * Authentication result if password is correct but has to be changed by the user.
     */
    int AUTH_RESULT_MUST_CHANGE_PASSWORD = 10;

    /**
     * Authentication, OTDS Auth unsuccessfull
     */
    int AUTH_RESULT_OTDSAUTH_UNSUCCESSFUL = 11;

    /**
     * Clear text status representations for the LDAP auth functions for appropraiate user messaging
     */
    String authStatusNames[] = {
            "AUTH_RESULT_UNKNOWN", "AUTH_RESULT_IPMISMATCH", "AUTH_RESULT_NDSNOTREACHED",
            "AUTH_RESULT_NDSMASTERBINDFAIL", "AUTH_RESULT_USERNOTFOUND", "AUTH_RESULT_USERFOUND", "AUTH_RESULT_USER_INACTIVE",
            "AUTH_RESULT_PWDILLEGAL", "AUTH_RESULT_LOGINMETHODDENIED", "AUTH_RESULT_PWDOK",
            "AUTH_RESULT_MUST_CHANGE_PASSWORD", "AUTH_RESULT_OTDSAUTH_UNSUCCESSFUL"
    };

    /**
     * Runlevel starter depth
     */
    int LEVEL_START = 1;

    /**
     * Defining if or if not an user can be retrieved the living information under the conditions of that specific cached user in eContentServer.
     */
    int LEVEL_USER = 1;

    /**
     * defining if or if not an user can be retrieved any cis based user is stored the living information in eContentServer.
     */
    int LEVEL_PROJECT = 2;

    /**
     * Defining, if or if not an user or group can be retrieved any cis based user is stored the living information in eContentServer.
     */
    int LEVEL_SYSTEM = 3;

    /**
     * Indication that the user uisn't found in any special level, but it is allowed in general
     */
    int LEVEL_SYSTEMFALLBACK = 4;

    /**
     * Defining, that the object could not be found within any registered NDS, but accepted in general.
     */
    int LEVEL_BEST = 5;

    /**
     * Object level table defining all names according toe default level codes
     */
    String defaultLevelNames[] = {
            "LEVEL_UNDEFINED", "LEVEL_USER", "LEVEL_PROJECT", "LEVEL_SYSTEM", "LEVEL_SYSTEMFALLBACK", "LEVEL_BEST"
    };

    /**
     * Defines the user property for collection objects see nds based collection handling
     */
    String COLLECTION = "collection";

    /**
     * Defines the property for storing the maximum number of user stored
     */
    String MAX_NDS_USERS = "maxndsuser";

    // attribute's Name

    /**
     * Known ldap Version in integer Format for LDAP version 2
     */
    String LDAP_V2 = "2";

    /**
     * Known ldap Version in integer Format for LDAP version 3
     */
    String LDAP_V3 = "3";

    /**
     * LDAP supported control attribute name
     */
    String LDAP_SUPP_CONTROL = "supportedControl";

    /**
     * LDAP supported version attribute name
     */
    String LDAP_SUPPORTED_VERSION = "supportedLDAPVersion";

    // onLine Stotrage related values

    /**
     * Related to onLine stored general capabilities whether a properties like supported ssl socketOptions lifetime of read data
     */
    long ONS_LEASE_TIME = (2 * 60 * 60 * 1000); // 2 hours

    // resources

    /**
     * Related to WarningHint structure, this column defines the property name identifier
     */
    int WARNING_LIST_NAME = 0;

    /**
     * Related to WarningHint structure, this column defines the resource name identifier
     */
    int WARNING_LIST_RSRC = 1;

    /**
     * warning list of property names and their resource names
     */
    String WARNING_LIST[][] =
            {
                    {NDS_LOGINFIELD, "nds-login-field"},
            };

    /**
     * RDELogin
     */
    String REQUEST_PARAM_RDELOGIN = "rdeLogin";

    /**
     * RDEPassword
     */
    String REQUEST_PARAM_RDEPASSWORD = "rdePassword";

    // status

    /**
     * case where we never got a user
     */
    String DN_GET_METHOD_UNKNOWN = "unknown";

    /**
     * case where we have got the user by context
     */
    String DN_GET_METHOD_DIRCONTEXT = "context";

    /**
     * case where the user was retrieved by search
     */
    String DN_GET_METHOD_SEARCH = "search";

    /**
     * case where the dn was constructed
     */
    String DN_GET_METHOD_CONSTRUTION = "construction";

    /**
     * Parameter for checking the authentication only
     */
    String PARAM_AUTHENTICATION_CHECK_ONLY = "auth.checkonly";

    /**
     * Replication level hint
     */
    String REPLICATIONLEVELHINT = "REPLICATIONLEVELHINT";
}
