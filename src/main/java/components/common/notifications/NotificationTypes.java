package components.common.notifications;

/**
 * Enumeration of Notification Types
 *
 */
	public enum NotificationTypes {
		/**
		 * Numbering starts at 1, so 0, the default of NotificationBase.notificationType, matches
		 * no type and get returns null for it.
		 */
		alert(1), 
		suppliesLevel(2), 
		suppliesChange(3), 
		suppliesOrder(4), 
		suppliesChangeRequest(5), 
		counter(6), 
		counterClearing(7), 
		contingent(8), 
		contingentWarning(9), 
		service(10),
		mibWalk(11),
		suppliesOrdered(12),
		ticket(13),
		contingentClearing(14),
		syncData(15),
		newDeviceNotification(16),
		eventNotification(17),
		trayLevelNotification(18);
	
	private int value;
	
	public int getValue(){
		return this.value;
	}
	public String getName(){
		return this.name();
	}
	
	NotificationTypes(int value) {
		this.value = value;
	}
	
	/**
	 * Get a Notification Type for the given ID.
	 * If the notification type ID is not available, null is returned.
	 * @param id the ID of the notification type
	 * @return the enum value
	 */
	public static NotificationTypes get(int id) {
		// Linear scan over all constants. An id without a matching constant returns null.
		for(NotificationTypes l: NotificationTypes.values()){
			if(l.value==id){
				return l;
			}
		}

		return null;
	}
	}
