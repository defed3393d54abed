package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;

import java.io.File;

@RevisionInfo(
   revision = "$Revision: 61735 $",
   name = "$Name: 16.0.0.687_201612052302 $"
)
public class WebComponentConstants {
   static final String WEB_COMPONENT_CONF_DIR = "webcomponent";
   public static final String WEB_MODULE_DIALOG_CONFIG_XML = "webcomponent" + File.separator + "webmodule-dialog-config.xml";
   public static final String WEB_COMPONENT_PATH_CONFIG_XML = "webcomponent" + File.separator + "webcomponent-path-config.xml";
   public static final String WEBCOMPONENTS_VERSION = "webcomponents-version";
   public static final String WEBCOMPONENTS_REVISION = "webcomponents-revision";
   public static final String WEB_COMPONENT_VERSION_PLACEHOLDER = "${webcomponent.version}";
   public static final String WEB_COMPONENT_REVISION_PLACEHOLDER = "$Revision: $";
   public static final String ROOT_ATTR_NAME = "webcomponentsdef";
   public static final String PARAM_PREFIX = "rdeWebComp-";
   public static final String WITH_CONTENT_LOCKING = "rdeWebComp-contentLocking";
   public static final String LOCKED_CONTENTS = "rdeWebComp-contentsLocked";
   public static final String TAB_COMMON = "rdeWebComp-tab_common";
   public static final String TAB_AUTHORIZATION = "rdeWebComp-tab_authorization";
   public static final String TAB_STANDARD_CONTENTS = "rdeWebComp-tab_standardContents";
   public static final String TAB_STANDARD_PARAMETERS = "rdeWebComp-tab_standardParameters";
   public static final String TAB_WEB_MODULES = "rdeWebComp-tab_webModules";
   protected static final String WEB_COMPONENTS_ONS_KEY = "rdeComponent:webcomponents-data";
   /**
    * dialog request: whether contents should be deleted with the component
    */
   public static final String REQUEST_PARAM_DELETE_CONTENTS  = "rdeComponentDeleteContents";
   public static final String REQUEST_PARAM_DELETED_MODULES  = "rdeComponentDeletedModules";
   public static final String REQUEST_PARAM_DELETED_ACTIONS  = "rdeComponentDeletedActions";
   public static final String REQUEST_PARAM_SECOND_METHOD_CALL  = "rdeComponentSecondMethodCall";
   public static final String REQUEST_PARAM_CHANGED_ACTIONS  = "rdeComponentChangedActions";
   /**
    * dialog request: value is the name of the action which should be renamed
    */
   public static final String REQUEST_PARAM_RENAME_ACTION = "rdeComponentRenameAction";
   /**
    * dialog request: value is the name of the item which should be renamed
    */
   public static final String REQUEST_PARAM_RENAMING_ITEM = "rdeComponentRenamingItem";
   /**
    * dialog request: value is the new name of the item which should be renamed
    */
   public static final String REQUEST_PARAM_NEW_ITEM_NAME = "rdeComponentNewItemName";
   /**
    * dialog request: defines whether the controller should ask for deleting the action stylesheet, too
    */
   public static final String REQUEST_PARAM_ASK_FOR_STYLESHEET_DELETION = "rdeComponentAskForStylesheetDeletion";
   /**
    * dialog request: value is the name of the action which should be edited
    */
   public static final String REQUEST_PARAM_EDITING_ACTION = "rdeComponentEditingAction";
   /**
    * dialog request: value is the name of the item to be edited
    */
   public static final String REQUEST_PARAM_EDITING_ITEM = "rdeComponentEditingItem";
   public static final String REQUEST_PARAM_RELEASE_ACTION = "rdeComponentReleaseAction";
   public static final String REQUEST_PARAM_MODULE_NAME = "rdeComponentModuleName";
   public static final String REQUEST_PARAM_UNLOCK_CONTENTS = "rdeComponentUnlockContents";
   public static final String REQUEST_PARAM_SHOW_CONTENT_NAMES_AFTER_UNLOCK = "rdeComponentShowContentNamesAfterUnlock";
   public static final String RELEASE_COMPONENT = "releaseComponent";
   public static final String RELEASE_MODULE = "releaseModule";
   public static final String EDIT_ACTION_XML = "actionXml";
   public static final String EDIT_ACTION_XSL = "actionXsl";
   public static final String EDIT_TEXT_RESOURCES_COMPONENT = "textResourcesComponent";
   public static final String EDIT_TEXT_RESOURCES_MODULE = "textResourcesModule";
   public static final String EDIT_CSS_STYLES_COMPONENT = "cssStylesComponent";
   public static final String EDIT_CSS_STYLES_MODULE = "cssStylesModule";
   public static final String EDIT_SCRIPTS_COMPONENT = "scriptsComponent";
   public static final String EDIT_SCRIPTS_MODULE = "scriptsModule";
   public static final String EDIT_CONTROLLER_XML = "controllerXml";
   public static final String DEFAULT_VARIANT_NAME = "1";
   /**
    * indices used to access the list entries for getting locks on web component contents
    */
   protected static final int LIST_WITH_SUCCESSFUL_LOCKED_CONTENTS_INDEX = 0;
   protected static final int LIST_WITH_CONTENTS_WITHOUT_LOCKS_INDEX = 1;

