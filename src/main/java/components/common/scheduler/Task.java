/*
 * Abstract TimerTask base for scheduled jobs, where subclasses supply runTask and run() wraps it.
 * The wrapper checks the interval config and the enabled flag, advances lastRun and nextRun,
 * optionally persists tracking data, and asks the scheduler to reschedule. build() creates a fresh
 * instance through the one-argument constructor and shares config, scheduler and locks with it. It
 * links the two through superTask so times flow back to the original; build2 recomputes the
 * schedule on this instance instead. Plain state accessors synchronize on the instance, while
 * runningLock keeps linked instances from running at once.
 */
package components.common.scheduler;

import components.base.error.ErrorHandler;
import components.base.error.ErrorInfo;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

public abstract class Task extends TimerTask {
	private TaskScheduler scheduler;
	private TaskIntervalConfig taskIntervalConfig = new TaskIntervalConfig();
	private Date startAt;
	private Date lastRun;
	private Date nextRun;
	/**
	 * Only ever assigned together with nextRun; run() copies it into lastRun, so lastRun records
	 * the scheduled slot rather than the actual finish time.
	 */
	private Date plannedRun;
	private boolean enabled = true;
	private boolean trackTask = false;
	private boolean forcedExecute = false;
	private String trackTaskPath = "taskTrack";
	private boolean executeOnStale = false;
	private boolean staled = false;
	private boolean runDirect = false;
	private boolean logExecution = true;

	private int staledHours = 1;
	
	/**
	 * Created lazily the first time tracking is switched on; run, build and checkTrack treat null
	 * as no persisted tracking.
	 */
	private TaskTrackData trackData = null;
	
	protected String id;
	
	/**
	 * Thread currently inside run(), set on entry and cleared in its finally block, so cancel()
	 * can interrupt it.
	 */
	private Thread taskThread;
	
	private ReentrantLock taskLock = new ReentrantLock();
	/**
	 * Package-private so build() can replace it with the original's lock, making an instance and
	 * its copies serialize their runs.
	 */
	ReentrantLock runningLock = new ReentrantLock();
	
	/**
	 * Links original and copy in both directions; run() mirrors times to it and reschedules it in
	 * place of this instance.
	 */
	Task superTask = null;
	
    synchronized Date getPlannedRun() {
        return plannedRun;
    }
    
    private Logger log = null;

	public Task(String id){
		this.id = id;
	}

	@Override
	public boolean cancel()
	{
		boolean result = super.cancel();
		// Reads the field once into a local, so a concurrent clear in run()'s finally cannot null
		// it between the check and the interrupt.
		Thread thread = taskThread;
		if (thread!=null){
			thread.interrupt();
		}
		return result;
	}	
	
	public synchronized TaskScheduler getScheduler() {
		return scheduler;
	}

	public synchronized void setScheduler(TaskScheduler scheduler) {
		this.scheduler = scheduler;
	}

	public synchronized TaskIntervalConfig getTaskIntervalConfig() {
		return taskIntervalConfig;
	}

	public synchronized void setTaskIntervalConfig(TaskIntervalConfig taskIntervalConfig) {
		this.taskIntervalConfig = taskIntervalConfig;
	}

	protected synchronized void setTaskIntervalConfigInt(TaskIntervalConfig taskIntervalConfig) {
		this.taskIntervalConfig = taskIntervalConfig;
	}

	public synchronized boolean isStaled() {
		return staled;
	}

	public synchronized void setStaled(boolean staled) {
		this.staled = staled;
	}
	
	public synchronized boolean isExecuteOnStale() {
		return executeOnStale;
	}

	public synchronized void setExecuteOnStale(boolean executeOnStale) {
		this.executeOnStale = executeOnStale;
	}

