/*
 * Carries out the repository's database lifecycle on one shared JDBC store by delegating to
 * DatabaseFactoryUtils. Opening a database, creating an instance and checking the schema first
 * call ensureSchema, which runs the schema statements once per connection pool. Creating or
 * dropping a database only adds or deletes rows keyed by its alias. Every DDL type except dropdb
 * yields the schema resource as a script, which sendScript runs over an ADMIN connection.
 */
package de.elvotec.dbsupport.oajdo.helper;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.InternalDatabase;
import de.elvotec.dbaccess.helper.exceptions.CanNotUpdateDatabase;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.exceptions.DatabaseExceptionHelper;
import de.elvotec.idea.apiutil.common.process.IProcessInfo;
import de.elvotec.idea.bb.base.ProcessInfo;
import de.elvotec.idea.lsrepository.LsRepository;
import de.elvotec.idea.lsrepository.LsdbInstance;
import de.elvotec.liveserver.security.crypto.api.CipherException;
import de.elvotec.xmaps.dynament.TargetIndex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * Opens the databases of {@link de.elvotec.dbsupport.oajdo.helper.dialog.LsRepositoryOajdo}
 * repositories in the JDBC object store (see {@link DatabaseFactoryUtils}). All logical databases
 * share the store; a database is a partition of it.
 */
public class DatabaseFactory extends de.elvotec.dbaccess.helper.DatabaseFactory {

	@Override
	public InternalDatabase getDatabase(DBIdent dbIdent, LsdbInstance instance) {
		// Tables must exist before the database object is used; after the first successful check
		// on a pool, this call returns at once.
		DatabaseFactoryUtils.ensureSchema();
		return new OajdoDatabase(dbIdent, instance, DatabaseFactoryUtils.getDataSource());
	}

	@Override
	public Database createDatabase(DBIdent dbIdent, LsdbInstance instance, ProcessInfo procInfo) throws DatabaseException {
		// A false result means the alias is already registered, which is reported as error -112
		// naming the project.
		if (!DatabaseFactoryUtils.createDatabaseEntry(dbIdent)) {
			throw new DatabaseException(-112, null, DatabaseExceptionHelper.makeParams("project", dbIdent.toString()));
		}
		return getDatabase(dbIdent, instance);
	}

	@Override
	public void destroyDatabase(DBIdent dbIdent, LsdbInstance instance, ProcessInfo procInfo, StringBuilder report) {
		// Deletes the alias's rows from ds_object, ds_blob and ds_database in one commit; the
		// report may be null.
		DatabaseFactoryUtils.dropDatabase(dbIdent);
		if (report != null) {
			report.append("database ").append(dbIdent).append(" dropped\n");
		}
	}

	@Override
	public void sendScript(LsRepository repository, LsdbInstance instance, String scriptType, boolean replacePlaceholders,
	                       ProcessInfo procInfo, StringBuilder report) throws Exception {
		String script = createDDL(repository, scriptType, !replacePlaceholders);
		if (replacePlaceholders) {
			// Placeholders are replaced as ${name} before {name}, so the dollar form leaves no
			// stray dollar sign behind.
			script = DatabaseFactoryUtils.replacePlaceholders(script, getPlaceholders(repository, instance, true));
		}
		// Null user and password make sendScript take them from the ADMIN properties, and with
		// stopOnError the first failing statement throws CanNotUpdateDatabase after its message
		// goes to the report.
		DatabaseFactoryUtils.sendScript(scriptType, DatabaseFactoryUtils.getJdoProperties(instance, DatabaseFactoryUtils.ConnectionType.ADMIN, true),
		                                null, null, script, null, report, true);
	}

	/**
	 * All kinds of database use the same tables, so every DDL type gives the store schema.
	 */
	@Override
	public String createDDL(LsRepository repository, String ddlType, boolean instanceNamePlaceholder) {
		StringBuilder result = new StringBuilder();
		// An empty script makes sendScript return without opening a connection.
		if ("dropdb".equals(ddlType)) {
			return "";
		}
		List<String> statements = DatabaseFactoryUtils.readSchema();
		for (String sql : statements) {
			// readSchema strips each trailing semicolon, so it is put back at line end, where
			// sendScript splits the script again.
			result.append(sql).append(";\n");
		}
		return result.toString();
	}

	@Override
	public void checkInstanceConnectionAndSchema(LsRepository repository, String instanceName, String instanceType) throws DatabaseException {
		// Getting a connection proves the store is reachable; an SQLException becomes error -100
		// naming the instance, while a DatabaseException from the schema check passes through
		// unchanged.
		try (Connection con = DatabaseFactoryUtils.getDataSource().getConnection()) {
			DatabaseFactoryUtils.ensureSchema();
		} catch (SQLException ex) {
			throw new DatabaseException(-100, ex, DatabaseExceptionHelper.makeParams("instance", instanceName));
		}
	}

	@Override
	public void createInstance(LsRepository repository, String instanceName, String instanceType, ProcessInfo procInfo) {
		DatabaseFactoryUtils.ensureSchema();
	}

	/**
	 * Instances share the store; deleting one removes nothing but the report line.
	 */
	@Override
	public void deleteInstance(LsdbInstance instance, ProcessInfo procInfo, StringBuilder report) {
		if (report != null) {
			report.append("instance ").append(instance.name).append(" released\n");
		}
	}

	@Override
	public void cleanInstance(LsdbInstance instance, ProcessInfo procInfo, StringBuilder report) {
		// The instance name serves as the alias of the database to drop; without a name, only the
		// report line is written.
		if (instance.name != null) {
			DatabaseFactoryUtils.dropDatabase(DBIdent.fromAlias(instance.name));
		}
		if (report != null) {
			report.append("instance ").append(instance.name).append(" cleaned\n");
		}
	}

	/**
	 * Queries are evaluated on the objects, so target indexes need no tables.
	 */
	@Override
	public void updateTargetIndexes(LsdbInstance instance, Collection<TargetIndex> targetIndexes, de.elvotec.idea.apiutil.common.process.ProcessInfo processInfo, StringBuilder report)
			throws CanNotUpdateDatabase {
		try {
			DatabaseFactoryUtils.ensureSchema();
		} catch (DatabaseException ex) {
			// The unchecked DatabaseException is wrapped in the checked exception this method
			// declares.
			throw new CanNotUpdateDatabase(String.valueOf(ex), ex);
		}
	}

	@Override
	public String buildTargetIndexesDllScript(LsdbInstance instance, Collection<TargetIndex> targetIndexes, de.elvotec.idea.apiutil.common.process.ProcessInfo processInfo, StringBuilder report) {
		return "";
	}

	@Override
	public void checkAccess(LsdbInstance instance) throws CipherException {
		// The pool validates each borrowed connection with SELECT 1, so an unreachable store
		// surfaces here as error -100.
		try (Connection con = DatabaseFactoryUtils.getDataSource().getConnection()) {
			con.isValid(5);
		} catch (SQLException ex) {
			throw new DatabaseException(-100, ex, null);
		}
	}
}