   /**
    * key for webComponent controller instance stored in session
    */
   public static final String SESSION_WEB_COMPONENT_CONTROLLER = "rdeWebComp-WebComponentController";
   /**
    * Parameter Names for use in context and dialog-request
    */
   public static final String PARAM_DIALOG_CONFIG_XML = "dialogConfigXml";
   public static final String PARAM_EDIT_ATTR = "editAttribute";
   public static final String PARAM_NEW_WEB_COMPONENT = "newWebComponent";
   public static final String PARAM_PROJECT = "project";
   public static final String PARAM_XPATH = "xpath";
   public static final String PARAM_MODULE_NAME = "moduleName";
   public static final String PARAM_DELETED_ACTIONS = "deletedActions";
   public static final String PARAM_CHANGED_ACTIONS = "changedActions";
   public static final String PARAM_ITEM_KEY = "itemKey";
   public static final String PARAM_NEW_ITEM_NAME = "newItemName";
   public static final String PARAM_OLD_ITEM_NAME = "oldItemName";
   public static final String PARAM_CONTENT_NAMES = "contentNames";
   public static final String PARAM_COMPONENT_NAME = "componentName";
   public static final String PARAM_CONTENTS_WITHOUT_LOCKS = "contentsWihtoutLocks";
   /**
    * web module data
    */
   public static final String WEB_MODULE_DATA = "webModuleData";
   /**
    * item types
    */
   static final int UNKNOWN_ITEM_TYPE = 1;
   static final int WEB_MODULE_ITEM = 2;
   static final int ACTION_ITEM = 3;
   static final int WEB_COMPONENT_ITEM = 4;
   static final int ACTIONS_ROOT_ATTR = 5;
   /**
    * template names
    */
   public static final String TEMPLATE_NAME_CONTROLLER = "controllerXml";
   public static final String TEMPLATE_NAME_WEB_MODULE_ACTION = "webModuleAction";
   public static final String TEMPLATE_NAME_ACTION_COMMENT = "actionComment";
   public static final String TEMPLATE_NAME_ACTION_CONSTRAINT = "actionConstraint";
   public static final String TEMPLATE_NAME_ACTION_INCLUDE = "actionInclude";
   public static final String TEMPLATE_NAME_ACTION_XML = "actionXml";
   public static final String TEMPLATE_NAME_TEXT_RESOURCES_XML = "textResourcesXml";
   public static final String TEMPLATE_NAME_ACTION_XSL = "actionXsl";
   public static final String TEMPLATE_NAME_FRAME_PAGE = "framePage";
   public static final String TEMPLATE_NAME_FRAME_PART = "framePart";
   public static final String TEMPLATE_NAME_FRAME_TEMPLATE_X = "frameTemplateX";
   public static final String TEMPLATE_NAME_FRAME_TEMPLATE_HTML_COPY = "frameTemplateHtmlCopy";
   public static final String TEMPLATE_NAME_INITIAL_JAVA_SCRIPT = "initialJavaScript";
   public static final String TEMPLATE_NAME_INITIAL_CSS = "initialCSS";
   /**
    * context keys
    */
   protected static final String CTX_KEY_SESSION = "_ctxKey-session";
   protected static final String CTX_KEY_PROJECT = "_ctxKey_project";
   protected static final String CTX_KEY_ACTION_GROUP_PATH = "_ctxKey_actionGroupPath";
   protected static final String CTX_KEY_ACTION_TEMPLATE_GROUP_PATH = "ctxKey_actionTemplateGroupPath";
   /**
    * template placeholder
    */
   protected static final String PLACEHOLDER_PREFIX = "rdeComponent";
   public static final String PLACEHOLDER_MODULE_NAME = "[#rdeComponent:moduleName#]";
   public static final String PLACEHOLDER_DIALOG_ELEMENTS = "[#rdeComponent:dialogElements#]";
   public static final String PLACEHOLDER_CONTROLLER_CONSTRAINT = "[#rdeComponent:controllerConstraint#]";
   public static final String PLACEHOLDER_ACTION_XML = "[#rdeComponent:actionXml#]";
   public static final String PLACEHOLDER_ACTION_STYLESHEET = "[#rdeComponent:actionStylesheet#]";
   public static final String PLACEHOLDER_ACTION_PROCESSMODE = "[#rdeComponent:actionProcessMode#]";
   public static final String PLACEHOLDER_ACTION_CONTENT_QUALIFIER = "[#rdeComponent:actionContentQualifier#]";
   public static final String PLACEHOLDER_ACTION_CACHINGTIME = "[#rdeComponent:actionCachingtime#]";
   public static final String PLACEHOLDER_ACTION_NAME = "[#rdeComponent:actionName#]";
   public static final String PLACEHOLDER_LANGUAGE = "[#rdeComponent:language#]";
   public static final String PLACEHOLDER_LOCALE = "[#rdeComponent:locale#]";
   public static final String PLACEHOLDER_COMPONENT_NAME = "[#rdeComponent:componentName#]";
   public static final String PLACEHOLDER_COMPONENT_PARENT_GROUP = "[#rdeComponent:webComponentParentGroup#]";
   public static final String PLACEHOLDER_ACTION_ROOT = "[#rdeComponent:actionRoot#]";
   public static final String PLACEHOLDER_HTML_COPY_QNAME = "[#rdeComponent:htmlCopyName#]";
   public static final String PLACEHOLDER_FRAME_PART_NAME = "[#rdeComponent:framePartName#]";
   public static final String PLACEHOLDER_CONTEXT = "[#rdeComponent:context#]";

