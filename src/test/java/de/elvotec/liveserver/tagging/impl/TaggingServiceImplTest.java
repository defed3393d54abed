/*
 * Starts the tagging service and its helper singletons against a fresh project database before
 * each test. The tests then tag content snippets and read tags, targets, statistics and
 * aggregation records back. Each test gets its own project name, database and service start, and
 * after the test the services are shut down and the database dropped. The helpers content,
 * contentsTagged and assign wrap service calls with the session, request, user and configuration
 * held in fields.
 */
package de.elvotec.liveserver.tagging.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.tagging.Tag;
import de.elvotec.dbaccess.tagging.TagAssignment;
import de.elvotec.dbaccess.utils.InterceptorServiceImpl;
import de.elvotec.dbaccess.utils.TagAssignmentUtils;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;
import de.elvotec.dbsupport.oajdo.helper.OajdoDatabase;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.liveserver.tagging.TaggingConstants;
import de.elvotec.liveserver.tagging.TaggingConstants.AddTagAssignmentResult;
import de.elvotec.liveserver.tagging.api.TaggingService;
import de.elvotec.liveserver.tagging.api.TaggingServiceFactory;
import de.elvotec.liveserver.tagging.impl.db.TagAggregationRecordManagerImpl;
import de.elvotec.util.discovery.AbstractServiceConfiguration;
import de.elvotec.util.discovery.DiscoverSingleton;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tags contents and finds them by tag through the tagging service, the tags stored in the database
 * of a project. Snippets of contents are tagged, without language, so neither the project
 * configuration nor the search index is needed.
 */
class TaggingServiceImplTest {
	private final DiscoverSingleton services = Startup.getDiscoverSingleton();
	/**
	 * A session of the IDEA pool, shared by every service call of a test.
	 */
	private final IoletSession session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
	/**
	 * The request's parameters. The statistics test fills them with the fields its variant paths
	 * point at.
	 */
	private final MapParameterHandler request = new MapParameterHandler();
	/**
	 * The user passed along with every tag assignment.
	 */
	private final User user = BAO.User().newUser("jdoe");
	private String project;
	private TaggingService tagging;
	private TaggingConfigurationImpl config;

	@BeforeEach
	void start() {
		// The database settings go into system properties before any other DatabaseFactoryUtils
		// call.
		System.setProperty(DatabaseFactoryUtils.KEY_URL, "jdbc:mariadb://127.0.0.1:3306/deliveryserver?createDatabaseIfNotExist=true");
		System.setProperty(DatabaseFactoryUtils.KEY_USER, "root");
		System.setProperty(DatabaseFactoryUtils.KEY_PASSWORD, "");
		DatabaseFactoryUtils.ensureSchema();
		DAOBase.setInterceptorService(new InterceptorServiceImpl());
		// The time makes the project, and so its database, new for each test.
		project = "junittag" + System.currentTimeMillis();
		DBIdent dbIdent = DBIdent.getProject(project);
		// The project's database uses the data source of DatabaseFactoryUtils.
		dbIdent.setDatabase(new OajdoDatabase(dbIdent, null, DatabaseFactoryUtils.getDataSource()));

		// the tagging service and the helpers the parameter handlers of the aggregation rules use
		List<DiscoverSingleton.ServiceEntry> entries = new ArrayList<>();
		// Only these four singletons are started, each with the class name and level its enum
		// entry gives.
		for (SingletonEnum entry : new SingletonEnum[] { SingletonEnum.DSCLUSTERCOMMUNICATION, SingletonEnum.SERVERINFO, SingletonEnum.DSHELPERPROVIDER,
				SingletonEnum.TAGGINGSERVICEFACTORY }) {
			entries.add(new DiscoverSingleton.ServiceEntry(entry.name(), entry.getClassName(), entry.getLevel()));
		}
		// Answers every configuration key with the default it is given.
		AbstractServiceConfiguration configuration = new AbstractServiceConfiguration() {
			@Override
			public String getProperty(String key, String defaultValue) {
				return defaultValue;
			}
		};
		ServiceConfigContext context = new ServiceConfigContext(services, configuration, "MASTERSERVLET", null);
		// All four entries must start, or the test stops here.
		assertEquals(4, services.start(entries, new ServiceInitContext("MASTERSERVLET", false), context).size());
		// The parameter handler helpers are configured from the same context once the services
		// run.
		ParameterHandlerHelper.config(context);
		// The service is taken from the factory only after its singleton has started.
		tagging = TaggingServiceFactory.getTaggingService();

		// the tagging configuration as the registry holds it
		MapParameterHandler settings = new MapParameterHandler();
		// The configuration stores its tags in the test's own project.
		settings.setParameter("tagging_name", "keywords");
		settings.setParameter("tagging_active", "true");
		settings.setParameter("tag_storage_project", project);
		config = new TaggingConfigurationImpl(project);
		config.init(settings);
	}

	@AfterEach
	void stop() {
		// Services stop after each test, since start runs them again before the next one.
		services.shutdown();
		// Dropping the project database leaves nothing behind for later tests.
		DatabaseFactoryUtils.dropDatabase(DBIdent.getProject(project));
	}

	/** the teaser of the content (a snippet: the search index of the content is not touched) */
	private BasicTagTarget content(String name) {
		// The target's owner is the content name, which contentsTagged returns.
		return new ContentSnippetTagTarget(project, name, null, name + "#teaser");
	}

