package de.elvotec.xmaps.rendering;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.RegistryAction;

import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.asynch.SchedulerSupportUtils;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.idea.util.ParameterHandler;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The prefetch renewal service of the started program (PREFETCHRENEWALCACHEBUILDER) brings the
 * scheduler in line with the renewal policies of the projects when it starts: renewal tasks of
 * policies no project has any more are removed, tasks of other owners stay.
 */
class PrefetchRenewalCacheBuilderServiceTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("prefetch-renewal-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void renewalTaskOfAPolicyNoProjectHasIsRemovedOnStart() {
		Attribute saved = storeStaleRenewalTask();
		try {
			PrefetchRenewalCacheBuilderService service = Startup.getDiscoverSingleton().get(PrefetchRenewalCacheBuilderService.class);
			// Stopping and starting again repeats the alignment on start, now with the stale task
			// stored.
			service.stop();
			service.start();

			List<String> tasks = SchedulerSupportUtils.getScheduleHandler().getChildren("");
			// The renewal task of project "gone" is removed. nightlyReport belongs to the owner
			// "reporting" and stays.
			assertEquals(List.of("nightlyReport"), tasks);
		} finally {
			// Restores the schedules stored before, so that the other test sees the scheduler
			// unchanged.
			SchedulerSupportUtils.setSchedules(saved);
		}
	}

	/** A registry change of the projects sent by this server (its alias) brings the scheduler in line. */
	@Test
	void registryChangeOfThisServerRemovesTheRenewalTaskOfAPolicyNoProjectHas() {
		Attribute saved = storeStaleRenewalTask();
		try {
			ActionNotification notification = new ActionNotification(ClusterCommunicationConstants.CHANNELGROUP_NOTIFICATION);
			// The change names a project "gone" below the projects key. No project of that name
			// exists.
			notification.add(new RegistryAction(List.of("reddot.xmaps.projects.gone"), 1));
			// Marked as sent by this server itself.
			notification.setSourceServer(ServerInfoImpl.getInstance().getServerBean());

			Startup.getDiscoverSingleton().get(PrefetchRenewalCacheBuilderService.class).handleNotification(notification);

			assertEquals(List.of("nightlyReport"), SchedulerSupportUtils.getScheduleHandler().getChildren(""));
		} finally {
			SchedulerSupportUtils.setSchedules(saved);
		}
	}

	/** @return the schedules stored before; a renewal task of project "gone" and a reporting task are stored */
	private static Attribute storeStaleRenewalTask() {
		Attribute saved = SchedulerSupportUtils.getSchedules();
		Attribute schedules = SchedulerSupportUtils.getSchedules();
		ParameterHandler scheduler = new AttributeParameterHandler(schedules, AttributeConstants.Source.SERVICE);
		scheduler.setParameter("gone-news_xml.TaskOwser", "renewalCacheBuilder");
		scheduler.setParameter("gone-news_xml.ParameterDefinitions.item-0.ParamKey", "project");
		scheduler.setParameter("gone-news_xml.ParameterDefinitions.item-0.ParamValue", "gone");
		scheduler.setParameter("gone-news_xml.ParameterDefinitions.item-2.ParamKey", "xml");
		scheduler.setParameter("gone-news_xml.ParameterDefinitions.item-2.ParamValue", "news.xml");
		scheduler.setParameter("nightlyReport.TaskOwser", "reporting");
		// The tasks are stored before the service is restarted or notified, so the alignment finds
		// them.
		SchedulerSupportUtils.setSchedules(schedules);
		return saved;
	}
}