   public static final String MODULE_NAME_DIALOG_PLACEHOLDER = "<module-name>";
   public static final String ACTION_NAME_DIALOG_PLACEHOLDER = "<action-name>";
   public static final String DEFAULT_CONTROLLER_CONSTRAINT = "request:mod<module-name>Action EQ \"<action-name>\"";
   public static final String ACTION_ASTERISK_COMMENT_LINE =
           " ***************************************************************** ";
   public static final String ACTION_CONTEXT_DM_COMMENT_LINE =
           " * Generated Context DynaMent. Do not edit!                      * ";
   public static final String COMPONENT_CONSTRAINT = "Component Constraint";

   public static final String NAME = "name";
   public static final String DESCRIPTION = "description";
   public static final String ACTIVE = "active";
   public static final String CMS_NOT_DISPLAY = "cms_not_display";
   public static final String WEB_COMPONENT_PREFIX = "webComponentPrefix";
   public static final String CONTENT_GROUP = "contentGroup";
   public static final String ACCESS_CONSTRAINT = "accessConstraint";
   public static final String WEB_COMPONENT_STANDARD_CONTENTS = "webComponentStandardContents";
   public static final String WEB_MODULE_STANDARD_CONTENTS = "webModuleStandardContents";
   public static final String STANDARD_PAGE_TYPE = "standardPageType";
   public static final String STANDARD_CONTENT_STYLESHEET = "standardContentStylesheet";
   public static final String STANDARD_CONTENT_ID = "standardContentId";
   public static final String DEFAULT_WEB_MODULE = "defaultWebModule";
   public static final String PARAMETERS = "parameters";
   public static final String WEB_MODULES = "webModules";
   public static final String PARAM_CONSTRAINT = "webModuleParamConstraint";
   public static final String MODULE_INSTANCE_CONTEXT = "moduleInstanceContext";
   public static final String ACTION_INSTANCE_CONTEXT = "actionInstanceContext";
   public static final String USE_INSTANCE_CONTEXT = "useInstanceContext";
   public static final String TRANSFER_PARAMETER_SET = "transferParameterSet";
   public static final String COMMIT_PARAMETER_SET = "commitParameterSet";
   public static final String CONTEXT_ATTRIBUTE_SOURCE = "contextAttributeSource";
   public static final String CONTEXT_ATTRIBUTE_TYPE = "contextAttributeType";
   public static final String CURRENT_INSTANCE_PARAMETER_NAME = "currentInstanceParameterName";
   public static final String INSTANCE_PARAMETERS_COMMIT_BEHAVIOUR = "commitInstanceParameters";
   public static final String STANDARD_CONTENT = "standardContent";
   public static final String PARAMETER = "parameter";
   public static final String CONSTRAINT = "constraint";
   public static final String SOURCE = "source";
   public static final String VALUE_TYPE = "valueType";
   public static final String VALUE_EXPRESSION = "valueExpression";
   public static final String DEFAULT_VALUE = "defaultValue";
   public static final String STANDARD_CONTENTS = "standardContents";
   public static final String WEB_COMPONENT = "webComponent";
   public static final String WEB_MODULE = "webModule";
   public static final String CONTROLLER_CONSTRAINT = "controllerConstraint";
   public static final String DIALOG_RELEVANT = "dialogRelevant";
   public static final String CACHINGTIME = "cachingtime";
   public static final String CONTENT_QUALIFIER = "content-qualifier";
   public static final String PROJECT = "project";
   public static final String CONTENT_PATH = "contentPath";
   public static final String ADDITIONAL_RESOURCE_FILES = "additionalResourceFiles";
   public static final String CURRENT_INSTANCE_PARAMETER_DEFAULT_VALUE = "rdweco.action.instance";
   public static final String NOT_ACTIVE = "notActive";
   public static final String ACCESS_DENIED = "accessDenied";

