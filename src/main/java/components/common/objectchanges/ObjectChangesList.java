package components.common.objectchanges;

import components.common.objects.ReadWriteLockLinkedList;
import components.base.utils.BeanUtils;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A linked list of object change records whose lookups hold the inherited read lock while they
 * scan, so readers can run together and writers wait.
 */
@XmlRootElement
public class ObjectChangesList extends ReadWriteLockLinkedList<ObjectChange> {
	public boolean hasChange(String objectId, String objectType) throws InterruptedException {
		getReadLock();
		try {
			for (ObjectChange c : this) {
				if (c.changeType.equals("change")) { 
					// A null objectId matches only entries whose objectId is also null; a null id
					// never matches a stored id.
					if ((objectId == null) && (c.objectId == null) && 
							c.objectType.equals(objectType)) {
						return true;
					}
					if ((objectId != null) && (c.objectId != null) && 
							c.objectType.equals(objectType) &&
							objectId.equals(c.objectId)) {
						return true;
					}
				}
			}
			// This is also the result for an empty list.
			return false;
		} finally {
			releaseReadLock();
		}
	}
	
	public ObjectChange getById(int changeId) throws InterruptedException {
		getReadLock();
		try {
			for (ObjectChange g : this) {
				// The first entry with a matching changeId is returned, so a duplicate id later in
				// the list is never reached.
				if (g.changeId == changeId) {
					return g;
				}
			}
			return null;
		} finally {
			releaseReadLock();
		}
	}
	
	public ObjectChange getMaxChange() throws InterruptedException {
		getReadLock();
		try {
			ObjectChange c = null;
			int maxId = 0;
			for (ObjectChange p : this) {
				// The zero test lets an entry with changeId 0 be chosen while nothing larger has
				// been seen. For ids 0, 3, 5 the result is 5, for a lone 0 it is that entry, and
				// for an empty or all-negative list it is null.
				if ((p.changeId > maxId) || (p.changeId == 0 && maxId == 0)) {
					maxId = p.changeId;
					c = p;
				}
			}
			return c;
		} finally {
			releaseReadLock();
		}
	}

	public ObjectChangesList getMaxChanges(String objectId, String objectType) throws InterruptedException {
		getReadLock();
		ObjectChangesList result = new ObjectChangesList();
		try {
			@SuppressWarnings("unused")
			ObjectChange c = null;
			// The scan starts at the end, so the first entry kept per property is the most recent
			// one.
			ListIterator<ObjectChange> li = listIterator(size());
			Map<String, ObjectChange> map = new HashMap<String, ObjectChange>();
			while (li.hasPrevious()) {
				c = li.previous();
				if (c.changeType.equals("change")) { 
					if ((objectId == null) && (c.objectId == null) &&
							c.objectType.equals(objectType)) {
						if (!map.containsKey(c.property)) {
							map.put(c.property, c);
						}
					}
					else if ((objectId != null) && (c.objectId != null) && 
							c.objectType.equals(objectType) &&
							objectId.equals(c.objectId)) {
						if (!map.containsKey(c.property)) {
							map.put(c.property, c);
						}
					}
				}
			}
			// The result is in HashMap order, not list order, with one entry per property.
			result.addAll(map.values());
		} finally {
			releaseReadLock();
		}
		return result;
	}
	
	public ObjectChangesList getMaxChanges(String objectId, String objectType, boolean updateTimestamp) throws InterruptedException {
		getReadLock();
		ObjectChangesList result = new ObjectChangesList();
		try {
			@SuppressWarnings("unused")
			ObjectChange c = null;
			ListIterator<ObjectChange> li = listIterator(size());
			Map<String, ObjectChange> map = new HashMap<String, ObjectChange>();
			while (li.hasPrevious()) {
				c = li.previous();
				if (c.changeType.equals("change")) { 
					if ((objectId == null) && (c.objectId == null) &&
							c.objectType.equals(objectType)) {
						if (!map.containsKey(c.property)) {
							// The timestamp is refreshed only on the entry that is kept, which is
							// the latest one for its property.
							if (updateTimestamp) c.updateTimestamp();
							map.put(c.property, c);
						}
					}
					else if ((objectId != null) && (c.objectId != null) && 
							c.objectType.equals(objectType) &&
							objectId.equals(c.objectId)) {
						if (!map.containsKey(c.property)) {
							if (updateTimestamp) c.updateTimestamp();
							map.put(c.property, c);
						}
					}
				}
			}
			result.addAll(map.values());
		} finally {
			releaseReadLock();
		}
		return result;
	}
	
