/*
 * Hands out named integer counters, reading and writing each one as a property of this object
 * through BeanUtils, looked up by the idName string. Access is guarded by the read/write lock
 * inherited from ReadWriteLockObject and also by the object monitor. getNewId increments a counter
 * and returns the new value. The max variants compare this manager's counter with the same-named
 * counter of a second manager.
 */
package components.common.store;

import components.base.locking.ReadWriteLockObject;
import components.base.utils.BeanUtils;

public class StoreIdManager extends ReadWriteLockObject {
    public boolean loaded = false;
	
    public synchronized int getCurrentId(String idName) throws IllegalAccessException, NoSuchFieldException, InterruptedException {
    	try {
    		getReadLock();
    		// The named property must hold an Integer for this cast to succeed.
    		return (int)BeanUtils.getProperty(this, idName);
    		
    	} finally {
    		releaseReadLock();
    	}
    }
    
    public synchronized int getNewId(String idName) throws IllegalAccessException, NoSuchFieldException, InterruptedException {
    	try {
    		getWriteLock();
    		// Reading, incrementing and storing the counter all happen under the write lock, so
    		// two callers cannot receive the same number; a counter at 7 is stored and returned as
    		// 8.
    		int current = (int)BeanUtils.getProperty(this, idName);
    		current += 1;
    		BeanUtils.setProperty(this, idName, current);
    		
    		return current;
    		
    	} finally {
    		releaseWriteLock();
    	}
    }
    
    public synchronized void setCurrentId(String idName, int idValue) throws IllegalAccessException, NoSuchFieldException, InterruptedException {
    	try {
    		getWriteLock();
    		BeanUtils.setProperty(this, idName, idValue);

    	} finally {
    		releaseWriteLock();
    	}
    }

    /**
     * Returns the larger of the two counters without changing either; with local 5 and remote 9 it
     * returns 9, and on a tie the other manager's value is returned.
     */
    public synchronized int getMaxId(String idName, StoreIdManager idManager) throws IllegalAccessException, NoSuchFieldException, InterruptedException {
    	try {
    		getReadLock();
    		int local = (int)BeanUtils.getProperty(this, idName);
    		int remote = idManager.getCurrentId(idName);
    		if (local <= remote) {
    			return remote;
    		} else {
    			return local;
    		}
    		
    	} finally {
    		releaseReadLock();
    	}
    }
    
    public synchronized int getNewMaxId(String idName, StoreIdManager idManager) throws IllegalAccessException, NoSuchFieldException, InterruptedException {
    	try {
    		getWriteLock();
    		int local = this.getCurrentId(idName);
    		int remote = idManager.getCurrentId(idName);
    		// Only the manager with the strictly higher current value is incremented; on a tie
    		// where both are 4, the other manager's counter becomes 5 and 5 is returned.
    		if (local > remote) {
    			return this.getNewId(idName);
    		} else {
    			return idManager.getNewId(idName);
    		}
    		
    	} finally {
    		releaseWriteLock();
    	}
    }

}