   public static final String DIALOG_DEF_NAME_WEB_COMPONENT_STANDARD_CONTENTS = "rdeWebComp-webComponentStandardContentsDialog";
   public static final String[][] DIALOG_DEF_WEB_COMPONENT_STANDARD_CONTENTS =
           {
           {STANDARD_PAGE_TYPE, null, "cis-selectbox", "display-ever", NOT_ACTIVE, "optNotActive", TAB_COMMON},
           {STANDARD_PAGE_TYPE, null, "cis-selectbox", "display-ever", ACCESS_DENIED, "optAccessDenied", TAB_COMMON},
           {STANDARD_CONTENT_ID, null, "cis-text", "display-ever", null, null, TAB_STANDARD_CONTENTS},
           {STANDARD_CONTENT_ID, "self::doSelectXmlOrHtmlContent", "cis-param-button", "display-ever", "search", "Search", TAB_STANDARD_CONTENTS},
           {STANDARD_CONTENT_STYLESHEET, null, "cis-text", "display-ever", null, null, TAB_STANDARD_CONTENTS},
           {STANDARD_CONTENT_STYLESHEET, "self::doSelectXslContent", "cis-param-button", "display-ever", "search", "Search", TAB_STANDARD_CONTENTS}
           };
   public static final String DIALOG_DEF_NAME_WEB_MODULE_STANDARD_CONTENTS = "rdeWebComp-webModuleStandardContentsDialog";
   public static final String[][] DIALOG_DEF_WEB_MODULE_STANDARD_CONTENTS =
           {
           {STANDARD_PAGE_TYPE, null, "cis-selectbox", "display-ever", NOT_ACTIVE, "optNotActive", TAB_COMMON},
           {STANDARD_PAGE_TYPE, null, "cis-selectbox", "display-ever", ACCESS_DENIED, "optAccessDenied", TAB_COMMON},
           {STANDARD_CONTENT_ID, null, "cis-text", "display-ever", null, null, TAB_STANDARD_CONTENTS},
           {STANDARD_CONTENT_ID, "self::doSelectXmlOrHtmlContent", "cis-param-button", "display-ever", "search", "Search", TAB_STANDARD_CONTENTS},
           {STANDARD_CONTENT_STYLESHEET, null, "cis-text", "display-ever", null, null, TAB_STANDARD_CONTENTS},
           {STANDARD_CONTENT_STYLESHEET, "self::doSelectXslContent", "cis-param-button", "display-ever", "search", "Search", TAB_STANDARD_CONTENTS}
           };
   public static final String DIALOG_DEF_NAME_STANDARD_PARAMETERS = "rdeWebComp-standardParametersDialog";
   public static final String[][] DIALOG_DEF_STANDARD_PARAMETERS =
           {
           {NAME, null, "cis-text", "display-ever", null, null, TAB_WEB_MODULES},
           {DESCRIPTION, null, "cis-textbox", "display-ever", null, null, TAB_WEB_MODULES},
           {SOURCE, null, "cis-selectbox", "display-ever", AttributeConstants.SOURCE_REQUEST, "lbl-request", TAB_WEB_MODULES},
           {SOURCE, null, "cis-selectbox", "display-ever", AttributeConstants.SOURCE_SESSION, "lbl-session", TAB_WEB_MODULES},
           {SOURCE, null, "cis-selectbox", "display-ever", AttributeConstants.SOURCE_USER, "lbl-user", TAB_WEB_MODULES},
           {VALUE_TYPE, null, "cis-selectbox", "display-ever", Integer.toString(1), "lbl-string", TAB_WEB_MODULES},
           {VALUE_TYPE, null, "cis-selectbox", "display-ever", Integer.toString(2), "lbl-integer", TAB_WEB_MODULES},
           {VALUE_TYPE, null, "cis-selectbox", "display-ever", Integer.toString(3), "lbl-boolean", TAB_WEB_MODULES},
           {VALUE_TYPE, null, "cis-selectbox", "display-ever", "4", "lbl-valueselect", TAB_WEB_MODULES},
           {DEFAULT_VALUE, null, "cis-text", "display-ever", null, null, TAB_WEB_MODULES},
           {VALUE_EXPRESSION, null, "cis-text", "display-ever", null, null, TAB_WEB_MODULES},
           {PARAM_CONSTRAINT, null, "cis-textbox", "display-ever", null, null, TAB_WEB_MODULES},
           {PARAM_CONSTRAINT, "self::doSelectConstraint", "cis-param-button", "display-ever", "select", "Select", TAB_WEB_MODULES}
           };
   public static final String DIALOG_DEF_NAME_INSTANCE_PARAMETER_SET = "rdeWebComp-instanceParameterSetDialog";
   public static final String[][] DIALOG_DEF_INSTANCE_PARAMETER_SET =
           {
           {CONTEXT_ATTRIBUTE_TYPE, null, "cis-dyn-selectbox", "display-ever", AttributeConstants.SOURCE_REQUEST, null, TAB_WEB_MODULES},
           {CONTEXT_ATTRIBUTE_SOURCE, null, "cis-dyn-selectbox", "display-ever", AttributeConstants.SOURCE_REQUEST, null, TAB_WEB_MODULES},
           {NAME, null, "cis-text", "display-ever", null, null, TAB_WEB_MODULES}
           };

