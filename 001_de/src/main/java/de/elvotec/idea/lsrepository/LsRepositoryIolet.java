package de.elvotec.idea.lsrepository;

import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The iolet of the repositories (database servers) of the program (alias ILSREPO): the
 * repository part "reddot.idea.lsrepo" of the system configuration, read and changed through the
 * {@link LsRepositoryHelper}, and the connection check of a repository's instance.
 */
public class LsRepositoryIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);

	/** the registry path of the repository part of the system configuration */
	private static final String LSREPO_PATH = "reddot.idea.lsrepo";

	private static final String REPOSITORIES_PATH = LSREPO_PATH + ".repositories";

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * Parameters (each "true" or not given): "filter-inactive" leaves out inactive repositories,
	 * "filter-used-jndi" JNDI repositories in use, "add-jndi-datasources" adds the JNDI datasources
	 * that are no repository yet, "mark-jndi" marks JNDI names with " (JNDI datasource)".
	 *
	 * @return the list of the repository names; the parameter "defaultRepositoryName" holds the
	 *         repository of the master database
	 */
	public IoletResponse doGetRepositoryNames(IoletSession session, IoletRequest request) throws Exception {
		ArrayList<String> names = new ArrayList<String>(LsRepositoryHelper.getReposityNames(session,
				isSet(request, "filter-used-jndi"), false, isSet(request, "mark-jndi"), isSet(request, "filter-inactive"),
				isSet(request, "add-jndi-datasources"), false));
		IoletResponseImpl response = new IoletResponseImpl(names);
		response.setParameter("defaultRepositoryName", LsRepositoryHelper.getDefaultRepositoryName());
		return response;
	}

	/**
	 * The value of the request is the repository name.
	 *
	 * @return the configuration attribute of the repository, null for an unknown name
	 */
	public IoletResponse doGetLsRepository(IoletSession session, IoletRequest request) throws Exception {
		String name = request.getValue();
		Attributes sysConfig = LsRepositoryHelper.getRepositoryConfiguration(false, false);
		// The repository name is appended unchecked, so a missing value looks up the path ending
		// in ".null" and gives null.
		return new IoletResponseImpl(BAO.Attributes().getNamedAttribute(sysConfig, REPOSITORIES_PATH + '.' + name));
	}

	/**
	 * The value of the request is the instance name, the parameters "lsrepository" the repository
	 * and "type" the instance type (project or archive).
	 *
	 * @return null if the instance answers with its schema, else the message of the failure
	 */
	public IoletResponse doCheckInstanceConnection(IoletSession session, IoletRequest request) throws Exception {
		String instanceName = request.getValue();
		String repositoryName = request.getParameter("lsrepository");
		Attributes sysConfig = LsRepositoryHelper.getRepositoryConfiguration(false, false);
		Attribute repositoryAttr = BAO.Attributes().getNamedAttribute(sysConfig, REPOSITORIES_PATH + '.' + repositoryName);
		Message message = null;
		if (repositoryAttr == null) {
			message = new Message(2, 0, "", "repository '" + repositoryName + "' not found");
		} else {
			try {
				// Only a DatabaseException becomes the message of the response. Any other
				// exception leaves the iolet.
				DatabaseServiceImpl.checkInstanceConnectionAndSchema(repositoryAttr, instanceName, request.getParameter("type"));
			} catch (DatabaseException ex) {
				logger.info("", ex);
				message = new Message(2, 0, "", ex.toString());
			}
		}
		return new IoletResponseImpl(message);
	}

	/**
	 * Parameter "scripts" ("true"): each repository also holds its DDL scripts ("ddl." + script
	 * name).
	 *
	 * @return a copy of the system configuration
	 */
	public IoletResponse doGetConfiguration(IoletSession session, IoletRequest request) throws Exception {
		Attributes sysConfig = LsRepositoryHelper.getRepositoryConfiguration(false, false);
		if (isSet(request, "scripts")) {
			Attribute repositoriesAttr = BAO.Attributes().getNamedAttribute(sysConfig, REPOSITORIES_PATH);
			if (repositoriesAttr != null) {
				for (Attribute repositoryAttr : BAO.Attribute().getChildIterator(repositoriesAttr)) {
					Map<String, String> scripts = LsRepositoryHelper.createAllDDLScripts(repositoryAttr,
							CommonLsRepositoryHelper.getScriptNamesSet(), new HashMap<String, String>());
					for (String scriptName : CommonLsRepositoryHelper.getScriptNamesSet()) {
						// The scripts are written as children "ddl.<name>" of each repository node
						// in the configuration that is returned.
						BAO.Attribute().setAttrValue(repositoryAttr, "ddl." + scriptName, scripts.get(scriptName));
					}
				}
			}
		}
		return new IoletResponseImpl(sysConfig);
	}

	/**
	 * The value of the request is the changed repositories node ("repositories" of
	 * "reddot.idea.lsrepo"); it replaces the one of the system configuration, whose repository part
	 * is then brought up to date.
	 *
	 * @return null on success, else the message of the failure
	 */
	public IoletResponse doUpdateConfiguration(IoletSession session, IoletRequest request) throws Exception {
		Attribute repositoriesAttr = request.getValue();
		Attributes sysConfig = LsRepositoryHelper.getRepositoryConfiguration(false, false);
		Message message = null;
		try {
			// The new repositories node must be in place before updateRepositoryConfiguration
			// runs, so the update works on it.
			BAO.Attributes().forceAttribute(sysConfig, LSREPO_PATH, repositoriesAttr);
			LsRepositoryHelper.updateRepositoryConfiguration(sysConfig);
			RegistryService registryService = Startup.getDiscoverSingleton().get(RegistryService.class);
			// The registry is written last, so a DatabaseException from the update leaves the
			// stored configuration unchanged.
			registryService.updateConfiguration(sysConfig);
		} catch (DatabaseException ex) {
			logger.info("", ex);
			message = new Message(2, 0, "", ex.toString());
		}
		return new IoletResponseImpl(message);
	}

	private static boolean isSet(IoletRequest request, String name) {
		// A parameter that is not given counts as not set.
		return BasicStringTool.isPositive((String) request.getParameter(name));
	}
}
