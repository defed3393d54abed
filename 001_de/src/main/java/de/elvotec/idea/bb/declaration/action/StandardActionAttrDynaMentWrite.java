/*
 * Write-side standard action for DynaMent attributes that turns the requested new values into the
 * values to store. After the base processing, empty new values become the locale default. A true
 * read-only standard parameter replaces them with the current values. Otherwise they are cut to
 * the multivalue limits, checked by type and then by validity, and any step that leaves nothing
 * falls back to the single default. The attribute object is changed in place and the base result
 * is returned.
 */
package de.elvotec.idea.bb.declaration.action;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.declaration.BaseDeclaration;
import de.elvotec.idea.bb.declaration.objectclass.AttributeDeclObj;
import de.elvotec.idea.bb.declaration.util.StandardActionHelper;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.model.EventActionResult;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * Standard action of DynaMent attributes for write operation.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class StandardActionAttrDynaMentWrite extends AttrDeclarationAction {

    private static final long serialVersionUID = 3022306907040332200L;

    private static Logger attribute_declarationLogger = LoggerFactory.getLogger(LoggerConstants.ATTRIBUTE_DECLARATION);

    @Override
    public String getActionName() {
        return "DeclarationAction-StandardActionAttrWrite";
    }

    @Override
    public EventActionResult process(EventContext eventCtx) {
        EventActionResult result = super.process(eventCtx);
        AttributeDeclObj attrDeclObj = (AttributeDeclObj) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.AttributeDeclObj");
        BaseDeclaration declaration = (BaseDeclaration) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Declaration");
        Session session = (Session)eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");

        StandardActionHelper actionHelper = declaration.getStandardActionHelper();
        // Read after super.process, so a read-only restore below also gets the default when the
        // stored values were empty.
        String[] currentValues = attrDeclObj.getCurrentValues();

        // if there are no new values, use the default
        if (attrDeclObj.getNewValues() == null || attrDeclObj.getNewValues().length == 0) {
            attrDeclObj.setNewValues(new String[]{getDefaultValue(eventCtx)});
        }

        // check if parameter is readonly
        boolean readOnly = false;
        Map standardParameters = declaration.getStandardParameter();
        // A missing parameter leaves the attribute writable.
        EventParameter readOnlyParam = (EventParameter)standardParameters.get("DeclarationStandardParam-Readonly");
        if (readOnlyParam != null)
            readOnly = readOnlyParam.getValueAsBoolean();

        if (readOnly) {
            // set new value to be the old one
            attrDeclObj.setNewValues(currentValues);
        } else {
            // new default values if new values are invalid
            String[] defaultValueAsArray = new String[]{getDefaultValue(eventCtx)};

            // Runs after the empty check above because the single-value branch of checkMultivalue
            // reads index 0. For example, a multivalue limit of 2 with mode 1 turns [a,b,c] into
            // [a,b], while mode 2 restores the current values.
            checkMultivalue(attrDeclObj, actionHelper);

            // first step: check values to be consistent with their type
            List newValuesList = actionHelper.checkTypeOfValues(attrDeclObj.getNewValues());
            // The same precomputed default array serves as the fallback here and after the
            // validity check, so both failures store exactly one default value.
            if (newValuesList.size() == 0) {
                attrDeclObj.setNewValues(defaultValueAsArray);
            } else {
                // second step: check values for validity depending on their type
                newValuesList = actionHelper.checkValidityOfValues(newValuesList, LocaleHelper.getInstance().getLanguage(session.getLocale()));
                if (newValuesList.size() == 0) {
                    attrDeclObj.setNewValues(defaultValueAsArray);
                } else {
                    String[] newValues = (String[])newValuesList.toArray(new String[newValuesList.size()]);
                    attrDeclObj.setNewValues(newValues);
                }
            }
        }

        attribute_declarationLogger.trace("end: process {}", new Object[]{getActionName()});
        

        return result;

    }



}
