package components.common.notifications;

import components.common.mail.smtp.SMTPMail;
import components.common.mail.smtp.SMTPProperties;

/**
 * The Queue Manager Interface
 */
public interface IQueueManager {
	/**
	 * Add a notification to the queue.
	 * 
	 * @param notification
	 * @throws InterruptedException
	 */
	public void queueAdd(NotificationBase notification) throws InterruptedException;

	/**
	 * Remove a notification from the queue.
	 * 
	 * @param notification
	 * @throws InterruptedException
	 */
	public void queueRemove(NotificationBase notification) throws InterruptedException;

	/**
	 * Get the queue object
	 * 
	 * @return
	 */
	public NotificationQueue getNotificationQueue();

	/**
	 * Load the queue.
	 * 
	 * @throws Exception
	 */
	public void loadNotificationQueue() throws Exception;

	/**
	 * Save the notification information.
	 * 
	 * @param notification
	 */
	public void saveNotification(NotificationBase notification) throws Exception;

	/**
	 * Remove the notification.
	 * 
	 * @param notification
	 * @throws Exception
	 */
	public void deleteNotification(NotificationBase notification) throws Exception;
	
	/**
	 * Remove all no longer valid notifications
	 * 
	 * @param notification
	 * @throws Exception
	 */
	public void deletePreviousNotifications(NotificationBase notification) throws Exception;
	
	/**
	 * Takes no notification: the mail is built only from the given recipient string and SMTP
	 * properties, so mail settings can be tried without anything in the queue.
	 */
	public void sendTestMail(String recipients, SMTPProperties smtpProperties) throws Exception;
	
	/**
	 * Perform a clean up process
	 * 
	 * @param notification
	 * @throws Exception
	 */
	public void cleanUp(NotificationBase notification) throws Exception; 
	
	/**
	 * Perform a clean up process
	 * 
	 * @param notification
	 * @throws Exception
	 */
	public void clean(NotificationBase notification) throws Exception; 

	/**
	 * Build the source files and fill the SMTP mail object 
	 * 
	 * @param notification
	 * @param recipients
	 * @return
	 * @throws Exception
	 */
	public SMTPMail getSMTPMail(NotificationBase notification, String recipients) throws Exception;

	/**
	 * Build the recipient group
	 * 
	 * @param notification
	 * @param recipients
	 * @throws Exception
	 */
	public void buildRecipients(NotificationBase notification, String recipients) throws Exception;

	/**
	 * Check the recipient group
	 * 
	 * @param notification
	 * @param recipients
	 * @throws Exception
	 */
	public boolean checkRecipientGroup(NotificationBase notification, String recipients) throws Exception;
}