	public ObjectChangesList getMaxChanges(String objectId, boolean updateTimestamp) throws InterruptedException {
		getReadLock();
		ObjectChangesList result = new ObjectChangesList();
		try {
			@SuppressWarnings("unused")
			ObjectChange c = null;
			ListIterator<ObjectChange> li = listIterator(size());
			Map<String, ObjectChange> map = new HashMap<String, ObjectChange>();
			while (li.hasPrevious()) {
				c = li.previous();
				if (c.changeType.equals("change")) {
					// The object type is not compared here, so entries of any type with this
					// objectId are collected.
					if ((objectId != null) && (c.objectId != null) && 
							objectId.equals(c.objectId)) {
						if (!map.containsKey(c.property)) {
							if (updateTimestamp) c.updateTimestamp();
							map.put(c.property, c);
						}
					}
				}
			}
			result.addAll(map.values());
		} finally {
			releaseReadLock();
		}
		return result;
	}
	
	public void removeById(int changeId) throws InterruptedException {
		// The lookup takes and releases the read lock before the write lock is requested.
		ObjectChange g = getById(changeId);
		getWriteLock();
		try {
			if (g != null) {
				remove(g);
			}
		} finally {
			releaseWriteLock();
		}
	}
	
	public void replace(ObjectChange propertyChange) throws InterruptedException {
		getWriteLock();
		try {
			// The replacement keeps the position of the entry with the same changeId.
			ObjectChange oldVersion = getById(propertyChange.changeId);
			int idx = indexOf(oldVersion);
			remove(idx);
			add(idx, propertyChange);
		} finally {
			releaseWriteLock();
		}
	}
	
	@XmlTransient
	public ObjectChangesList getDeletions() throws InterruptedException {
		getReadLock();
		try {
			ObjectChangesList resultList = new ObjectChangesList();
			for (ObjectChange c : this) {
				if (c.changeType.equals("delete")) {
					resultList.add(c);
				}
			}
			return resultList;
		} finally {
			releaseReadLock();
		}
	}
	@XmlTransient
	public ObjectChangesList getDeletions(String objectType) throws InterruptedException {
		getReadLock();
		try {
			ObjectChangesList resultList = new ObjectChangesList();
			for (ObjectChange c : this) {
				// Passing a null objectType matches nothing.
				if (c.changeType.equals("delete") && c.objectType.equals(objectType)) {
					resultList.add(c);
				}
			}
			return resultList;
		} finally {
			releaseReadLock();
		}
	}
	@XmlTransient
	public ObjectChangesList getDeletions(String objectId, String objectType) throws InterruptedException {
		getReadLock();
		try {
			ObjectChangesList resultList = new ObjectChangesList();
			for (ObjectChange c : this) {
				if (c.changeType.equals("delete")) {
					if (c.objectId == null && objectId == null) {
						if (c.objectType.equals(objectType)) {
							resultList.add(c);
						}
					}
					else if (c.objectId != null && objectId != null && c.objectId.equals(objectId) && c.objectType.equals(objectType)) {
						resultList.add(c);
					}
				}
			}
			return resultList;
		} finally {
			releaseReadLock();
		}
	}
	@XmlTransient
	public ObjectChangesList getDeletions(String objectId, String objectType, boolean updateTimestamp) throws InterruptedException {
		getReadLock();
		try {
			ObjectChangesList resultList = new ObjectChangesList();
			for (ObjectChange c : this) {
				if (c.changeType.equals("delete")) {
					if (c.objectId == null && objectId == null) {
						if (c.objectType.equals(objectType)) {
							if (updateTimestamp) c.updateTimestamp();
							resultList.add(c);
						}
					}
					else if (c.objectId != null && objectId != null && c.objectId.equals(objectId) && c.objectType.equals(objectType)) {
						if (updateTimestamp) c.updateTimestamp();
						resultList.add(c);
					}
				}
			}
			return resultList;
		} finally {
			releaseReadLock();
		}
	}
	@XmlTransient
	public ObjectChangesList getDeletionsId2(String objectId2, String objectType) throws InterruptedException {
		getReadLock();
		try {
			ObjectChangesList resultList = new ObjectChangesList();
			for (ObjectChange c : this) {
				if (c.changeType.equals("delete")) {
					// This filters on the second part of a composite id; a null objectId2 matches
					// only entries whose objectId2 is also null.
					if (c.objectId2 == null && objectId2 == null) {
						if (c.objectType.equals(objectType)) {
							resultList.add(c);
						}
					}
					else if (c.objectId2 != null && objectId2 != null && c.objectId2.equals(objectId2) && c.objectType.equals(objectType)) {
						resultList.add(c);
					}
				}
			}
			return resultList;
		} finally {
			releaseReadLock();
		}
	}
	@XmlTransient
	public ObjectChangesList getAdds() throws InterruptedException {
		getReadLock();
		try {
			ObjectChangesList resultList = new ObjectChangesList();
			for (ObjectChange c : this) {
				if (c.changeType.equals("add")) {
					resultList.add(c);
				}
			}
			return resultList;
		} finally {
			releaseReadLock();
		}
	}
	@XmlTransient
	public ObjectChange getPropertyChange(String property) throws InterruptedException {
		getReadLock();
		try {
			ObjectChange c = null;
			// The scan runs from the end, so the latest "change" entry for the property is
			// returned, or null when there is none.
			ListIterator<ObjectChange> li = listIterator(size());
			//max property change
			while (li.hasPrevious()) {
				c = li.previous();
				if (c.changeType.equals("change") && c.property.equals(property)) {
					return c;
				}
			}
			return null;
		} finally {
			releaseReadLock();
		}
	}
	@XmlTransient
	public ObjectChangesList getUnsynced(boolean force, Timestamp syncTime) throws InterruptedException {
		getReadLock();
		try {
			ObjectChangesList resultList = new ObjectChangesList();
			for (ObjectChange c : this) {
				// Which entries count as unsynced is decided entirely by needsSync.
				if (c.needsSync(force, syncTime)) {
					resultList.add(c);
				}
			}
			return resultList;
		} finally {
			releaseReadLock();
		}
	}
	
