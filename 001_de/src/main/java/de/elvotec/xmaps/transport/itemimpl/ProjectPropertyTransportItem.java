/*
 * Carries a project's properties through a transport package, both when it is exported and when it
 * is imported. On export, fromDialogData reads the user's choices and the live project's
 * repository parameters, flattens the replicated projectProperty subtree, and getMetadata writes
 * it all out. On import, fromMetadata rebuilds the same fields and lets the stored extra data win
 * over the local project. importObject then asks the XPROJECT iolet to create or force the target
 * project and, if that worked and the item is not extern, runs the XIMP ImportDump request.
 * Entries in the context's project map can replace the target name and repository values just
 * before creation.
 */
package de.elvotec.xmaps.transport.itemimpl;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.MaintenanceSessionPoolHelper;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * Transport package item for the project properties.<br>
 */
@RevisionInfo(revision = "$Revision: 68321 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProjectPropertyTransportItem extends AbstractTransportItem {

	//~ Static fields/initializers ---------------------------------------------

	private static final long serialVersionUID = -4164994388019049336L;
	/**
	 * Unexpected exceptions from project creation and from the dump import are logged here at info
	 * level, not rethrown.
	 */
	private static final Logger transport_packagesLogger        = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);
	public static final String  TYPE_NAME                       = "project_property";

	//~ Instance fields --------------------------------------------------------

	private final TransportItemDialogHelper dialogHelper;
	/**
	 * Source project ID. It names the child to extract in setProjectPropertyToExport, is matched
	 * against ProjectDBProperties.getProjectName, and forms the last part of the dump import
	 * directory.
	 */
	private String projectId;
	/**
	 * Set only by updateProjectDBProp. When non-null, it replaces projectId as the project that is
	 * created and imported into.
	 */
	private String newProjectName;
	/**
	 * Value of the "loose_ends" user attribute. setExternConfiguration turns the value
	 * "interactiveDialog" into an empty string.
	 */
	private String looseends;
	/**
	 * Sent to ImportDump unchanged as projectElementsImportMode.
	 */
	private String	importModeOfProjectProp;
	
	/**
	 * Repository settings below are filled from the live project or from exported extra data.
	 * getMetadata and forceProject pass on only the non-null ones.
	 */
	private String lsrepository;
	private String lsrepository_type;
	private String lsdbinstance;
	
	/**
	 * True unless the stored value counts as negative for StringUtils.isNegative. Unlike the
	 * string fields, it is always written and always sent.
	 */
	private boolean lsarchiveactive;
	private String lsarchiverepository;
	private String lsarchiverepository_type;
	private String lsdbarchiveinstance;
	private String unique_names;
	/**
	 * Flattened copy of the project's property attributes, built by setProjectPropertyToExport. It
	 * stays null when the dialog data has no matching project child with content.
	 */
	private Attribute propertyAttr;
	/**
	 * Base directory for the dump import. importObject appends a separator and projectId to it.
	 */
	private String importPath;

	public ProjectPropertyTransportItem() {
		super();
		setResourceKey("trp-prjprop");
		dialogHelper = new ProjectPropertyTransportItemDialogHelper();
	}

	@Override
	public void fromDialogData(final Attribute dialogData) {
	    // Values of the projectProperty child are removed before the base class reads the dialog
	    // data. The subtree itself is still read further down.
	    removeProjectPropertyValue(dialogData);
		super.fromDialogData(dialogData);
		looseends = TransportPackageHelper.getUserAttributeValue(dialogData, "loose_ends");
		importModeOfProjectProp = TransportPackageHelper.getUserAttributeValue(dialogData, "importModeOfProjectProperty");
		// projectId must be read before setProjectPropertyToExport, because that method looks up a
		// child attribute named after it.
		projectId = TransportPackageHelper.getUserAttributeValue(dialogData, "project");
		setProjectPropertyToExport(BAO.Attribute().getChildByNameNoEx(dialogData, "projectProperty"));
		// A pooled iolet session is held during the project lookup and is always returned in the
		// finally block, even if the lookup throws.
		final MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
		final IoletSession session = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
		try {
			Project project = ProjectPropertyUtils.getProject(projectId);
			// If no project is found, the parameter fields keep their earlier values. The
			// repository types are still looked up below.
			if (project != null) {
				lsrepository = project.getParameterHandler().getParameter("lsrepository");
				lsdbinstance = project.getParameterHandler().getParameter("lsdbinstance");
				lsarchiveactive = !StringUtils.isNegative(project.getParameterHandler().getParameter("lsarchiveactive"));
				lsarchiverepository = project.getParameterHandler().getParameter("lsarchiverepository");
				lsdbarchiveinstance = project.getParameterHandler().getParameter("lsdbarchiveinstance");
				unique_names = project.getParameterHandler().getParameter("unique_names");
			}
			// The boolean chooses the repository kind: false for the project repository, true for
			// the archive repository.
			lsrepository_type = ProjectPropertyUtils.getProjectRepositoryType(projectId, false);
			lsarchiverepository_type = ProjectPropertyUtils.getProjectRepositoryType(projectId, true);
		} finally {
			sessionPoolHelper.returnIoletSession(session);
		}
	}
	
	@Override
	public void setExternConfiguration() {
		if( "interactiveDialog".equals(looseends) ) {
			looseends = "";
		}
	}

	/**
	 * Replicates the projectProperty attribute, detaches the copy and clears its value, then
	 * gathers the grandchildren under the child named projectId into a new projectProperty
	 * attribute. Example: projectProperty/prjA/groupX/{p1,p2} plus an empty groupY gives
	 * projectProperty/{p1,p2}. Children without children of their own are skipped.
	 */
	private void setProjectPropertyToExport(final Attribute dialogData) {
		if ( dialogData != null ) {
		    final Attribute replPrepareAttr = DBReplicationVisitor.defaultReplicate(dialogData);
		    if ( replPrepareAttr != null ) {
		        replPrepareAttr.setParent(null);
		        replPrepareAttr.setValue( "" );
		        final Attribute projectAttr = BAO.Attribute().getAttributeByNameNoEx(replPrepareAttr,projectId);
	            if (projectAttr!=null && !projectAttr.childsIsEmpty()) {
	                propertyAttr = BAO.Attribute().newAttribute("projectProperty");
	                for (final Iterator<Attribute> iter = projectAttr.childsIterator(); iter.hasNext(); ) {
	                    final Attribute child = iter.next();
	                    if (!child.childsIsEmpty()) {
	                        // The grandchildren are collected into a separate list first, so the
	                        // iteration over the child has finished before any append runs.
	                        final List<Attribute> toCopy = new ArrayList<>();
	                        CollectionUtils.addAll( toCopy, child.childsIterator() );
	                        for ( Attribute childCpy : toCopy ) {
	                            BAO.Attribute().appendChild( propertyAttr, childCpy );
	                        }
	                    }
	                }
	            }
		    }
		}
	}

	protected String getProjectId() {
		return projectId;
	}

	public void setProjectId( String prj ) {
	    projectId = prj;
	}

	protected Attribute getProjectProperty() {
	    return propertyAttr;
	}
	

	@Override
	public void fromMetadata(final Attribute metadataAttr) {
		// fromDialogData runs first and loads the local project's parameters. The extra-data block
		// then overwrites them, so exported values take precedence whenever extra data exists.
		final Attribute dialogData = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");
		this.fromDialogData(dialogData);
		
		final Attribute extAttr = getExtraDataAttribute(metadataAttr);
		if (extAttr != null) {
			lsrepository = BAO.Attribute().getChildValueNoEx(extAttr, "lsrepository");
			lsdbinstance = BAO.Attribute().getChildValueNoEx(extAttr, "lsdbinstance");
			lsarchiveactive = !StringUtils.isNegative(BAO.Attribute().getChildValueNoEx(extAttr, "lsarchiveactive"));
			lsarchiverepository = BAO.Attribute().getChildValueNoEx(extAttr, "lsarchiverepository");
			lsdbarchiveinstance = BAO.Attribute().getChildValueNoEx(extAttr, "lsdbarchiveinstance");
			unique_names = BAO.Attribute().getChildValueNoEx(extAttr, "unique_names");
			
			lsrepository_type = BAO.Attribute().getChildValueNoEx(extAttr, "lsrepository_type");
			lsarchiverepository_type = BAO.Attribute().getChildValueNoEx(extAttr, "lsarchiverepository_type");
		}
	}

	@Override
	public TransportItemDialogHelper getDialogHelper() {
		return dialogHelper;
	}

	@Override
	public String getTypeName() {
		return TYPE_NAME;
	}

	@Override
	public TransportItemImportResult importObject(final Session session, final Object importObject, final TransportItemContext context) {
		TransportItemImportResult result = null;
		// ---------- import project properties in existing project ----------
		final String msg = this.forceProject(session, context);
		// The dump import runs only when forceProject returned no error message and this is not an
		// extern item.
		if (msg == null && !isExternItem()) {
	        final InputHandler inputHandler = context.getInputHandler();
	        // The package's input handler is stored in the session under this key before the XIMP
	        // request is handled.
	        session.putValue("ximp_zip_input_handler", inputHandler);

	        final String baseDir = inputHandler.getName();
	        // Example: importPath "trp" and projectId "prjA" give "trp", then the neutral
	        // separator, then "prjA". The source ID is used even when the target project has been
	        // renamed.
	        final String importDir = importPath + BasicPFS.NEUTRAL_FILE_SEPARATOR + projectId;

	        final IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XIMP
					, "ImportDump", null);

	        // Target name: newProjectName if it is set, otherwise projectId.
	        request.setParameter("prjid", getProjectToImport());
	        request.setParameter("source", baseDir);
	        request.setParameter("transport_path", importDir);
	        request.setParameter("projectProperty", "true");
	        request.setParameter("projectSettings", Boolean.TRUE);
	        request.setParameter("reports", Boolean.FALSE);
	        request.setParameter("doNotFlushReportToDatabase", "true");
	        request.setParameter("projectElementsImportMode", importModeOfProjectProp);
			try {
				session.handleRequest(request);
	        }
	        catch(Exception x) {
	            final String processInfoKey = context.getProcessInfoKey();
	            updateProcessInfoReport(session, processInfoKey, "Project import - FAILED");
	            transport_packagesLogger.info( "Unexpected exception while importing a project property, project={}", x, projectId );
	        }
	    }
		// The item is marked finished only when project creation succeeded. Otherwise the
		// localized msgErrorCreateProject text, with {project} set to projectId, becomes the
		// progress detail.
		if( msg == null ) {
			setFinished(true);
		} else {
			final String processInfoKey = context.getProcessInfoKey();
			final ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
			final CisResourceBundle rsrc = session.getResourceBundle();
			final StringTool msgStr = new StringTool(rsrc.get("msgErrorCreateProject"));
			msgStr.replace("{project}", projectId);
		    final String msg1 = msgStr.toString();
		    processInfo.setProgressDetail(msg1);
		}
		return result;
	}

	@Override
	public Attribute getMetadata() {
		// Writes the fields that fromMetadata reads back. dialogData holds project, loose_ends,
		// importModeOfProjectProperty and, if present, projectProperty. The extra data holds the
		// repository settings, leaving out null values except lsarchiveactive.
		final Attribute result = super.getMetadata();
		final Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");
		BAO.Attribute().appendChild(result, dialogDataAttr);
		BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("project", projectId));
		BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("loose_ends", looseends));
		BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("importModeOfProjectProperty", importModeOfProjectProp));
		if ( propertyAttr != null ) {
		    BAO.Attribute().appendChild(dialogDataAttr, propertyAttr);
		}
		final Attribute extraData = getExtraDataAttribute(result);
		if (lsrepository != null) {
			BAO.Attribute().appendChild(extraData, BAO.Attribute().newAttribute("lsrepository", lsrepository));
		}
		if (lsdbinstance != null) {
			BAO.Attribute().appendChild(extraData, BAO.Attribute().newAttribute("lsdbinstance", lsdbinstance));
		}
		BAO.Attribute().appendChild(extraData, BAO.Attribute().newAttribute("lsarchiveactive", Boolean.toString(lsarchiveactive)));
		if (lsarchiverepository != null) {
			BAO.Attribute().appendChild(extraData, BAO.Attribute().newAttribute("lsarchiverepository", lsarchiverepository));
		}
		if (lsdbarchiveinstance != null) {
			BAO.Attribute().appendChild(extraData, BAO.Attribute().newAttribute("lsdbarchiveinstance", lsdbarchiveinstance));
		}
		if (unique_names != null) {
			BAO.Attribute().appendChild(extraData, BAO.Attribute().newAttribute("unique_names", unique_names));
		}
		if (lsrepository_type != null) {
			BAO.Attribute().appendChild(extraData, BAO.Attribute().newAttribute("lsrepository_type", lsrepository_type));
		}
		if (lsarchiverepository_type != null) {
			BAO.Attribute().appendChild(extraData, BAO.Attribute().newAttribute("lsarchiverepository_type", lsarchiverepository_type));
		}
		return result;
	}
	
    public void setImportPath( String impPath ) {
        importPath = impPath;
    }

	/**
	 * Applies context overrides, then sends CreateImportProject for the target project with every
	 * non-null repository setting. Returns null on success or on a WARNING_unique message, and
	 * otherwise returns the error text that importObject uses to decide whether to go on.
	 */
	private String forceProject(final Session session, final TransportItemContext context) {
		String msg = null;
	    updateProjectDBProp(context);
		final String importProject = getProjectToImport();
    	final String processInfoKey = context.getProcessInfoKey();
		final IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XPROJECT
				, "CreateImportProject", importProject);
		request.setParameter( "cps.process.key", processInfoKey );
        if (lsrepository != null) {
        	request.setParameter("lsrepository", lsrepository);
		}
		if (lsrepository_type != null) {
			request.setParameter("lsrepository_type", lsrepository_type);
		}
		if (lsdbinstance != null) {
			request.setParameter("lsdbinstance", lsdbinstance);
		}
		if (lsarchiverepository != null) {
			request.setParameter("lsarchiverepository", lsarchiverepository);
		}
		request.setParameter("lsarchiveactive", lsarchiveactive);
		if (lsarchiverepository_type != null) {
			request.setParameter("lsarchiverepository_type", lsarchiverepository_type);
		}
		if (lsdbarchiveinstance != null) {
			request.setParameter("lsdbarchiveinstance", lsdbarchiveinstance);
		}
		if (unique_names != null) {
			request.setParameter("unique_names", unique_names);
		}
		try {
			final IoletResponse resp = session.handleRequest(request);
			if (IoletUtils.isMessage(resp)) {
				Message message = (Message) resp.getValue();
				// A uniqueness warning is only added to the process report and does not stop the
				// import.
				if ("WARNING_unique".equals(message.getCode())) {
					updateProcessInfoReport(session, processInfoKey, message.getText());
				} else {
					msg = message.getText();
					updateProcessInfoReport(session, processInfoKey, "Project import - FAILED \n" + msg);
				}
			}
		} catch (Exception e) {
			// An exception during creation becomes a failure message, so importObject skips the
			// dump import.
			msg = "Project import - FAILED project '" + importProject + "'";
			updateProcessInfoReport(session, processInfoKey, msg);
			transport_packagesLogger.info("Unexpected exception while creating project, project={}", e, importProject );
		}
		return msg;
	}
	
	/**
	 * Replaces the target name and four repository settings with values from the matching
	 * ProjectDBProperties entry. Repository types and lsarchiveactive are never overridden.
	 */
	private void updateProjectDBProp(TransportItemContext context ) {
	    ProjectDBProperties dbProp = getProjectDBProperties(context);
	    if ( dbProp != null ) {
	        // The entry's getProjectToImport falls back to its project name, which equals
	        // projectId after the match. So newProjectName becomes at least projectId whenever an
	        // entry is found.
	        newProjectName = updateParameter( newProjectName, dbProp.getProjectToImport() );
	        lsrepository = updateParameter( lsrepository, dbProp.getPrjRepository() );
	        lsdbinstance = updateParameter( lsdbinstance, dbProp.getPrjInstance() );
	        lsarchiverepository = updateParameter( lsarchiverepository, dbProp.getArchvRepository() );
	        lsdbarchiveinstance = updateParameter( lsdbarchiveinstance, dbProp.getArchvInstance() );
	    }
	}
	
	/**
	 * Scans the context map and returns the first entry whose project name equals projectId,
	 * ignoring the map keys. Returns null if the map is absent or no entry matches.
	 */
	private ProjectDBProperties getProjectDBProperties( TransportItemContext context ) {
	    ProjectDBProperties dbProp = null;
        @SuppressWarnings("unchecked")
        final Map<String, ProjectDBProperties> projectMap = (Map<String, ProjectDBProperties>) context.get("rde.trpackage.mapProjectProp");
        if ( projectMap != null ) {
            for ( Iterator<Map.Entry<String, ProjectDBProperties>> iterator = projectMap.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, ProjectDBProperties> entry = iterator.next();
                ProjectDBProperties projectDBProperties = entry.getValue();
                if ( projectId.equals(projectDBProperties.getProjectName()) ) {
                    dbProp = projectDBProperties;
                    break;
                }
            }
        }
        return dbProp;
	}
	
	/**
	 * Keeps param unless value is non-empty. Example: ("repo1", "") gives "repo1", and ("repo1",
	 * "repo2") gives "repo2".
	 */
	private String updateParameter( String param, String value ) {
	    String result = param;
        if ( !BasicStringTool.isEmptyString(value) ) {
            result = value;
        }
        return result;
	}
	/**
	 * Does nothing when dialogData or its projectProperty child is missing.
	 */
	private void removeProjectPropertyValue( Attribute dialogData ) {
	    if ( dialogData != null ) {
	        final Attribute propAttr = BAO.Attribute().getAttributeByNameNoEx(dialogData, "projectProperty");
	        if ( propAttr != null ) {
	            propAttr.removeAllValues();
	        }
	    }
	}
    
    private String getProjectToImport() {
        return newProjectName != null ? newProjectName : projectId;
    }

	@Override
	public String toString() {
		return "ProjectPropertyTransportItem{" +
				"projectId=" + projectId +
				", newProjectName=" + newProjectName +
				'}';
	}
}
