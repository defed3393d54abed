package de.elvotec.idea.message;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Arrays;
import java.util.List;

/**
 * contains all relevant message constants
 * usable for dialogs etc.
 */
@RevisionInfo(
    revision = "$Revision: 63561 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public interface MessageConstants {

    //path and name where messageservices attributes are stored
    String SMTP_ATTR_NAME = "smtp";
    /**
     * Gives "reddot.idea.msg.smtp".
     */
    String SMTP_PATH = "reddot.idea.msg." + SMTP_ATTR_NAME;
    String SMTP_SESSION_ATTRDIAGHELPER = "msg.smtp.attr.diaghelper";
    // message services
    List<String> MESSAGESERVICES = Arrays.asList(SMTP_ATTR_NAME);


    //message option types
    //possible option types
    int TYPE_OK = 0;
    int TYPE_OKCANCEL = 1;
    int TYPE_YESNO = 2;
    int TYPE_YESNOCANCEL = 3;
    int TYPE_WAIT = 4;
    int TYPE_WAITPROCESS = 5;
    /**
     * The range TYPE_OK to TYPE_HIGHEST_VALID covers 0 to 5; TYPE_CONTINUE_CANCEL and TYPE_EMPTY
     * are outside it.
     */
    int TYPE_HIGHEST_VALID = 5;

    //continue / cancel option type
    int TYPE_CONTINUE_CANCEL = 6;

    //to enable creation of messages without any buttons on it
    int TYPE_EMPTY = 7;

    //possible option severities
    int TYPE_INFORMATION = 0;
    /**
     * These severities share values 0 to 3 with TYPE_OK to TYPE_YESNOCANCEL, so an int alone does
     * not tell which group it belongs to.
     */
    int TYPE_WARNING = 1;
    int TYPE_ERROR = 2;
    int TYPE_QUESTION = 3;

    // Svrty_
    int SVRTY_LOW = 0;
    int SVRTY_MIDDLE = 1;
    int SVRTY_HIGH = 2;
    int SVRTY_CRITICAL = 3;


    String OPTIONPARAM_PREFIX = "cis.messageoption.";

    //indexes for the fields of an option
    int INDEX_FIELD_TYPE = 0;
    int INDEX_FIELD_LABEL = 1;
    int INDEX_FIELD_PARAM = 2;
    int INDEX_FIELD_VALUE = 3;
    int INDEX_FIELD_INITVALUE = 4;
    int INDEX_FIELD_USERINPUT = 5;
    int INDEX_FIELD_SIZE = 6;
    int INDEX_FIELD_MAXLEN = 7;
    /**
     * The capacity of 10 covers indexes 0 to 9, including INDEX_FIELD_COMMENT and
     * INDEX_FIELD_LABEL_NORSRC declared below it.
     */
    int FIELD_ARRAY_CAPACITY = 10;

    int INDEX_FIELD_COMMENT = 8;
    int INDEX_FIELD_LABEL_NORSRC = 9;

    //default field size, maximum length
    int DEFAULT_FIELD_SIZE = 20;
    int DEFAULT_FIELD_MAXLEN = 40;

    //some names to use in optionliststore
    String PARAM_FILE_NAME = "message.file.name";
    String PARAM_COMMENT = "message.comment";

    //different field type types
    String FIELD_TYPE_INPUT = "input";
    String FIELD_TYPE_PASSWORD = "password";
    String FIELD_TYPE_SELECTBOX = "selectbox";
    String FIELD_TYPE_CHECKBOX = "checkbox";
    String FIELD_TYPE_RADIOBUTTON = "radiobutton";
    String FIELD_TYPE_TEXTAREA = "textarea";
    String FIELD_TYPE_LABEL = "label";
    String FIELD_TYPE_FLDSET = "fieldset";
    String FIELD_TYPE_TEXT = "text";

    //added for smtp diag attribute
    String SMTP_PARAMETERS_NAME = "cis-smtp-diag-connector";
    String SMTP_PSX_NAME = "cis-smtp-diag-psx";
    String SMTP_FILTER_PARAM_REPLACE_NAME = "cis-smtp-diag-filterparam-entry";
    String SMTP_FILTER_ATTRIBUTE_REPLACE_NAME = "cis-smtp-diag-attributes-replace";
    String SMTP_REPLACE_CONTEXT_ITEM_NAME = "cis-smtp-diag-context-item";
    String SMTP_FILTER_PARAM_REPLACE_DONTS_NAME = "cis-smtp-diag-filterparam-donts";
    String SMTP_FILTER_JAVASCRIPTGROUP_REPLACE_NAME = "cis-smtp-diag-javascriptgroup-replace";
    String SMTP_FILTER_JAVASCRIPT_REPLACE_NAME = "cis-smtp-diag-javascript-replace";
    String SMTP_NAMEDIAG_NAME = "cis-smtp-diag-name";

    //resources for smtp diag attribute tabulator entries
    String SMTP_TABULATOR_GENERAL = "smtp-tab-general";
    String SMTP_TABULATOR_SYSTEM = "smtp-tab-system";
    String SMTP_TABULATOR_AUTH = "smtp-tab-auth";

    //some resources for smtp diag attribute
    String SMTP_DESCRIPTION = "description";
    String SMTP_HOST_NAME = "smtp-host-name";
    String SMTP_HOST_PORT = "smtp-host-port";
    String SMTP_PART_SEND = "smtp-partial-send";
    String SMTP_LOG_ERRORS = "smtp-log-errors";
    String SMTP_LOG_TRAFFIC = "smtp-log-traffic";
    String SMTP_TIMEOUT = "smtp-timeout";
    String SMTP_MAX_FAILURES = "smtp-max-failures";
    String SMTP_SEND_DIRECT = "smtp-send-direct";


    //aditional options for smtp diag attribute
    String SMTP_USER = "username";
    String SMTP_PASS = "password";
    String SMTP_CONNECTION = "connection";

    //email address resolver constants
    String SMTPSYS_EMAIL_ATTR = "smtpsys-email-attr";
    String SMTPSYS_FROM_ADDR = "smtpsys-from-addr";
    String SMTPGROUP_OPTIONS ="smtpgroup-options";
    String SMTPGROUP_LOGGING ="smtpgroup-logging";


    //params for send data
    String PARAM_TEST_DATA = "smtp-last-test";
    String PARAM_TEST_FROM = "smtp-test-from";
    String PARAM_TEST_TO = "smtp-test-to";
    String PARAM_TEST_CC = "smtp-test-cc";
    String PARAM_TEST_BCC = "smtp-test-bcc";
    String PARAM_TEST_REPLY_TO = "smtp-test-reply-to";
    String PARAM_TEST_SUBJECT = "smtp-test-subject";
    String PARAM_TEST_BODY = "smtp-test-body";
    String PARAM_TEST_RESULT = "smtp-test-result";

    //mapping of resources
    String[][] SMTP_PARAMETERS = {
            {SMTP_DESCRIPTION, null, "cis-textbox", "display-ever", null, null, SMTP_TABULATOR_GENERAL},
            // host
            {SMTP_HOST_NAME, null, "cis-text", "display-ever", null, null, SMTP_TABULATOR_GENERAL},
            // port
            {SMTP_HOST_PORT, null, "cis-text", "display-ever", "25", null, SMTP_TABULATOR_GENERAL},
            // send direct
            {SMTP_SEND_DIRECT, null, "cis-checkbox", "display-ever", "false", SMTPGROUP_OPTIONS, SMTP_TABULATOR_GENERAL},
            // support partial send
            {SMTP_PART_SEND, null, "cis-checkbox", "display-ever", "true", SMTP_PART_SEND, SMTP_TABULATOR_GENERAL},
            // timeout value
            {SMTP_TIMEOUT, null, "cis-text", "display-ever", "60", null, SMTP_TABULATOR_GENERAL},
            // max failures allowed
            {SMTP_MAX_FAILURES, null, "cis-text", "display-ever", "3", null, SMTP_TABULATOR_GENERAL},
            // FROM address
            {SMTPSYS_FROM_ADDR, null, "cis-text", "display-ever", null, null, SMTP_TABULATOR_GENERAL},
            // error logging
            {SMTP_LOG_ERRORS, null, "cis-checkbox", "display-ever", "true", SMTPGROUP_LOGGING, SMTP_TABULATOR_GENERAL},
            // trace logging
            {SMTP_LOG_TRAFFIC, null, "cis-checkbox", "display-ever", null, SMTP_LOG_TRAFFIC, SMTP_TABULATOR_GENERAL},
            // no connection
            {SMTP_CONNECTION, null, "cis-option", "display-ever", "NONE", "NONE", SMTP_TABULATOR_GENERAL},
            // ssl connection
            {SMTP_CONNECTION, null, "cis-option", "display-ever", "SSL/TSL", "SSL/TSL", SMTP_TABULATOR_GENERAL},
            // starttls
            {SMTP_CONNECTION, null, "cis-option", "display-ever", "STARTTSL", "STARTTSL", SMTP_TABULATOR_GENERAL},
            // user
            {SMTP_USER, null, "cis-text", "display-ever", null, null, SMTP_TABULATOR_AUTH},
            // password
            {SMTP_PASS, null, "cis-password", "display-ever", null, null, SMTP_TABULATOR_AUTH}
    };

}
