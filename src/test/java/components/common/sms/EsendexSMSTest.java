/*
 * Sends one SMS through a local HTTPS stub acting as the dispatcher. It checks that recipient and
 * text arrive trimmed, that a leading plus is dropped, and that a dispatcher expecting a different
 * password receives nothing while the send returns false.
 */
package components.common.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.EsendexDispatcher;
import stubs.LocalHttps;

class EsendexSMSTest {

	@Test
	void smsPostedToTheDispatcher() throws Exception {
		try (LocalHttps https = new LocalHttps()) {
			EsendexDispatcher dispatcher = new EsendexDispatcher(https, EsendexSMS.esendex_accountlogin, EsendexSMS.esendex_accountpwd);
			// The spaces and plus around the number and the trailing space in the text test
			// trimming.
			assertTrue(EsendexSMS.sendEsendexSMS("Fleet", " +4917012345 ", "Toner low "));
			assertEquals(1, dispatcher.messages.size());
			Map<String, String> sms = dispatcher.messages.get(0);
			assertEquals("4917012345", sms.get("to"));
			assertEquals("Fleet", sms.get("from"));
			assertEquals("Toner low", sms.get("body"));
			assertEquals(EsendexSMS.esendex_accountreference, sms.get("accountreference"));
		}
		try (LocalHttps https = new LocalHttps()) {
			// The stub checks for a password other than the one the sender uses, so authentication
			// fails.
			EsendexDispatcher dispatcher = new EsendexDispatcher(https, EsendexSMS.esendex_accountlogin, "another password");
			assertFalse(EsendexSMS.sendEsendexSMS("Fleet", "4917012345", "Toner low"));
			assertEquals(0, dispatcher.messages.size());
		}
	}
}
