package components.common.scheduler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.logging.Logger;

/**
 * Runs its tasks on a timer: each run of a task schedules the next one.
 */
public class TaskScheduler {

	protected Logger log;
	protected String name;
	private Timer timer;
	private boolean started = false;
	private boolean reScheduleTasks = true;
	private final List<Task> tasks = new ArrayList<Task>();

	public TaskScheduler(Logger log, String name) {
		this.log = log;
		this.name = name;
	}

	/**
	 * Adds a task; on a started scheduler it is scheduled at once.
	 */
	public synchronized void addTask(Task task) throws ReflectiveOperationException {
		tasks.add(task);
		task.setScheduler(this);
		if (task.getLog() == null) task.setLog(log);
		if (started && task.isEnabled()) schedule(task.build2());
	}

	public synchronized void start() throws ReflectiveOperationException {
		if (started) return;
		timer = new Timer(name, true);
		started = true;
		for (Task task : tasks) {
			if (task.isEnabled()) schedule(task.build());
		}
	}

	/**
	 * Cancels every scheduled run; with wait, waits for a running task to end.
	 */
	public void stop(boolean wait) {
		synchronized (this) {
			if (!started) return;
			started = false;
			timer.cancel();
			timer = null;
		}
		if (wait) {
			for (Task task : getTasks()) {
				task.runningLock.lock();
				task.runningLock.unlock();
			}
		}
	}

	public synchronized boolean isStarted() {
		return started;
	}

	public synchronized List<Task> getTasks() {
		return new ArrayList<Task>(tasks);
	}

	public synchronized boolean isReScheduleTasks() {
		return reScheduleTasks;
	}

	public synchronized void setReScheduleTasks(boolean reScheduleTasks) {
		this.reScheduleTasks = reScheduleTasks;
	}

	/**
	 * Schedules the next run of a task that has run.
	 */
	public synchronized void reScheduleTask(Task task) throws ReflectiveOperationException {
		if (!started) return;
		// a failed run leaves its last run as it was and its next run on the run it made: go on after now
		Date last = task.getLastRun();
		if (task.getNextRun() != null && !task.getNextRun().after(new Date())) task.setLastRun(task.getNextRun());
		Task next = task.build();
		task.setLastRun(last);
		next.setLastRun(last);
		schedule(next);
	}

	/**
	 * @return true while a task of this scheduler is running
	 */
	public boolean isExecutingLongTask() {
		for (Task task : getTasks()) {
			if (task.runningLock.isLocked()) return true;
		}
		return false;
	}

	/** a task runs at its next run, with the logger of the task it was built from; one with no next run is not scheduled */
	private void schedule(Task task) {
		if (task.getLog() == null) task.setLog(task.superTask == null ? log : task.superTask.getLog());
		if (task.getNextRun() == null) {
			if (task.getLog() != null) task.getLog().warning(String.format("Task %s has no next run: not scheduled.", task.getClass().getSimpleName()));
			return;
		}
		timer.schedule(task, task.getNextRun());
	}
}
