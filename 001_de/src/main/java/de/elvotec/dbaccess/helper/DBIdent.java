package de.elvotec.dbaccess.helper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Identifies one logical database: the master database, the user database, a project database or
 * the archive of one of them. Every ident exists once per alias, so idents may be compared by
 * identity; {@link #fromAlias(String)} and {@link #getProject(String)} hand out the shared instance.
 * <p>
 * All logical databases live in one physical store; the alias ({@link #toAlias()}) is the key of
 * the partition that holds the objects of this ident.
 */
public final class DBIdent implements Comparable<DBIdent>, Serializable {
	private static final long serialVersionUID = 1L;

	private static final String MASTER_ALIAS = "RDEMASTER";
	private static final String USER_ALIAS = "RDEUSER";
	private static final String ARCHIVE_SUFFIX = "$archive";

	/**
	 * Must stay above the constants: they register during class initialization and would otherwise
	 * meet a null map. Guarded by synchronizing on itself.
	 */
	private static final Map<String, DBIdent> identByAlias = new HashMap<String, DBIdent>();

	/** the master database (server configuration, system objects) */
	public static final DBIdent RDEMASTER = register(new DBIdent(MASTER_ALIAS, MASTER_ALIAS, false));
	/** the user database (users, groups, connectors) */
	public static final DBIdent RDEUSER = register(new DBIdent(USER_ALIAS, USER_ALIAS, false));
	/** the archive of the master database */
	public static final DBIdent RDEMASTERARCHIVE = register(new DBIdent(MASTER_ALIAS + ARCHIVE_SUFFIX, MASTER_ALIAS, true));
	/** the archive of the user database */
	public static final DBIdent RDEUSERARCHIVE = register(new DBIdent(USER_ALIAS + ARCHIVE_SUFFIX, USER_ALIAS, true));

	private final String alias;
	private final String projectId;
	private final boolean archive;
	/** the open database of this ident, cached by DatabaseServiceImpl */
	private transient volatile Database database;

	private DBIdent(String alias, String projectId, boolean archive) {
		this.alias = alias;
		// Master and user idents use their alias as project id; archives use the alias of their
		// base database.
		this.projectId = projectId;
		this.archive = archive;
	}

	private static DBIdent register(DBIdent ident) {
		synchronized (identByAlias) {
			identByAlias.put(ident.alias, ident);
		}
		return ident;
	}

	/**
	 * Returns the ident of the database of the given project; no project (null or empty) stands for
	 * the master database, like in {@link #fromAlias(String)}.
	 */
	public static DBIdent getProject(String projectId) {
		return fromAlias(projectId);
	}

	/**
	 * Returns the ident for an alias as given by {@link #toAlias()}. A null or empty alias stands
	 * for the master database; any other unknown alias is taken as a project id.
	 */
	public static DBIdent fromAlias(String alias) {
		if (alias == null || alias.length() == 0) {
			return RDEMASTER;
		}
		synchronized (identByAlias) {
			DBIdent result = identByAlias.get(alias);
			if (result == null) {
				// e.g. "P1$archive" becomes an archive ident with project id "P1".
				if (alias.endsWith(ARCHIVE_SUFFIX)) {
					String base = alias.substring(0, alias.length() - ARCHIVE_SUFFIX.length());
					result = new DBIdent(alias, base, true);
				} else {
					result = new DBIdent(alias, alias, false);
				}
				// Every alias asked for stays cached, so later lookups return the same instance.
				identByAlias.put(alias, result);
			}
			return result;
		}
	}

	/**
	 * Returns the archive ident belonging to the given ident (the ident itself if it is an archive).
	 */
	public static DBIdent getArchive(DBIdent dbIdent) {
		return dbIdent.archive ? dbIdent : fromAlias(dbIdent.alias + ARCHIVE_SUFFIX);
	}

	/**
	 * Returns the ident of the archive database of the given project.
	 */
	public static DBIdent getArchive(String projectId) {
		return getArchive(getProject(projectId));
	}

	/**
	 * Returns the non archive ident belonging to the given ident (the ident itself if it is none).
	 */
	public static DBIdent getNoArchive(DBIdent dbIdent) {
		// Strips the suffix, e.g. "RDEUSER$archive" gives the shared RDEUSER.
		return dbIdent.archive ? fromAlias(dbIdent.alias.substring(0, dbIdent.alias.length() - ARCHIVE_SUFFIX.length())) : dbIdent;
	}

	public String toAlias() {
		return alias;
	}

	/**
	 * @return the project id for project databases (and their archives); the master and user
	 *         databases carry their alias ("RDEMASTER", "RDEUSER"), as XmapsImporter and
	 *         AttributeRuleUtils compare it
	 */
	public String getProjectId() {
		return projectId;
	}

	public boolean isProjectDb() {
		// Only the two fixed project ids are excluded, so their archives are not project
		// databases, but project archives are.
		return !MASTER_ALIAS.equals(projectId) && !USER_ALIAS.equals(projectId);
	}

	public boolean getIsArchive() {
		return archive;
	}

	public Database getDatabase() {
		return database;
	}

	public void setDatabase(Database database) {
		this.database = database;
	}

	public int compareTo(DBIdent o) {
		return alias.compareTo(o.alias);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality, hash and ordering use only the alias, in line with comparing shared instances
		// by identity.
		return obj instanceof DBIdent && ((DBIdent) obj).alias.equals(alias);
	}

	@Override
	public int hashCode() {
		return alias.hashCode();
	}

	@Override
	public String toString() {
		return alias;
	}

	private Object readResolve() {
		// Keeps one instance per alias after deserialization; the transient database comes from
		// the shared instance.
		return fromAlias(alias);
	}
}
