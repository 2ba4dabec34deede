/*
 * A ReadWriteLockLinkedList typed to NotificationBase, adding only two constructors that pass
 * straight through to the superclass.
 */
package components.common.notifications;

import components.common.objects.ReadWriteLockLinkedList;

import java.util.Collection;

/**
 * The Notification Queue
 */
public class NotificationQueue extends ReadWriteLockLinkedList<NotificationBase> {

	public NotificationQueue() {
		super();
	}

	public NotificationQueue(Collection<? extends NotificationBase> c) {
		super(c);
	}

}
