/*
 * One "message" XML element with recipient, sender and text, each trimmed by the public
 * constructor; the private one serves XML binding.
 */
package components.common.sms;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="message")
public class EsendexMessageBody
	{
	public String to;
	public String from;
	public String body;
	
	private EsendexMessageBody()
		{
		
		}

	public EsendexMessageBody(String sender, String recipient, String body)
		{
		// Example: " +4412345 " becomes "4412345", since only the first plus sign is removed.
		to = recipient.trim().replaceFirst("\\+", "");
		from = sender.trim();
		this.body = body.trim();
		}
	}
