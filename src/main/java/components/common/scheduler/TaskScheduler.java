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
		if (started) schedule(task.build());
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

	/** a forced run (runDirect) runs at once, any other at its next run */
	private void schedule(Task task) {
		timer.schedule(task, task.isForcedExecute() ? new Date() : task.getNextRun());
	}
}
