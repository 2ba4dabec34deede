/*
 * Tests whether a mail Address names the same mailbox as a plain address string.
 */
package components.common.mail.store;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

public class MailUtils{
	private static final String INTERNET_ADDRESS_TYPE = "rfc822";

	public static boolean addressEquals(Address address1, String address2) {
		String receiver = "";
		// For rfc822 addresses only the bare address is compared, without the display name. The
		// comparison is exact and case-sensitive, and only address2 is trimmed.
		if (INTERNET_ADDRESS_TYPE.equals(address1.getType())) {
			InternetAddress inet = (InternetAddress) address1;
			receiver = inet.getAddress();
		}else{
			receiver = address1.toString().trim();
		}
        return receiver.equals(address2.trim());
	}
}
