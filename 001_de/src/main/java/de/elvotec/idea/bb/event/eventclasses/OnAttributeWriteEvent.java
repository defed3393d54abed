/*
 * Builds the list of actions run when an attribute is written. It merges the caller's actions with
 * those of the attribute's declaration and a standard write action. Unlike the DynaMent events, it
 * gets the declaration store service from the discovery singleton on every call rather than from a
 * static config step. It reads the declaration object and project id from the event context, looks
 * up the declaration, and on a match records it in the context before extending the list. There
 * are no constraint parameters and no declaration levels.
 */
package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.declaration.BaseDeclaration;
import de.elvotec.idea.bb.declaration.DeclarationStore;
import de.elvotec.idea.bb.declaration.DeclarationStoreService;
import de.elvotec.idea.bb.declaration.action.StandardActionAttrWrite;
import de.elvotec.idea.bb.declaration.objectclass.AttributeDeclObj;
import de.elvotec.idea.bb.div.Startup;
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
import de.elvotec.util.discovery.SingletonEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Event fired when an attribute is written.
 */
@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
@SuppressWarnings({"PublicMethodNotExposedInInterface"})
public class OnAttributeWriteEvent extends Event {

    private static Logger attribute_declarationLogger = LoggerFactory.getLogger(BasicLoggerConstants.ATTRIBUTE_DECLARATION);

    // Each instance owns a hierarchical strategy, exposed through getLookupStrategy.
    private LookupStrategy lookupStrategy = new HierarchicalLookupStrategy();

    public EventParameter[] getConstraintParameterTypes(int declarationLevel) {
        return RdeEventConstants.EMPTY_PARAM_ARRAY;
    }

    protected LookupStrategy getLookupStrategy() {
        return lookupStrategy;
    }


    protected int getDeclarationLevels() {
        return 0; 
    }

    public List<EventAction> expandEventContextAndActionList(EventContext eventCtx, List<EventAction> actionList) {
        attribute_declarationLogger.trace(
                "expand event context and action list, OnAttributeRepositoryWriteEvent ");
        // Copying the incoming list leaves the caller's list intact. Without a matching
        // declaration, this copy is the whole result.
        List<EventAction> result = new ArrayList<EventAction>(actionList);

        // The context is expected to carry the attribute's declaration object here. Its path and
        // object class name key the lookup below.
        AttributeDeclObj attrDeclObj = (AttributeDeclObj) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.AttributeDeclObj");
        String projectId = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId");
        Session session = (Session) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");

        // The service is looked up on each call, so no prior configuration of this class is
        // needed.
        DeclarationStoreService declarationStoreService = (DeclarationStoreService) Startup.getDiscoverSingleton().get(SingletonEnum.DECLARATIONSTORESERVICE);
        DeclarationStore declarationStore = declarationStoreService.getDeclarationStore();
        BaseDeclaration declaration = declarationStore.lookup(projectId, attrDeclObj.getPath(), attrDeclObj.getObjectClassName());
        // Only a found declaration changes anything: the context gains the declaration and the
        // string flag "true", and the list grows.
        if (declaration != null) {
            eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.Declaration", declaration);
            eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.DeclarationApplied", "true");
            result.addAll(declaration.getDeclarationActions());   // add all declaration-actions to the actionList
            // The standard write action goes last, after the declaration's actions. For example,
            // [A] with declaration actions [D1] becomes [A, D1, StandardActionAttrWrite].
            result.add(new StandardActionAttrWrite());
        }
        return result;
    }

    public int getDefaultDeclarationLevel() {
        return 0; 
    }


}
