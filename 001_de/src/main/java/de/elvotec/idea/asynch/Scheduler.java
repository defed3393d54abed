package de.elvotec.idea.asynch;

import com.weldero.deliveryserver.clustercommunication.model.ServerBean;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.apiutil.app.process.AsynchronousProcessor;
import de.elvotec.idea.apiutil.app.process.Schedulable;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DateHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.worker.DefaultWorker;
import de.elvotec.liveserver.worker.WorkerProcessContext;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.MaintenanceSessionPoolHelper;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Worker that periodically reads the task schedules and dispatches due tasks
 * to the asynchronous processor.
 *
 */

@RevisionInfo(
		name = "$Name: 16.0.0.687_201612052302 $",
		revision = "$Revision: 68914 $")

public class Scheduler extends DefaultWorker {
	private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.ASYNCHRONOUS_PROCESSING);

	private static final String INITIAL_DELAY_PROPERTY = "reddot.scheduler.initial.delay";
	private static final String REPETITION_INTERVAL_PROPERTY = "reddot.scheduler.repetition.interval";

	private static final long DEFAULT_INITIAL_DELAY = 60;
	private static final long DEFAULT_REPETITION_INTERVAL = 30;

	public Logger getLogger() {
		return logger;
	}

	public long getSleepingTime() {
		return sleepingTime;
	}

	public String getThreadName() {
		return "Scheduler";
	}

	/**
	 * Timeout in milliseconds
	 */
	private long sleepingTime;

	private long initialDelay;

	private IoletSession session;

	/**
	 * Hash for internal management. Not synchronized as it is used only internally.
	 * <Schedule name, Schedule>
	 */
	private Map<String, Schedule> scheduledTasks;

	private AsynchronousService asynchService;

	private ServerInfo serverInfo;
	private String serverID;
	private MaintenanceSessionPoolHelper sessionPoolHelper;


	@Override
	public void config(final ServiceConfigContext context) {
		super.config(context);

		this.serverInfo = context.getService(ServerInfo.class);
		asynchService = context.getService(AsynchronousService.class);
		this.sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
		internConfig(context);
	}

	private void internConfig(final ServiceConfiguration context) {
		this.sleepingTime = context.getLong(REPETITION_INTERVAL_PROPERTY, DEFAULT_REPETITION_INTERVAL) * 1000;
		// Both settings are read in seconds and held in milliseconds, so the defaults give a 60
		// 000 ms initial delay and a 30 000 ms interval. A reconfig changes them without a
		// restart.
		initialDelay = context.getLong(INITIAL_DELAY_PROPERTY, DEFAULT_INITIAL_DELAY) * 1000;
	}

	@Override
	public void reconfig(final ServiceConfiguration context) {
		super.reconfig(context);

		internConfig(context);

	}

	@Override
	public void init(final ServiceInitContext initcontext) {
		super.init(initcontext);
		// Created in init rather than at declaration, so each init starts with no tracked
		// dispatches. The map is only touched from this worker's own thread.
		scheduledTasks = new HashMap<String, Schedule>();
	}

	@Override
	public void start() {
		super.start();

		final ServerBean serverBean = this.serverInfo.getServerBean();
		if (serverBean == null) {
			// An empty server ID turns off the per-server filter in scheduleTask, so this node
			// then picks up every schedule whatever server it names.
			serverID = "";
		} else {
			this.serverID = serverBean.getKey();
		}

		// The hash code keeps the session name apart from those of other Scheduler instances in
		// the same JVM.
		session = this.sessionPoolHelper.newIoletSession("SchedulerSession-" + this.hashCode());
	}

	@Override
	public void stop() {

		super.stop();
		// Clearing the session makes the loops in schedule stop after the current child once the
		// worker is stopped.
		session = null;
	}

	public IoletSession getSession() {
		return session;
	}

	private void schedule(final Attribute mySchedules) {
		logger.info("Asynchronous Tasks [Scheduler]");
		// With a null attribute and a live session the pass ends here. The next line is then only
		// reached with a null attribute when the session is already null.
		if (mySchedules == null && session != null){
			return;
		}
		// First pass: dispatch due tasks and finish completed ones. Each failure is logged and
		// skipped, so one bad schedule does not block the rest.
		Iterator<Attribute> it = BAO.Attribute().getChildIterator(mySchedules);
		if (it != null) {
			while (it.hasNext() && session != null) {
				try {
					final Attribute taskSchedule = it.next();
					scheduleTask(taskSchedule);
				} catch (Throwable th) {
					logLogger.info("", th);
				}
			}
		}
		// Second pass over a fresh iterator. It collects the values written back in the first
		// pass, so the two passes must stay in this order.
		it = BAO.Attribute().getChildIterator(mySchedules);
		if (it != null) {
			final Map<String, String> valueMap = new HashMap<String, String>();
			while (it.hasNext() && session != null) {
				try {
					final Attribute taskSchedule = it.next();
					updateSchedule(taskSchedule, valueMap);
				} catch (Throwable t) {
					logLogger.info("", t);
				}
			}
			if (!valueMap.isEmpty()) {
				// All changed values go out in one SetSchedules request per cycle. A failure is
				// only traced, so unsaved changes are dropped, not retried.
				final IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ISCHEDSUPP, "SetSchedules", (Serializable) valueMap);
				try {
					session.executeIoletRequest(request);
				} catch (Exception e) {
					logger.trace("Asynchronous Tasks [Scheduler] Attempt to update schedule caused following", e);
				}
			}
		}
	}

	private void scheduleTask(final Attribute taskSchedule
			) {
		final Schedule schedule = new Schedule();
		schedule.fromUserAttribute(taskSchedule);

		if (schedule.getTaskID() == null) {
			logger.info("Asynchronous Tasks [Scheduler]No valid task for Schedule: {}",taskSchedule.getName());
			return;
		}

		// check if it should run on this server
		String taskServerID = schedule.getServerID();
		// A task is skipped only when this server has an ID and the task names a different
		// non-empty one. A null task server ID would throw here and be caught in schedule.
		if (!BasicStringTool.isEmptyString(serverID)) {
			// server specific task
			if (taskServerID.length() > 0) {
				if (!serverID.equals(taskServerID)) {
					// Ignore tasks for other servers
					return;
				}
			}
		}

		// check to see if the planed task is still valid
		// 1. Does the Asynchronous task exist?
		// 2. Is the Asynchronous task active
		// 3. Check start and end date

		boolean shouldRun = false;
		// Check alive time
		final boolean checkAlive = checkAliveTime(schedule);

		// Used only in log output. It is null when the stored value lacks the "] : " separator.
		final String taskID = getTaskID(schedule.getTaskID());

		// check if it is already scheduled
		final boolean exists = scheduledTasks.containsKey(schedule.getName());
		if (!exists) {
			if (checkAlive){
				shouldRun = shouldRunNow(schedule);
			}

			logger.trace("Asynchronous Tasks [Scheduler]No active schedule [{}] for task {}, checking if we should run"
					, schedule.getName(), taskID);

			// checkAliveTime may already have set the status, and it is kept only if the attribute
			// is written later.
			if (schedule.isActive() && checkAlive && shouldRun) {
				logger.info("Asynchronous Tasks [Scheduler]Schedule [{}] is active, current time is within the scheduled time range and task should run now [{}]",
						schedule.getName(), taskID);

				final Schedulable task = SchedulableFactory.createTask(schedule);
				if (task == null || !task.isTaskActive()) {
					logger.trace("Asynchronous Tasks [Scheduler]Schedule [{}], no longer has a valid Task"
							+ " to run or originating Task is inactive."
							, schedule.getName());
					return;
				}

				// Check the authenticity of the user who set the task
				if (!task.authenticate()){
					// do not schedule it to run
					logger.trace("Asynchronous Tasks [Scheduler]Schedule [{}], Authentication for this task failed"
							+ ", aborting, Task ID [{}]", schedule.getName(), task.getName());

					task.addToReport("Schedule [" + schedule.getName() + "] Unable to authenticate User ["
							+ task.getLogin() + "] for the Process.\n");

					final String logFilePath = task.writeReport();

					// update the status and the last run time values of the planned task
					schedule.setStatusKey(PlannedTaskConstants.STATUS_KEYS[0]);
					schedule.setFurtherInfo(logFilePath);
					schedule.setLastRunTimestamp(Calendar.getInstance().getTime());
					schedule.toUserAttribute(taskSchedule);

					// release the process infos held by the task session
					IoletSession s = task.getIoletSession();
					if (s != null){
						// Drops the process infos so the task session does not hold them after the
						// task is given up.
						s.setProcessInfos(null);
					}

					return;
				}

				logger.info("Asynchronous Tasks [Scheduler]Schedule [{}], Task User authenticated Task ID [{}]"
						, schedule.getName(), task.getName());
				task.addToReport("Schedule [ " + schedule.getName() + "] User [" + task.getLogin()
						+ "] authenticated for this Process.\n");

				schedule.setLastRunTimestamp(Calendar.getInstance().getTime());
				// The next run is cleared for the time of the run. It is recomputed when the run
				// completes.
				schedule.setNextRun(null);

				final AsynchronousProcessor processor = asynchService.getAsynchronousProcessor();
				processor.addProcess(task.getScheduledQueue(),task, task.getProcessPriority());

				// update the schedule status
				schedule.setStatusKey(PlannedTaskConstants.STATUS_KEYS[6]);
				schedule.setFurtherInfo(task.getScheduledQueue());

				schedule.toUserAttribute(taskSchedule);


				logger.info("Asynchronous Tasks [Scheduler]Schedule [{}], Task has been dispatched to processor, Task ID [{}]",
						schedule.getName(), task.getName());

				// track the dispatched schedule until its task has finished
				scheduledTasks.put(schedule.getName(), schedule);

			}
			logger.trace("Asynchronous Tasks [Scheduler]Schedule [{}], Updating schedule subject to changes"
					, schedule.getName());

		} else {
			String taskName = "None";
			if (schedule.getScheduledTask() != null)
				taskName = schedule.getScheduledTask().getName();
			logger.trace("Asynchronous Tasks [Scheduler]Getting current schedule for [{}], scheduling for Task ID [{}]"
					, schedule.getName(), taskName);

			// get current schedule
			final Schedule currentSchedule = scheduledTasks.get(schedule.getName());
			taskName = "None";
			if (currentSchedule.getScheduledTask() != null){
				taskName = currentSchedule.getScheduledTask().getName();
			}

			// check the current status of the runner to be sure that the thread is ready.
			if (checkTaskRuntimeStatus(currentSchedule)) {
				logger.trace("Asynchronous Tasks [Scheduler]Schedule [{}], Task [ {}] is still running"
						, currentSchedule.getName(), taskName);

				// still running, so, we just update the status and the next run times
				currentSchedule.setNextRun(schedule.getNextRun());
				currentSchedule.toUserAttribute(taskSchedule);

			} else {
                String writeLogFile = currentSchedule.getWriteLogfile();
                // Only "always" and "important" write a report. The path goes on the fresh
                // schedule, which is the one saved below.
                if (Schedule.WRITE_LOG_ALWAYS.equals(writeLogFile)  || "important".equals(writeLogFile)){

				    // write the log file
                    if (currentSchedule.getScheduledTask() !=null) {
                        final String logFilePath = currentSchedule.getScheduledTask().writeReport();
                        schedule.setFurtherInfo(logFilePath);
                    }
                }

				if (logger.isInfoEnabled()) {
					final ProcessInfo procInfo = (currentSchedule.getScheduledTask()==null) ? null : currentSchedule.getScheduledTask().getProcessInfo();
					String runtime = "";
					if (procInfo == null) {
						runtime = "Unknown";
					} else {
						final long start = procInfo.getProcessStartTime();
						final long end = currentSchedule.getScheduledTask().getProcessCompletedAt();
						// Both values are used as raw millisecond times. The duration is only
						// meaningful if the task set its completion time.
						final long duration = end - start;
						// format the time in days, hours, minutes, seconds
						runtime = DateHelper.formatElapsedTime(duration);
					}
					logger.info("Asynchronous Tasks [Scheduler]Schedule [{}], for Task ID [{}] completed. Run duration: {}"
							, currentSchedule.getName(), taskName, runtime);
				}
				final Schedulable task = currentSchedule.getScheduledTask();
				if (task != null) {
					final String stopReason = task.getStopReason();
					if ("AsynchDone".equals(stopReason)) {
						// Only the stop reason "AsynchDone" counts as success. Any other reason,
						// including null, gets the failure status.
						schedule.setStatusKey(PlannedTaskConstants.STATUS_KEYS[3]);
					} else {
						schedule.setStatusKey(PlannedTaskConstants.STATUS_KEYS[4]);
					}
					// release the process infos held by the task session
					IoletSession s = task.getIoletSession();
					if (s != null){
						s.setProcessInfos(null);
					}
				} else {
					schedule.setStatusKey(PlannedTaskConstants.STATUS_KEYS[3]);
				}
				// Removing the entry lets the schedule be dispatched again from the next cycle on.
				scheduledTasks.remove(schedule.getName());

				final Date oldLrs = schedule.getLastRunTimestamp();
				// The next run is worked out from the completion time, then the stored last-run
				// stamp is put back so the attribute keeps the dispatch time.
				schedule.setLastRunTimestamp(new Date());
				shouldRunNow(schedule);
				if (oldLrs != null){
					schedule.setLastRunTimestamp(oldLrs);
				}
				schedule.toUserAttribute(taskSchedule);

			}
		}
	}
	/**
	 * Check for the Alive Times attributes
	 * @return true if the schedule current time is at or between the Start DateTime and/or End DateTime.
	 * false if the schedule is not yet started or is already stopped
	 */
	private boolean checkAliveTime(final Schedule schedule){
		boolean run = false;
		// Frequency 0 (run once) skips the start and end window entirely.
		if (schedule.getTaskFrequency() == 0){
			return true;
		}
		final Date startTime = schedule.getStartDateAndTime();
		final Date endTime = schedule.getEndDateAndTime();

		if (startTime == null && endTime == null){
			// no reason to check. The schedule will run from now or (now to forever)
			return true;
		}
		final Calendar now = Calendar.getInstance();
		final Calendar start = Calendar.getInstance();
		final Calendar end = Calendar.getInstance();

		if (startTime == null) {
			// schedule will run if (now < end)
			end.setTime(endTime);
			final boolean runNow = now.before(end);
			if (!runNow) {
				schedule.setFurtherInfo("");
				schedule.setStatusKey(PlannedTaskConstants.STATUS_KEYS[2]);
			}
			return runNow;
		}

		start.setTime(startTime);

		if (endTime == null) {
			// schedule will run if now > start, forever
			final boolean runNow = now.after(start);
			if (!runNow) {
				schedule.setFurtherInfo("");
				schedule.setStatusKey(PlannedTaskConstants.STATUS_KEYS[2]);
			}
			// Matches runNow, but is evaluated a second time and not taken from it.
			return now.after(start);
		}

		// Schedule will run if
		// (now is > start and now < end)
		end.setTime(schedule.getEndDateAndTime());

		// Both bounds are exclusive. At exactly the start or end instant the schedule is outside
		// its window and gets the same status as an expired one.
		run = (start.before(now) && end.after(now));
		if (!run) {
			schedule.setFurtherInfo("");
			schedule.setStatusKey(PlannedTaskConstants.STATUS_KEYS[2]);
		}
		return run;
	}

	/**
	 * Check to see if the task should be started at this time. The time intervals are stored
	 * on the scheduler attributes. This method updates the next run date and time value on
	 * the schedule.
	 *
	 * @return true if the Task should run (That is, the current time > schedule time).
	 * False if it should not run.
	 */
	private boolean shouldRunNow(final Schedule schedule) {

		if (schedule.getStartAtTime() == null){
			// The task has no start time, so there is no way it can be started
			return false;
		}

		boolean shouldRun = false;
		int mins = 0;
		int days = 0;
		int weeks = 0;
		int weekday = 0;
		final Calendar scheduledTime = Calendar.getInstance();
		final Calendar now = Calendar.getInstance();
		final int frequency = schedule.getTaskFrequency();
		Date lrs = schedule.getLastRunTimestamp();
		switch (frequency) {
		case 0:
			// run only once...
			final Date startDate = schedule.getStartDateAndTime() == null ? new Date() : schedule.getStartDateAndTime();
			if (lrs != null && startDate.after(lrs) && startDate.before(now.getTime())){
				return true;
			}
			if (lrs == null && startDate.before(now.getTime())){
				return true;
			}
			return shouldRun;
		case 1:
			mins = schedule.getEveryXMins();
			if (mins == -1) {
				logger.trace("Asynchronous Tasks [Scheduler]Schedule [{}], Illegal value for Minutes in schedule {}",
						schedule.getName(), mins);
				return shouldRun;
			}

			if (lrs == null){
				// Will be initial run so we schedule it to run now
				lrs = schedule.getStartDateAndTime();
			}
			if (lrs == null) {
				lrs = new Date();
			}
			scheduledTime.setTime(lrs);
			// Interval from the last run. For example, a last run at 10:00 with mins = 15 gives a
			// next run of 10:15, due on the first cycle after that.
			scheduledTime.add(Calendar.MINUTE, mins);
			schedule.setNextRun(scheduledTime.getTime());


			if (now.after(scheduledTime)) {
				if (schedule.getEndAtTime() == null){
					// no set end time, so, the task can run
					shouldRun = true;
				} else {
					// Check the end time," now" should be less than today end time
					final Calendar endDateTime = Calendar.getInstance();
					endDateTime.setTime(schedule.getEndAtTime());
					final Calendar endTime = Calendar.getInstance();
					// Only the time of day of the end-at value is used, applied to today. Runs
					// after that time are held back until the next day.
					endTime.set(Calendar.HOUR_OF_DAY, endDateTime.get(Calendar.HOUR_OF_DAY));
					endTime.set(Calendar.MINUTE, endDateTime.get(Calendar.MINUTE));
					endTime.set(Calendar.SECOND, endDateTime.get(Calendar.SECOND));
					endTime.set(Calendar.MILLISECOND, 0);

					//  Now is less than end time
					if (now.before(endTime)){
						shouldRun = true;
					}

				}
			}
			return shouldRun;
		case 2:
			if (lrs == null) {
				// First time schedule is not dependent on previous run. Just two things to
				// do here:  get the start at time and compare it with the current time
				final Date startTime = schedule.getStartAtTime();
				final Calendar tmpC = Calendar.getInstance();
				tmpC.setTime(startTime);
				// On the first daily run the start-at hour and minute are set on today's date.
				// Seconds are kept from the current time.
				scheduledTime.set(Calendar.HOUR_OF_DAY, tmpC.get(Calendar.HOUR_OF_DAY));
				scheduledTime.set(Calendar.MINUTE, tmpC.get(Calendar.MINUTE));
				schedule.setNextRun(scheduledTime.getTime());

				// if the current date and time is after the scheduled, then, it should run
				return now.after(scheduledTime);
			}

			days = schedule.getEveryXDays();
			if (days == -1) {
				logger.trace("Asynchronous Tasks [Scheduler]Schedule [{}], Illegal value for Days in schedule {}",
						schedule.getName(), days);
				return false;
			}

			scheduledTime.setTime(lrs);
			// The days are added to the last run, then the time of day is reset to the start-at
			// time. For example, a last run of Mon 08:05 with days = 1 and start-at 08:00 gives
			// Tue 08:00.
			scheduledTime.add(Calendar.DATE, days);

			// set the scheduled time to the start at time h:m:s
			// TODO: Beware. We are assuming that the user put a valid date, but could have also entered a valid Start Date & Time

			final Calendar startTime = Calendar.getInstance();
			startTime.setTime(schedule.getStartAtTime());
			scheduledTime.set(Calendar.HOUR_OF_DAY, startTime.get(Calendar.HOUR_OF_DAY));
			scheduledTime.set(Calendar.MINUTE, startTime.get(Calendar.MINUTE));

			schedule.setNextRun(scheduledTime.getTime());
			// if the current date and time is after the scheduled, then, it should run
			if (now.after(scheduledTime)) {
				return true;
			}

			return shouldRun;
		case 3:
			weeks = schedule.getEveryXWeeks();
			if (weeks == -1) {
				logger.trace("Asynchronous Tasks [Scheduler]Schedule [{}], Illegal value for Weeks in schedule {}",
						schedule.getName(), weeks);
				return false;
			}
			weekday = schedule.getWeekdays();
			if (weekday == -1) {
				logger.trace("Asynchronous Tasks [Scheduler]Schedule [{}], Illegal value for Weekday in schedule {}",
						schedule.getName(), weekday);
				return false;
			}
			// The weekday is compared with Calendar.DAY_OF_WEEK values, where Sunday is 1 and
			// Saturday is 7. A run only happens on the matching day.
			boolean weekdayMatches = weekday == now.get(Calendar.DAY_OF_WEEK);
			int lrsDayOfWeek = -1;
			boolean firstRun = false;
			if (lrs == null) {
				// On a first run with no start date, lrs stays null and setTime below throws. The
				// error is caught in schedule.
				lrs = schedule.getStartDateAndTime();
				firstRun = true;
			}

			scheduledTime.setTime(lrs);
			lrsDayOfWeek = scheduledTime.get(Calendar.DAY_OF_WEEK);


			if (!firstRun)
				scheduledTime.add(Calendar.WEEK_OF_YEAR, weeks);

			// A negative value passed to Calendar.set is normalised back into the previous week.
			// For example, weekday 5 with a last-run day of 3 becomes -2.
			if (weekday > lrsDayOfWeek) {
				// the configured weekday lies later in the week than the last run day,
				// so step back into the previous week; nothing to do if they are equal
				weekday = weekday - 7;
			}
			scheduledTime.set(Calendar.DAY_OF_WEEK, weekday);

			// TODO: Beware. We are assuming that the user put a valid date, but could have also entered a valid Start Date & Time

			final Calendar startTimeForWeek = Calendar.getInstance();
			startTimeForWeek.setTime(schedule.getStartAtTime());
			scheduledTime.set(Calendar.HOUR_OF_DAY, startTimeForWeek.get(Calendar.HOUR_OF_DAY));
			scheduledTime.set(Calendar.MINUTE, startTimeForWeek.get(Calendar.MINUTE));
			// check if the time has come that we should schedule
			boolean runNow = false;
			if (now.after(scheduledTime) && weekdayMatches) {
				runNow = true;
			}

			// if the current date has already gone past the scheduled, then, schedule it for another week
			if (firstRun && runNow) {
				// A first run that fires now gets its next run moved on by the interval, so the
				// next run shown is not this occurrence.
				scheduledTime.add(Calendar.WEEK_OF_YEAR, weeks);
			}

			// set the next scheduled run date/time
			schedule.setNextRun(scheduledTime.getTime());
			return runNow;
		}

		return shouldRun;
	}

	/**
	 * Checks the runner task of the schedule and updates its status.
	 *
	 * @param currentSchedule the schedule whose task is checked
	 * @return true if the task is still running on the processor. False if it has been already finished
	 */
	private boolean checkTaskRuntimeStatus(final Schedule currentSchedule) {
		// get the runner
		final Schedulable task = currentSchedule.getScheduledTask();
		if (task == null){
			return false;
		}

		// check for process complete
		if (!task.isInProcess() && task.isProcessComplete()) {
			return false;
		}

		final ProcessInfo processInfo = task.getProcessInfo();
		if (processInfo != null && "AsynchRunning".equals(processInfo.getStatus())) {
			currentSchedule.setStatusKey(PlannedTaskConstants.STATUS_KEYS[5]);
			return true;
		}
		if (task.isInProcess()) {
			currentSchedule.setStatusKey(PlannedTaskConstants.STATUS_KEYS[6]);
			currentSchedule.setFurtherInfo(task.getCurrentQueue());
			return true;
		}
		if (task.isPaused()) {
			currentSchedule.setStatusKey(PlannedTaskConstants.STATUS_KEYS[7]);
			currentSchedule.setFurtherInfo(task.getCurrentQueue());
		}
		if (!task.isProcessComplete()) {
			currentSchedule.setStatusKey(PlannedTaskConstants.STATUS_KEYS[5]);
			currentSchedule.setFurtherInfo(task.getCurrentQueue());
		}

		// A paused task that is marked complete ends up counted as finished.
		return !task.isProcessComplete();
	}

	/**
	 *
	 * @return Attribute holding all schedules.
	 * @throws Exception
	 */
	private Attribute getSchedules() throws Exception {

		final IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ISCHEDSUPP, "GetSchedules", null);
		IoletUtils.setCaller(request, "Scheduler.getSchedules");

		final IoletResponse response = session.executeIoletRequest(request);
		final Attribute schedules = (Attribute) response.getValue();

		return schedules;
	}

	private void updateSchedule(Attribute schedule, Map<String, String> valueMap) {
		String path   = null;
		String name   = null;
		Attribute attr = null;
		// The first pass sets a "changed" marker. Only schedules whose marker is not "false" are
		// collected, and the marker is reset so the same values are not sent again.
		Attribute changed = BAO.Attribute().getAttributeByNameNoEx(schedule, "changed");
		if (changed != null && "false".equals(BAO.Attribute().get(changed))) {
			return;
		}
		if (changed != null) {
			changed.setValue(Boolean.toString(false));
			path = schedule.getPath();
			name = "Status";
			attr = BAO.Attribute().getAttributeByNameNoEx(schedule, name);
			if (attr != null) {
				// The keys are the attribute path plus the child name. "FutherInfo" is the stored
				// name as spelled, and the lookup must match it.
				valueMap.put(path + '.' + name, attr.getValue());
			}
			name = "LastRunTimestamp";
			attr = BAO.Attribute().getAttributeByNameNoEx(schedule, name);
			if (attr != null) {
				valueMap.put(path + '.' + name, attr.getValue());
			}
			name = "NextSchedule";
			attr = BAO.Attribute().getAttributeByNameNoEx(schedule, name);
			if (attr != null) {
				valueMap.put(path + '.' + name, attr.getValue());
			}
			name = "StatusKey";
			attr = BAO.Attribute().getAttributeByNameNoEx(schedule, name);
			if (attr != null) {
				valueMap.put(path + '.' + name, attr.getValue());
			}
			name = "FutherInfo";
			attr = BAO.Attribute().getAttributeByNameNoEx(schedule, name);
			if (attr != null) {
				valueMap.put(path + '.' + name, attr.getValue());
			}
		}

	}

	public static String getTaskID(final String value) {
		if (value == null) {
			return null;
		}
		// Takes the text after the first "] : ", trimmed. For example, "xx[p1] : t9" gives "t9".
		final int sep = value.indexOf("] : ");
		if (sep == -1) {
			return null;
		}
		return value.substring(sep + "] : ".length()).trim();
	}

	public static String getProjectID(final String jobInfo) {
		if (jobInfo == null) {
			return null;
		}
		final int sep = jobInfo.indexOf("] : ");
		if (sep == -1) {
			return null;
		}
		// Takes the text between the first '[' and the separator, giving "p1" for the example
		// above. With no '[' it starts at index 0.
		return jobInfo.substring(jobInfo.indexOf('[') + 1, sep);
	}

	public static String getTaskType(final String jobInfo) {
		if (jobInfo == null || jobInfo.length() < 2) {
			return null;
		}
		// The type is the first two characters, so inputs shorter than two give null.
		return jobInfo.substring(0, 2);
	}

	@Override
	public void preRun() {
		super.preRun();
		if (initialDelay > 0){
			try {
				// An interrupt here only ends the delay early. The interrupt flag is not restored.
				Thread.sleep(initialDelay);
			} catch (InterruptedException ex) {
				logger.trace("", ex);
			}
		}
	}


	public void process(final WorkerProcessContext context) {
		try {
			// Get schedules for all objects
			final Attribute schedules = getSchedules();
			if (schedules != null) {
				schedule(schedules);
			}
		} catch (Throwable th) {
			logger.fatal("Asynchronous Tasks [Scheduler]", th);
		} finally {
			// Always runs so that database connections bound to this thread do not carry over into
			// the next cycle.
			TransactionHandlerUtils.resetThreadConnections(Thread.currentThread());
		}
	}

	public String getServerID() {
		return serverID;
	}

}
