/*
 * Exercises task scheduling end to end. Interval configs compute next execution times, and the
 * backup target derives its auto-backup start times. BaseScheduler and TaskScheduler run, skip and
 * reschedule tasks, task tracking writes and checks files, and the watchdog revives a stale
 * scheduler. CountingTask is the shared probe: its static counter, latches and fail flag are set
 * by each test before a scheduler starts, so every scheduler test resets them first and assumes
 * tests do not overlap. The date helpers work at minute precision so expected times can be
 * compared as text.
 */
package components.common.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.backup.BackupIntervalEnum;
import components.common.backup.BackupTargetConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchedulerTest {

	/**
	 * Counts each run, signals that it started, then blocks on the release latch so a test can
	 * look at the scheduler while a task is still running. The state is static so a test can read
	 * it without holding the instance the scheduler runs.
	 */
	public static class CountingTask extends Task {
		static final AtomicInteger runs = new AtomicInteger();
		static volatile CountDownLatch started = new CountDownLatch(1);
		/**
		 * A count of zero makes the await return at once, so tasks finish immediately unless a
		 * test installs a latch of one.
		 */
		static volatile CountDownLatch release = new CountDownLatch(0);
		static volatile boolean fail = false;

		public CountingTask(String id) {
			super(id);
		}

		@Override
		public boolean runTask() {
			runs.incrementAndGet();
			started.countDown();
			try {
				// The ten second limit bounds a test that never counts release down. An interrupt
				// is caught, so the fail check and the return still run afterwards.
				release.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
			}
			// Throwing rather than returning false lets a test check that the scheduler catches
			// exceptions from runTask and logs them.
			if (fail) throw new IllegalStateException("task failed");
			return true;
		}
	}

	/**
	 * Parses in the default time zone with minute precision, so fmt(at(s)) gives back s.
	 */
	private static Date at(String text) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
	}

	private static String fmt(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	/**
	 * Builds a throwaway task holding the config and a last run, then asks the config itself for
	 * the next time, so interval rules are tested without any scheduler.
	 */
	private static String nextAfter(TaskIntervalConfig config, String last) throws Exception {
		CountingTask task = new CountingTask("t");
		task.setTaskIntervalConfig(config);
		task.setLastRun(at(last));
		return fmt(config.getNextExecutionTime(task));
	}

	/**
	 * Writes the public fields directly; runMinute is the minute within the hour at which runs
	 * fall.
	 */
	private static TaskIntervalConfig config(IntervalUnitEnum unit, int interval, int runMinute) {
		TaskIntervalConfig config = new TaskIntervalConfig();
		config.intervalUnit = unit.getValue();
		config.interval = interval;
		config.runMinute = runMinute;
		return config;
	}

	@Test
	void intervalRules() throws Exception {
		// hour window 8..17, every 2 hours
		TaskIntervalConfig hours = config(IntervalUnitEnum.Hour, 2, 15);
		// All hours are cleared before 8 to 17 are enabled, so runs are expected only inside that
		// window.
		hours.setHours(false);
		for (int h = 8; h <= 17; h++) hours.setHour(h, true);
		// 10:15 plus two hours is 12:15, still inside the window.
		assertEquals("2031-03-03 12:15", nextAfter(hours, "2031-03-03 10:15"));
		// 16:15 plus two hours is 18:15, outside the window, so the expected time rolls to the
		// first enabled hour of the next day.
		assertEquals("2031-03-04 08:15", nextAfter(hours, "2031-03-03 16:15"));

		// minutes, weekend off: Friday evening goes on Monday morning
		TaskIntervalConfig minutes = config(IntervalUnitEnum.Minute, 10, 0);
		minutes.runSaturday = false;
		minutes.runSunday = false;
		// Friday 23:45 plus ten minutes is 23:55, still on Friday.
		assertEquals("2031-03-07 23:55", nextAfter(minutes, "2031-03-07 23:45"));
		// 23:55 plus ten minutes falls on Saturday 00:05; with the weekend off, the expected time
		// skips two days and keeps the time of day, giving Monday 00:05.
		assertEquals("2031-03-10 00:05", nextAfter(minutes, "2031-03-07 23:55"));

		// daily at 13:30 without the weekend
		TaskIntervalConfig daily = config(IntervalUnitEnum.Day, 1, 30);
		daily.setHours(false);
		daily.setHour(13, true);
		daily.runSaturday = false;
		daily.runSunday = false;
		// Friday 13:30 plus one day lands on Saturday, so the expected run is Monday at the only
		// enabled hour, 13, and minute 30.
		assertEquals("2031-03-10 13:30", nextAfter(daily, "2031-03-07 13:30"));

		// weekly on Friday, every second week
		TaskIntervalConfig weekly = config(IntervalUnitEnum.Week, 2, 0);
		weekly.setDays(false);
		weekly.runFriday = true;
		weekly.setHours(false);
		weekly.setHour(6, true);
		// With only Friday and hour 6 enabled, an interval of two weeks gives the Friday fourteen
		// days later.
		assertEquals("2031-03-21 06:00", nextAfter(weekly, "2031-03-07 06:00"));

		// monthly on the 31st: the last day of shorter months
		TaskIntervalConfig monthly = config(IntervalUnitEnum.Month, 1, 0);
		monthly.setDays(false);
		monthly.setHours(false);
		monthly.setHour(2, true);
		// firstRun anchors the day of month at 31. The expected runs clamp to February's last day,
		// then go back to the 31st in March rather than staying on the 28th.
		monthly.firstRun = at("2031-01-31 00:00");
		assertEquals("2031-02-28 02:00", nextAfter(monthly, "2031-01-31 02:00"));
		assertEquals("2031-03-31 02:00", nextAfter(monthly, "2031-02-28 02:00"));

		// a disabled day is not valid, unless the run is forced
		CountingTask task = new CountingTask("t");
		task.setTaskIntervalConfig(daily);
		// validateRun checks the task's next run against the config's enabled days: the Saturday
		// fails, the Monday passes, and the forced flag lets the Saturday pass.
		task.setNextRun(at("2031-03-08 13:30"));
		assertFalse(daily.validateRun(task));
		task.setNextRun(at("2031-03-10 13:30"));
		assertTrue(daily.validateRun(task));
		task.setNextRun(at("2031-03-08 13:30"));
		task.setForcedExecute(true);
		assertTrue(daily.validateRun(task));

		// a last run long ago goes on from now, not in the past
		assertTrue(hours.getNextExecutionTime(task).after(new Date(System.currentTimeMillis() - 60000)));
	}

	@Test
	void autoBackupIntervals() throws Exception {
		BackupTargetConfig target = new BackupTargetConfig();
		// Only the hour is set; the expected minute of 30 comes from the backup target's own
		// interval config.
		target.setRunHour(4);
		CountingTask task = new CountingTask("backup");
		Calendar c = Calendar.getInstance();

		target.setBackupInterval(BackupIntervalEnum.Daily.getValue());
		c.setTime(target.getAutoBackupIntervalConfig().getStartAt(task));
		assertEquals(4, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, c.get(Calendar.MINUTE));
		// The start must be the next 04:30, no more than a day away, not a later occurrence.
		assertTrue(c.getTimeInMillis() - System.currentTimeMillis() <= 24 * 3600 * 1000L);

		target.setBackupInterval(BackupIntervalEnum.Weekly.getValue());
		c.setTime(target.getAutoBackupIntervalConfig().getStartAt(task));
		// Weekly backups are expected on a Friday at the run hour.
		assertEquals(Calendar.FRIDAY, c.get(Calendar.DAY_OF_WEEK));
		assertEquals(4, c.get(Calendar.HOUR_OF_DAY));

		target.setBackupInterval(BackupIntervalEnum.Monthly.getValue());
		c.setTime(target.getAutoBackupIntervalConfig().getStartAt(task));
		// Monthly backups are expected on the first of a month at minute 30.
		assertEquals(1, c.get(Calendar.DAY_OF_MONTH));
		assertEquals(30, c.get(Calendar.MINUTE));
	}

	/** a task that runs at once: hourly at the current minute, last run an hour ago */
	private static CountingTask dueTask(String id) {
		CountingTask task = new CountingTask(id);
		// The current minute as runMinute, with a last run an hour earlier, puts the next
		// execution at the current minute, so the scheduler finds the task due on its first pass.
		TaskIntervalConfig config = config(IntervalUnitEnum.Hour, 1, Calendar.getInstance().get(Calendar.MINUTE));
		task.setTaskIntervalConfig(config);
		task.setLastRun(new Date(System.currentTimeMillis() - 3600000));
		return task;
	}

	@Test
	void schedulerRunsDueTaskAndReschedules() throws Exception {
		// Static probe state is reset because an earlier test may have left fail set or a latch
		// used up. A release count of one holds the due task inside runTask.
		CountingTask.runs.set(0);
		CountingTask.fail = false;
		CountingTask.started = new CountDownLatch(1);
		CountingTask.release = new CountDownLatch(1);
		BaseScheduler scheduler = new BaseScheduler(Logger.getLogger("test"), "test");
		CountingTask task = dueTask("due");
		// Now truncated to the whole minute, e.g. 10:42:37 becomes 10:42:00; the recorded last run
		// must not be earlier than this scheduled minute.
		Date planned = new Date(System.currentTimeMillis() / 60000 * 60000);
		CountingTask direct = new CountingTask("direct");
		direct.setRunDirect(true);
		scheduler.addTask(task);
		scheduler.addTask(direct);
		scheduler.start();
		assertTrue(CountingTask.started.await(10, TimeUnit.SECONDS));
		// While the task is blocked on release, the scheduler must report a long task in progress.
		assertTrue(scheduler.isExecutingLongTask());
		CountingTask.release.countDown();
		// Polls up to 100 times 50 ms, i.e. five seconds, for the worker to finish after the
		// release.
		for (int i = 0; i < 100 && scheduler.isExecutingLongTask(); i++) Thread.sleep(50);
		assertFalse(scheduler.isExecutingLongTask());
		assertFalse(task.getLastRun().before(planned));
		assertFalse(task.getLastRun().after(new Date()));
		assertTrue(task.getNextRun().after(new Date()));
		// The counter is shared by both tasks, so a value of one also shows the direct task has
		// not executed within this window.
		assertEquals(1, CountingTask.runs.get());
		// a direct run runs at its next run, which it records as its last run
		assertEquals(null, direct.getLastRun());
		// The direct task's next run must lie within two minutes of now.
		assertTrue(direct.getNextRun().getTime() - System.currentTimeMillis() <= 120000);
		scheduler.stop(true);
		assertFalse(scheduler.isStarted());
	}

	@Test
	void skippedAndFailingTasksMoveOn() throws Exception {
		CountingTask.runs.set(0);
		CountingTask.release = new CountDownLatch(0);
		TaskScheduler scheduler = new TaskScheduler(Logger.getLogger("test"), "test");
		// With rescheduling off, the disabled task's own run must be what moves its next run
		// forward.
		scheduler.setReScheduleTasks(false);

		CountingTask disabled = new CountingTask("disabled");
		disabled.setScheduler(scheduler);
		disabled.setTaskIntervalConfig(config(IntervalUnitEnum.Minute, 5, 0));
		disabled.setEnabled(false);
		disabled.build2();
		// After build2 the task has a planned next run, which is kept to compare against.
		Date planned = disabled.getNextRun();
		// Running a disabled task must not reach runTask, yet it must still push the next run past
		// the planned one.
		disabled.run();
		assertEquals(0, CountingTask.runs.get());
		assertTrue(disabled.getNextRun().after(planned));

		// a failing task, added without a logger, logs its error through the scheduler's and goes on after now
		List<LogRecord> records = new CopyOnWriteArrayList<LogRecord>();
		Logger log = Logger.getLogger("test.failing");
		// Parent handlers are off so records go only to the capturing handler. The list is
		// copy-on-write because the scheduler thread publishes while the test thread reads.
		log.setUseParentHandlers(false);
		log.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		// The variable now holds a second scheduler whose logger is the captured one; the failing
		// task gets no logger of its own.
		scheduler = new TaskScheduler(log, "failing");
		CountingTask failing = dueTask("failing");
		Date last = failing.getLastRun();
		// Set before start so the very first run throws.
		CountingTask.fail = true;
		CountingTask.started = new CountDownLatch(1);
		scheduler.addTask(failing);
		scheduler.start();
		try {
			assertTrue(CountingTask.started.await(10, TimeUnit.SECONDS));
			// Gives the scheduler half a second to catch, log and reschedule after the exception.
			Thread.sleep(500);
		}
		finally {
			scheduler.stop(true);
			// Reset in finally so later tests never inherit a failing task, even when an assertion
			// above fails.
			CountingTask.fail = false;
		}
		assertEquals(1, CountingTask.runs.get());
		// A run that threw leaves the last run unchanged.
		assertEquals(last, failing.getLastRun());
		assertTrue(failing.getNextRun().after(new Date()));
		assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.SEVERE));
	}

	@Test
	void tasksWithoutRunTimeAreNotScheduled() throws Exception {
		TaskScheduler scheduler = new TaskScheduler(Logger.getLogger("test"), "test");
		CountingTask noDays = new CountingTask("noDays");
		// The default config with every day cleared leaves no valid run time, as does a monthly
		// config with no hours.
		noDays.getTaskIntervalConfig().setDays(false);
		CountingTask noHours = new CountingTask("noHours");
		noHours.setTaskIntervalConfig(config(IntervalUnitEnum.Month, 1, 0));
		noHours.getTaskIntervalConfig().setHours(false);
		CountingTask hourly = new CountingTask("hourly");
		scheduler.addTask(noDays);
		scheduler.addTask(noHours);
		scheduler.addTask(hourly);
		// The timeout guards against start searching forever for a time that no enabled day or
		// hour allows.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> scheduler.start());
		scheduler.stop(false);
		// Tasks with no valid time keep a null next run, while the default hourly task is
		// scheduled into the future.
		assertEquals(null, noDays.getNextRun());
		assertEquals(null, noHours.getNextRun());
		assertTrue(hourly.getNextRun().after(new Date()));
	}

	@Test
	void trackedTaskSavesAndChecksItsPlannedRun(@TempDir Path dir) throws Exception {
		CountingTask task = new CountingTask("tracked");
		task.setScheduler(new TaskScheduler(Logger.getLogger("test"), "test"));
		task.setTrackTaskPath(dir.toString());
		task.setTrackTask(true);
		task.build2();
		// The second build is needed for the .bak file to be expected next to the .xml. Both files
		// take the class's simple name, not the task id.
		task.build2();
		assertTrue(Files.exists(dir.resolve("CountingTask.xml")));
		assertTrue(Files.exists(dir.resolve("CountingTask.bak")));
		TaskTrackData read = new TaskTrackData();
		// Reading the track file back must give the task's next run as the planned execution.
		assertTrue(read.load(task));
		assertEquals(task.getNextRun(), read.getPlannedExecution());
		assertTrue(task.checkTrack());

		// A planned execution an hour in the past must no longer pass checkTrack.
		read.setPlannedExecution(new Date(System.currentTimeMillis() - 3600000));
		assertFalse(read.checkTrack(task));
	}

	@Test
	void watchDogRestartsStaledScheduler() throws Exception {
		TaskScheduler scheduler = new TaskScheduler(Logger.getLogger("test"), "watched");
		CountingTask task = new CountingTask("staled");
		scheduler.addTask(task);
		scheduler.start();
		// After start, the next run is pushed three hours into the past so the task looks overdue
		// to the watchdog.
		task.setNextRun(new Date(System.currentTimeMillis() - 3 * 3600000L));
		TaskWatchDog watchDog = new TaskWatchDog();
		watchDog.addScheduler(scheduler);
		watchDog.start();
		try {
			// Waits up to five seconds each for the task to be marked staled and then for a future
			// next run; the scheduler must still be started afterwards.
			for (int i = 0; i < 100 && !task.isStaled(); i++) Thread.sleep(50);
			assertTrue(task.isStaled());
			for (int i = 0; i < 100 && !task.getNextRun().after(new Date()); i++) Thread.sleep(50);
			assertTrue(task.getNextRun().after(new Date()));
			assertTrue(scheduler.isStarted());
		}
		finally {
			watchDog.stop(false);
			scheduler.stop(false);
		}
	}
}