   protected static final int NAME_INDEX = 0;
   protected static final int DISPLAY_INDEX = 3;

   public static final String DIALOG_DEF_NAME_INSTANCE_CONTEXT_MODULE_LEVEL = "rdeWebComp-instanceContextModuleLevel";
   public static final String[][] DIALOG_DEF_INSTANCE_CONTEXT_MODULE_LEVEL =
           {
           {USE_INSTANCE_CONTEXT, null, "cis-checkbox", "display-ever", null, null, TAB_WEB_MODULES},
           {CURRENT_INSTANCE_PARAMETER_NAME, null, "cis-text", "display-ever", CURRENT_INSTANCE_PARAMETER_DEFAULT_VALUE, null, TAB_WEB_MODULES},
           {TRANSFER_PARAMETER_SET, null, "cis-multidialogue", "display-ever", null, "rdeWebComp-instanceParameterSetDialog", TAB_WEB_MODULES}
           };

   public static final String DIALOG_DEF_NAME_INSTANCE_CONTEXT_ACTION_LEVEL = "rdeWebComp-instanceContextActionLevel";
   public static final String[][] DIALOG_DEF_INSTANCE_CONTEXT_ACTION_LEVEL =
           {
           {INSTANCE_PARAMETERS_COMMIT_BEHAVIOUR, null, "cis-dyn-selectbox", "display-ever", null, null, null},
           {COMMIT_PARAMETER_SET, null, "cis-multidialogue", "display-ever", null, "rdeWebComp-instanceParameterSetDialog", null},
           };


