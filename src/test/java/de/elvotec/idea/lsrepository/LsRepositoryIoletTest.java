/*
 * Calls the handlers of LsRepositoryIolet directly with requests built for the iolet alias
 * ILSREPO, on a started program whose repository "default" has the instance RDEMASTER. The tests
 * read repository names under filter parameters and read a repository as an Attribute that
 * LsRepositoryHelper turns into an LsRepository. They check the instance connection, null for
 * "default" and a Message for an unknown repository, and read the configuration with its DDL
 * scripts. The last test adds an inactive repository "junitrepo" through UpdateConfiguration. stop
 * removes junitrepo again by updating the configured tree without it, so a later run starts
 * without that entry.
 */
package de.elvotec.idea.lsrepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.message.Message;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The repositories of the iolet ILSREPO as its callers ask for them (ProjectWebletHelperImpl: the
 * repository names, a repository, the connection check of an instance; the repository dialog and
 * LsRepositoryHelper: the configuration, read and updated), on the started program whose
 * repository "default" holds the master and user databases.
 */
class LsRepositoryIoletTest {
	/**
	 * Registry path of the repositories; each repository is a child named by its name, e.g.
	 * REPOSITORIES + ".junitrepo.description".
	 */
	private static final String REPOSITORIES = "reddot.idea.lsrepo.repositories";

	private static RunningProgram program;
	private static IoletSession session;
	/**
	 * Created once and shared by all tests and by stop.
	 */
	private static final LsRepositoryIolet iolet = new LsRepositoryIolet();

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("lsrepo-test");
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
	}

	@AfterAll
	static void stop() throws Exception {
		try {
			// The registry tree is passed through DBReplicationVisitor.defaultReplicate before it
			// is changed, as in changedRepositoriesReplaceTheConfiguredOnes.
			Attribute repositories = DBReplicationVisitor.defaultReplicate(RegistryUtils.getAttribute(REPOSITORIES));
			Attribute junit = BAO.Attribute().getChildByNameNoEx(repositories, "junitrepo");
			// The update is sent only if junitrepo exists, e.g. not when the adding test did not
			// run or failed before its update.
			if (junit != null) {
				BAO.Attribute().removeChild(repositories, junit);
				// The whole tree without junitrepo is sent back, replacing the configured
				// repositories.
				update(repositories);
			}
		} finally {
			// Runs even if the cleanup update fails.
			program.stop();
		}
	}

	/**
	 * The value of the response is null after a successful update, as
	 * changedRepositoriesReplaceTheConfiguredOnes asserts.
	 */
	private static Object update(Attribute repositories) throws Exception {
		return iolet.doUpdateConfiguration(session,
				new IoletRequestImpl(IoletCache.IoletAlias.ILSREPO, "UpdateConfiguration", repositories)).getValue();
	}

	/** the request of ProjectWebletHelperImpl.getRepositorySelectBox */
	@Test
	void repositoryNamesWithTheDefaultRepository() throws Exception {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ILSREPO, "GetRepositoryNames", null);
		// All four switches are set as that caller sends them, and "default" must still be in the
		// result.
		request.setParameter("filter-inactive", "true");
		request.setParameter("filter-used-jndi", "true");
		request.setParameter("add-jndi-datasources", "true");
		request.setParameter("mark-jndi", "true");
		IoletResponse response = iolet.doGetRepositoryNames(session, request);
		List<String> names = response.getValue();
		assertTrue(names.contains("default"), String.valueOf(names));
		// The default repository's name comes back as a response parameter, not in the value list.
		assertEquals("default", response.getParameter("defaultRepositoryName"));
	}

	/** the request of ProjectWebletHelperImpl.getLsRepository */
	@Test
	void repositoryIsReadByName() throws Exception {
		Attribute attr = iolet.doGetLsRepository(session,
				new IoletRequestImpl(IoletCache.IoletAlias.ILSREPO, "GetLsRepository", "default")).getValue();
		// The attribute is turned into an LsRepository whose instances map is keyed by instance
		// name, here RDEMASTER.
		LsRepository repository = LsRepositoryHelper.repositoryFromAttribute(attr);
		assertEquals("default", repository.name);
		assertTrue(repository.instances.containsKey("RDEMASTER"));
		// An unknown repository name gives a null value, not an exception.
		assertNull(iolet.doGetLsRepository(session,
				new IoletRequestImpl(IoletCache.IoletAlias.ILSREPO, "GetLsRepository", "junitnorepo")).getValue());
	}

	/** the request of ProjectWebletHelperImpl.checkInstanceConnection */
	private static Object checkInstance(String repositoryName) throws Exception {
		// The instance name is the value, while repository and type travel as parameters.
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ILSREPO, "CheckInstanceConnection", "RDEMASTER");
		request.setParameter("lsrepository", repositoryName);
		request.setParameter("type", "project");
		return iolet.doCheckInstanceConnection(session, request).getValue();
	}

	@Test
	void instanceConnectionIsChecked() throws Exception {
		// null for a repository whose instance connects; an unknown repository gives a Message
		// instead.
		assertNull(checkInstance("default"));
		assertTrue(checkInstance("junitnorepo") instanceof Message);
	}

	/** the request of LsRepositoryAttributeDialogSystemData.getSystemConfiguration */
	@Test
	void configurationHoldsTheScriptsOfTheRepositories() throws Exception {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ILSREPO, "GetConfiguration", null);
		// With scripts set to true the configuration also holds the DDL attributes, e.g.
		// default.ddl.project.
		request.setParameter("scripts", "true");
		Attributes sysConfig = iolet.doGetConfiguration(session, request).getValue();
		String script = BAO.Attributes().getNamedAttribute(sysConfig, REPOSITORIES + ".default.ddl.project").getValue();
		// Upper-casing makes the check independent of the case the script is written in.
		assertTrue(script.toUpperCase().contains("CREATE TABLE"), script);
	}

	/** the request of LsRepositoryHelper.forceRepositoryAttributeFromJNDIDatasource */
	@Test
	void changedRepositoriesReplaceTheConfiguredOnes() throws Exception {
		// The update starts from the current configuration, so "default" stays in the tree that is
		// sent.
		Attribute repositories = DBReplicationVisitor.defaultReplicate(RegistryUtils.getAttribute(REPOSITORIES));
		Attribute repository = BAO.Attribute().newAttribute("junitrepo");
		BAO.Attribute().setAttrValue(repository, "description", "junit repository");
		// The repository is inactive, which the filter check at the end relies on.
		BAO.Attribute().setAttrValue(repository, "active", "false");
		BAO.Attribute().appendChild(repositories, repository);

		// A null value means the update succeeded.
		assertNull(update(repositories));
		assertEquals("junit repository", RegistryUtils.getValue(REPOSITORIES + ".junitrepo.description"));
		// the repository part is brought up to date: the new repository is not in use
		assertEquals("false", RegistryUtils.getValue(REPOSITORIES + ".junitrepo.inuse"));
		assertEquals("true", RegistryUtils.getValue(REPOSITORIES + ".default.inuse"));

		// the inactive repository is left out of the names offered for a new project
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ILSREPO, "GetRepositoryNames", null);
		List<String> all = iolet.doGetRepositoryNames(session, request).getValue();
		assertTrue(all.contains("junitrepo"), String.valueOf(all));
		// The same request is sent again with the filter added, so only the inactive filter
		// separates the two lists.
		request.setParameter("filter-inactive", "true");
		List<String> active = iolet.doGetRepositoryNames(session, request).getValue();
		assertFalse(active.contains("junitrepo"), String.valueOf(active));
	}
}
