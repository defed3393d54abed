package de.elvotec.dbaccess.helper;

import de.elvotec.dbaccess.helper.exceptions.CanNotUpdateDatabase;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.idea.apiutil.common.process.IProcessInfo;
import de.elvotec.idea.bb.base.ProcessInfo;
import de.elvotec.idea.lsrepository.LsRepository;
import de.elvotec.idea.lsrepository.LsdbInstance;
import de.elvotec.liveserver.security.crypto.api.CipherException;
import de.elvotec.xmaps.dynament.TargetIndex;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens, creates and drops the databases of one kind of repository. The database service picks
 * the factory by repository type (see DatabaseServiceImpl.getFactory).
 */
public abstract class DatabaseFactory {

	/**
	 * @return the open database of the ident, living in the given instance
	 */
	public abstract InternalDatabase getDatabase(DBIdent dbIdent, LsdbInstance instance);

	public abstract Database createDatabase(DBIdent dbIdent, LsdbInstance instance, ProcessInfo procInfo) throws DatabaseException;

	public abstract void destroyDatabase(DBIdent dbIdent, LsdbInstance instance, ProcessInfo procInfo, StringBuilder report);

	public abstract void sendScript(LsRepository repository, LsdbInstance instance, String scriptType, boolean replacePlaceholders,
	                                ProcessInfo procInfo, StringBuilder report) throws Exception;

	public String createDDL(LsRepository repository, String ddlType) {
		// Keeps the placeholder for the instance name in the DDL.
		return createDDL(repository, ddlType, true);
	}

	/**
	 * @param instanceNamePlaceholder true to keep the placeholder for the instance name
	 */
	public abstract String createDDL(LsRepository repository, String ddlType, boolean instanceNamePlaceholder);

	public abstract void checkInstanceConnectionAndSchema(LsRepository repository, String instanceName, String instanceType) throws DatabaseException;

	public abstract void createInstance(LsRepository repository, String instanceName, String instanceType, ProcessInfo procInfo);

	public abstract void deleteInstance(LsdbInstance instance, ProcessInfo procInfo, StringBuilder report);

	public abstract void cleanInstance(LsdbInstance instance, ProcessInfo procInfo, StringBuilder report);

	/**
	 * Takes the apiutil ProcessInfo, not the one from bb.base that the other methods take.
	 */
	public abstract void updateTargetIndexes(LsdbInstance instance, Collection<TargetIndex> targetIndexes, de.elvotec.idea.apiutil.common.process.ProcessInfo processInfo,
	                                         StringBuilder report) throws CanNotUpdateDatabase;

	/**
	 * @return the DDL needed for the target indexes, empty if none is needed
	 */
	public abstract String buildTargetIndexesDllScript(LsdbInstance instance, Collection<TargetIndex> targetIndexes, de.elvotec.idea.apiutil.common.process.ProcessInfo processInfo,
	                                                   StringBuilder report);

	/**
	 * Checks that the instance can be reached with its credentials.
	 */
	public abstract void checkAccess(LsdbInstance instance) throws CipherException;

	/**
	 * @return the placeholder values of DDL scripts for a repository and instance
	 */
	public static Map<String, String> getPlaceholders(LsRepository repository, LsdbInstance instance, boolean withInstanceName) {
		// Insertion order puts the repository entry before the instance entry.
		Map<String, String> result = new LinkedHashMap<String, String>();
		// A null repository or instance leaves its key out instead of mapping it to null.
		if (repository != null) {
			result.put("repository", repository.name);
		}
		if (withInstanceName && instance != null) {
			result.put("instance", instance.name);
		}
		return result;
	}
}