	public void addPropertyChange(String objectId, String objectType, String property, String userId) {
		ObjectChange change = new ObjectChange(objectId, objectType, "change", property, userId);
		// Every new change is stamped at creation, and that stamp is what syncPropertyChanges
		// compares later.
		change.updateTimestamp();
		add(change);
	}
	
	public void addPropertyChange(String objectId, String objectId2, String objectType, String property, String userId) {
		ObjectChange change = new ObjectChange(objectId, objectId2, objectType, "change", property, userId);
		change.updateTimestamp();
		add(change);
	}
	
	/**
	 * Create a list of changes between two objects.
	 * 
	 * @param objectId - the objectId to be set on all generated changes
	 * @param origObj - the original object to be compared
	 * @param changedObj - the changed version of the object
	 * @param userId
	 * @return - the list of changes
	 * @throws NoSuchFieldException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 */
	public static ObjectChangesList buildChangesList(String objectId, Object origObj, Object changedObj, String userId) 
		throws NoSuchFieldException, SecurityException, IllegalAccessException {
		ObjectChangesList changeList = new ObjectChangesList();
		// The simple class name of the original object becomes the objectType.
		String objectType = origObj.getClass().getSimpleName();
		return buildChangesList(changeList, objectType, objectId, null, origObj, changedObj, userId);
	}
	
	/**
	 * Create a list of changes between two objects.
	 * 
	 * @param changeList - the list in which to store the found changes
	 * @param objectType - the type of object passed to the function
	 * @param objectId - the objectId to be set on all generated changes
	 * @param origObj - the original object to be compared
	 * @param changedObj - the changed version of the object
	 * @param userId
	 * @return
	 * @throws NoSuchFieldException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 */
	public static ObjectChangesList buildChangesList(ObjectChangesList changeList, String objectType, String objectId, 
			Object origObj, Object changedObj, String userId) 
			throws NoSuchFieldException, SecurityException, IllegalAccessException {
		return buildChangesList(changeList, objectType, objectId, null, origObj, changedObj, userId);
	}
	
