/*
 * Repository-write standard action for attributes. After the base class fills empty current values
 * with the default and sets the hidden and encrypted flags, it only makes sure there is at least
 * one new value, using the locale default when none was given. It does no type, validity,
 * multivalue or read-only checking, unlike the DynaMent write action, and returns the base result.
 */
package de.elvotec.idea.bb.declaration.action;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.declaration.BaseDeclaration;
import de.elvotec.idea.bb.declaration.objectclass.AttributeDeclObj;
import de.elvotec.idea.bb.event.RdeEventConstants;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.model.EventActionResult;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class StandardActionAttrWrite extends AttrDeclarationAction {

    private static final long serialVersionUID = 1256742038643403818L;

    private static Logger attribute_declarationLogger = LoggerFactory.getLogger(LoggerConstants.ATTRIBUTE_DECLARATION);

    @Override
    public String getActionName() {
        return "DeclarationAction-StandardActionAttrRepositoryWrite";
    }

    @Override
    public EventParameter[] getEventActionParameter() {
        return RdeEventConstants.EMPTY_PARAM_ARRAY;
    }

    @Override
    public EventActionResult process(EventContext eventCtx) {
        EventActionResult result = super.process(eventCtx);
        AttributeDeclObj attrDeclObj = (AttributeDeclObj) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.AttributeDeclObj");
        BaseDeclaration declaration = (BaseDeclaration) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Declaration");
        Session session = (Session)eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");

        declaration.getStandardActionHelper();


        // if there are no new values, use the default
        if (attrDeclObj.getNewValues() == null || attrDeclObj.getNewValues().length == 0) {
            // getDefaultValue uses the session locale, or the default locale when the context
            // holds no session, so this step works without one.
            attrDeclObj.setNewValues(new String[]{getDefaultValue(eventCtx)});
        }

        attribute_declarationLogger.trace("end: process {}", new Object[]{getActionName()});
        // The base process shown returns null, so null is passed on.
        return result;
    }
}
