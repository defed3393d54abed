package de.elvotec.api.common.version;

/**
 * A version of an object.
 */
public interface CoaVersion {

	/**
	 * @return the change set the version belongs to
	 */
	CoaChangeSet getChangeSet();

	/**
	 * @return the project of the versioned object
	 */
	String getProject();
}
