/*
 * Defines a transport item that exports and imports one directory-service user attribute
 * assignment, stored as an entry under the NDS attribute rules of the standard attribute
 * declaration in the RDEMASTER database. Dialog or metadata input fills the item's settings: the
 * skip-if-exists flag, the project behaviour option and the assignment to match against.
 * getMetadata writes those settings back under a "dialogData" child. On import, the item loads the
 * stored declaration tree and looks for entries that match the incoming assignment. It then
 * filters or rewrites the incoming project names according to the project behaviour option, saves
 * the result in a committing transaction and notifies the cluster. Project names found on the
 * system are cached in the shared TransportItemContext, so every item in the same import reuses
 * one lookup.
 */
package de.elvotec.xmaps.transport.itemimpl.dsuserattributeassignment;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.DeclarationAction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclaration;
import de.elvotec.dbaccess.manager.AttributeDeclarationManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.attrdecl.AttributeAssignment;
import de.elvotec.idea.bb.attrdecl.AttributeMappingRulesUtils;
import de.elvotec.idea.bb.attrdecl.CommonAttributeRulesConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.pam.GUID;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Transport implementation.
 */
@RevisionInfo(revision = "$Revision: 68321 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DsUserAttributeAssignmentTransportItem extends AbstractTransportItem implements DsUserAttributeAssignmentTransportItemConstants
{
    /**
     * Serial version
     */
    private static final long serialVersionUID = 7978891254451869115L;
    /**
     * RedDot logger.
     */
    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    /**
     * Constant key that getTypeName returns; it also starts report lines and export zip entry
     * prefixes.
     */
    public static final String TYPE_NAME = "dsuserattributeassignment";

    private String projectsName;

    private String connectorName;

    private String path;

    private String stringValue;

    /**
     * True when the dialog value passes BasicStringTool.isPositive; it makes an import skip any
     * assignment that already matches a stored one.
     */
    private boolean notImportIfExists;

    /**
     * Holds one of the OPT_* option keys, or any other key that importObject resolves through the
     * placeholder map in the context.
     */
    private String project_behaviour;

    /**
     * Built from dialog data, then replaced in importObject by the imported attribute, so matching
     * and project filtering during import use the imported content.
     */
    private AttributeAssignment attrAssign;

    /**
     * Context key under which the system's project names are cached once per import run.
     */
    private static final String PROJECT_SET = "project_set";

    /**
     * Constructor
     */
    public DsUserAttributeAssignmentTransportItem()
    {
        super();
        // Marked unfinished until importObject completes.
        setFinished(false);
        setResourceKey("lblAttrAssign");
    }
    
    @Override
    public String getTypeName()
    {
        return TYPE_NAME;
    }

    public void setTypeName(String typeName)
    {
    }

    /* (non-Javadoc)
     * @see de.elvotec.xmaps.transport.AbstractTransportItem#fromDialogData(de.elvotec.dbaccess.idea.bb.attr.Attribute)
     */
    @Override
    public void fromDialogData(Attribute dialogData)
    {
        super.fromDialogData(dialogData);
        // ASSIGNMENT_PARAMETER names the four child fields (project, path, field name, connector)
        // that the assignment reads from the dialog data.
        attrAssign = new AttributeAssignment(dialogData, ASSIGNMENT_PARAMETER);
        projectsName = BAO.Attribute().getChildValueNoEx(dialogData, ATTR_ASSIGN_PROJECT);
        connectorName = BAO.Attribute().getChildValueNoEx(dialogData, ATTR_ASSIGN_CONNECTOR);
        path = BAO.Attribute().getChildValueNoEx(dialogData, ATTR_ASSIGN_PATH);
        stringValue = BAO.Attribute().getChildValueNoEx(dialogData, ATTR_ASSIGN_FIELD_NAME);
        // Stored as a boolean and written back by getMetadata as "true" or "false".
        notImportIfExists = BasicStringTool.isPositive(BAO.Attribute().getChildValueNoEx(dialogData, NOT_IMPORT_IF_EXISTS));
        project_behaviour = BAO.Attribute().getChildValueNoEx(dialogData, DS_USERATTRIBUTE_ASSIGNMENT_PROJECT_ASSIGN);
    }


    @Override
    public void fromMetadata(Attribute metadataAttr)
    {
        // Reads the same "dialogData" child that getMetadata writes, so metadata survives a round
        // trip through these two methods.
        Attribute dialogDataAttr = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");
        fromDialogData(dialogDataAttr);
    }

    /* (non-Javadoc)
     * @see de.elvotec.xmaps.transport.AbstractTransportItem#getMetadata()
     */
    @Override
    public Attribute getMetadata()
    {
        Attribute result = super.getMetadata();

        // The child names below match the keys that fromDialogData reads. The assignment itself is
        // not written and is rebuilt from these values.
        Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");
        BAO.Attribute().appendChild (result, dialogDataAttr);
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(ATTR_ASSIGN_PROJECT, projectsName));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(ATTR_ASSIGN_CONNECTOR, connectorName));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(ATTR_ASSIGN_PATH, path));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(ATTR_ASSIGN_FIELD_NAME, stringValue));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(NOT_IMPORT_IF_EXISTS, Boolean.toString(notImportIfExists)));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(DS_USERATTRIBUTE_ASSIGNMENT_PROJECT_ASSIGN, project_behaviour));

        return result;
    }

    public AttributeAssignment getAttributeAssignment()
    {
        return attrAssign;
    }


    @Override
    public TransportItemDialogHelper getDialogHelper()
    {
        return new DsUserAttributeAssignmentTransportItemDialogHelper();
    }

    @Override
    public TransportItemImportResult importObject(Session session, Object importObject, TransportItemContext context)
    {
        transport_packagesLogger.trace("DsUserAttributeAssignmentTransportItem: Import ds  attribute assignment");

        // Must run before updateForProjectsAssignment, which reads the cached project set from the
        // context.
        setInContext(context);

        // A null tree, whether none exists or loading failed, makes existsAttrInDB return false,
        // so the item is inserted as new.
        Attribute attrDeclTreeDB = getAttributeDeclarationTreeFromDB();

        // Must come before existsAttrInDB and updateForProjectsAssignment, which both match and
        // filter against attrAssign.
        attrAssign = new AttributeAssignment((Attribute)importObject);

        if(existsAttrInDB(attrDeclTreeDB))
        {
            if(notImportIfExists)
            {
                // A match exists and overwriting is disabled, so only a FAILED line is reported
                // and nothing is saved.
                addToReport(session, getTypeName() + ": FAILED", context);
            }
            else
            {
                Attribute attrToUpdate = attributeAssignmentForUpdate(attrDeclTreeDB);
                // Null when more than one stored entry matches. In that case nothing is saved or
                // reported.
                if(attrToUpdate != null)
                {
                    // May return null when the project behaviour excludes this assignment. The
                    // stored entry then stays unchanged.
                    Attribute impAttr =  updateForProjectsAssignment(context, (Attribute)importObject);
                    if(impAttr != null)
                    {
                        saveAttributeAssignment(session, impAttr, context, attrToUpdate);
                    }
                }
            }
        }
        else
        {
            Attribute impAttr =  updateForProjectsAssignment(context, (Attribute)importObject);
            if(impAttr != null)
            {
                // A null update target makes saveAttributeAssignment generate a fresh name instead
                // of replacing an entry.
                saveAttributeAssignment(session, impAttr, context, null);
            }
        }

        setFinished(true);
        // Always returns null. Results reach the user only through the process report lines.
        return null;
    }

    /**
     * Gets the NDS attribute declaration tree of the standard attribute declaration.
     *
     * @return the declaration tree, or null if none exists or loading failed
     */
    private Attribute getAttributeDeclarationTreeFromDB()
    {
        Attribute declAttrTree = null;
        AttributeDeclarationManager manager = ManagerService.getAttributeDeclarationManager();
        // Read-only use: unlike saveAttributeAssignment, this transaction is never set to commit
        // on cleanup.
        try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER))
        {
            tha.beginIfFirst();

            AttributeDeclaration attrDecl = manager.getStandardAttributeDeclaration(DBIdent.RDEMASTER, null);
            if (attrDecl != null)
            {
                declAttrTree = AttributeMappingRulesUtils.getAttributeDeclaration(attrDecl, CommonAttributeRulesConstants.RuleType.NDS_ATTRIBUTE);
            }
        }
        catch (Exception ex)
        {
            transport_packagesLogger.warn("Exception throw trying to get Attribute for ds attribute assignment from DB", ex);
        }
        return declAttrTree;
    }

    private void setInContext(TransportItemContext context)
    {
        if(context.get(PROJECT_SET) == null)
        {
            // Filled only on the first item of a context. Later items reuse the cached set.
            context.put(PROJECT_SET, ProjectPropertyUtils.getProjectNames());
        }
    }

    @Override
    public void exportItem(Session session, TransportItemContext context, SingletonEnum strategyFactoryId)
    {
        String zipEntryPrefix = (String) context.get("rde.trpackage.entryPrefix");
        // The prefix is computed once and stored in the context, so a value already present is
        // reused and takes precedence.
        if (zipEntryPrefix == null) {
            zipEntryPrefix = TransportPackageImExHelper.getZipEntryPrefix(getTypeName(), context.getCurrentItemNumber());
            context.put("rde.trpackage.entryPrefix", zipEntryPrefix);
        }

        super.exportItem(session, context, strategyFactoryId);
    }

    /**
     * Save attribute assignment in rdemaster.
     * @param session
     * @param attrToInsert the new attribute assignment
     * @param context
     * @param attrToUpdate the update attribute assignment
     */
    private void saveAttributeAssignment(Session session, Attribute attrToInsert, TransportItemContext context, Attribute attrToUpdate)
    {
        AttributeDeclarationManager manager = ManagerService.getAttributeDeclarationManager();
        try
        {
            try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER))
            {
                tha.beginIfFirst();
                // Commits when the try-with-resources block closes. The cluster notification below
                // depends on this having happened.
                tha.commitOnCleanup();
                AttributeDeclaration attrDecl = manager.getStandardAttributeDeclaration(DBIdent.RDEMASTER, null);
                if(attrDecl == null)
                {
                    // Creates a declaration when none is stored yet, so the first import into an
                    // empty database can still save.
                    attrDecl = BAO.AttributeDeclaration().newAttributeDeclaration("RedDot CIS System Attribute Declarations", true);
                }
                Attribute attribute = AttributeMappingRulesUtils.getAttributeDeclaration(attrDecl , CommonAttributeRulesConstants.RuleType.NDS_ATTRIBUTE);
                String attrName = null;
                if(attrToUpdate != null)
                {
                    attrName = attrToUpdate.getName();
                    // Detaching the old entry and reusing its name below replaces the entry in
                    // place rather than adding a duplicate.
                    Attribute attrToDelete = BAO.Attribute().getAttributeByNameNoEx(attribute, attrName);
                    if(attrToDelete != null)
                    {
                        attrToDelete.setParent(null);
                    }
                }

                if(attrName == null)
                {
                    // New entries get a generated GUID-based name, so they cannot collide with
                    // existing names.
                    attrName = GUID.generate("AttributeDeclarationWeblet").toString();
                }

                attrToInsert.setName(attrName);

                attribute.childsAdd(attrToInsert);

                // The tree is converted to save format and set as the NDS rule entries of the
                // declaration. Those entries are then written back within this transaction.
                Attribute dataToSave = AttributeMappingRulesUtils.convertToSaveFormat(attribute);
                BAO.AttributeDeclaration().setEntriesByAttribute(attrDecl, dataToSave, CommonAttributeRulesConstants.RuleType.NDS_ATTRIBUTE.getKey());
                manager.setStandardAttributeDeclaration(DBIdent.RDEMASTER, tha, attrDecl);

                String reportLine = getTypeName() + ":" + attrToInsert.getName();
                // Reports only after a successful save, for example "dsuserattributeassignment:"
                // followed by the entry name.
                addToReport(session, reportLine, context);

            }

            // notify the cluster only after the transaction has been committed on close
            ClusterCommunicationUtils.sendStandardActionNotification(new DeclarationAction(null));
        }
        catch (Exception ex)
        {
            // Any failure skips the report line and the cluster notification. The import still
            // finishes, because importObject sets the item finished regardless.
            transport_packagesLogger.warn("Exception throw trying to save attribute to DB", ex);
        }
    }

    private void addToReport(Session session, String reportLine, TransportItemContext context)
    {
        String processInfoKey = context.getProcessInfoKey();
        updateProcessInfoReport(session, processInfoKey, reportLine);
    }

    /**
     * Exists attribute assignment in attrDeclTree.
     * @param attrDeclTree
     * @return
     */
    private boolean existsAttrInDB(Attribute attrDeclTree)
    {
        boolean result = false;
        // A null or empty tree means no match.
        if(attrDeclTree != null && !attrDeclTree.childsIsEmpty())
        {
            Iterator iter = attrDeclTree.childsIterator();
            Attribute attr;
            while (iter.hasNext())
            {
                attr = (Attribute)iter.next();
                // Stops at the first stored entry that attrAssign recognises as matching content.
                if(attrAssign.contentDeclExists(attr))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Get attribute assignment which must be updated.
     * @param attrDeclTree
     * @return the only matching attribute assignment, or null if none or more than one matches
     */
    private Attribute attributeAssignmentForUpdate(Attribute attrDeclTree)
    {
        // Keeps the first match and resets to null on a second one. Example: entries X and Y both
        // match, so the method returns null and importObject saves nothing.
        Attribute attrToUpdate = null;
        Iterator iter = attrDeclTree.childsIterator();
        while (iter.hasNext())
        {
            Attribute attr = (Attribute)iter.next();
            if(attrAssign.contentDeclExists(attr))
            {
                if(attrToUpdate == null)
                {
                    attrToUpdate = attr;
                }
                else
                {
                    attrToUpdate = null;
                    break;
                }
            }
        }
        return attrToUpdate;
    }

    /**
     * Update to ds attribute assignment.
     * @param context
     * @param attr the import ds attribute assignment
     * @return the update ds attribut assignment, or null if it must not be imported
     */
    private Attribute updateForProjectsAssignment(TransportItemContext context, Attribute attr)
    {
        Attribute result = null;
        // Example with imported projects {A, B} and system projects {B, C}: this option keeps the
        // attribute unchanged, with projectname still {A, B}.
        if(OPT_NOT_EXISTS_PROJECT_ASSIGN_TOO.equals(project_behaviour))
        {
            //let different values import
            result = attr;
        }
        else if(OPT_ONLY_EXISTS_PROJECT_ASSIGN.equals(project_behaviour))
        {
            // With the same example, projectname is rewritten to "B". If no imported project
            // exists, or either set is empty or null, the result is null and nothing is imported.
            Set projectsImp = attrAssign.getProjectSet();
            Set projects = (Set) context.get(PROJECT_SET);
            if(projectsImp != null && !projectsImp.isEmpty() && projects != null && !projects.isEmpty())
            {
                Set<String> existsProject = new HashSet<>();
                Iterator iter = projectsImp.iterator();
                while (iter.hasNext())
                {
                    String projectImp = (String)iter.next();
                    if(projects.contains(projectImp))
                    {
                        existsProject.add(projectImp);
                    }
                }

                if(!existsProject.isEmpty())
                {
                    updateAttribute(attr, existsProject, "projectname");
                    result = attr;
                }
            }
        }
        else if(OPT_IMPORT_WITHOUT_LIMITATION.equals(project_behaviour))
        {
            // Clears projectname to an empty string, so the assignment is no longer tied to any
            // project. A missing projectname child is left absent.
            Attribute projectAttr = BAO.Attribute().getAttributeByNameNoEx(attr, "projectname");
            if(projectAttr != null)
            {
                projectAttr.setValue("");
            }
            result = attr;
        }
        else if(OPT_DO_NOT_IMPORT_DS_ATTRIBUTE_ASSIGNMENT.equals(project_behaviour))
        {
            // All-or-nothing: {A, B} against {B, C} yields null because A is missing. Empty or
            // null sets also yield null.
            Set projectsImp = attrAssign.getProjectSet();
            Set projects = (Set) context.get(PROJECT_SET);
            if(projectsImp != null && !projectsImp.isEmpty() && projects != null && !projects.isEmpty())
            {
                result = attr;
                Iterator iter = projectsImp.iterator();
                while (iter.hasNext())
                {
                    String projectImp = (String)iter.next();
                    if(!projects.contains(projectImp))
                    {
                        result = null;
                        break;
                    }
                }
            }
        }
        else
        {
            // Any other option value is treated as a placeholder key. Its mapped project name must
            // exist on the system, and it then becomes the sole projectname value; otherwise the
            // result is null.
            Map<String, String> plcMap = (Map<String, String>)context.get("rde.trpackage.mapPlaceHolder");
            String importToProject = plcMap.get(project_behaviour);
            Set projects = (Set) context.get(PROJECT_SET);
            if(projects != null && !projects.isEmpty() && importToProject != null && projects.contains(importToProject))
            {
                Set<String> existsProject = new HashSet<>();
                existsProject.add(importToProject);
                updateAttribute(attr, existsProject, "projectname");
                result = attr;
            }
        }

        return result;
    }

    /**
     * Sets the project names as comma separated value of the sub attribute, creating it if missing.
     * @param attr the attribute assignment.
     * @param importSet the set to update the attribute.
     * @param attrName the sub attribute name on attr
     */
    private void updateAttribute(Attribute attr, Set importSet, String attrName)
    {
        boolean isFirst = true;
        // Joins the names with ", ". Order follows set iteration, so {A, B} from a HashSet may
        // become "A, B" or "B, A". An empty set yields "".
        String separator = ", ";
        StringBuilder buffer = new StringBuilder();
        if(!importSet.isEmpty())
        {
            Iterator iter = importSet.iterator();
            while (iter.hasNext())
            {
                if(!isFirst)
                {
                    buffer.append(separator);
                }
                else
                {
                    isFirst = false;
                }

                buffer.append((String)iter.next());
            }
        }

        Attribute updateAttr = BAO.Attribute().getAttributeByNameNoEx(attr, attrName);
        if (updateAttr == null)
        {
            // Creates the child when absent, so the value is always set.
            updateAttr = BAO.Attribute().forceAttributePath(attr, attrName);
        }
        updateAttr.setValue(buffer.toString());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Lists only three of the settings. The flag, behaviour option, field name and assignment
        // are left out.
        return "DsUserAttributeAssignmentTransportItem{" +
            "projectsName=" + projectsName +
            ", connectorName=" + connectorName +
            ", path=" + path +
            '}';
    }
}
