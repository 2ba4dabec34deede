/*
 * Tests the widget status data: the supply and service records build their short and long status
 * messages for a language from the status, the toner colour and the dates, and the message-queue
 * records copy those messages. A second test runs the OSC3 client against the local test server
 * stubs.OSC3Server through login, device connection, sending and fetching. It checks the HTTP
 * codes at each step and that a record sent comes back unchanged field by field.
 */
package components.common.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.locale.ThreadLocalizer;
import components.common.rabbitmq.AmqServiceWidgetData;
import components.common.rabbitmq.AmqSupplyWidgetData;

import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import stubs.OSC3Server;

class WidgetDataTest {

	/**
	 * Builds a supply record with a cyan toner of the fourth TonerTypes value; only the status and
	 * the logistics date change from test to test.
	 */
	private SupplyWidgetData supply(SupplyWidgetStatus status, Date logisticsDate) {
		SupplyWidgetData data = new SupplyWidgetData();
		data.deviceIp = "10.0.0.5";
		data.tonerColor = TonerColors.cyan.getValue();
		data.tonerType = TonerTypes.values()[3].getValue();
		data.statusMessageValue = status;
		data.logisticsDate = logisticsDate;
		return data;
	}

	@Test
	void supplyAndServiceMessagesInEnglishAndGerman() {
		ThreadLocalizer.setLocaleString("EN");
		// A fixed instant, so the expected date text can be built with the same SHORT, SHORT
		// format that the message uses.
		Date shipped = new Date(1760000000000L);
		SupplyWidgetData en = supply(SupplyWidgetStatus.supplyShipped, shipped);
		en.logisticsName = "Parcel Express";
		en.localizeStatusMessages("en");
		assertTrue(en.statusMessageLong.contains("Parcel Express"), en.statusMessageLong);
		assertTrue(en.statusMessageShort.contains("Cyan"), en.statusMessageShort);
		String enDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.forLanguageTag("EN")).format(shipped);
		assertTrue(en.statusMessageLong.contains(enDate), en.statusMessageLong);

		// With no logistics date, the German message holds the localizer's "unknown" text in place
		// of a date.
		SupplyWidgetData de = supply(SupplyWidgetStatus.supplyShipped, null);
		de.localizeStatusMessages("de");
		assertTrue(de.statusMessageLong.contains(ThreadLocalizer.getRestLocalizer("DE").unknown), de.statusMessageLong);
		assertFalse(de.statusMessageLong.equals(en.statusMessageLong));

		SupplyWidgetData ok = supply(SupplyWidgetStatus.supplyOk, null);
		ok.statusMessageShort = "old";
		// An ok supply status has no message, and the earlier short text is cleared to "" rather
		// than left as it was; a null language is accepted here.
		ok.localizeStatusMessages(null);
		assertEquals("", ok.statusMessageShort);

		ServiceWidgetData service = new ServiceWidgetData();
		service.statusMessageValue = ServiceWidgetStatus.serviceScheduled;
		service.serviceDate = shipped;
		service.localizeStatusMessages("de");
		String deDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.forLanguageTag("DE")).format(shipped);
		assertTrue(service.statusMessageLong.contains(deDate), service.statusMessageLong);
		assertFalse(service.statusMessageShort.isEmpty());

		// The queue record takes the status value and the finished messages from the localized
		// record, so localizeStatusMessages has to run before it is built.
		AmqSupplyWidgetData amqSupply = new AmqSupplyWidgetData("srv", "D1", "agent", "dev", "SN1", en);
		assertEquals(SupplyWidgetStatus.supplyShipped.getValue(), amqSupply.tonerStatusValue);
		assertEquals(en.statusMessageLong, amqSupply.tonerStatusMessageLong);
		assertEquals("10.0.0.5", amqSupply.deviceIp);
		AmqServiceWidgetData amqService = new AmqServiceWidgetData("srv", "D1", "agent", "dev", "SN1", service);
		assertEquals(service.statusMessageShort, amqService.serviceStatusMessageShort);
	}

	@Test
	void osc3ClientAgainstStandIn() throws Exception {
		try (OSC3Server server = new OSC3Server()) {
			// Opening and closing a socket first makes sure the server accepts connections before
			// the client calls begin.
			new Socket(InetAddress.getLoopbackAddress(), new URL(server.url("/")).getPort()).close();
			OSC3 client = new OSC3();
			// The login is refused with 403, and the client returns the HTTP code instead of
			// throwing.
			assertEquals(403, client.connectOSC3(server.url("/login"), "agent-1", "any-licence"));
			WidgetDataDepr data = new WidgetDataDepr();
			data.serial = "SN1";
			data.tonerStatusValue = 3;
			data.tonerStatusMessageShort = "Es liegt eine Störung vor!";
			// Sending before a device is connected is refused with 401; after connectDevice the
			// same send returns 200.
			assertEquals(401, client.sendData(server.url("/data"), data));

			assertTrue(client.connectDevice(server.url("/device"), "SN1"));
			assertEquals(200, client.sendData(server.url("/data"), data));
			WidgetDataFull full = new WidgetDataFull();
			// getData fills the record with what was sent; the umlaut in the message checks that
			// text keeps its characters on the way there and back.
			assertTrue(client.getData(server.url("/data"), full));
			assertEquals("SN1", full.serial);
			assertEquals(3, full.tonerStatusValue);
			assertEquals("Es liegt eine Störung vor!", full.tonerStatusMessageShort);
			// A new client that has connected no device gets nothing back, and an empty serial is
			// not accepted as a device.
			assertFalse(new OSC3().getData(server.url("/data"), new WidgetDataFull()));
			assertFalse(client.connectDevice(server.url("/device"), ""));
		}
	}
}
