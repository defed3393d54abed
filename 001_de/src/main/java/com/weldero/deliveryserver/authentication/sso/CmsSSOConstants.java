/*
 * Holds the string constants for a single sign-on configuration: registry and field keys, charset
 * names for the digest, placeholder tokens, default patterns, and two positional tables that lay
 * out a settings dialog and its private-key sub-dialog. The tables are built from the field-key
 * constants, so changing a key's value changes the rows that use it. The placeholder constants and
 * the default patterns spell the same tokens, the patterns as literal text.
 */
package com.weldero.deliveryserver.authentication.sso;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Internal constants and dialog definition.
 */
@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface CmsSSOConstants {

    /**
     * Dotted root name under which the configuration keys below are grouped.
     */
    public static final String               REGISTRY_ROOT              = "reddot.idea.cmssso";

    // TAB
    public static final String               DEFAULT_TAB                = "defaultTab";

    // FIELDS
    public static final String               DESC                       = "description";
    /**
     * The field keys that follow are the first entry of the rows in DIALOG_DEFINITION and
     * PRIVATE_KEY_DEF.
     */
    public static final String               ACTIVE                     = "active";
    public static final String               REQUEST_PARAM_NAME         = "requestParamName";
    public static final String               DIGEST_ENCODING            = "digestEncoding";
    public static final String               DIRECTORYSERVICE           = "directoryservice";
    /**
     * These four encoding constants supply both the fifth and sixth entries of the four
     * DIGEST_ENCODING rows, one row per selectable option.
     */
    public static final String               ENC_ASCII_7BIT             = "US-ASCII";
    public static final String               ENC_ASCII_8BIT             = "ASCII 8 bit";
    public static final String               ENC_ISO_8859_1             = "ISO-8859-1";
    public static final String               ENC_UTF8                   = "UTF-8";
    public static final String               PROJECT                    = "project";
    public static final String               CMSSSO_ATTRVALUE           = "attrVal";
    public static final String               PRIVATE_KEYS               = "privateKeys";
    public static final String               PRIVATE_KEY_TAB            = "privateKeyTab";
    /**
     * Only this seconds key appears in PRIVATE_KEY_DEF, with a default of Long.toString(3600),
     * which is "3600"; the key on the next line is not used in the tables.
     */
    public static final String               TS_VALIDITY_DURATION       = "tsValidityDurationSec";
    public static final String               TS_VALIDITY_DURATION_HOUR  = "tsValidityDuration";
    public static final String               PARAMETER_PATTERN          = "parameterPattern";
    public static final String               DIGEST_PATTERN             = "digestPattern";
    /**
     * The stored key name is "hiddenKey", not "key", and its PRIVATE_KEY_DEF row uses the
     * cis-password widget with no default.
     */
    public static final String               KEY                        = "hiddenKey";
    public static final String               PRIVATE_KEY                = "privateKey";
    public static final String               AUTH_BY_SSO                = "rdeAuthBySSO";
    public static final String               DS_CONSTRAINTS             = "ds-constraints";
    public static final String               CONSTRAINTS_DATA_DIALOG_NAME = "constraints-data-dialog-name";

    // place holders
    public static final String               PH_BEGIN                   = "[#";
    /**
     * Each token is its name wrapped in these markers, so LOGIN_PH is "[#" + "LoginName" + "#]",
     * giving "[#LoginName#]".
     */
    public static final String               PH_END                     = "#]";
    public static final String               LOGIN_PH                   = PH_BEGIN + "LoginName" + PH_END;
    public static final String               TIMESTAMP_PH               = PH_BEGIN + "Timestamp" + PH_END;
    public static final String               TIME_BIAS_PH               = PH_BEGIN + "TimeBias" + PH_END;
    public static final String               MD5_HASH_PH                = PH_BEGIN + "MD5Hash" + PH_END;
    public static final String               KEY_PH                     = PH_BEGIN + "Key" + PH_END;

    // other
    public static final String               TIMESTAMP_FORMAT           = "yyyyMMddHHmmss";
    /**
     * Prefix string kept with the other constants; it is not used anywhere in these tables.
     */
    public static final String               LABEL_PREFIX               = "hflCmsSSO-";

    public static final String               WEBLET_DIAG_ID             = "CSO";

    /**
     * The privateKeys row of DIALOG_DEFINITION carries this name in its sixth entry, which is how
     * that row is tied to a named sub-dialog.
     */
    public static final String               PRIVATE_KEY_NAME           = "PrivateKeyDef";

    /**
     * Written as literal text, so it must be kept in step with the placeholder constants above;
     * the two defaults differ only in their last token, [#MD5Hash#] here and [#Key#] in the digest
     * pattern.
     */
    public static final String               DEFAULT_PARAMETER_PATTERN  = "[#LoginName#]|[#Timestamp#]|[#TimeBias#]|[#MD5Hash#]";
    public static final String               DEFAULT_DIGEST_PATTERN     = "[#LoginName#]|[#Timestamp#]|[#TimeBias#]|[#Key#]";

    /**
     * Each row is positional with seven entries: field key, null, widget type, "display-ever", a
     * default or option value, a second value, and the tab name. A field whose type is
     * cis-selectbox takes one row per option, which is why DIGEST_ENCODING appears four times.
     * Sub-dialog rows set the tab entry to "#" + DEFAULT_TAB, leave the fifth entry null, and name
     * the dialog they load in the sixth.
     */
    public static final String[][]           DIALOG_DEFINITION          = {

                                                                            // fields
            { DESC,                      null, "cis-textbox",       "display-ever", "",  null,                              DEFAULT_TAB },
            { REQUEST_PARAM_NAME,        null, "cis-text",          "display-ever", "",  null,                              DEFAULT_TAB },
            { DIGEST_ENCODING,           null, "cis-selectbox",     "display-ever", ENC_ASCII_8BIT, ENC_ASCII_8BIT, DEFAULT_TAB },
            { DIGEST_ENCODING,           null, "cis-selectbox",     "display-ever", ENC_ASCII_7BIT, ENC_ASCII_7BIT, DEFAULT_TAB },
            { DIGEST_ENCODING,           null, "cis-selectbox",     "display-ever", ENC_ISO_8859_1, ENC_ISO_8859_1, DEFAULT_TAB },
            { DIGEST_ENCODING,           null, "cis-selectbox",     "display-ever", ENC_UTF8,       ENC_UTF8,       DEFAULT_TAB },
            { ACTIVE,                    null, "cis-checkbox",      "display-ever", "", null,                              DEFAULT_TAB },
            { CMSSSO_ATTRVALUE,          null, "cis-text",          "display-ever", "MS", null,                              DEFAULT_TAB },
            { DIRECTORYSERVICE,          null, "cis-dyn-selectbox", "display-ever", "", null,                              DEFAULT_TAB },

            // sub-dialogs
            { PRIVATE_KEYS,              null, "cis-dyndialogue",   "display-ever", null, PRIVATE_KEY_NAME,                   "#" + DEFAULT_TAB },
            // special dialog which loads just the userconfiguration-general-dialog dialog
            { "userconfiguration",       null, "cis-subdialogue",   "display-ever", null, "userconfiguration-general-dialog", "#" + DEFAULT_TAB },
            // special dialog which loads just the constraints-data-dialog dialog
            { DS_CONSTRAINTS, null,       "cis-subdialogue",   "display-ever", null, CONSTRAINTS_DATA_DIALOG_NAME, "#" + DEFAULT_TAB }

                                                                      };

    /**
     * Uses the same seven-entry layout as DIALOG_DEFINITION but leaves the sixth and seventh
     * entries null. Its defaults come from the pattern constants above, with "3600" for the
     * validity duration.
     */
    public static final String[][]            PRIVATE_KEY_DEF    = {
            { TS_VALIDITY_DURATION,      null, "cis-text",          "display-ever", Long.toString(3600), null, null },
            { PARAMETER_PATTERN,         null, "cis-text",          "display-ever", DEFAULT_PARAMETER_PATTERN, null, null },
            { DIGEST_PATTERN,            null, "cis-text",          "display-ever", DEFAULT_DIGEST_PATTERN, null, null },
            { KEY,                       null, "cis-password",      "display-ever", null, null, null } };
}
