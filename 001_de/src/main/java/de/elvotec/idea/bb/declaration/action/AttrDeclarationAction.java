package de.elvotec.idea.bb.declaration.action;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.declaration.BaseDeclaration;
import de.elvotec.idea.bb.declaration.objectclass.AttributeDeclObj;
import de.elvotec.idea.bb.declaration.util.StandardActionHelper;
import de.elvotec.idea.bb.event.api.EventConstants;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.model.EventActionResult;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

/**
 * Base for attribute declaration actions: fills in missing current values with the default and
 * copies the hidden and encrypted flags from the declaration's helper.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class AttrDeclarationAction extends DeclarationAction {

    private static final long serialVersionUID = 2983137824157744681L;


    private static Logger attribute_declarationLogger = LoggerFactory.getLogger(LoggerConstants.ATTRIBUTE_DECLARATION);


    @Override
    public EventParameter[] getEventActionParameter() {
        return EventConstants.EMPTY_PARAM_ARRAY;

    }

    @Override
    public EventActionResult process(EventContext eventCtx) {
        // Both context values are dereferenced without null checks, so callers must put the
        // attribute object and the declaration into the context first.
        AttributeDeclObj attrDeclObj = (AttributeDeclObj) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.AttributeDeclObj");
        BaseDeclaration declaration = (BaseDeclaration) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Declaration");

        // The trace arguments are gathered only when trace is on, to avoid the extra getter calls
        // otherwise.
        if (attribute_declarationLogger.isTraceEnabled()) {
            String attrDeclObjClass = attrDeclObj.getObjectClassName();
            String attrDeclObjPath = attrDeclObj.getPath();
            String declarationName = declaration.getName();
            String declarationPath = declaration.getPath();
            String prjId = (String)eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId");
            attribute_declarationLogger.trace("begin: process {}, declObjClass={}, declObjPath={}, declarationName={}, declarationPath={}, prjId={}",
                    new Object[]{getActionName(), attrDeclObjClass, attrDeclObjPath, declarationName, declarationPath, prjId});
        }

        String[] currentValues = attrDeclObj.getCurrentValues();
        // An empty current value array is replaced by a single element holding the locale
        // dependent default, so subclasses calling super.process can read index 0.
        if (BasicStringTool.isStringArrayEmpty(currentValues)) {
            currentValues = new String[]{getDefaultValue(eventCtx)};
            attrDeclObj.setCurrentValues(currentValues);
        }

        StandardActionHelper actionHelper = declaration.getStandardActionHelper();
        attrDeclObj.setHidden(actionHelper.hidden());
        attrDeclObj.setEncrypted(actionHelper.encrypted());

        // Returns null; subclasses pass this result through unchanged.
        return null;
    }


    /**
     * Returns the default value for a standard attribute.
     * The value depends on the locale of the session, or the default locale if there is no session.
     *
     * @param eventCtx  the #EventContext
     * @return  default value
     */
    protected String getDefaultValue(EventContext eventCtx) {
        BaseDeclaration declaration = (BaseDeclaration)eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Declaration");

        StandardActionHelper actionHelper = declaration.getStandardActionHelper();
        Session session = (Session)eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");
        // Without a session the default locale is used, so the default value may differ between
        // session and sessionless calls.
        return actionHelper.getDefaultValue((session != null ? session.getLocale() : LocaleHelper.getInstance().getDefaultLocale()));
    }

    /**
     * Checks a multivalue attribute.
     * This method checks if the new values do not exceed the maximal possible number of values.
     *
     * @param attrDeclObj   the attribute declaration object whose new values are checked
     * @param actionHelper  the helper providing the multivalue settings
     */
    protected void checkMultivalue(AttributeDeclObj attrDeclObj, StandardActionHelper actionHelper) {
        boolean multivalue = actionHelper.multivalue();
        if (multivalue) {
            int size = actionHelper.getMultiValueSize();
            // A size of zero or less means no limit, so any number of new values is kept.
            if (size <= 0)  // user defined number of values is not active
                return;

            // defined number of attribute values is currently exceeded
            if (attrDeclObj.getNewValues().length > size) {
                String[] newValues;
                switch (actionHelper.getMultiValueMode()) {
                    // Mode 1 truncates to the first size values; for example five new values with
                    // size 3 keep the first three.
                    case 1:
                        // cut the new values to the allowed size
                        newValues = new String[size];
                        System.arraycopy(attrDeclObj.getNewValues(), 0, newValues, 0, size);
                        attrDeclObj.setNewValues(newValues);
                        break;

                    // Mode 2 drops all new values and keeps the current ones; any other mode
                    // leaves the oversized array as is.
                    case 2:
                        // keep the current values
                        attrDeclObj.setNewValues(attrDeclObj.getCurrentValues());
                        break;

                    default:
                        break;
                }
            }
        } else {
            // A single value attribute keeps only the first new value, so new values must hold at
            // least one element here.
            String[] newValues = new String[]{attrDeclObj.getNewValues()[0]};
            attrDeclObj.setNewValues(newValues);
        }
    }
}
