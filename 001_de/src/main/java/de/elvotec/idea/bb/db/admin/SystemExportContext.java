package de.elvotec.idea.bb.db.admin;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.util.BasicStringTool;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * System export context is used to hold parameters for a system export job.
 * 
 */
@RevisionInfo(
	revision = "$Revision: 61735 $",
	name = "$Name: 16.0.0.687_201612052302 $"
)
public class SystemExportContext implements Serializable{	
	/**
	 * Instances are serialized, so field changes must stay compatible with this UID.
	 */
	private static final long serialVersionUID = -8362992830335401065L;

	/** set of attribute col names which should be exported */ 
	private Set<String> toExport = new HashSet<String>();
	
	/** database to export from */
	private String database;
	
	/** name of Attribute with export def. data */	
	private String exportDefinitionName = "";

	/** description of Attribute with export def. data */
	private String exportDescription = "";	
	
	/** allows all object types */
	private boolean allowAll = false;

	/** export directory */
	private String exportDir = "";	
		
	/**
	 * Getter.
	 * 
	 * @return name
	 */
	public String getExportDefinitionName() {
		return this.exportDefinitionName;
	}

	/**
	 * Determine if a column should be exported.
	 * 
	 * @param colName
	 * @return true if shall use this column of object attribute
	 */
	public boolean shouldExport (final String colName) {
	  // A null column is exported only when everything is allowed.
	  if (colName == null)
	  	return allowAll;
		// allowAll overrides the set, so removing a column has no effect while it is true.
		return allowAll || toExport.contains(colName);
	}

	/**
	 * Set that a column should be exported.
	 * 
	 * @param colName
	 */
	public void setShouldExport (final String colName) {
	  // Null names are ignored, so the set never holds null.
	  if (colName == null)
	  	return;
		this.toExport.add( colName );
	}

	/**
	 * Set that a column should not be exported.
	 * 
	 * @param colName
	 */
	public void removeShouldExport (final String colName) {
	  if (colName == null)
	  	return;
		this.toExport.remove( colName );
	}
	
	/**
	 * Set that everything will be exported.
	 */
	public void setAllowAll (boolean allowAll) {
		this.allowAll = allowAll;
	}

	/**
	 * Whether everything will be exported.
	 */
	public boolean doesAllowAll () {
		return this.allowAll;
	}

	
	/**
	 * Configure the export settings from COF.
	 * 
	 * @param config
	 */
	public void configure (final Attribute config) {
		// A null config leaves every field unchanged. Otherwise the definition name is always
		// taken, even when there are no children.
		if (config == null)
			return;
		this.exportDefinitionName = config.getName();
		Iterator children = BAO.Attribute().getChildIterator(config);
		// Entries are only added here, never removed, so configuring twice merges the results. A
		// child named description sets the text and is never added as a column, even when its
		// value is positive.
		while (children != null && children.hasNext()) {
			Attribute child = (Attribute) children.next();
			if (DatabaseAdminConstants.DESCRIPTION.equals(child.getName())) {
				this.exportDescription = child.getValue();
			} else if (BasicStringTool.isPositive(child.getValue())) {
				this.toExport.add(child.getName());
			}
		}
	}

	/**
	 * Getter.
	 * 
	 * @return description
	 */
	public String getExportDescription() {
		return this.exportDescription;
	}

	/**
	 * Setter for description.
	 * 
	 * @param exportDescription
	 */
	public void setExportDescription(String exportDescription) {
		this.exportDescription = exportDescription;
	}

	/**
	 * Setter.
	 * 
	 * @param exportDefinitionName
	 */
	public void setExportDefinitionName(String exportDefinitionName) {
		this.exportDefinitionName = exportDefinitionName;
	}

	/**
	 * Getter.
	 * 
	 * @return directory
	 */
	public String getExportDir() {
		return this.exportDir;
	}

	/**
	 * Setter.
	 * 
	 * @param exportDir
	 */
	public void setExportDir(String exportDir) {
		this.exportDir = exportDir;
	}

	/**
	 * Getter.
	 * 
	 * @return database
	 */
	public String getDatabase() {
		return this.database;
	}

	/**
	 * Setter.
	 * 
	 * @param database
	 */
	public void setDatabase(String database) {
		this.database = database;
	}
}
