package de.elvotec.xmaps.transport.itemimpl.dsuserfieldassignment;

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
 * Transport item for Ds Field assignments
 */
@RevisionInfo(revision = "$Revision: 68321 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DsUserFieldAssignmentTransportItem extends AbstractTransportItem
        implements DsUserFieldAssignmentTransportItemConstants {

    private static final long serialVersionUID = 7978891254451869115L;
    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    public static final String TYPE_NAME = "dsuserfieldassignment";

    private String projectsName;
    private String connectorName;
    private String path;
    private String stringValue;
    private boolean notImportIfExists;
    private String project_behaviour; // Standard project assignment behaviour setting
    private AttributeAssignment attrAssign;     // built according to ASSIGNMENT_PARAMETER

    private static final String PROJECT_SET = "project_set";       // used in the context for the existing projects;
                                                                   // context key

    public DsUserFieldAssignmentTransportItem() {
        super();
        setFinished(false);
        setResourceKey("lblAttrAssign");
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    /**
     * Empty on purpose: the type name is fixed by TYPE_NAME and getTypeName ignores any value set
     * here.
     */
    public void setTypeName(String typeName) {
    }

    @Override
    public void fromDialogData(Attribute dialogData) {
        super.fromDialogData(dialogData);

        this.attrAssign = new AttributeAssignment(dialogData, ASSIGNMENT_PARAMETER);

        this.projectsName = BAO.Attribute().getChildValueNoEx(dialogData, ATTR_ASSIGN_PROJECT);
        this.connectorName = BAO.Attribute().getChildValueNoEx(dialogData, ATTR_ASSIGN_CONNECTOR);
        this.path = BAO.Attribute().getChildValueNoEx(dialogData, ATTR_ASSIGN_PATH);
        this.stringValue = BAO.Attribute().getChildValueNoEx(dialogData,
                ATTR_ASSIGN_FIELD_NAME);

        this.notImportIfExists = BasicStringTool.isPositive(BAO.Attribute().getChildValueNoEx(dialogData,
                NOT_IMPORT_IF_EXISTS));

        this.project_behaviour = BAO.Attribute().getChildValueNoEx(dialogData,
                DS_USERFIELD_ASSIGNMENT_PROJECT_ASSIGN);
    }

    @Override
    public void fromMetadata(final Attribute metadataAttr) {
        // Reads back the "dialogData" child written by getMetadata, so both methods must use the
        // same child name and keys.
        final Attribute dialogDataAttr = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");
        this.fromDialogData(dialogDataAttr);
    }

    @Override
    public Attribute getMetadata() {
        final Attribute result = super.getMetadata();
        final Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");
        BAO.Attribute().appendChild(result, dialogDataAttr);
        BAO.Attribute().appendChild(dialogDataAttr,
                BAO.Attribute().newAttribute(ATTR_ASSIGN_PROJECT, this.projectsName));
        BAO.Attribute().appendChild(dialogDataAttr,
                BAO.Attribute().newAttribute(ATTR_ASSIGN_CONNECTOR, this.connectorName));
        BAO.Attribute().appendChild(dialogDataAttr,
                BAO.Attribute().newAttribute(ATTR_ASSIGN_PATH, this.path));
        BAO.Attribute().appendChild(dialogDataAttr,
                BAO.Attribute().newAttribute(ATTR_ASSIGN_FIELD_NAME, this.stringValue));
        // Stored as "true"/"false"; fromDialogData reads it back through
        // BasicStringTool.isPositive.
        BAO.Attribute().appendChild(dialogDataAttr,
                BAO.Attribute().newAttribute(NOT_IMPORT_IF_EXISTS, Boolean.toString(this.notImportIfExists)));
        BAO.Attribute().appendChild(dialogDataAttr,
                BAO.Attribute().newAttribute(DS_USERFIELD_ASSIGNMENT_PROJECT_ASSIGN, this.project_behaviour));

        return result;
    }

    /**
     * @return the current attribute assignment
     */
    public AttributeAssignment getAttributeAssignment() {
        return attrAssign;
    }

    @Override
    public TransportItemDialogHelper getDialogHelper() {
        return new DsUserFieldAssignmentTransportItemDialogHelper();
    }

    @Override
    public TransportItemImportResult importObject(Session session, Object importObject, TransportItemContext context) {
        transport_packagesLogger.trace("DsUserFieldAssignmentTransportItem: Import ds  field assignment");

        setInContext(context);

        // This tree is read in its own transaction, separate from the one in
        // saveAttributeAssignment, so the existence check and the write are not atomic.
        final Attribute attrDeclTreeDB = getAttributeDeclarationTreeFromDB(); // get an assignment from the DB

        // attrAssign is rebuilt from the import data here, replacing the one built from dialog
        // data; existsAttrInDB and the project checks compare against this import version.
        attrAssign = new AttributeAssignment((Attribute) importObject); // Build up bean object from import

        // Already exists attribute assignment
        if (existsAttrInDB(attrDeclTreeDB)) {
            // If should not import because it already exists
            if (notImportIfExists) {
                // FAILED
                addToReport(session, getTypeName() + ": FAILED", context);
            } else {
                // Updates if exists
                final Attribute attrToUpdate = attributeAssignmentForUpdate(attrDeclTreeDB);
                if (attrToUpdate != null) {
                    // Read out data for buffer
                    final Attribute impAttr = updateForProjectsAssignment(context, (Attribute) importObject);

                    // For not null objects make update in db
                    if (impAttr != null) {
                        saveAttributeAssignment(session, impAttr, context, attrToUpdate);
                    }
                }
            }
        }
        // New AttrDeclaration
        else {
            // Read out data for buffer
            final Attribute impAttr = updateForProjectsAssignment(context, (Attribute) importObject);

            // For not null object do insert in to db
            if (impAttr != null) { // save
                saveAttributeAssignment(session, impAttr, context, null);
            }
        }

        // The item is marked finished whatever the outcome, and null is returned, so the caller
        // gets no result object.
        this.setFinished(true);

        return null;
    }

    /**
     * Loads the attribute assignment tree from the DB instead of caching
     * this complex content in the context.
     *
     * @return the attribute assignment tree from the DB
     */
    private Attribute getAttributeDeclarationTreeFromDB() {
        Attribute declAttrTree = null;
        AttributeDeclarationManager manager = ManagerService.getAttributeDeclarationManager();

        try (TransactionHandler transactionHandler = TransactionHandlerUtils
                .newTransactionHandler(DBIdent.RDEMASTER)) {
            transactionHandler.beginIfFirst();

            // get the attr assignment from database
            final AttributeDeclaration attrDecl =
                    manager.getStandardAttributeDeclaration(DBIdent.RDEMASTER, null);

            // With no standard declaration, null is returned, and importObject then treats the
            // assignment as new.
            if (attrDecl != null) {
                declAttrTree = AttributeMappingRulesUtils
                        .getAttributeDeclaration(attrDecl, CommonAttributeRulesConstants.RuleType.NDS_FIELD);
            }
        } catch (Exception ex) {
            transport_packagesLogger
                    .warn("Exception throw trying to get Attribute for ds attribute assignment from DB", ex);
        }
        return declAttrTree;
    }

    /**
     * Puts already existed project set in context
     * @param context context fo save the project set
     */
    private void setInContext(TransportItemContext context) {
        // Only the first item to import in a context fills the project set; later items reuse it,
        // so projects created during the same import run are not seen.
        Object projectsExist = context.get(PROJECT_SET);
        if (projectsExist == null) {
            context.put(PROJECT_SET, ProjectPropertyUtils.getProjectNames());
        }
    }

    @Override
    public void exportItem(Session session, TransportItemContext context, SingletonEnum strategyFactoryId) {
        // The entry prefix is stored in the context only if it is absent, so an existing prefix is
        // kept and one computed here is reused by later calls on the same context.
        String zipEntryPrefix = (String) context.get("rde.trpackage.entryPrefix");

        if (zipEntryPrefix == null) {
            zipEntryPrefix = TransportPackageImExHelper.getZipEntryPrefix(this.getTypeName(), context.getCurrentItemNumber());
            context.put("rde.trpackage.entryPrefix", zipEntryPrefix);
        }

        super.exportItem(session, context, strategyFactoryId);
    }

    /**
     * Do the insert or update into database
     * @param session session to write information for report file
     * @param attrToInsert filtered import attribute for insert into
     * @param context context
     * @param attrToUpdate attribute for update or null
     */
    private void saveAttributeAssignment(Session session, Attribute attrToInsert, TransportItemContext context,
                                               final Attribute attrToUpdate) {
        AttributeDeclarationManager manager = ManagerService.getAttributeDeclarationManager();

        try {
            try (TransactionHandler transactionHandler = TransactionHandlerUtils
                    .newTransactionHandler(DBIdent.RDEMASTER)) {
                transactionHandler.beginIfFirst();
                // Cleanup commits instead of rolling back, so the transaction is committed when
                // the try-with-resources closes, including when an exception leaves it early.
                transactionHandler.commitOnCleanup();
                // get the attribute assignment from database
                AttributeDeclaration attrDecl = manager
                        .getStandardAttributeDeclaration(DBIdent.RDEMASTER, null);

                if (attrDecl == null) {
                    // Need to create the new standard structure
                    attrDecl = BAO.AttributeDeclaration()
                            .newAttributeDeclaration("RedDot CIS System Attribute Declarations", true);
                }

                // Transform AttributeDeclaration to Attrbute tree, (where nested attr is content)
                Attribute attribute = AttributeMappingRulesUtils
                        .getAttributeDeclaration(attrDecl, CommonAttributeRulesConstants.RuleType.NDS_FIELD);

                String attrName = null; // attribute name for new insert attribute
                // For update delete attribute(assignment) with conform objects
                // Delete current assignment and replace it with new assignment
                if (attrToUpdate != null) {
                    attrName = attrToUpdate.getName();
                    // The old child is detached by clearing its parent before the new one is added
                    // under the same name, so the tree never holds two children with that name.
                    final Attribute attrToDelete = BAO.Attribute().getAttributeByNameNoEx(attribute, attrName);
                    if (attrToDelete != null) {
                        attrToDelete.setParent(null);
                    }
                }
                // A new insert, or an update whose old child is no longer in the freshly read
                // tree, gets a generated GUID name.
                if (attrName == null) {
                    attrName = GUID.generate("AttributeDeclarationWeblet").toString();
                }

                attrToInsert.setName(attrName);
                attribute.childsAdd(attrToInsert);

                // transform the attribute(with assignment) back to attribute declaration structure
                Attribute dataToSave = AttributeMappingRulesUtils.convertToSaveFormat(attribute);

                // Import save format bevor write to db
                BAO.AttributeDeclaration().setEntriesByAttribute(attrDecl, dataToSave,
                        CommonAttributeRulesConstants.RuleType.NDS_FIELD.getKey());

                // write the assignment back into the database
                manager.setStandardAttributeDeclaration(DBIdent.RDEMASTER, transactionHandler, attrDecl);

                String reportLine = getTypeName() + ":" + attrToInsert.getName();
                addToReport(session, reportLine, context);

            }

            // Notify the cluster about the changed declaration
            ClusterCommunicationUtils.sendStandardActionNotification(new DeclarationAction(null));
        } catch (Exception ex) {
            transport_packagesLogger.warn("Exception throw trying to save attribute to DB", ex);
        }
    }

    /**
     * Add to report for import
     * @param session writing to process info
     * @param reportLine line to write into
     * @param context context
     */
    private void addToReport(Session session, String reportLine, TransportItemContext context) {
        String processInfoKey = context.getProcessInfoKey();
        updateProcessInfoReport(session, processInfoKey, reportLine);
    }

    /**
     * Check if attribute assignment exists
     * @param attrDeclTree existed tree for insert/update
     * @return true - attribute assignment exists
     *         false - attribute assignment does not exists
     */
    private boolean existsAttrInDB(final Attribute attrDeclTree) {
        boolean result = false;

        // A null tree (read failed or no standard declaration) or an empty one counts as "not
        // existing", so importObject goes down the insert path.
        if (attrDeclTree != null && !attrDeclTree.childsIsEmpty()) {
            for (java.util.Iterator iter = attrDeclTree.childsIterator(); iter.hasNext();) {
                final Attribute attr = (Attribute) iter.next();

                if (attrAssign.contentDeclExists(attr)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Read attribute assignment for possible updating
     * @param attrDeclTree existed attribute decleration tree in DB
     * @return the single matching assignment, or null if none or more than one matches
     */
    private Attribute attributeAssignmentForUpdate(final Attribute attrDeclTree) {
        Attribute attrToUpdate = null;

        for (java.util.Iterator iter = attrDeclTree.childsIterator(); iter.hasNext();) {
            final Attribute attr = (Attribute) iter.next();

            if (attrAssign.contentDeclExists(attr)) {
                if (attrToUpdate != null) {
                    // When a second match turns up, the first is discarded and the loop stops, so
                    // an assignment stored twice is never updated: the caller then neither updates
                    // nor inserts.
                    attrToUpdate = null;
                    // update not good, because the same attribute assignment
                    // appears more than one time
                    break;
                }
                attrToUpdate = attr;
            }
        }

        return attrToUpdate;
    }

    /**
     * Do the import according to the behaviour of projects assignment
     * @param context to read existed projects etc.
     * @param attr attribute for update
     * @return result attribute for import or update in DB or null if import
     * should not be done
     */
    private Attribute updateForProjectsAssignment(final TransportItemContext context, Attribute attr) {
        Attribute result = null;

        // Not existing projects assignation too
        if (OPT_NOT_EXISTS_PROJECT_ASSIGN_TOO.equals(project_behaviour)) {
            result = attr;
        }
        // Import only for existing projects
        else if (OPT_ONLY_EXISTS_PROJECT_ASSIGN.equals(project_behaviour)) {
            // get zip project names
            final Set projectsImp = attrAssign.getProjectSet();
            // get db projects names
            final Set projects = (Set) context.get(PROJECT_SET);

            // not really nice solution to stop working in the case that we have
            // nothing to do
            if (projectsImp == null || projectsImp.isEmpty() || projects == null || projects.isEmpty()) {
                // do nothing now, because we assign only to exist projects
            } else {
                // exists projects assignation
                Set<String> existsProject = new HashSet<>();

                for (Iterator iter = projectsImp.iterator(); iter.hasNext();) {
                    final String projectImp = (String) iter.next();

                    if (projects.contains(projectImp)) { // project in set exists
                        existsProject.add(projectImp);
                    }
                }

                // If at least on corresponding project exists
                if (!existsProject.isEmpty()) {
                    // The project list is rewritten to only the projects that exist, e.g. import
                    // {A, B, C} with DB {A, C} gives "A, C" (order follows the HashSet).
                    updateAttribute(attr, existsProject, "projectname");
                    result = attr;
                }
            }
        }
        // Import without limitation to projects
        else if (OPT_IMPORT_WITHOUT_LIMITATION.equals(project_behaviour)) {
            Attribute projectAttr = BAO.Attribute().getAttributeByNameNoEx(attr,
                    "projectname");
            if (projectAttr != null) {
                // Clearing the project name removes the project restriction from the imported
                // assignment; if there is no such child, the assignment is imported as is.
                projectAttr.setValue("");
            }
            result = attr;
        }
        // Do not import at all if there is at least one non existing project assignation
        else if (OPT_DO_NOT_IMPORT_DS_FIELD_ASSIGNMENT.equals(project_behaviour)) {
            // get zip project names
            final Set projectsImp = attrAssign.getProjectSet();
            // get db projects names
            final Set projects = (Set) context.get(PROJECT_SET);

            // not really nice solution to stop working in the case that we have
            // nothing to do
            if (projectsImp == null || projectsImp.isEmpty() || projects == null || projects.isEmpty()) {
                // do nothing now, because we can do not care about anything
            } else {
                // Import only if every project exists
                result = attr;
                for (Iterator iter = projectsImp.iterator(); iter.hasNext();) {
                    final String projectImp = (String) iter.next();

                    if (projects.contains(projectImp)) { // project in set exists
                        // OK, go on and ignore others
                    }
                    // Not import at all, we found one not existing project
                    else {
                        result = null;
                        break;
                    }
                }
            }
        } else {
            // Project place holder behaviour
            Map<String, String> plcMap =
                    (Map<String, String>) context.get("rde.trpackage.mapPlaceHolder");
            // A null plcMap throws here, so the placeholder map must be in the context whenever
            // project_behaviour is none of the four OPT_ values; a value the map lacks leaves
            // result null.
            String importToProject = plcMap.get(project_behaviour);
            if (importToProject != null) {
                // get db projects names
                final Set projects = (Set) context.get(PROJECT_SET);
                if (projects == null || projects.isEmpty()
                    || projects.contains(importToProject) == false) {
                    // do nothing, because we do not have the project in the
                    // list of available projects
                } else {
                    // A placeholder maps to exactly one target project, which must already exist;
                    // the project list becomes just that name.
                    Set<String> existsProject = new HashSet<>();
                    existsProject.add(importToProject);
                    updateAttribute(attr, existsProject, "projectname");
                    result = attr;
                }
            }
        }
        return result;
    }

    /**
     * Updates attribute assignation projects
     * @param attr attribute for update
     * @param importSet projects names storage
     * @param attrName attribute name with additionally entered data
     */
    private void updateAttribute(final Attribute attr, final Set importSet, final String attrName) {
        boolean isFirst = true;
        final String separator = ", ";

        final StringBuilder buffer = new StringBuilder();

        // An empty set gives an empty string, so the project value is cleared rather than left
        // unchanged.
        if (importSet.isEmpty() == false) {
            for (Iterator iter = importSet.iterator(); iter.hasNext();) {

                if (isFirst == false) {
                    buffer.append(separator);
                } else {
                    isFirst = false;
                }
                buffer.append((String) iter.next());
            }
        }

        // update an existing attribute
        Attribute updateAttr = BAO.Attribute().getAttributeByNameNoEx(attr, attrName);
        if (updateAttr == null) {
            // forceAttributePath creates the child when it is missing, so the value is always
            // written.
            updateAttr = BAO.Attribute().forceAttributePath(attr, attrName);
        }

        updateAttr.setValue(buffer.toString());
    }

    @Override
    public String toString() {
        return "DsUserFieldAssignmentTransportItem{" +
                "projectsName=" + projectsName +
                ", connectorName=" + connectorName +
                ", path=" + path +
                '}';
    }
}
