/*
 * Periodically looks for overdue tasks in the registered schedulers and restarts any scheduler
 * that has one. start creates a single-thread executor that runs checkTask at once and then every
 * checkIntervall milliseconds; stop cancels it again. Each check skips schedulers that are not
 * started. For each enabled task it adds the task's staled hours to its next run time, plus five
 * more hours while the scheduler runs a long task. If that deadline has passed, the task is
 * flagged as staled and the scheduler is stopped and started again. timerLock serializes start and
 * stop, and started is read through a synchronized getter.
 */
package components.common.scheduler;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TaskWatchDog
	{
	private List<TaskScheduler> watchedSchedulers = new ArrayList<TaskScheduler>();
	private boolean started;

	public synchronized boolean isStarted()
		{
		return started;
		}
	
	private final Lock timerLock = new ReentrantLock();
	
	private String name = "TaskWatchDog";

	private ScheduledThreadPoolExecutor timer = null;

	// Task that is run
	private checkTask task = null;
	
	/**
	 * 300000 ms is 5 minutes between checks.
	 */
	private long checkIntervall = 300000; // 5 minutes

	/**
	 * Gives the executor's thread the watchdog's name so its work is recognisable in thread
	 * listings and logs.
	 */
	class SchedulerThreadFactory implements ThreadFactory
		{
		public Thread newThread( Runnable r )
			{
			return new Thread( r, name );
			}
		}

	public void addScheduler( TaskScheduler scheduler )
		{
		watchedSchedulers.add( scheduler );
		}

	public void removeScheduler( TaskScheduler scheduler )
		{
		watchedSchedulers.remove( scheduler );
		}

	public void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException
		{
		// Repeated start calls after a successful start return here without creating a second
		// executor.
		if (isStarted())
			return;

		timerLock.lock();
		try
			{
			timer = new ScheduledThreadPoolExecutor( 1 );
			// Periodic runs are dropped on shutdown, so shutting the executor down ends the check
			// cycle.
			timer.setContinueExistingPeriodicTasksAfterShutdownPolicy( false );
			timer.setThreadFactory( new SchedulerThreadFactory() );
		
			task = new checkTask();
			// check every 5 minutes
			timer.scheduleAtFixedRate( task, 0, checkIntervall, TimeUnit.MILLISECONDS );
			// started is set only after scheduling succeeded; if a step above throws, the lock is
			// still released and started stays false.
			started = true;
			LogManager.logger.getLog().info("Scheduler Task WatchDog started");
			
			}
		finally
			{
			timerLock.unlock();
			}
		}

	public void stop(boolean wait)
		{
		if (!isStarted())
			return;
		
		timerLock.lock();
		try
			{
			// cancel only marks the task; shutdownNow stops the executor and interrupts a running
			// check, and purge clears cancelled entries from its queue.
			started = false;
			task.cancel();
			timer.shutdownNow();
			timer.purge();
			timer = null;
			LogManager.logger.getLog().info("Scheduler Task WatchDog stopped");
			}
		finally
			{
			timerLock.unlock();
			}
		}

	/**
	 * Extends TimerTask but is handed to the executor as a Runnable; its own lock keeps a run from
	 * overlapping another.
	 */
	protected class checkTask extends TimerTask
		{
		private final ReentrantLock taskLock = new ReentrantLock();
		
		public synchronized ReentrantLock getTaskLock() 
			{
			return taskLock;
			}
		@Override
		public void run()
			{
			// A run that cannot take the lock returns at once instead of waiting behind a check
			// that is still in progress.
			if (!getTaskLock().tryLock())
			{
				return;
			}

			LogManager.logger.getLogScheduler().info("Scheduler Task WatchDog checking for staled tasks.");
			
			try
				{
				for (TaskScheduler scheduler : watchedSchedulers)
					{
					if (scheduler.isStarted())
					{
						checkSchedulerTasks(scheduler);
					}
					}
				}
			catch (Exception e)
				{
				ErrorHandler.handleException( e );
				}
			finally
			{
				// unlock is guarded because ReentrantLock.unlock throws when the current thread
				// does not hold the lock.
				if (getTaskLock().isHeldByCurrentThread())
				{
					getTaskLock().unlock();
				}
			}
			}
		
		/**
		 * Flags every overdue enabled task first and then restarts the scheduler at most once,
		 * after the loop.
		 */
		private void checkSchedulerTasks(TaskScheduler scheduler) throws Exception
			{
			boolean restart = false;
			try
				{
				for (Task t : scheduler.getTasks())
					{
					if (!t.isEnabled())
					{
						continue;
					}
					Date next = t.getNextRun();
					if (next != null)
						{
						Calendar cal = new GregorianCalendar();
						cal.setTime(t.getNextRun());
						// Example: next run 02:00 with 3 staled hours gives a deadline of 05:00.
						// During a long task it becomes 10:00. A check at 05:10 flags the task
						// only in the first case.
						cal.add(Calendar.HOUR, t.getStaledHours() );
						if (scheduler.isExecutingLongTask())
							cal.add(Calendar.HOUR, 5);
						
						Calendar cal2 = new GregorianCalendar();
						cal2.setTime(new Date());
						if (cal.before(cal2))
							{
							LogManager.logger.getLogScheduler().warning("Scheduler: " + scheduler.getClass().getSimpleName() + ". Detected staled Timerjob for Timer: " + t.getClass().getSimpleName() + " -> " + t.getNextRun());
							LogManager.logger.getLogScheduler().warning("Restarting scheduler: " + scheduler.getClass().getSimpleName());
							LogManager.logger.getLog().warning("Scheduler: " + scheduler.getClass().getSimpleName() + ". Detected staled Timerjob for Timer: " + t.getClass().getSimpleName() + " -> " + t.getNextRun());	
							LogManager.logger.getLog().warning("Restarting scheduler: " + scheduler.getClass().getSimpleName());
							t.setStaled( true );
							restart = true;
							}
						}
					}
				}
			catch( Exception e )
				{
				ErrorHandler.handleException( e );
				}
			
			if (restart)
				{
				// Stop and start are in separate try blocks, so start is still attempted when stop
				// fails.
				try
					{
					scheduler.stop(false);
					}
				catch( Exception e )
					{
					ErrorHandler.handleException( e );
					}
					
				try
					{
					scheduler.start();
					}
				catch( Exception e )
					{
					ErrorHandler.handleException( e );
					}
				}
			}
		}

	}