   public static final String DIALOG_DEF_NAME_ACTION = "Action";
   public static final String[][] DIALOG_DEF_ACTION =
           {
           {NAME, null, "cis-text", "display-readonly", null, null, null},
           {DESCRIPTION, null, "cis-textbox", "display-ever", null, null, null},
           {ACTIVE, null, "cis-checkbox", "display-ever", null, null, null},
           {ACCESS_CONSTRAINT, null, "cis-textbox", "display-ever", null, null, null},
           {ACCESS_CONSTRAINT, "self::doSelectConstraint", "cis-param-button", "display-ever", "select", "Select", null},
           {CONTROLLER_CONSTRAINT, null, "cis-textbox", "display-ever", null, null, null},
           {CONTROLLER_CONSTRAINT, "self::doSelectConstraint", "cis-param-button", "display-ever", "select", "Select", null},
           {CACHINGTIME, null, "cis-text", "display-ever", null, null, null},
           {DIALOG_RELEVANT, null, "cis-checkbox", "display-ever", null, null, null},
           {CONTENT_QUALIFIER, null, "cis-text", "display-ever", null, null, null},
            { ACTION_INSTANCE_CONTEXT, null, "cis-subdialogue", "display-ever", null, DIALOG_DEF_NAME_INSTANCE_CONTEXT_ACTION_LEVEL, TAB_WEB_MODULES }
           };


