/*
 * Read-side standard action for DynaMent attributes. The base class first fills empty current
 * values with the locale default and copies the hidden and encrypted flags. This action then trims
 * single-value attributes to one value and, for unencrypted attributes, replaces the stored values
 * with the single default when the helper rejects their type or validity. All settings come from
 * the declaration's StandardActionHelper, and the attribute object is changed in place before the
 * base result is returned.
 */
package de.elvotec.idea.bb.declaration.action;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.declaration.BaseDeclaration;
import de.elvotec.idea.bb.declaration.objectclass.AttributeDeclObj;
import de.elvotec.idea.bb.declaration.util.StandardActionHelper;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.model.EventActionResult;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

/**
 * Standard action of DynaMent attributes for read operation.
 *
 */
@RevisionInfo(revision = "$Revision: 62500 $", name = "$Name: 16.0.0.687_201612052302 $")
public class StandardActionAttrDynaMentRead extends AttrDeclarationAction {

    private static final long serialVersionUID = 1462544388575729928L;

    private static final Logger attribute_declarationLogger = LoggerFactory.getLogger(LoggerConstants.ATTRIBUTE_DECLARATION);

    @Override
    public String getActionName() {
        return "DeclarationAction-StandardActionAttrRead";
    }

    @Override
    public EventActionResult process(EventContext eventCtx) {
        // Must run first, because it puts a default current value in place when the stored array
        // was empty, and the trimming below reads index 0.
        EventActionResult result = super.process(eventCtx);

        AttributeDeclObj attrDeclObj = (AttributeDeclObj) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.AttributeDeclObj");
        BaseDeclaration declaration = (BaseDeclaration) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Declaration");
        Session session = (Session)eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");

        StandardActionHelper actionHelper = declaration.getStandardActionHelper();
        String[] currentValues = attrDeclObj.getCurrentValues();

        // a single value attribute keeps only its first current value
        boolean multivalue = actionHelper.multivalue();
        if (!multivalue) {
            String[] newCurrentValue = new String[1];
            newCurrentValue[0] = currentValues[0];
            currentValues = newCurrentValue;
            attrDeclObj.setCurrentValues(currentValues);
        }

        // Encrypted values are not checked at all. Otherwise a failed type or validity check
        // collapses the values to the one default, so ["x","y"] with a rejected "y" becomes
        // [default].
        if (!actionHelper.encrypted()) {
            boolean isRightType = actionHelper.checkTypeOfAllValues(currentValues);
            if (!isRightType) {
                String[] newCurrentValue = new String[]{getDefaultValue(eventCtx)};
                attrDeclObj.setCurrentValues(newCurrentValue);
                currentValues = newCurrentValue;
            } else {  // check values depending on the type
                // Validity depends on the language of the session locale, so this path needs a
                // session in the context, unlike getDefaultValue, which falls back to the default
                // locale.
                boolean allValuesValid =
                        actionHelper.checkAllValuesForValidity(currentValues, LocaleHelper.getInstance().getLanguage(session.getLocale()));
                if (!allValuesValid) {
                    String[] newCurrentValue = new String[]{getDefaultValue(eventCtx)};
                    attrDeclObj.setCurrentValues(newCurrentValue);
                    currentValues = newCurrentValue;
                }
            }
        }

        attribute_declarationLogger.trace("end: process {}", new Object[]{getActionName()});

        return result;
    }
}