	public synchronized boolean isEnabled() {
		return enabled;
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public synchronized Date getStartAt() {
		return startAt;
	}

	public synchronized void setStartAt(Date startAt) {
		this.startAt = startAt;
	}

	public synchronized boolean isRunDirect() {
		return runDirect;
	}

	public synchronized void setRunDirect(boolean runDirect) {
		this.runDirect = runDirect;
	}

	public synchronized Date getLastRun() {
		return lastRun;
	}

	public synchronized boolean isTrackTask() {
		return trackTask;
	}

	/**
	 * Only the first enable creates and loads tracking data; a load failure goes to ErrorHandler
	 * and leaves the partly loaded object in place. Disabling keeps trackData, but every user also
	 * checks trackTask.
	 */
	public synchronized void setTrackTask(boolean trackTask) {
		this.trackTask = trackTask;
		if ( this.trackTask && trackData == null){
			trackData = new TaskTrackData();
			try {
				trackData.load(this);
			} catch (XMLStreamException |  IOException e) {
				ErrorHandler.handleException(e);
			}
		}
	}
	
	public synchronized boolean isForcedExecute() {
		return forcedExecute;
	}

	public synchronized void setForcedExecute(boolean forcedExecute) {
		this.forcedExecute = forcedExecute;
	}

	public synchronized String getTrackTaskPath() {
		return trackTaskPath;
	}

	public synchronized void setTrackTaskPath(String trackTaskPath) {
		this.trackTaskPath = trackTaskPath;
	}

	/**
	 * Truncates to the whole minute, e.g. 10:15:42.500 is stored as 10:15:00.000; null is stored
	 * unchanged.
	 */
	public synchronized void setLastRun(Date lastRun) {
		if (lastRun==null) {
			this.lastRun = lastRun;
		}else {
			Calendar cal = new GregorianCalendar();
			cal.setTime(lastRun);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			this.lastRun = cal.getTime();
           }
	}

	public synchronized ReentrantLock getTaskLock() {
		return taskLock;
	}

	public synchronized Date getNextRun() {
		return nextRun;
	}

	/**
	 * Keeps plannedRun equal to the most recently assigned nextRun.
	 */
	public synchronized void setNextRun(Date nextRun) {
		this.nextRun = nextRun;
        plannedRun = nextRun;
	}

    public synchronized Logger getLog() {
        return log;
    }

    public synchronized void setLog(Logger log) {
        this.log = log;
    }

	public synchronized int getStaledHours() {
		return staledHours;
	}
	public synchronized void setStaledHours(int staledHours) {
		this.staledHours = staledHours;
	}

	
	public synchronized boolean isLogExecution() {
		return logExecution;
	}

	/**
	 * Sets if the execution of the task should be logged on info level. 
	 * The default is true.
	 * 
	 * @param logExecution
	 */
	public synchronized void setLogExecution(boolean logExecution) {
		this.logExecution = logExecution;
	}

	/**
	 * Requires scheduler to be set, since the finally block dereferences it unconditionally.
	 */
	@Override
	public void run() {
		boolean skipped = false;
		Date last = null;
		taskThread = Thread.currentThread();
		try{			
			// Blocks while a linked instance is running; an interrupt from cancel() aborts the
			// wait through the exception handler below.
			runningLock.lockInterruptibly();
			if(log!=null){
			    log.finer(String.format("Enter Task: %s. Task nextRun: %tc, lastRun: %tc",this.getClass().getSimpleName(),nextRun,lastRun));
			}
			if ( validateExecution() ){
				if(log!=null){
					log.fine(String.format("Running Task: %s. Task nextRun: %tc, lastRun: %tc",this.getClass().getSimpleName(),nextRun,lastRun));
				}
				if(log!=null){
		            if(logExecution){
					log.info(String.format("Executing Task: %s.",this.getClass().getSimpleName()));
			            }
				}
				// Previous lastRun is kept so a skipped run can be undone when the scheduler
				// reschedules.
				last = lastRun;
				boolean runresult = runTask();
				// lastRun is updated before the next time is computed, and getNextExecutionTime
				// receives this task with the new lastRun.
				setLastRun(plannedRun);
				setNextRun(getTaskIntervalConfig().getNextExecutionTime(this));
                if(superTask!=null){
                	superTask.setLastRun(lastRun);
                	superTask.setNextRun(nextRun);
                }
				
				if(trackTask && trackData !=null){
					try {
						trackData.setLastExecution(lastRun);
						trackData.save(this,true);
					} catch (XMLStreamException |  IOException e) {
						ErrorHandler.handleException(e);
					}
				}
				
				// A false result from runTask counts as skipped, although lastRun and nextRun have
				// already advanced.
				if (!runresult){
				    skipped =true;
                    if(log!=null){
                        if(scheduler.isReScheduleTasks()){
                            log.info(String.format("Skipped Task: %s.", this.getClass().getSimpleName()));
                        }else{
                            log.info(String.format("Skipped Task: %s. Task NextRun: %tc, LastRun: %tc",this.getClass().getSimpleName(),nextRun,lastRun));
                        }
                    }
				}else{
					if(log!=null){
			            if(logExecution){
					if(scheduler.isReScheduleTasks()){
						log.info(String.format("Executed Task: %s.",this.getClass().getSimpleName()));
					}else{
						log.info(String.format("Executed Task: %s. Task NextRun: %tc, LastRun: %tc",this.getClass().getSimpleName(),nextRun,lastRun));
					}
				}
			}
				}
			}else{
				// A run refused by validation still consumes its slot, so the times advance
				// exactly as for a real execution.
				last = lastRun;
				setLastRun(plannedRun);
				setNextRun(getTaskIntervalConfig().getNextExecutionTime(this));
				if(superTask!=null){
					superTask.setLastRun(lastRun);
					superTask.setNextRun(nextRun);
				}
				skipped = true;
				if(log!=null){
	                if(scheduler.isReScheduleTasks()){
	                    log.info(String.format("Skipped Task: %s by scheduler.", this.getClass().getSimpleName()));
	                }else{
	                    log.info(String.format("Skipped Task: %s by scheduler. Task NextRun: %tc, LastRun: %tc",this.getClass().getSimpleName(),nextRun,lastRun));
	                }
				}					
			}
			if(log!=null){
			     log.finer(String.format("Leaving Task: %s. Task NextRun: %tc, LastRun: %tc",this.getClass().getSimpleName(),nextRun,lastRun));
			}
		}catch( Exception ex){			
            if(log!=null){
            	ErrorInfo ei = new ErrorInfo(ex);
                log.logp(Level.SEVERE,String.format("Error during execution Task: %s. -> ",this.getClass().getSimpleName()),ei.methodname,ei.getMessage(),ex);
            }			
		} finally {
            // When the scheduler reschedules, the original instance is handed back if one is
            // linked. For skipped runs the earlier lastRun is then restored, so a skipped slot is
            // not reported as the last execution.
            if(scheduler.isReScheduleTasks()){
                try {
                    if(superTask!=null){
                    	scheduler.reScheduleTask(superTask);
                    }else{
                    	scheduler.reScheduleTask(this);
                    }
                    if(skipped){
                        // restore last
                        setLastRun(last);
                        if(superTask!=null){
                        	superTask.setLastRun(lastRun);
                        }
                    }
                } catch (Exception ex) {
                    if(log!=null){
                    	ErrorInfo ei = new ErrorInfo(ex);
                        log.logp(Level.SEVERE,String.format("Failed to reschedule Task: %s. -> ",this.getClass().getSimpleName()),ei.methodname,ei.getMessage(),ex);
                    }                   
                }
            }
            // The lock may never have been acquired if the wait was interrupted, so it is released
            // only when actually held.
            if(runningLock.isHeldByCurrentThread()){
                runningLock.unlock();
            }
            taskThread = null;
		}		
	}

	private boolean validateExecution() {
		// validateRun is evaluated first and is called even for disabled tasks.
		return taskIntervalConfig.validateRun(this)&& enabled;
	}

	/**
	 * Return false to report the run as skipped.
	 */
	public abstract boolean runTask();
	
	/**
	 * Uses the first public constructor with exactly one parameter, passing id. If there is none,
	 * ctor stays null and newInstance throws NullPointerException.
	 */
	Task build() throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException{
		Constructor<?> ctor = null;
		for (Constructor<?> ctors : this.getClass().getConstructors()) {
		    if(ctors.getParameterTypes().length==1){
		    	ctor = ctors;
		    	break;
		    }
		}	
        Task task = (Task) ctor.newInstance(new Object[]{id});
        // The copy shares the same config object rather than a copy of it.
        task.setTaskIntervalConfigInt(getTaskIntervalConfig());
        task.setLastRun(lastRun);
        task.setForcedExecute(false);
        // A normal build takes start and next run from the config. A direct run schedules both two
        // minutes ahead and marks the copy as forced.
        if(!isRunDirect()){
        	task.setStartAt(getTaskIntervalConfig().getStartAt(task));
        	task.setNextRun(getTaskIntervalConfig().getNextExecutionTime(task));
	    } else {
	        task.setStartAt(getStartNow());
	        task.setNextRun(getStartNow());
	        task.setForcedExecute(true);
	    }
        task.setEnabled(enabled);
        // The shared scheduler and locks make the original and the copy serialize their runs.
        task.scheduler = this.scheduler;
        task.runningLock = this.runningLock;
        task.taskLock = this.taskLock;
        task.superTask = this;
        this.superTask = task;
		// The original adopts the copy's schedule so both report the same times.
		this.setStartAt(task.getStartAt());
		this.setNextRun(task.getNextRun());
		this.setForcedExecute(task.isForcedExecute());
		// Planned times are persisted only for regular schedules, not for direct runs.
		if( trackTask && trackData !=null && !isRunDirect()){
			try {
				trackData.setPlannedExecution(task.getPlannedRun());
				trackData.save(task,true);			
			} catch (XMLStreamException |  IOException e) {
				ErrorHandler.handleException(e);
			}
		}
		// runDirect is a one-shot flag, cleared after every build.
		this.setRunDirect(false);
		return task;
	}
	
	Task build2() throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException{
		// Same schedule computation as build(), applied to this instance without creating a copy
		// or touching superTask.
		setForcedExecute(false);
		if(!isRunDirect()){
			setStartAt(getTaskIntervalConfig().getStartAt(this));
			setNextRun(getTaskIntervalConfig().getNextExecutionTime(this));
	    } else {
	    	setStartAt(getStartNow());
	    	setNextRun(getStartNow());
	    	setForcedExecute(true);
	    }
		
		if( trackTask && trackData !=null && !isRunDirect()){
			try {
				trackData.setPlannedExecution(getPlannedRun());
				trackData.save(this,true);			
			} catch (XMLStreamException |  IOException e) {
				ErrorHandler.handleException(e);
			}
		}
		setRunDirect(false);
		return this;
	}

	private Date getStartNow() {
		// Only seconds are zeroed; milliseconds stay, so 10:15:42.300 gives 10:17:00.300.
		Calendar current = Calendar.getInstance();
		current.setTime(new Date());
		current.set(Calendar.SECOND, 0);
		current.add(Calendar.MINUTE, 2);
		return current.getTime();
	}

	public boolean checkTrack() {
		// Untracked tasks and tasks without loaded tracking data always pass; otherwise the
		// decision is delegated to the tracking data.
		if(!isTrackTask()){
			return true;
		}
		if(trackData==null){
			return true;
		}
		return trackData.checkTrack(this);
	}

    
}
