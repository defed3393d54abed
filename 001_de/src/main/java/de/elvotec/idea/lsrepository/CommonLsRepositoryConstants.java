package de.elvotec.idea.lsrepository;

/**
 * Constants of the repositories (databases) of the server.
 */
public interface CommonLsRepositoryConstants {

	/** a changed repository setting is valid at once */
	String LSREPO_VALIDITY_IMMEDIATE = "immediate";

	/** a changed repository setting is valid after a restart */
	String LSREPO_VALIDITY_RESTART = "restart";

	/** a repository instance that holds the data of a project */
	String LSREPO_INSTANCE_TYPE_PROJECT = "project";

	/** a repository instance that holds the archive of a project */
	String LSREPO_INSTANCE_TYPE_ARCHIVE = "archive";
}
