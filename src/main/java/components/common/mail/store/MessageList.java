package components.common.mail.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Messages found in a mailbox.
 */
public class MessageList extends ArrayList<Message> {

	private static final long serialVersionUID = 1L;

	public MessageList(List<Message> messages) {
		super(messages);
	}

	/**
	 * Sorts the messages by their send date, oldest first; messages without one come last.
	 */
	public void sortBySendDate() {
		sort(Comparator.comparing(MessageList::sentDate, Comparator.nullsLast(Comparator.naturalOrder())));
	}

	private static Date sentDate(Message message) {
		try {
			return message.getSentDate();
		}
		catch (MessagingException e) {
			return null;
		}
	}
}
