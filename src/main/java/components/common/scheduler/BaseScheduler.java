/*
 * Scheduler subclass that forwards its logger and name to TaskScheduler and adds one static lock
 * shared across all instances.
 */
package components.common.scheduler;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public class BaseScheduler extends TaskScheduler {
	public BaseScheduler(Logger log, String schedulername) {
		super(log, schedulername);
	}

	public static final ReentrantLock lock = new ReentrantLock();

}
