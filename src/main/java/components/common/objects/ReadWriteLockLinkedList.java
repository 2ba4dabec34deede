/*
 * A LinkedList with its own read/write lock that callers take and release explicitly around list
 * access, because the inherited list methods do not lock. The acquire methods repeat a timed
 * tryLock until it succeeds or the thread is interrupted, and log a deadlock warning after each
 * failed wait. The warning carries both the waiting thread's and the holder's stack traces.
 * Release methods unlock and swallow any exception. Each lock method has an overload that logs to
 * a Logger supplied by the caller instead of the shared one.
 */
package components.common.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.OReentrantReadWriteLock;
import components.base.log.LogManager;
import components.base.utils.TraceUtils;
import components.common.mapper.StoreMapper;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * used for synchronizing classes
 *
 */
@XmlRootElement
public class ReadWriteLockLinkedList<T> extends LinkedList<T>  {
	

	/**
	 * Minutes per tryLock attempt. This is the interval between warnings, not a limit, because
	 * acquisition keeps retrying.
	 */
	private static final int deadLockWarningMinutes =5; 

	/**
	 * Excluded from store mapping and XML so only the elements are persisted; getHolderStackTrace
	 * on this lock supplies the holder trace in warnings.
	 */
	@StoreMapper.ColumnIgnore
	@XmlTransient
	protected OReentrantReadWriteLock lock = new OReentrantReadWriteLock();
		

	/**
	 * Each successful call must be paired with releaseReadLock, usually in a finally block.
	 */
	@JsonIgnore
	public void getReadLock() throws InterruptedException {
        // Checks the logger's own level before building the message; getLevel returns null when
        // the level is inherited, so an inherited FINEST level does not produce this trace.
        if (LogManager.logger.getLog().getLevel() == Level.FINEST) {
        	LogManager.logger.getLog().finest("request readlock " +  this.getClass().getSimpleName() + this.getLogId() + " " +TraceUtils.getMethodName(1));
        }
		// Example: if a writer holds the lock for twelve minutes, this loop logs warnings at five
		// and ten minutes and then returns. An interrupt leaves through InterruptedException
		// without the lock.
		while (!lock.readLock().tryLock(this.deadLockWarningMinutes, TimeUnit.MINUTES)) {
			LogManager.logger.getLog().warning("possible deadlock: can't get readlock for "+this.deadLockWarningMinutes+" Minute " + this.getClass().getSimpleName() + this.getLogId() + " " +TraceUtils.getMethodName(1) + " currentTrace: " + TraceUtils.getStackTrace()+" holdertrace: "+lock.getHolderStackTrace());
		}
        if (LogManager.logger.getLog().getLevel() == Level.FINEST) {
        	LogManager.logger.getLog().finest("got readlock " +  this.getClass().getSimpleName() + this.getLogId() + " " +TraceUtils.getMethodName(1));
        }
	}

