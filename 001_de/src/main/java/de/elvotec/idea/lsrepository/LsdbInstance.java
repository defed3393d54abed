package de.elvotec.idea.lsrepository;

import java.io.Serializable;

/**
 * A database instance (schema) of a {@link LsRepository}: the project, archive or system database
 * that one database ident uses.
 */
public class LsdbInstance implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the repository the instance belongs to */
	public LsRepository con;

	/** the name of the instance (the schema or database name) */
	public String name;

	/** the type of the instance, see {@link CommonLsRepositoryConstants} */
	public String type;

	/** true while a database ident uses the instance */
	public boolean inUse;

	/** true to test the connection when the database is opened */
	public boolean forceOpenTest;

	public LsdbInstance() {
		// fields are set by the repository
	}

	@Override
	public String toString() {
		return "LsdbInstance[" + (con != null ? con.name : null) + '.' + name + "]";
	}
}
