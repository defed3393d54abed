/*
 * Imports one search-engine attribute assignment into the standard attribute declaration and
 * exports its settings. The settings come from dialog data, or from the "dialogData" child of
 * exported metadata, and getMetadata writes them back under the same child names. On import,
 * importObject caches the local project names and indexing connector names in the shared context,
 * loads the search-engine rule tree and checks it for a matching assignment. It then passes the
 * imported attribute through the project filter and then the indexing filter. A null from either
 * filter means nothing is saved; otherwise the entry is written, reported and announced to the
 * cluster.
 */
package de.elvotec.xmaps.transport.itemimpl;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.DeclarationAction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclaration;
import de.elvotec.dbaccess.manager.AttributeDeclarationManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserManager;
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
 * Transport item for search engine attribute transportation<br>
 *
 */
@RevisionInfo(revision = "$Revision: 68321 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchEnginesAttrTransportItem extends AbstractTransportItem implements SearchEnginesAttrTransportItemConstants
{
	private static final long    serialVersionUID	= 7978891254451869115L;
	/** Logger for the transport_packages type. */
	private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

	/** TransportItem type name */
	public static final String TYPE_NAME = "searchengineattr";

	/**
	 * Both come from the dialog; connectorName is the only setting that toString shows.
	 */
	private String projectsName;
	private String connectorName;

	// attribute assignment
	private String path;
	private String stringValue;
	/**
	 * When true, an import that finds a matching assignment leaves the existing entry untouched.
	 */
	private boolean notImportIfExists;
	/**
	 * Either one of the OPT_ project options or a key that updateForProjectsAssignment resolves
	 * through the "rde.trpackage.mapPlaceHolder" map in the context.
	 */
	private String project_behaviour;
	/**
	 * One of the indexing options or OPT_DO_NOT_IMPORT_ENG_ATTR; any other value makes
	 * updateForIndexingAssignment return null, so the item is not saved.
	 */
	private String indexing_behaviour;
	/**
	 * Built from dialog data in fromDialogData and replaced from the imported attribute in
	 * importObject; it supplies the match test and the imported project and indexing sets.
	 */
	private AttributeAssignment attrAssign;
	
	/** Context parameters. */
	/** The projects existing in current system. */
	private static final String PROJECT_SET = "project_set";
	/**
	 * Context key for the local indexing connector names; it is left unset when getIndexingSet
	 * returns null.
	 */
	private static final String INDEXING_SET = "indexing_set";

	/**
	 * Shared helper that formats the report line written after each save.
	 */
	private static final SearchEnginesAttrTransportPackageHelper packageHelper = SearchEnginesAttrTransportPackageHelper.getInstance();
	
	/**
	 * Constructor
	 */
	public SearchEnginesAttrTransportItem()
	{
		super();
		// Stays false until importObject has run; importObject then sets it to true whether or not
		// anything was saved.
		setFinished(false);
		setResourceKey("lblAttrAssign");
	}

	/**
	 * @see de.elvotec.xmaps.transport.AbstractTransportItem#getTypeName()
	 */
	public String getTypeName() {

        return TYPE_NAME;
    }

    /**
	 * The type name is fixed, so this setter ignores its argument.
	 */
	public void setTypeName(String typeName)
    {
    	// Do nothing
	}

	/**
	 * Read the item settings from the dialog data.
	 * @param dialogData the dialog data
	 */
	public void fromDialogData(Attribute dialogData)
	{
		super.fromDialogData(dialogData);

		// ASSIGNMENT_PARAMETER names the project, path, field name and connector children that the
		// assignment reads.
		this.attrAssign = new AttributeAssignment(dialogData, ASSIGNMENT_PARAMETER);
		this.projectsName = BAO.Attribute().getChildValueNoEx(dialogData, ATTR_ASSIGN_PROJECT);
		this.connectorName = BAO.Attribute().getChildValueNoEx(dialogData, ATTR_ASSIGN_CONNECTOR);
		this.path = BAO.Attribute().getChildValueNoEx(dialogData, ATTR_ASSIGN_PATH);
		this.stringValue = BAO.Attribute().getChildValueNoEx(dialogData, ATTR_ASSIGN_FIELD_NAME);
		// The checkbox text is interpreted by BasicStringTool.isPositive; getMetadata writes it
		// back as "true" or "false".
		this.notImportIfExists = BasicStringTool.isPositive(BAO.Attribute().getChildValueNoEx(dialogData, SearchEnginesAttrTransportItemConstants.NOT_IMPORT_IF_EXISTS));
		this.project_behaviour = BAO.Attribute().getChildValueNoEx(dialogData, SearchEnginesAttrTransportItemConstants.SEARCH_ENG_PROJECT_ASSIGN);
		this.indexing_behaviour = BAO.Attribute().getChildValueNoEx(dialogData, SearchEnginesAttrTransportItemConstants.SEARCH_ENG_INDEXING_ASSIGN);		
	}

	public void fromMetadata(Attribute exportedContentDeclaration) {
		Attribute dialogData = BAO.Attribute().getChildByNameNoEx(exportedContentDeclaration, "dialogData");
		this.fromDialogData(dialogData);
	}

	/**
	 * @see de.elvotec.xmaps.transport.AbstractTransportItem#getMetadata()
	 */
	public Attribute getMetadata()
	{
		Attribute result = super.getMetadata();
		
		// The child is named "dialogData" so that fromMetadata can find it again and feed it to
		// fromDialogData.
		Attribute dialogData = BAO.Attribute().newAttribute("dialogData");
		BAO.Attribute().appendChild(result, dialogData);

		BAO.Attribute().appendChild(dialogData, BAO.Attribute().newAttribute(ATTR_ASSIGN_PROJECT, projectsName));
		BAO.Attribute().appendChild(dialogData, BAO.Attribute().newAttribute(ATTR_ASSIGN_CONNECTOR, connectorName));
		BAO.Attribute().appendChild(dialogData, BAO.Attribute().newAttribute(ATTR_ASSIGN_PATH, path));
		BAO.Attribute().appendChild(dialogData, BAO.Attribute().newAttribute(ATTR_ASSIGN_FIELD_NAME, stringValue));
		BAO.Attribute().appendChild(dialogData, BAO.Attribute().newAttribute(SearchEnginesAttrTransportItemConstants.NOT_IMPORT_IF_EXISTS, Boolean.toString(notImportIfExists)));
		BAO.Attribute().appendChild(dialogData, BAO.Attribute().newAttribute(SearchEnginesAttrTransportItemConstants.SEARCH_ENG_PROJECT_ASSIGN, project_behaviour));
		BAO.Attribute().appendChild(dialogData, BAO.Attribute().newAttribute(SearchEnginesAttrTransportItemConstants.SEARCH_ENG_INDEXING_ASSIGN, indexing_behaviour));
		
		return result;
	}

	/**
	 * Return the {@link #attrAssign}
	 * @return {@link #attrAssign}
	 */
	public AttributeAssignment getAttributeAssignment()
	{
		return this.attrAssign;
	}

	/**
	 * @see de.elvotec.xmaps.transport.AbstractTransportItem#getDialogHelper()
	 */
	public TransportItemDialogHelper getDialogHelper() {
		return new SearchEnginesAttrTransportItemDialogHelper();
	}

	/**
	 * @see de.elvotec.xmaps.transport.AbstractTransportItem#importObject(de.elvotec.idea.bb.base.Session, java.lang.Object, de.elvotec.xmaps.transport.TransportItemContext)
	 */
	public TransportItemImportResult importObject(Session session, Object importObject, TransportItemContext context)
	{
		transport_packagesLogger.trace("SearchEnginesAttrTransportItem: Import search engine attribute ");

		// This must run before the filters, because they read PROJECT_SET and INDEXING_SET from
		// the context.
		setInContext(context);
		Attribute attrDeclTreeDB = getAttributeDeclarationTreeFromDB();
		// Matching and the project and indexing sets now come from the imported data, not from the
		// dialog settings.
		attrAssign = new AttributeAssignment((Attribute) importObject);
		// The item is written as new when no matching assignment exists; with a match present it
		// is skipped when the not-import-if-exists flag is set, and otherwise replaces the
		// existing entry.
		if (!existsAttrInDB(attrDeclTreeDB))
		{
			// The indexing filter runs only if the project filter kept the attribute.
			Attribute impAttr = updateForProjectsAssignment(context, (Attribute) importObject);
			if (impAttr != null)
			{
				impAttr = updateForIndexingAssignment(context,impAttr);
			}
			if (impAttr != null)
				saveAttributeSearchEngine(session, impAttr, context, null);
		}
		else if (!notImportIfExists)
		{
			// The result is null when several entries match, so an ambiguous match leads to no
			// update at all.
			Attribute attrToUpdate = searchAttributeForUpdate(attrDeclTreeDB);
			if (attrToUpdate != null)
			{
				Attribute impAttr = updateForProjectsAssignment(context, (Attribute) importObject);
				if (impAttr != null)
				{
					impAttr = updateForIndexingAssignment(context,impAttr);
				}
				if (impAttr != null)
					saveAttributeSearchEngine(session, impAttr, context, attrToUpdate);
			}
		}
		setFinished(true);
		return null;
	}

	/**
	 * Returns the search-engine rule subtree of the RDEMASTER standard declaration. It returns
	 * null when the declaration is missing or an exception was logged, and existsAttrInDB treats
	 * that as no match.
	 */
	private Attribute getAttributeDeclarationTreeFromDB()
	{
		Attribute declAttrTree = null;

		final AttributeDeclarationManager manager = ManagerService.getAttributeDeclarationManager();
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER))
		{
			// Read only: unlike saveAttributeSearchEngine, no commitOnCleanup is requested here.
			tha.beginIfFirst();

			final AttributeDeclaration attrDecl = manager.getStandardAttributeDeclaration(DBIdent.RDEMASTER, null);
			if (attrDecl != null)
			{
				declAttrTree = AttributeMappingRulesUtils.getAttributeDeclaration(attrDecl, CommonAttributeRulesConstants.RuleType.SEARCHENGINE);
			}
		}
		catch (Exception ex)
		{
			transport_packagesLogger.warn("Exception throw trying to get Attribute for search engine from DB", ex);
		}

		return declAttrTree;
	}

	/**
	 * Set the behavior as parameters in context for import
	 * @param context Context for import actions
	 */
	private void setInContext(final TransportItemContext context)
	{
		// The check makes both lookups run only once per context; later items reuse the cached
		// sets.
		if (context.get(PROJECT_SET) == null)
		{
			context.put(PROJECT_SET, ProjectPropertyUtils.getProjectNames());
			Set indexingSet = getIndexingSet();
			if (indexingSet != null)
				context.put(INDEXING_SET, indexingSet);
		}
	}
		
	/**
	 * Collects the child names of the "se-indexing-connector-RDEMASTER" tree after replicating it.
	 * It returns null after a database error, for a missing tree or for a tree without children,
	 * and never returns an empty set.
	 */
	private Set<String> getIndexingSet()
	{
		Set<String> indexingSet = null;
		Attribute indexingAttr = null;
		try
		{
			final UserManager manager = ManagerService.getUserManager();
			Attribute attr = manager.getAttributesFromAttributeTree(DBIdent.RDEMASTER, null, "se-indexing-connector-RDEMASTER");
			if (attr != null)
				indexingAttr = DBReplicationVisitor.defaultReplicate(attr);
		}
		catch (DatabaseException e)
		{
			transport_packagesLogger.error("Attribute exception during reading indexing attribute, bindname={}",e,"se-indexing-connector-RDEMASTER");
		}
		if (indexingAttr != null &&  !indexingAttr.childsIsEmpty())
		{
			indexingSet = new HashSet<String>();
			Iterator<Attribute> iter = indexingAttr.childsIterator();
			while (iter.hasNext())
			{
				indexingSet.add(iter.next().getName());
			}
		}		
		return indexingSet;
	}

	/**
	 * Make sure the zip entry prefix is set in the context, then export.
	 * @param session session
	 * @param context The current item context.
	 */
	public void exportItem(Session session, TransportItemContext context, SingletonEnum strategyFactoryId)
	{
		// get/set entry prefix
		String zipEntryPrefix = (String)context.get("rde.trpackage.entryPrefix");
		// The prefix is built from the type name and the current item number only when the context
		// lacks one, and it is then stored for reuse.
		if (zipEntryPrefix == null)
		{
			zipEntryPrefix = TransportPackageImExHelper.getZipEntryPrefix(getTypeName(), context.getCurrentItemNumber());
			context.put("rde.trpackage.entryPrefix", zipEntryPrefix);
		}
		super.exportItem(session, context, strategyFactoryId);
	}

	/**
	 * Writes attrToInsert into the search-engine rules of the standard declaration, creating a
	 * declaration if none exists. For an update it takes the name of attrToUpdate and detaches the
	 * old child with that name; otherwise it generates a GUID name. Errors are logged as warnings
	 * and are not rethrown.
	 */
	private void saveAttributeSearchEngine (Session session, Attribute attrToInsert, TransportItemContext context, Attribute attrToUpdate)
	{
		final AttributeDeclarationManager manager = ManagerService.getAttributeDeclarationManager();
		try
		{
			try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER))
			{
				tha.beginIfFirst();
				// The write is committed when the handler is closed at the end of the try block.
				tha.commitOnCleanup();

				AttributeDeclaration attrDecl = manager.getStandardAttributeDeclaration(DBIdent.RDEMASTER, null);
				if (attrDecl == null)
				{
					attrDecl = BAO.AttributeDeclaration().newAttributeDeclaration("RedDot CIS System Attribute Declarations", true);
				}
				Attribute attribute = AttributeMappingRulesUtils
						.getAttributeDeclaration(attrDecl, CommonAttributeRulesConstants.RuleType.SEARCHENGINE);
				String attrName = null;
				if (attrToUpdate != null)
				{
					attrName = attrToUpdate.getName();
					Attribute attrToDelete = BAO.Attribute().getAttributeByNameNoEx(attribute, attrName);
					if (attrToDelete != null)
					{
						// Detaching the old child keeps a single entry under the reused name once
						// the replacement is added.
						attrToDelete.setParent(null);
					}
				}
				if (attrName == null)
					attrName = GUID.generate("AttributeDeclarationWeblet").toString();
				attrToInsert.setName(attrName);
				attribute.childsAdd(attrToInsert);
				// The tree is converted to save format and stored under the SEARCHENGINE key
				// before the declaration is written back.
				Attribute dataToSave = AttributeMappingRulesUtils.convertToSaveFormat(attribute);
				BAO.AttributeDeclaration().setEntriesByAttribute(attrDecl, dataToSave, CommonAttributeRulesConstants.RuleType.SEARCHENGINE.getKey());
				manager.setStandardAttributeDeclaration(DBIdent.RDEMASTER, tha, attrDecl);
				String reportLine = packageHelper.getSearchEnginesAttrInfoLine(attrToInsert.getName());
				addToReport(session, reportLine, context);
			}
			// This runs after the transaction block has closed and committed, and it is skipped if
			// any step threw.
			ClusterCommunicationUtils.sendStandardActionNotification(new DeclarationAction(null));
		}
		catch (Exception ex)
		{
			transport_packagesLogger.warn("Exception throw trying to save attribute to DB", ex);
		}
	}

	private void addToReport(Session session, String reportLine, TransportItemContext context)
	{
	    final String processInfoKey = context.getProcessInfoKey();
		updateProcessInfoReport(session, processInfoKey, reportLine);
    }

	/**
	 * @param attrDeclTree Declaration tree
	 * @return true if a same assign exists in attribute declaration false otherwise
	 */
	private boolean existsAttrInDB(Attribute attrDeclTree) 
	{
		// A null or childless tree gives false; otherwise the loop stops at the first child that
		// contentDeclExists accepts.
		boolean result = false;
		if ((attrDeclTree != null) && (!attrDeclTree.childsIsEmpty()))
		{
			Iterator iter = attrDeclTree.childsIterator();
			while (iter.hasNext())
			{
				Attribute attr = (Attribute) iter.next();
				if (attrAssign.contentDeclExists(attr))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * @param attrDeclTree Declaration tree
	 * @return the only matching assign in the attribute declaration, or null if there is none or more than one
	 */
	private Attribute searchAttributeForUpdate(Attribute attrDeclTree) 
	{
		// The tree must be non-null; it is, because this is called only after existsAttrInDB
		// returned true. For example, matches on children A and B give null, while a single match
		// on A gives A.
		Attribute attrToUpdate = null;
		Iterator iter = attrDeclTree.childsIterator();
		while (iter.hasNext())
		{
			Attribute attr = (Attribute) iter.next();
			if (attrAssign.contentDeclExists(attr))
			{
				if (attrToUpdate != null)
				{
					attrToUpdate = null;
					break;
				}
				else
					attrToUpdate = attr;
			}
		}
		return attrToUpdate;
	}

	/**
	 * Returns the attribute adjusted to the project behaviour, or null to skip it. Example:
	 * imported {P1,P2} with local {P1,P3} sets projectname to "P1" under only-existing, and gives
	 * null under do-not-import because P2 is missing.
	 */
	private Attribute updateForProjectsAssignment(TransportItemContext context, Attribute attr)
	{
		Attribute result = null;
		if (OPT_NOT_EXISTS_PROJECT_ASSIGN_TOO.equals(project_behaviour))
		{
			result = attr;
		}
		else if (OPT_ONLY_EXISTS_PROJECT_ASSIGN.equals(project_behaviour))
		{
			Set projectsImp = attrAssign.getProjectSet();
			Set projects = (Set) context.get(PROJECT_SET);
			if ((projectsImp != null) && (!projectsImp.isEmpty()) && (projects != null) && (!projects.isEmpty()))
			{
				Set<String> existsProject = new HashSet<String>();
				Iterator iter = projectsImp.iterator();
				while (iter.hasNext())
				{
					String projectImp = (String) iter.next();
					if (projects.contains(projectImp))
					{
						existsProject.add(projectImp);
					}
				}
				if (!existsProject.isEmpty())
				{
					// Only the imported projects that exist locally are kept; if none exist,
					// result stays null and the item is dropped.
					updateAttribute(attr, existsProject, "projectname");
					result = attr;
				}
			}
		}
		else if (OPT_IMPORT_WITHOUT_LIMITATION.equals(project_behaviour))
		{
			// The imported project list is discarded by setting the projectname child to an empty
			// string.
			Attribute projectAttr = BAO.Attribute().getAttributeByNameNoEx(attr, "projectname");
			if (projectAttr != null)
				projectAttr.setValue("");
			result = attr;
		}
		else if (OPT_DO_NOT_IMPORT_ENG_ATTR.equals(project_behaviour))
		{
			Set projectsImp = attrAssign.getProjectSet();
			Set projects = (Set) context.get(PROJECT_SET);
			// If either set is null or empty, result stays null, so the item is not imported.
			if ((projectsImp != null) && (!projectsImp.isEmpty()) && (projects != null) && (!projects.isEmpty()))
			{
				result = attr;
				Iterator iter = projectsImp.iterator();
				while (iter.hasNext())
				{
					String projectImp = (String) iter.next();
					if (!projects.contains(projectImp))
					{
						result = null;
						break;
					}
				}
			}
		}
		else
		{
			@SuppressWarnings("unchecked")
			Map<String, String> plcMap = (Map<String, String>) context.get("rde.trpackage.mapPlaceHolder");
			// Any other behaviour value is treated as a placeholder key; the mapped project name
			// is used only if it exists locally.
			String importToProject = plcMap.get(project_behaviour);
			Set projects = (Set) context.get(PROJECT_SET);
			
			if ((projects != null) && (!projects.isEmpty()) && (importToProject != null) && (projects.contains(importToProject)))
			{
				Set<String> existsProject = new HashSet<String>();
				existsProject.add(importToProject);
				updateAttribute(attr, existsProject, "projectname");
				result = attr;
			}
				
		}
		return result;
	}

	/**
	 * Applies the indexing behaviour to the "application" child and returns null to skip the item.
	 * Only-existing always keeps the item. Do-not-import keeps it when there is no imported
	 * indexing set, or when every imported name exists locally.
	 */
	private Attribute updateForIndexingAssignment(TransportItemContext context, Attribute attr)
	{
		Attribute result = null;
		if (OPT_NOT_EXISTS_INDEXING_ASSIGN_TOO.equals(indexing_behaviour))
		{
			result = attr;
		}
		else if (OPT_ONLY_EXISTS_INDEXING_ASSIGN.equals(indexing_behaviour))
		{
			Set indexingImp = attrAssign.getIndexingSet();
			Set indexing = (Set) context.get(INDEXING_SET);
			if (indexingImp == null)
			{
				indexingImp = new HashSet<String>();
			}
			if (indexing == null)
			{
				indexing = new HashSet<String>();
			}
			Set<String> existsIndexing = new HashSet<String>();

			if ((!indexingImp.isEmpty()) && (!indexing.isEmpty()))
			{
				Iterator iter = indexingImp.iterator();
				while (iter.hasNext())
				{
					String indexImp = (String) iter.next();
					if (indexing.contains(indexImp))
					{
						existsIndexing.add(indexImp);
					}
				}
			}
			// With no overlap, existsIndexing is empty and the application value becomes "", the
			// same as importing without indexing.
			updateAttribute(attr, existsIndexing, "application" );
			result = attr;
		}
		else if (OPT_IMPORT_WITHOUT_INDEXING.equals(indexing_behaviour))
		{
			Attribute projectAttr = BAO.Attribute().getAttributeByNameNoEx(attr, "application");
			if (projectAttr != null)
				projectAttr.setValue("");
			result = attr;
		}
		else if (OPT_DO_NOT_IMPORT_ENG_ATTR.equals(indexing_behaviour))
		{
			Set indexingImp = attrAssign.getIndexingSet();
			if ((indexingImp != null) && (!indexingImp.isEmpty()))
			{
				Set indexing = (Set) context.get(INDEXING_SET);
				// If the local indexing set is missing or empty while imported names exist, result
				// stays null.
				if ((indexing != null) && (!indexing.isEmpty()))
				{
					result = attr;
					Iterator iter = indexingImp.iterator();
					while (iter.hasNext())
					{
						String projectImp = (String) iter.next();
						if (!indexing.contains(projectImp))
						{
							result = null;
							break;
						}
					}
				}
			}
			else
				result = attr;
		}

		return result;
	}

	/**
	 * Set the comma separated values of importSet as value of the child attribute attrName,
	 * creating the child if needed.
	 * @param attr the attribute to update
	 * @param importSet the values to set
	 * @param attrName name of the child attribute
	 */
	private void updateAttribute(Attribute attr, Set importSet, String attrName)
	{
		// Joins importSet with ", " in the set's iteration order and stores the result in the
		// attrName child, creating that child through forceAttributePath if needed. {"a","b"}
		// gives "a, b" or "b, a"; an empty set gives "".
		boolean isFirst = true;
		String separator = ", ";
		StringBuilder buffer = new StringBuilder("");
		if (!importSet.isEmpty())
		{
			Iterator iter = importSet.iterator();
			while (iter.hasNext())
			{
				if (!isFirst)
				{
					buffer.append(separator);
				}
				else
				{
					isFirst = false;
				}
				buffer.append((String) iter.next());
			}
		}
		Attribute updateAttr = BAO.Attribute().getAttributeByNameNoEx(attr, attrName);
		if (updateAttr == null)
		{
			updateAttr = BAO.Attribute().forceAttributePath(attr, attrName);
		}
		updateAttr.setValue(buffer.toString());
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Only the connector name identifies the item in this text.
		return "search engine connector:" + connectorName;
	}
}
