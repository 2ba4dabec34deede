package components.base.locking;

import components.base.utils.TraceUtils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A read write lock that tells who holds its write lock.
 */
public class OReentrantReadWriteLock extends ReentrantReadWriteLock {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the stack trace of the thread holding the write lock, or "" when none does
	 */
	public String getHolderStackTrace() {
		Thread owner = getOwner();
		if (owner == null) return "";
		return owner.getName() + ": " + TraceUtils.getStackTrace(owner.getStackTrace());
	}
}