	/**
	 * Create a list of changes between two objects.
	 * 
	 * @param changeList - the list in which to store the found changes
	 * @param objectId - the objectId to be set on all generated changes
	 * @param origObj - the original object to be compared
	 * @param changedObj - the changed version of the object
	 * @param userId
	 * @return
	 * @throws NoSuchFieldException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 */
	public static ObjectChangesList buildChangesList(ObjectChangesList changeList, String objectId, Object origObj, 
			Object changedObj, String userId) 
			throws NoSuchFieldException, SecurityException, IllegalAccessException {
		String objectType = origObj.getClass().getSimpleName();
		return buildChangesList(changeList, objectType, objectId, null, origObj, changedObj, userId);
	}
	
	/**
	 * Create a list of changes between two objects.
	 * Objects can have a composite objectId.
	 * 
	 * @param changeList - the list in which to store the found changes
	 * @param objectType - the type of object passed to the function
	 * @param objectId - the objectId to be set on all generated changes
	 * @param objectId2 - the second part of the object id
	 * @param origObj - the original object to be compared
	 * @param changedObj - the changed version of the object
	 * @param userId
	 * @return
	 * @throws NoSuchFieldException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 */
	public static ObjectChangesList buildChangesList(ObjectChangesList changeList, String objectType, 
			String objectId, String objectId2, Object origObj, Object changedObj, String userId) 
			throws NoSuchFieldException, SecurityException, IllegalAccessException {
		Class<?> cls = origObj.getClass();
		// Superclass fields are inspected too, so inherited annotated fields also produce changes.
		while (cls != null) {
			Field[] fields = cls.getDeclaredFields();
			for (Field field : fields) {
				if (field.isAnnotationPresent(ObjectPropertyChange.class)) {
					// The Field comes from the original object's class, so changedObj must have
					// the same fields.
					Object valOrig = BeanUtils.getProperty(origObj, field);
					Object valNew = BeanUtils.getProperty(changedObj, field);
					// Two nulls count as no change, and exactly one null counts as a change.
					if (valOrig != null && valNew != null) {
						if (!valOrig.equals(valNew)) {
							// Each differing field adds one change record, stamped with the
							// current time.
							changeList.addPropertyChange(objectId, objectId2, objectType, field.getName(), userId);
						}
					}
					else if (valOrig != null || valNew != null) {
						changeList.addPropertyChange(objectId, objectId2, objectType, field.getName(), userId);
					}
				}
			}
			cls = cls.getSuperclass();
		}
		return changeList;
	}
	
	/**
	 * Use change history to sync remote edits to a local updated object. 
	 * Does not set origObj using data from changedObj.
	 * 
	 * @param origObj - reference data object
	 * @param origChangeList - history from reference data object
	 * @param changedObj - locally changed data object
	 * @param changedChangeList - history on locally updated data object
	 * @return boolean - true if at least one member variable was changed
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 * @throws InterruptedException 
	 */
	public static boolean syncPropertyChanges(Object origObj, ObjectChangesList origChangeList, 
			Object changedObj, ObjectChangesList changedChangeList) 
					throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		boolean changed = false;
		if (origChangeList.size() > 0) {
			// A property listed several times is handled each time. Every pass copies the same
			// latest remote value, so the repeats do not alter the result.
			for (ObjectChange propchange : origChangeList) {
				ObjectChange orig = origChangeList.getPropertyChange(propchange.property);
				if (orig == null) continue; // an add or delete with no property change
				ObjectChange change = changedChangeList.getPropertyChange(propchange.property); 
				if (change != null) {
					// The remote value wins only when the local change is strictly older, and
					// equal timestamps keep the local value. For example, a local change stamped
					// 10:00 and a remote one stamped 10:05 makes the remote value overwrite the
					// local one.
					if (change.recordTimestamp.compareTo(orig.recordTimestamp) < 0) {
						try {
							BeanUtils.setProperty(changedObj, orig.property, BeanUtils.getProperty(origObj, orig.property));
							changed = true;
						} catch (NoSuchFieldException e) {
							//do nothing, not a defined field
						}
					}
				}
				else {
					try {
						BeanUtils.setProperty(changedObj, orig.property, BeanUtils.getProperty(origObj, orig.property));
						changed = true;
					} catch (NoSuchFieldException e) {
						//do nothing, not a defined field
					}
				}
			}
		}
		return changed;
	}
}