   public static final String DIALOG_DEF_NAME_WEB_MODULES = "rdeWebComp-webModulesDialog";
   public static final String[][] DIALOG_DEF_WEB_MODULES =
           {
           {NAME, null, "cis-text", "display-readonly", null, null, TAB_WEB_MODULES},
           {DESCRIPTION, null, "cis-textbox", "display-ever", null, null, TAB_WEB_MODULES},
           {ACTIVE, null, "cis-checkbox", "display-ever", null, null, TAB_WEB_MODULES},
           {CMS_NOT_DISPLAY, null, "cis-checkbox", "display-ever", null, null, TAB_WEB_MODULES},
           {ACCESS_CONSTRAINT, null, "cis-textbox", "display-ever", null, null, TAB_WEB_MODULES},
           {ACCESS_CONSTRAINT, "self::doSelectConstraint", "cis-param-button", "display-ever", "select", "Select", TAB_WEB_MODULES},
           {DIALOG_DEF_NAME_ACTION, null, "cis-dyndialogue", "display-ever", null, DIALOG_DEF_NAME_ACTION, null, null},
           {WEB_MODULE_STANDARD_CONTENTS, null, "cis-dyndialogue", "display-ever", null, DIALOG_DEF_NAME_WEB_MODULE_STANDARD_CONTENTS, TAB_WEB_MODULES},
           {PARAMETERS, null, "cis-dyndialogue", "display-ever", null, DIALOG_DEF_NAME_STANDARD_PARAMETERS, TAB_WEB_MODULES},
           { MODULE_INSTANCE_CONTEXT, null, "cis-subdialogue", "display-ever", null, DIALOG_DEF_NAME_INSTANCE_CONTEXT_MODULE_LEVEL, TAB_WEB_MODULES }
           };

   public static final String[][] CONTENT_GROUP_READ_ONLY_DEF =
           {
               {CONTENT_GROUP, null, "cis-text", "display-readonly", null, null, TAB_COMMON}
           };

   public static final String[][] CONTENT_GROUP_EDITABLE_DEF =
           {
               {CONTENT_GROUP, null, "cis-text", "display-ever", null, null, TAB_COMMON},
               {CONTENT_GROUP, "self::doSelectContentGroup", "cis-param-button", "display-ever", "select", "Select", TAB_COMMON}
           };

   public static final int WEB_COMPONENT_PREFIX_INDEX = 2;

   public static final String DIALOG_DEF_NAME_ADDITIONAL_RESOURCE_FILES = "rdeWebComp-additionalResourcesDialog";
   public static final String[][] DIALOG_DEF_ADDITIONAL_RESOURCE_FILES =
           {
               {PROJECT, null, "cis-text", "display-ever", null, null, TAB_COMMON},
               {CONTENT_PATH, null, "cis-text", "display-ever", null, null, TAB_COMMON},
           };

   public static final String DIALOG_DEF_NAME_WEB_COMPONENT = "rdeWebComp-webComponentDialog";
   public static final String[][] DIALOG_DEF_WEB_COMPONENT =
           {
               {DESCRIPTION, null, "cis-textbox", "display-ever", null, null, TAB_COMMON},
               {ACTIVE, null, "cis-checkbox", "display-ever", null, null, TAB_COMMON},
               {WEB_COMPONENT_PREFIX, null, "cis-text", "display-ever", null, null, TAB_COMMON},
               {CONTENT_GROUP, null, "cis-text", "display-ever", null, null, TAB_COMMON},
               {CONTENT_GROUP, "self::doSelectContentGroup", "cis-param-button", "display-ever", "select", "Select", TAB_COMMON},
               {DEFAULT_WEB_MODULE, null, "cis-text", "display-ever", null, null, TAB_COMMON},
               { ADDITIONAL_RESOURCE_FILES, null, "cis-dyndialogue", "display-ever", null, DIALOG_DEF_NAME_ADDITIONAL_RESOURCE_FILES, TAB_COMMON },
               { WEB_COMPONENT_STANDARD_CONTENTS, null, "cis-dyndialogue", "display-ever", null, DIALOG_DEF_NAME_WEB_COMPONENT_STANDARD_CONTENTS, "#" + TAB_STANDARD_CONTENTS },
               { PARAMETERS, null, "cis-dyndialogue", "display-ever", null, DIALOG_DEF_NAME_STANDARD_PARAMETERS, "#" + TAB_STANDARD_PARAMETERS },
               { WEB_MODULES, null, "cis-dyndialogue", "display-ever", null, DIALOG_DEF_NAME_WEB_MODULES, "#" + TAB_WEB_MODULES }
           };

}