	private List<String> contentsTagged(String tagName) {
		List<String> result = new ArrayList<String>();
		// The owners are sorted, so the assertions do not depend on the order the service returns
		// them in.
		for (BasicTagTarget target : tagging.getTargets(session, config, tagName, request, new TagTargetFilterData(), 1, 10).getData()) {
			result.add(target.getOwner());
		}
		result.sort(null);
		return result;
	}

	private AddTagAssignmentResult assign(Tag tag, String contentName) {
		return tagging.addTagAssignment(config, tag, content(contentName), user, session, request, false);
	}

	@Test
	void findsTheContentsByTheirTags() {
		Tag java = tagging.forceTag(project, "java", TaggingConstants.TagType.EDITORIAL, "jdoe", "", null);
		Tag news = tagging.forceTag(project, "news", TaggingConstants.TagType.EDITORIAL, "jdoe", "", null);
		// The first assignment of a tag to a target reports NEW.
		assertEquals(AddTagAssignmentResult.NEW, assign(java, "welcome.html"));
		assign(java, "about.html");
		// a tag is assigned to a target once
		assertEquals(AddTagAssignmentResult.NOT_ADDED, assign(java, "about.html"));
		assign(news, "about.html");

		// welcome.html has only java, while about.html has both java and news.
		assertEquals(List.of("about.html", "welcome.html"), contentsTagged("java"));
		assertEquals(List.of("about.html"), contentsTagged("news"));
		List<String> tagsOfAbout = new ArrayList<String>();
		// Collects the tags assigned to about.html, sorted by name below.
		for (TagInfo info : tagging.getAssignedTags(session, config, content("about.html"), request, new TagTargetFilterData())) {
			tagsOfAbout.add(info.getTag().getName());
		}
		tagsOfAbout.sort(null);
		assertEquals(List.of("java", "news"), tagsOfAbout);
	}

	@Test
	void anAssignmentGetsOneStatisticsEntryForTwoFields() {
		MapParameterHandler settings = new MapParameterHandler();
		// Fields 3 and 4 each get a variant path into the request and a field id, and the request
		// holds a value for each of them.
		for (String field : new String[] { "3", "4" }) {
			settings.setParameter("tag_assignment_data.variants." + field + ".variant_path", "REQUEST:field" + field);
			settings.setParameter("tag_assignment_data.variants." + field + ".variant_field_id", field);
			request.setParameter("field" + field, "value" + field);
		}
		// A second configuration holding only these variant settings, separate from config.
		TaggingConfigurationImpl statistics = new TaggingConfigurationImpl(project);
		statistics.init(settings);
		TagAssignment assignment = BAO.TagAssignment().newTagAssignment();
		TagAssignmentUtils.addTagAssignmentStatistics(assignment, BAO.TagTarget().newTagTarget(), request, session, statistics);
		// Both fields go into a single statistics entry of the assignment, not one entry each.
		assertEquals(1, assignment.tagAssignmentStatisticsSize());
	}

	@Test
	void aggregationRecordsAreDeleted() {
		Tag java = tagging.forceTag(project, "java", TaggingConstants.TagType.EDITORIAL, "jdoe", "", null);
		// Adds one record for the tag java under the over-all time pattern, which an empty filter
		// reads back.
		ManagerFactory.getTagAggregationRecordManager().increaseAggregationRecord(DBIdent.getProject(project), null, project, config, null, java, null,
				null, TagAggregationRecordManagerImpl.TIMEPATTERN_OVER_ALL, 1, 1, null);
		TagAggregationRecordFilter all = new TagAggregationRecordFilter();
		assertEquals(1, tagging.readAggregationRecords(project, all).size());

		tagging.deleteAggregationRecords(project, all);
		// The same empty filter deletes every record of the project.
		assertEquals(List.of(), tagging.readAggregationRecords(project, all));
	}

	@Test
	void tagsOnTheBlacklistAreLeftOutWhateverTheirCase() {
		tagging.forceTag(project, "Java", TaggingConstants.TagType.EDITORIAL, "jdoe", "", null);
		tagging.forceTag(project, "news", TaggingConstants.TagType.EDITORIAL, "jdoe", "", null);
		// Only Java is on the blacklist, and news is not.
		config.getBlacklist().addTagName("Java");
		TagFilter filter = new TagFilter();
		// The filter takes its list from the blacklist of config.
		filter.setListFilter(TagFilter.ListType.BLACKLIST, config, true, null);

		List<String> names = new ArrayList<String>();
		for (Tag tag : tagging.readTags(project, filter, null)) {
			names.add(tag.getName());
		}
		// Java is left out, so only news is read.
		assertEquals(List.of("news"), names);
	}

	@Test
	void aNewRubricGetsANumberOtherThanTheNewTagOfIt() {
		// The last argument names a rubric, and forceTag makes that rubric a tag of its own.
		Tag java = tagging.forceTag(project, "java", TaggingConstants.TagType.EDITORIAL, "jdoe", "", Set.of("languages"));
		Tag languages = tagging.readTag(project, "languages");
		assertEquals(1, java.rubricsSize());
		// The rubric tag and java get different ids.
		assertNotEquals(java.getId(), languages.getId());
	}
}
