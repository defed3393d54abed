package de.elvotec.dbsupport.oajdo.helper.dialog;

import de.elvotec.idea.lsrepository.LsRepository;

/**
 * A repository kept in the JDBC object store. The connection comes from the settings read by
 * DatabaseFactoryUtils, or from a JNDI data source when {@link #datasource} is set.
 */
public class LsRepositoryOajdo extends LsRepository {
	private static final long serialVersionUID = 1L;

	/** name of the repository used when the configuration names none */
	public static final String DEFAULT_NAME = "default";

	/**
	 * Created on the first call of getDefaultRepository, under the class lock. Every later call
	 * returns this same instance.
	 */
	private static LsRepositoryOajdo defaultRepository;

	/** JNDI name of the data source, null or empty for the configured connection */
	public String datasource;

	/** the DDL scripts of the repository */
	public Ddl ddl = new Ddl();

	/**
	 * The DDL scripts of a repository, by kind.
	 */
	public static class Ddl implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		public String project;
		public String dropdb;
		public String rdemaster;
		public String rdeuser;
		public String archive;
	}

	/**
	 * @return the repository of the configured store connection
	 */
	public static synchronized LsRepositoryOajdo getDefaultRepository() {
		// Only the first call builds the repository. Later calls get the same object, including
		// any changes callers made to its fields.
		if (defaultRepository == null) {
			LsRepositoryOajdo repository = new LsRepositoryOajdo();
			repository.name = DEFAULT_NAME;
			repository.active = true;
			repository.autoCreateDrop = true;
			defaultRepository = repository;
		}
		return defaultRepository;
	}
}
