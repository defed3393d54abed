/*
 * Collects the shared keys for content event rules: the integer event codes that decide when an
 * external request is made, the names of the sub-attributes stored under the extProcessing
 * attribute, and tables describing how each sub-attribute is edited. ExternalProcessingRequester
 * and ExternalProcessingTransfer implement this interface so they can use these names unqualified
 * when they look up sub-attributes of a rule's attribute. The tables link to one another by name:
 * a cis-dyndialogue row in COFI_PARAMETERS carries a COFI_PARAMETERS_*_NAME string that points at
 * the table for that filter's own fields.
 */
package de.elvotec.xmaps.content.events;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo (revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ContentEventRulesConstants
{
    /**
    * System property path for the maximum number of files before they get cleared up
    */
    public static final String MAX_FILE_COUNT_BEFORE_CLEARUP_SYSPROPPATH = "reddot.extdyn.maxfiles.clearup";
    
    /*
    * Content Events: These values define when the external processing is requested
    */
    public static final int CONTENT_BEFORE_CACHE  = 1;
    // The codes start at 1 because index 0 of CONTENT_EVENT_NAMES is the "none" slot, so an event
    // value can index that array directly; for example, 2 gives "after-cache".
    public static final int CONTENT_AFTER_CACHE   = 2;
    // ExternalProcessingRequester compares an action's event with this value to decide whether the
    // external response goes through the live response; in CONTENT_EVENT_NAMES this value 3 maps
    // to "individualised".
    public static final int CONTENT_DELIVERY      = 3;
    
    /*
    * Content Events: Names of the events, indexed by the event value
    */
    public static final String[] CONTENT_EVENT_NAMES = { 
        "none", "before-cache", "after-cache", "individualised"
    };
    
    /*
    * Separator for content ID's
    */
    public static final String ID_SEPARATOR  = "-";

    /*
    * Separator within file's names
    */
    public static final String FILENAME_SEPARATOR  = "_";

    /*
    * Attribute of the COFI attribute and it's subattributes
    */
    public static final String COFI_ATTR_NAME           = "extProcessing";
    // The list bind name has the same value as COFI_ATTR_NAME, so both refer to the one
    // "extProcessing" key.
    public static final String COFI_BINDNAME_LIST       = "extProcessing"; 
    public static final String COFI_DESCRIPTION         = "description";
    public static final String COFI_NAMEFILTER          = "namefilter"; 
    public static final String COFI_GROUPFILTER         = "groupfilter"; 
    public static final String COFI_ATTRFILTER          = "attrfilter";
    public static final String COFI_ACTIONS             = "actions";
    // COFI_NF_NAME, the COFI_GF_* keys and the COFI_AF_* keys are the fields of a single name,
    // group or attribute filter entry, and each appears as the first column of the matching
    // COFI_PARAMETERS_NF, _GF or _AF table.
    public static final String COFI_NF_NAME             = "contentname";
    public static final String COFI_GF_NAME             = "groupname";
    public static final String COFI_GF_HIERARCHICAL     = "hierarchical";
    public static final String COFI_AF_NAME             = "attrname";
    public static final String COFI_AF_OP               = "operator";
    public static final String COFI_AF_VALUE            = "value";
    public static final String COFI_ACTIONS_NAME        = "action-name";
    
    /*
    * Sub-attributes of the COFI-condition attribute
    */
    public static final String COFI_ACTIVE              = "active";
    public static final String COFI_EVENT               = "event";
    // When this sub-attribute has a value that is not blank after trimming,
    // ExternalProcessingTransfer uploads and deletes over FTP; otherwise it works in the local
    // directory given by COFI_PATH_PATH.
    public static final String COFI_FTP_HOST            = "ftp-host";
    // ExternalProcessingTransfer reads this as the target directory, both locally and on the FTP
    // server; if it is missing, upload and delete do nothing.
    public static final String COFI_PATH_PATH           = "filename-path";
    public static final String COFI_PATH_FILE_PREFIX    = "filename-prefix";
    public static final String COFI_PATH_FILE_SEP       = "filename-sep";
    public static final String COFI_PATH_FILE_EXT       = "filename-extension";
    public static final String COFI_FTP_USER            = "ftp-user";
    // ExternalProcessingTransfer logs in to the FTP server with the values under COFI_FTP_USER and
    // this key.
    public static final String COFI_FTP_PWD1            = "ftp-password1";
    public static final String COFI_FTP_PWD2            = "ftp-password2";
    public static final String COFI_REQUEST_URL         = "request-url";
    // Its value is the connector alias that ExternalProcessingRequester uses to pick the portal
    // application instance.
    public static final String COFI_REQUEST_CONNECTOR   = "request-connector";

    /*
    * Display-group for path and ftp information
    */
    public static final String COFI_FTP_AUTH_GROUP      = "ftp-auth";
    public static final String COFI_PATH_GROUP          = "path-filename";
    
    /*
    * Definition for parameters which will be passed to
    * the dialogues for editing the elements of the
    * multi-value-attribute.
    */
    public static final String COFI_PARAMETERS_NF_NAME      = "COFI_PARAMETERS_NF";
    // Each of these names fills the sixth column of a cis-dyndialogue row in COFI_PARAMETERS,
    // which ties that row to its own parameter table.
    public static final String COFI_PARAMETERS_GF_NAME      = "COFI_PARAMETERS_GF";
    public static final String COFI_PARAMETERS_AF_NAME      = "COFI_PARAMETERS_AF";
    public static final String COFI_PARAMETERS_ACTIONS_NAME = "COFI_PARAMETERS_ACTIONS";      
    
    /*
    * Tabulator names for the tabulator dispay of the editing fields
    */
    public static final String COFI_TABULATOR_GENERAL   = "tat_cofi-general";
    // The name, group and attribute filters share one tab name, so all three conditions appear on
    // the same tab.
    public static final String COFI_TABULATOR_NF        = "tat_cofi-conditions";
    public static final String COFI_TABULATOR_GF        = "tat_cofi-conditions";
    public static final String COFI_TABULATOR_AF        = "tat_cofi-conditions";
    public static final String COFI_TABULATOR_ACTIONS   = "tat_cofi-actions";
    public static final String COFI_TABULATOR_FTP       = "tat_cofi-ftp";
    public static final String COFI_TABULATOR_PATH      = "tat_cofi-path";

    /*
    * Definitions of the Single-Attribute for the extProcessing-Attribute
    */
    public static final String COFI_PARAMETERS_NAME = "COFI_PARAMETERS";
    // Each row has seven columns: the sub-attribute key, a handler reference for buttons, the
    // control type, the display mode, a default value, a button label or a linked table name, and
    // the tab. COFI_REQUEST_CONNECTOR appears twice: once as a read-only text field showing the
    // value, and once as a button bound to self::doConnectorSelect. The path group row has no
    // display mode.
    public static final String [][] COFI_PARAMETERS = {
        { COFI_DESCRIPTION      , null, "cis-textbox",      "display-ever"     , null     , null             , COFI_TABULATOR_GENERAL    },
        { COFI_EVENT            , null, "cis-dyn-selectbox","display-ever"     , null     , null             , COFI_TABULATOR_GENERAL    },
        { COFI_ACTIVE           , null, "cis-checkbox",     "display-ever"     , "false"  , null             , COFI_TABULATOR_GENERAL    },
        { COFI_REQUEST_CONNECTOR, null, "cis-text",         "display-readonly" , null     , null             , COFI_TABULATOR_GENERAL    },
        { COFI_REQUEST_CONNECTOR, "self::doConnectorSelect", "cis-param-button", "display-ever", "select"    , "Select"      , COFI_TABULATOR_GENERAL    },
        { COFI_NAMEFILTER       , null, "cis-dyndialogue",  "display-ever"     , null     , COFI_PARAMETERS_NF_NAME, COFI_TABULATOR_NF   },
        { COFI_GROUPFILTER      , null, "cis-dyndialogue",  "display-ever"     , null     , COFI_PARAMETERS_GF_NAME, COFI_TABULATOR_GF   },
        { COFI_ATTRFILTER       , null, "cis-dyndialogue",  "display-ever"     , null     , COFI_PARAMETERS_AF_NAME, COFI_TABULATOR_AF   },
        { COFI_PATH_PATH        , null, "cis-text"          , "display-ever"   , null     , null                      , COFI_TABULATOR_PATH     },
        { COFI_PATH_GROUP       , null, "cis-group"         , null             , null, null                      , COFI_TABULATOR_PATH     },
        { COFI_PATH_FILE_PREFIX , null, "cis-text"          , "display-ever"   , "Opentext", null                      , COFI_TABULATOR_PATH     },
        { COFI_PATH_FILE_SEP    , null, "cis-text-notrim"   , "display-ever"   , "_"  , null                      , COFI_TABULATOR_PATH     },
        { COFI_PATH_FILE_EXT    , null, "cis-text"          , "display-ever", ""    , null                      , COFI_TABULATOR_PATH     }
    };

    // A name filter entry holds only one editable field, the content name.
    public static final String [][] COFI_PARAMETERS_NF = {
        { COFI_NF_NAME  , null, "cis-text"          , "display-ever"   , null     , null                      , COFI_TABULATOR_NF      }
    };
    
    // The group name follows the same pattern as the connector, with a read-only row plus a select
    // button bound to self::doGroupSelect; the hierarchical checkbox defaults to "true".
    public static final String [][] COFI_PARAMETERS_GF = {
        { COFI_GF_NAME  , null, "cis-text"          , "display-readonly" , null     , null                      , COFI_TABULATOR_GF      },
        { COFI_GF_NAME  , "self::doGroupSelect", "cis-param-button",  "display-ever", "select"            , "Select"                      , COFI_TABULATOR_GF      },
        { COFI_GF_HIERARCHICAL,  null,"cis-checkbox" , "display-ever"   , "true"    , null                       , COFI_TABULATOR_GF      }
        
    };

    // The operator is chosen in a dynamic select box, and the value uses the same notrim text
    // control as the file name separator.
    public static final String [][] COFI_PARAMETERS_AF = {
        { COFI_AF_NAME  , null, "cis-text"          , "display-ever"         , null     , null        , COFI_TABULATOR_AF      },
        { COFI_AF_OP    , null, "cis-dyn-selectbox" , "display-ever"   , null     , null            , COFI_TABULATOR_AF      },
        { COFI_AF_VALUE , null, "cis-text-notrim"   , "display-ever"    , null   , null                , COFI_TABULATOR_AF      }
    };

}
