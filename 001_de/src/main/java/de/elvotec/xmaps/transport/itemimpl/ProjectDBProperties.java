package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.xmaps.project.CommonProjectConstants;

/**
 * Needed for a transport package with project properties
 */
@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProjectDBProperties implements CommonProjectConstants {

	//~ Instance fields --------------------------------------------------------

	private String projectName;
	private String newProjectName;
	
	private String lsrepository;
	private String lsrepository_type;
	private String lsdbinstance;
	
	private boolean lsarchiveactive;
	private String  lsarchiverepository;
	private String	lsarchiverepository_type;
	private String  lsdbarchiveinstance;
	private String unique_names;
	
	private boolean importArchive;
	private boolean createProject;
	private boolean createArchive;
	
	private String importType;
	private String msgKey;
	
	private String placeHolder;
	private String placeHolderType;
	
  //~ Constructors -----------------------------------------------------------

	/**
	 * Create a ProjectDBProperties instance from a (Loose End) Attribute
	 * @param attr   the (Loose End) Attribute
	 */
	public ProjectDBProperties(Attribute attr) {
		createParameter(attr);
	}
	
	/**
	 * Create a ProjectDBProperties instance
	 * @param prjID   the Project ID
	 */
	public ProjectDBProperties(String prjID) {
		// Only the project name is set. Every other field stays null or false until a setter or
		// setParameter fills it.
		projectName = prjID;
	}
	
	public ProjectDBProperties(String prjID, String aLsrepository, String aLsrepository_type, String aLsInstance, boolean aArchvActive
			, String aArchvRepository, String aArchvRepository_type, String aArchvInstance, boolean aImportArchive) {
		projectName = prjID;
		lsrepository = aLsrepository;
		lsrepository_type = aLsrepository_type;
		lsdbinstance = aLsInstance;
		lsarchiveactive = aArchvActive;
		lsarchiverepository = aArchvRepository;
		lsarchiverepository_type = aArchvRepository_type;
		lsdbarchiveinstance = aArchvInstance;
		importArchive = aImportArchive;
	}

	/**
	 * Create a ProjectDBProperties instance
	 */
	public ProjectDBProperties() {
		// Empty strings rather than null, so callers comparing these values do not hit a null
		// here. unique_names, newProjectName and the place holders still stay null.
		projectName = "";
		lsrepository = "";
		lsrepository_type = "";
		lsdbinstance = "";
		
		lsarchiveactive = false;
		lsarchiverepository = "";
		lsarchiverepository_type = "";
		lsdbarchiveinstance = "";
		
		importArchive = false;
	}

  //~ Methods ----------------------------------------------------------------

	/**
	 * Set the project repository
	 */
	public void setPrjRepository(String aLsrepository) {
		lsrepository = aLsrepository;
	}
	
	/**
	 * Set the project repository type
	 */
	public void setPrjRepositoryType(String aLsrepository_type) {
		lsrepository_type = aLsrepository_type;
	}

	
	/**
	 * Set the instance of the project repository
	 */
	public void setPrjInstance(String aLsInstance) {
		lsdbinstance = aLsInstance;
	}
	
	
	/**
	 * Set flag if the archive is active
	 */
	public void setArchiveActive(boolean lsarchiveactive) {
		this.lsarchiveactive = lsarchiveactive;
	}
	
	/**
	 * Set the archive repository
	 */
	public void setArchvRepository(String aArchvRepository) {
		lsarchiverepository = aArchvRepository;
	}
	
	/**
	 * Set the archive repository type
	 */
	public void setArchvRepository_Type(String aArchvRepository_type) {
		lsarchiverepository_type = aArchvRepository_type;
	}
	

	/**
	 * Set the instance of the archive repository
	 */
	public void setArchvInstance(String aArchvInstance) {
		lsdbarchiveinstance = aArchvInstance;
	}
	
	/**
	 * Set the flag to create a new project
	 */
	public void setCreateProject(boolean aCreateProject) {
		createProject = aCreateProject;
	}
	
	/**
	 * Set the flag to create a new archive repository to the project
	 */
	public void setCreateArchive(boolean aCreateArchive) {
		createArchive = aCreateArchive;
	}
	
	/**
	 * Set the import type
	 */
	public void setImportType(String impType) {
		importType = impType;
	}
	
	/**
	 * Set the resource key for the import type
	 */
	public void setMessageKey(String aMsgKey) {
		msgKey = aMsgKey;
	}

	/**
	 * Returns the name of the project, which is read from the Loose End attrribute
	 */
	public String getProjectName() {
		return projectName;
	}
	
	/**
	 * Set the name of the project
	 */
	public void setProjectName(String value) {
		projectName = value;
	}
	
	
	/**
	 * Sets the name of the new project, which will be imported
	 */
	public void setNewProject( String value ) {
	    newProjectName = value;
	}
	
	/**
	 * Returns the name of the new project, which will be imported
	 */
	public String getNewProjectName() {
	    return newProjectName;
	}


	/**
	 * Returns the project repository
	 */
	public String getPrjRepository() {
		return lsrepository;
	}
	
	/**
	 * Returns the project repository type
	 */
	public String getPrjRepositoryType() {
		return lsrepository_type;
	}

	/**
	 * Retuns the instance of the project repository
	 */
	public String getPrjInstance() {
		return lsdbinstance;
	}
	
	/**
	 * Returns flag if the archive is active
	 */
	public boolean isArchvActive() {
		return lsarchiveactive;
	}
	
	/**
	 * Returns the archive repository
	 */
	public String getArchvRepository() {
		return lsarchiverepository;
	}
	
	/**
	 * Returns the type of the archive repository
	 */
	public String getArchvRepository_Type() {
		return lsarchiverepository_type;
	}
	

	/**
	 * Returns the instance of the archive repository
	 */
	public String getArchvInstance() {
		return lsdbarchiveinstance;
	}
	

	/**
	 * Returns the unique names
	 */
	public String getUniqueNames() {
		return unique_names;
	}
	
	/**
	 * Returns the flag to create a new project
	 */
	public boolean isCreateProject() {
		return createProject;
	}
	
	/**
	 * Returns the flag to create a new archive repository to the project
	 */
	public boolean isCreateArchive() {
		return createArchive;
	}


	/**
	 * Returns the flag for the import of an existing archive repository
	 */
	public boolean importArchive() {
		return importArchive;
	}
	
	/**
	 * Returns the import type
	 */
	public String getImportType() {
		return importType;
	}
	
	/**
	 * Returns the resource key for the message text
	 */
	public String getMessageKey() {
		return msgKey;
	}
	
	/**
	 * Read the parameter for the project repository from the (Loose End-) Attribute
	 */
	private void createParameter(Attribute attr) {
		// A null attribute, or one with no dialogData, gives an instance whose fields are all null
		// or false.
		if (attr != null) {
			importType = attr.getName();
			final Attribute dialogDataAttr = BAO.Attribute().getAttributeByNameNoEx(attr, "dialogData");
			if (dialogDataAttr != null) {
				projectName = BAO.Attribute().getChildValueNoEx(dialogDataAttr, "project");
				// The loose ends, archive flag and ext values are read only when dialogData names
				// a project. Otherwise every field keeps its Java default.
				if (projectName != null) {
					final String value = BAO.Attribute().getChildValueNoEx(dialogDataAttr, "loose_ends");
					// The place holder comes from the "loose_ends" child, which may be null.
					placeHolder = ProjectPropertyTransportItemDialogHelper.getPlaceHolder(value);
					importArchive = BasicStringTool.isPositive(BAO.Attribute().getChildValueNoEx(dialogDataAttr, "exportProjectArchive"));
					final Attribute extAttr = BAO.Attribute().getAttributeByNameNoEx(attr, "ext");
					if (extAttr !=  null) {
						lsrepository = BAO.Attribute().getChildValueNoEx(extAttr, "lsrepository");
						lsrepository_type = BAO.Attribute().getChildValueNoEx(extAttr, "lsrepository_type");
						lsdbinstance = BAO.Attribute().getChildValueNoEx(extAttr, "lsdbinstance");
						// Uses !isNegative, so a missing or unrecognised value leaves the archive
						// active. Only an explicit negative value turns it off.
						lsarchiveactive = !StringUtils.isNegative(BAO.Attribute().getChildValueNoEx(extAttr, "lsarchiveactive"));
						lsarchiverepository = BAO.Attribute().getChildValueNoEx(extAttr, "lsarchiverepository");
						lsarchiverepository_type = BAO.Attribute().getChildValueNoEx(extAttr, "lsarchiverepository_type");
						lsdbarchiveinstance = BAO.Attribute().getChildValueNoEx(extAttr, "lsdbarchiveinstance");
						unique_names = BAO.Attribute().getChildValueNoEx(extAttr, "unique_names");
					}
				}
			}
		}
	}

	/**
	 * Applies one named parameter from the dialog. Names that are not listed are ignored, and
	 * lsrepository_type and lsarchiverepository_type cannot be changed here.
	 */
	public void setParameter(String paramName, String value) {
	    if( "new_project".equals(paramName) ) {
           // An empty or null new name is ignored, so any earlier newProjectName stays in place.
           if ( !BasicStringTool.isEmptyString(value)) {
               value = StringUtils.toLowerCase(value);
               // The name is lower-cased before it is compared, so "MyPrj" against a project
               // "myprj" leaves newProjectName unchanged. projectName must already be set, or this
               // throws.
               if( !projectName.equals(value) ) {
                   newProjectName = value;
               }
           }
	    }
	    else if( "lsrepository".equals(paramName) ) {
            lsrepository = value;
        }
	    else if( "lsdbinstance".equals(paramName) ) {
            lsdbinstance = value;
        }
	    else if( "lsarchiveactive".equals(paramName) ) {
            // Unlike the attribute path, this uses isPositive, so a missing or unrecognised value
            // turns the archive off.
            lsarchiveactive = StringUtils.isPositive(value);
        }
	    else if( "lsarchiverepository".equals(paramName) ) {
            lsarchiverepository = value;
        }
	    else if( "lsdbarchiveinstance".equals(paramName) ) {
            lsdbarchiveinstance = value;
        }
	    else if( "project".equals(paramName) ) {
            projectName = value;
        }
	}

    /**
     * Set the place holder
     * @param plc  the place holer
     */
	public void setPlaceHolder(String plc) {
		placeHolder = plc;
	}
    /**
     * get the place holder
  	 */
	public String getPlaceHolder() {
		return placeHolder;
	}

	/**
	 * Get the place holder type
	 */
	public String getPlaceHolderType() {
		return placeHolderType;
	}

	/**
	 * Set the place holder type
	 */
	public void setPlaceHolderType(String type) {
		placeHolderType = type;
	}
    /**
     * Returns the name of the project, which will be created for import
     */
	public String getProjectToImport() {
		 // newProjectName wins whenever it is set, otherwise the original project name is used.
		 return newProjectName != null ? newProjectName : projectName;
	}
}
