/*
 * Builds the list of actions run when a DynaMent attribute is written, adding the actions of the
 * attribute's declaration to those the caller passes in. A static declaration store service is set
 * once by config, and that call must come before any expansion. Expansion reads the attribute
 * declaration object and the project id from the event context. When a declaration matches, it
 * marks the context with that declaration and an applied flag, then appends the declaration's
 * actions and a standard write action. No constraint parameters or declaration levels are offered.
 */
package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.declaration.BaseDeclaration;
import de.elvotec.idea.bb.declaration.DeclarationStore;
import de.elvotec.idea.bb.declaration.DeclarationStoreService;
import de.elvotec.idea.bb.declaration.action.StandardActionAttrDynaMentWrite;
import de.elvotec.idea.bb.declaration.objectclass.AttributeDeclObj;
import de.elvotec.idea.bb.event.Event;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.HierarchicalLookupStrategy;
import de.elvotec.idea.bb.event.LookupStrategy;
import de.elvotec.idea.bb.event.RdeEventConstants;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * This event is fired when a DynaMent attribute is written.
 */
@RevisionInfo(revision = "$Revision: 1.18 $", name = "$Name: 11.0.0.329_201201102318 $")
@SuppressWarnings({"PublicMethodNotExposedInInterface"})
public class OnAttributeDynaMentWriteEvent extends Event {

    private static Logger attribute_declarationLogger =
            LoggerFactory.getLogger(BasicLoggerConstants.ATTRIBUTE_DECLARATION);

    // Stores the declaration store service in a static field, so one call covers all instances.
    // Until it runs, expansion cannot reach the store.
    public static void config(ServiceConfigContext context) {
        declarationStoreService = (DeclarationStoreService) context.getService(SingletonEnum.DECLARATIONSTORESERVICE);
    }

    // Per-instance hierarchical strategy, returned by getLookupStrategy.
    private LookupStrategy lookupStrategy = new HierarchicalLookupStrategy();

    private static DeclarationStoreService declarationStoreService;


    public EventParameter[] getConstraintParameterTypes(int declarationLevel) {
        return RdeEventConstants.EMPTY_PARAM_ARRAY; // no constraint parameters
    }

    protected LookupStrategy getLookupStrategy() {
        return lookupStrategy;
    }

    protected int getDeclarationLevels() {
        return 0;
    }

    public List<EventAction> expandEventContextAndActionList(EventContext eventCtx, List<EventAction> actionList) {

        attribute_declarationLogger.trace(
                "expand event context and action list, OnAttributeDynaMentWriteEvent ");
        // A new list seeded with the incoming actions keeps the argument unmodified. If nothing
        // matches, this copy is returned unchanged.
        List<EventAction> result = new ArrayList<EventAction>(actionList);

        AttributeDeclObj attrDeclObj =
                (AttributeDeclObj) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.AttributeDeclObj");
        if (attrDeclObj != null) {
            String projectId = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId");
            // determine the declaration
            DeclarationStore declarationStore = declarationStoreService.getDeclarationStore();
            // The lookup is keyed by project, attribute path and object class name. A null result
            // skips all context updates.
            BaseDeclaration declaration =
                    declarationStore.lookup(projectId, attrDeclObj.getPath(), attrDeclObj.getObjectClassName());
            if (declaration != null) {
                eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.Declaration", declaration);
                // Consumers of the context see the string "true" here, not a Boolean.
                eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.DeclarationApplied", "true");
                // extensions by the declaration
                result.addAll(declaration.getDeclarationActions());
                // The standard write action is always appended after the declaration's actions.
                // For example, incoming [A] plus declaration actions [D] gives [A, D,
                // StandardActionAttrDynaMentWrite].
                result.add(new StandardActionAttrDynaMentWrite());
            }
        }

        return result;
    }


    public int getDefaultDeclarationLevel() {
        return 0; // no declaration level supported
    }

}
