/*
 * Gives subclasses a read write lock whose acquire and release methods log either to the program's
 * default log or to a log the caller passes in. Acquiring never gives up: it waits in rounds of
 * five minutes and, after each failed round, logs a possible-deadlock warning with the waiting
 * thread's and the holding thread's stack traces. As with ReentrantReadWriteLock, each acquire
 * must be released by the same thread.
 */
package components.base.locking;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.log.LogManager;
import components.base.utils.TraceUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * used for synchronizing classes: a read write lock on a plain object
 */
public class ReadWriteLockObject {

	/**
	 * How long each tryLock round waits before a warning is written.
	 */
	private static final int deadLockWarningMinutes = 5;

	protected final OReentrantReadWriteLock lock = new OReentrantReadWriteLock();

	@JsonIgnore
	public void getReadLock() throws InterruptedException {
		acquire(LogManager.logger.getLog(), lock.readLock(), "readlock");
	}

	/**
	 * used for verbose locking logs to user specific log
	 */
	@JsonIgnore
	public void getReadLock(Logger log) throws InterruptedException {
		acquire(log, lock.readLock(), "readlock");
	}

	@JsonIgnore
	public void releaseReadLock() {
		release(LogManager.logger.getLog(), lock.readLock(), "readlock");
	}

	@JsonIgnore
	public void releaseReadLock(Logger log) {
		release(log, lock.readLock(), "readlock");
	}

	@JsonIgnore
	public void getWriteLock() throws InterruptedException {
		acquire(LogManager.logger.getLog(), lock.writeLock(), "writelock");
	}

	@JsonIgnore
	public void getWriteLock(Logger log) throws InterruptedException {
		acquire(log, lock.writeLock(), "writelock");
	}

	@JsonIgnore
	public void releaseWriteLock() {
		release(LogManager.logger.getLog(), lock.writeLock(), "writelock");
	}

	@JsonIgnore
	public void releaseWriteLock(Logger log) {
		release(log, lock.writeLock(), "writelock");
	}

	@JsonIgnore
	public String getLogId() {
		// Appended after the class name in every lock log line; this base class adds nothing.
		return "";
	}

	private void acquire(Logger log, Lock l, String kind) throws InterruptedException {
		// Runs only when the logger's own level is exactly FINEST; a logger that inherits its
		// level returns null from getLevel and logs nothing here.
		if (log.getLevel() == Level.FINEST) {
			// Depth 2 names the code that asked for the lock: depth 0 is acquire, depth 1 the
			// public lock method, and depth 2 that method's caller.
			log.finest("request " + kind + " " + this.getClass().getSimpleName() + this.getLogId() + " " + TraceUtils.getMethodName(2));
		}
		// An interrupt ends the wait with InterruptedException; otherwise the loop only ends once
		// the lock is held.
		while (!l.tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) {
			log.warning("possible deadlock: can't get " + kind + " for " + deadLockWarningMinutes + " Minute " + this.getClass().getSimpleName() + this.getLogId() + " " + TraceUtils.getMethodName(2) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + lock.getHolderStackTrace());
		}
		if (log.getLevel() == Level.FINEST) {
			log.finest("got " + kind + " " + this.getClass().getSimpleName() + this.getLogId() + " " + TraceUtils.getMethodName(2));
		}
	}

	private void release(Logger log, Lock l, String kind) {
		// Any exception from unlock, such as when this thread does not hold the lock, is
		// swallowed, and the release line is then not logged.
		try {
			l.unlock();
			if (log.getLevel() == Level.FINEST) {
				log.finest("release " + kind + " " + this.getClass().getSimpleName() + this.getLogId() + " " + TraceUtils.getMethodName(2));
			}
		}
		catch (Exception e) {
		}
	}
}