	/**
	 * used for verbose locking logs to user specific log
	 * @param log
	 * @throws InterruptedException
	 */
	@JsonIgnore
	public void getReadLock(Logger log) throws InterruptedException {
        // Behaves like getReadLock() but writes every message to log; a null log throws
        // NullPointerException before any lock attempt.
        if (log.getLevel() == Level.FINEST) {
        	log.finest("request readlock " +  this.getClass().getSimpleName() + this.getLogId() + " " +TraceUtils.getMethodName(1));
        }
		while (!lock.readLock().tryLock(this.deadLockWarningMinutes, TimeUnit.MINUTES)) {
			log.warning("possible deadlock: can't get readlock for "+this.deadLockWarningMinutes+" Minute " + this.getClass().getSimpleName() + this.getLogId() + " " +TraceUtils.getMethodName(1) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: "+lock.getHolderStackTrace());
		}
        if (log.getLevel() == Level.FINEST) {
        	log.finest("got readlock " +  this.getClass().getSimpleName() + this.getLogId() + " " +TraceUtils.getMethodName(1));
        }
	}

	@JsonIgnore
	public void releaseReadLock() {
		// If unlock throws, the empty catch turns the call into a silent no-op and skips the
		// release message, since logging follows the unlock.
		try {
			lock.readLock().unlock();
	        if (LogManager.logger.getLog().getLevel() == Level.FINEST) {
	        	LogManager.logger.getLog().finest("release readlock " +  this.getClass().getSimpleName() + this.getLogId() + " " + TraceUtils.getMethodName(1));
	        }
		} catch (Exception e) {
			
		}
	}

	/**
	 * used for verbose locking logs to user specific log
	 * @param log
	 */
	@JsonIgnore
	public void releaseReadLock(Logger log) {
		try {
			lock.readLock().unlock();
	        if (log.getLevel() == Level.FINEST) {
	        	log.finest("release readlock " +  this.getClass().getSimpleName() + this.getLogId() + " " + TraceUtils.getMethodName(1));
	        }
		} catch (Exception e) {
			
		}
	}

	/**
	 * Blocks until exclusive access is granted; pair it with releaseWriteLock.
	 */
	@JsonIgnore
	public void getWriteLock() throws InterruptedException {
        if (LogManager.logger.getLog().getLevel() == Level.FINEST) {
        	LogManager.logger.getLog().finest("request writelock " +  this.getClass().getSimpleName() + this.getLogId() + " " +TraceUtils.getMethodName(1));
        }
		// Uses the same five-minute retry-and-warn loop as the read lock, so a long wait shows up
		// as repeated warnings rather than a failure.
		while (!lock.writeLock().tryLock(this.deadLockWarningMinutes, TimeUnit.MINUTES)) {
			LogManager.logger.getLog().warning("possible deadlock: can't get writelock for "+this.deadLockWarningMinutes+" Minute " + this.getClass().getSimpleName() + this.getLogId() + " " +TraceUtils.getMethodName(1) + " currentTrace: " + TraceUtils.getStackTrace()+" holdertrace: "+lock.getHolderStackTrace());
		}
        if (LogManager.logger.getLog().getLevel() == Level.FINEST) {
        	LogManager.logger.getLog().finest("got writelock " +  this.getClass().getSimpleName() + this.getLogId() + " " +TraceUtils.getMethodName(1));
        }
	}

	/**
	 * used for verbose locking logs to user specific log
	 * @param log
	 * @throws InterruptedException
	 */
	@JsonIgnore
	public void getWriteLock(Logger log) throws InterruptedException {
        if (log.getLevel() == Level.FINEST) {
        	log.finest("request writelock " +  this.getClass().getSimpleName() + this.getLogId() + " " +TraceUtils.getMethodName(1));
        }
		while (!lock.writeLock().tryLock(this.deadLockWarningMinutes, TimeUnit.MINUTES)) {
			log.warning("possible deadlock: can't get writelock for "+this.deadLockWarningMinutes+" Minute " + this.getClass().getSimpleName() + this.getLogId() + " " +TraceUtils.getMethodName(1) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: "+lock.getHolderStackTrace());
		}
        if (log.getLevel() == Level.FINEST) {
        	log.finest("got writelock " +  this.getClass().getSimpleName() + this.getLogId() + " " +TraceUtils.getMethodName(1));
        }
	}

	@JsonIgnore
	public void releaseWriteLock()  {
		// Unlock errors are swallowed here too, so calling this without holding the write lock
		// gives no signal.
		try {
			lock.writeLock().unlock();
	        if (LogManager.logger.getLog().getLevel() == Level.FINEST) {
	        	LogManager.logger.getLog().finest("release writelock " +  this.getClass().getSimpleName() + this.getLogId() + " " + TraceUtils.getMethodName(1));
	        }
		} catch (Exception e) {
			
		}
	}

	/**
	 * used for verbose locking logs to user specific log
	 * @param log
	 */
	@JsonIgnore
	public void releaseWriteLock(Logger log)  {
		try {
			lock.writeLock().unlock();
	        if (log.getLevel() == Level.FINEST) {
	        	log.finest("release writelock " +  this.getClass().getSimpleName() + this.getLogId() + " " + TraceUtils.getMethodName(1));
	        }
		} catch (Exception e) {
			
		}
	}

	/**
	 * Returns an empty string by default. A subclass can override it to append an identifier to
	 * every lock trace and warning, right after the class name.
	 */
	@JsonIgnore
	public String getLogId() {
		return "";
	}

	/**
	 * Copies the elements of c in iteration order; the field initializer then gives the new list
	 * its own fresh lock.
	 */
	public ReadWriteLockLinkedList(Collection<? extends T> c) {
		super(c);
		
	}


	public ReadWriteLockLinkedList() {
		super();
	}
	 
	 
	 
}
