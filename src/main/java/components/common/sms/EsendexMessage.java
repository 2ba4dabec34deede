/*
 * XML root "messages" for one outgoing SMS, holding the account reference and a nested message.
 * The private constructor serves XML binding. The public one leaves from unset, because the sender
 * goes into the nested body.
 */
package components.common.sms;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="messages")
public class EsendexMessage
	{
	public String accountreference;
	public String from;
	public EsendexMessageBody message;
	
	private EsendexMessage()
		{
		
		}
	
	public EsendexMessage(String accountreference, String sender, String recipient, String body)
		{
		this.accountreference = accountreference;
		message = new EsendexMessageBody(sender, recipient, body);
		}
	}
