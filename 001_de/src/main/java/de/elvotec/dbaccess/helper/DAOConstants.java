package de.elvotec.dbaccess.helper;

/**
 * Constants of the persistence layer.
 */
public interface DAOConstants {
	/** member id meaning "no member" */
	int NO_MEMBER = -1;
	/** visit group of a plain read */
	int VISITGROUP_DEFAULT = 0;
	/** visit group of an import */
	int VISITGROUP_IMPORT = 1;
	/** visit group of an export */
	int VISITGROUP_EXPORT = 8;
}
