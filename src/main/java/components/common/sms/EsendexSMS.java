/*
 * Sends one SMS by serializing an EsendexMessage to XML and posting it as application/xml with
 * basic authentication, using the account reference and login held in the class constants.
 */
package components.common.sms;

import components.base.mapper.XMLMapper;
import components.base.net.HTTPSConnection;

import java.net.HttpURLConnection;

public class EsendexSMS
	{
	final public static String esendex_url = "api.esendex.com/v1.0/messagedispatcher";
	final public static String esendex_accountreference = "YOUR_ACCOUNT_REFERENCE";
	final public static String esendex_accountlogin = "account@example.com";
	final public static String esendex_accountpwd = "YOUR_API_PASSWORD";

	/**
	 * Returns true only for HTTP 200; any other status gives false, while mapping or connection
	 * errors propagate as exceptions.
	 */
	public static boolean sendEsendexSMS(String sender, String recipient, String body) throws Exception
		{
		HTTPSConnection connection = new HTTPSConnection();
		String xml = XMLMapper.toXML(new EsendexMessage(esendex_accountreference, sender, recipient, body));
		connection.sendBasicAuthPost(esendex_url, xml, "", esendex_accountlogin, esendex_accountpwd, "application/xml");
		int rcode = connection.getResponse();
		return (rcode == HttpURLConnection.HTTP_OK);
		}
	

	}
