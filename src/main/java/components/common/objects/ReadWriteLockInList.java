/*
 * Wraps a list whose methods are synchronized on this instance, in addition to the lock inherited
 * from ReadWriteLockObject. getData hands out the live list, so code that iterates it runs outside
 * that synchronization.
 */
package components.common.objects;

import components.base.locking.ReadWriteLockObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ReadWriteLockInList<T> extends ReadWriteLockObject
 {

	protected List<T> data = new ArrayList<T>();
	
	public synchronized List<T> getData() {
		return data;
	}

	/**
	 * Replaces the list reference; passing null makes later calls here throw NullPointerException.
	 */
	public synchronized void setData(List<T> data) {
		this.data = data;
	}

	public synchronized void clear() {
		data.clear();
	}
	
	public synchronized void add(T data) {
		this.data.add(data);
	}
	public synchronized void addAll(Collection<? extends T> data) {
		this.data.addAll(data);
	}
	public synchronized void remove(T data) {
		this.data.remove(data);
	}
	public synchronized void remove(int index) {
		this.data.remove(index);
	}
	
	public synchronized int count() {
		return this.data.size();
	}
	

	
}
