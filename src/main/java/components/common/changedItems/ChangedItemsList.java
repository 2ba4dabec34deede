/*
 * Keeps, per object id, a map from item id to the latest ChangedItem, and derives such items by
 * comparing two versions of an object. buildChangedItems needs trackedItems filled through
 * fillTrackedItems and objectIdProperty set; its results can then be stored with setChangedItem or
 * setChangedItems. Reads run under the inherited read lock and writes under the write lock. The
 * query methods return the stored items whose lastChange falls after a given date or day cutoff.
 */
package components.common.changedItems;

import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.objects.ReadWriteLockMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ChangedItemsList<T> extends ReadWriteLockMap<HashMap<String, ChangedItem>> {
    private String objectType = "";
    /**
     * Maps each declaring class to the names of its fields that carry TrackChangedItem.
     */
    protected HashMap<Class<?>, List<String>> trackedItems = new HashMap<Class<?>, List<String>>();
    /**
     * Names the bean property on the compared object whose value, cast to String, becomes each
     * built item's objectId.
     */
    protected String objectIdProperty = "";
    
    public ChangedItemsList(String objectType) {
        super();
        this.objectType = objectType;
    }
    
    protected ChangedItemsList() {
        super();
    }
    
    /**
     * Returns null when either the object id or the item id is unknown; the check and the lookup
     * run under one read lock.
     */
    public ChangedItem getItem(String objectId, String itemId) throws InterruptedException {
        this.getReadLock();
        try {
            if (!containsKey(objectId) || !get(objectId).containsKey(itemId)) {
                return null;
            }
            else {
                return get(objectId).get(itemId);
            }
        }
        finally {
            this.releaseReadLock();
        }
    }
    
    /**
     * Returns a new list of the current entries, or null when the object id is unknown, unlike
     * getChangesSince, which returns an empty list.
     */
    public java.util.List<ChangedItem> getObjectItems(String objectId) throws InterruptedException {
        this.getReadLock();
        try {
            if (!containsKey(objectId)) {
                return null;
            }
            else {
                return new ArrayList<ChangedItem>(get(objectId).values());
            }
        }
        finally {
            this.releaseReadLock();
        }
    }
    
    /**
     * Overwrites the item's objectType with this list's type and stores the item under its
     * objectId and itemId, replacing any earlier item with the same pair; the inner map is created
     * on the first item for an object id.
     */
    public void setChangedItem(ChangedItem item) throws InterruptedException {
        item.objectType = objectType;
        ChangedItem oldItem = getItem(item.objectId, item.itemId);
        this.getWriteLock();
        try {
            if (oldItem == null) {
                HashMap<String, ChangedItem> treeMap = null;
                if (this.containsKey(item.objectId)) {
                    treeMap = this.get(item.objectId);
                }
                if (treeMap == null) {
                    treeMap = new HashMap<String, ChangedItem>();
                    treeMap.put(item.itemId, item);
                    this.put(item.objectId, treeMap);
                }
                else {
                    treeMap.put(item.itemId, item);
                }
            }
            else {
                HashMap<String, ChangedItem> treeMap = this.get(item.objectId);
                // Removing and then putting under the same key leaves one entry, which is the new
                // item.
                treeMap.remove(oldItem.itemId);
                treeMap.put(item.itemId, item);
            }
        }
        finally {
            this.releaseWriteLock();
        }
    }
    
    /**
     * Stores the items in list order, so a later item with the same object and item id wins.
     */
    public void setChangedItems(List<ChangedItem> items) throws InterruptedException {
        for (ChangedItem item : items) {
            this.setChangedItem(item);
        }
    }
    
    /**
     * Returns one new item per tracked property whose value changed, each stamped with the current
     * time in both lastChange and recordTimestamp.
     */
    @SuppressWarnings("unchecked")
    public List<ChangedItem> buildChangedItems(T oldObject, T newObject) throws IllegalAccessException, NoSuchFieldException {
        Object oObj = null;
        Object nObj = null;
        List<ChangedItem> result = new ArrayList<ChangedItem>();
        for (Class<?> cls : trackedItems.keySet()) {
            // A tracked class that the object itself is an instance of is compared directly;
            // otherwise its values sit in a nested property.
            if (cls.isInstance(newObject)) {
                oObj = oldObject;
                nObj = newObject;
            }
            else {
                // Derives the nested property name by lowercasing the first letter of the class's
                // simple name, so class Address gives property address.
                String propName = cls.getSimpleName().replaceFirst(cls.getSimpleName().substring(0, 1),
                    cls.getSimpleName().substring(0, 1).toLowerCase());
                oObj = BeanUtils.getProperty(oldObject, propName);
                nObj = BeanUtils.getProperty(newObject, propName);
            }
            for (String property : trackedItems.get(cls)) {
                Object valOrig = BeanUtils.getProperty(oObj, property);
                Object valNew = BeanUtils.getProperty(nObj, property);
                // When both values are present and unequal by equals, the new value is recorded;
                // for example, old 5 and new 6 gives newValue "6" and valueType Integer.
                if ((valOrig != null) && (valNew != null)) {
                    if (!valOrig.equals(valNew)) {
                        // The id is read from the outer object even for nested classes and must be
                        // a String, or the cast throws.
                        Object id = BeanUtils.getProperty(newObject, objectIdProperty);
                        ChangedItem item = new ChangedItem(objectType);
                        item.objectId = (String) id;
                        item.itemId = property;
                        item.valueType = valNew.getClass().getSimpleName();
                        item.newValue = valNew.toString();
                        item.updateLastChange();
                        item.updateTimestamp();
                        result.add(item);
                    }
                }
                else if ((valOrig == null && valNew == null) || valNew == null || StringUtils.isNullOrEmpty(valNew.toString())) {
                }
                else {
                    // Reached only when the old value is null and the new one has non-empty text,
                    // for example null to "abc"; a value that becomes null or empty, or stays
                    // null, yields no item.
                    Object id = BeanUtils.getProperty(newObject, objectIdProperty);
                    ChangedItem item = new ChangedItem(objectType);
                    item.objectId = (String) id;
                    item.itemId = property;
                    item.valueType = valNew.getClass().getSimpleName();
                    item.newValue = valNew.toString();
                    item.updateLastChange();
                    item.updateTimestamp();
                    result.add(item);
                }
            }
        }
        return result;
    }
    
    /**
     * Walks objCls and each of its superclasses and lists annotated field names under the class
     * that declares them. Without clear, entries are appended, so a repeated call lists the same
     * names twice.
     */
    protected void fillTrackedItems(boolean clear, java.lang.Class<?> objCls) {
        if (clear) trackedItems.clear();
        Class<?> cls = objCls;
        while (cls != null) {
            Field[] fields = cls.getDeclaredFields();
            for (Field field : fields) {
                if (field.isAnnotationPresent(TrackChangedItem.class)) {
                    List<String> treeList = trackedItems.get(cls);
                    if (treeList == null) {
                        treeList = new ArrayList<String>();
                        trackedItems.put(cls, treeList);
                    }
                    treeList.add(field.getName());
                }
            }
            cls = cls.getSuperclass();
        }
    }
    
    /**
     * Returns local midnight of today moved back by the given number of days: 0 gives today at
     * 00:00 and 1 gives yesterday at 00:00, while a negative value moves forward.
     */
    protected Date daysToTimestamp(int days) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_YEAR, (days * -1));
        return cal.getTime();
    }
    
    /**
     * Collects stored items whose lastChange is strictly after date, so every stored item needs
     * lastChange set. The list holds the stored objects themselves.
     */
    public List<ChangedItem> getChangesSince(Date date) throws InterruptedException {
        List<ChangedItem> result = new ArrayList<ChangedItem>();
        this.getReadLock();
        try {
            for (HashMap<String, ChangedItem> hash : values()) {
                for (ChangedItem item : hash.values()) {
                    if (item.lastChange.after(date)) {
                        result.add(item);
                    }
                }
            }
        }
        finally {
            this.releaseReadLock();
        }
        return result;
    }
    
    /**
     * Applies the same filter with the cutoff from daysToTimestamp; for example, days 7 keeps
     * changes made after midnight seven days ago.
     */
    public List<ChangedItem> getChangesDays(int days) throws InterruptedException {
        List<ChangedItem> result = new ArrayList<ChangedItem>();
        this.getReadLock();
        try {
            Date date = daysToTimestamp(days);
            for (HashMap<String, ChangedItem> hash : values()) {
                for (ChangedItem item : hash.values()) {
                    if (item.lastChange.after(date)) {
                        result.add(item);
                    }
                }
            }
        }
        finally {
            this.releaseReadLock();
        }
        return result;
    }
    
    /**
     * Limited to one object; an unknown id gives an empty list rather than null.
     */
    public List<ChangedItem> getChangesSince(String objectId, Date date) throws InterruptedException {
        List<ChangedItem> result = new ArrayList<ChangedItem>();
        this.getReadLock();
        try {
            if (containsKey(objectId)) {
                for (ChangedItem item : get(objectId).values()) {
                    if (item.lastChange.after(date)) {
                        result.add(item);
                    }
                }
            }
        }
        finally {
            this.releaseReadLock();
        }
        return result;
    }
    
    /**
     * Combines the single-object limit with the day-based cutoff.
     */
    public List<ChangedItem> getChangesDays(String objectId, int days) throws InterruptedException {
        List<ChangedItem> result = new ArrayList<ChangedItem>();
        this.getReadLock();
        try {
            if (containsKey(objectId)) {
                Date date = daysToTimestamp(days);
                for (ChangedItem item : get(objectId).values()) {
                    if (item.lastChange.after(date)) {
                        result.add(item);
                    }
                }
            }
        }
        finally {
            this.releaseReadLock();
        }
        return result;
    }
    
}
