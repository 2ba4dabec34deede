/*
 * ThreadLocalizer keeps a language for each thread and hands out German or English enum and REST
 * localizers to match it. These tests check that lookup, that each listed enum has a display text
 * in both languages, and that toner colours are recognised in free text. getDisplayValue follows
 * the calling thread's language, so every test sets the language first and it is put back to
 * English afterwards.
 */
package components.common.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.backend.login.LoginTypes;
import components.common.backup.BackupIntervalEnum;
import components.common.contacts.ContactTypes;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.events.FleetEventLevel;
import components.common.events.FleetEventTypes;
import components.common.mail.smtp.SMTPTransports;
import components.common.mail.store.MailStoreTypes;
import components.common.notifications.NotificationTransportTypes;
import components.common.scheduler.IntervalUnitEnum;
import components.common.widget.ServiceWidgetStatus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LocalizerTest {

	/**
	 * The language stays on the thread after a test ends, so this resets it for whichever test
	 * runs next on that thread.
	 */
	@AfterEach
	void english() {
		ThreadLocalizer.setLocaleString("EN");
	}

	@Test
	void localizersPerThreadLanguage() throws Exception {
		ThreadLocalizer.setLocaleString("de");
		assertTrue(ThreadLocalizer.getEnumLocalizer() instanceof EnumLocalizer_DE);
		assertTrue(ThreadLocalizer.getRestLocalizer() instanceof RestLocalizer_DE);
		assertEquals("Schwarz", TonerColors.black.getDisplayValue());
		// A one-element array lets the lambda hand its result back, since a lambda may capture
		// only effectively final locals; join makes the write visible here.
		String[] other = new String[1];
		Thread t = new Thread(() -> {
			ThreadLocalizer.setLocaleString("en");
			other[0] = TonerColors.black.getDisplayValue();
		});
		t.start();
		t.join();
		assertEquals("Black", other[0]);
		// Still German: the other thread's switch to English changed only that thread.
		assertEquals("Schwarz", TonerColors.black.getDisplayValue());

		// French has no localizer of its own, so both getters fall back to the English ones.
		ThreadLocalizer.setLocaleString("fr");
		assertTrue(ThreadLocalizer.getEnumLocalizer() instanceof EnumLocalizer_EN);
		assertTrue(ThreadLocalizer.getRestLocalizer("fr") instanceof RestLocalizer_EN);
		// Language keys match regardless of case and return one shared instance, which assertSame
		// checks by identity.
		assertSame(ThreadLocalizer.getEnumLocalizer("de"), ThreadLocalizer.getEnumLocalizer("DE"));
		assertEquals("There is a failure!", ThreadLocalizer.getEnumLocalizer("EN").translateShort(ServiceWidgetStatus.failureCommitted));
		assertEquals("Our service technician is on the way to you.", ThreadLocalizer.getEnumLocalizer("EN").translateLong(ServiceWidgetStatus.technicianOnTheWay));
	}

	@Test
	void everyEnumValueHasADisplayValue() throws Exception {
		Class<?>[] enums = { LoginTypes.class, BackupIntervalEnum.class, ContactTypes.class, FillingTypes.class, TonerColors.class, TonerTypes.class,
				FleetEventLevel.class, FleetEventTypes.class, SMTPTransports.class, MailStoreTypes.class, NotificationTransportTypes.class,
				IntervalUnitEnum.class };
		List<String> missing = new ArrayList<String>();
		for (String lang : Arrays.asList("EN", "DE")) {
			ThreadLocalizer.setLocaleString(lang);
			for (Class<?> e : enums) {
				Method display = e.getMethod("getDisplayValue");
				for (Object value : e.getEnumConstants()) {
					Object text = display.invoke(value);
					// Gaps are collected rather than asserted one by one, so a single failure
					// lists every language, enum and constant that lacks a text.
					if (text == null || text.toString().isEmpty()) missing.add(lang + " " + e.getSimpleName() + "." + value);
				}
			}
		}
		assertEquals(new ArrayList<String>(), missing);
	}

	@Test
	void tonerColorsFromTextAndVisibleValues() {
		// Photo-Black must resolve to photoBlack rather than plain black, and a part with no
		// colour word, such as a drum unit, gives unknownColor.
		assertEquals(TonerColors.photoBlack, TonerColors.getFromText("Photo-Black (PK)"));
		assertEquals(TonerColors.cyan, TonerColors.getFromText("Toner cyan 4K"));
		assertEquals(TonerColors.yellow, TonerColors.getFromText("yellow toner"));
		assertEquals(TonerColors.unknownColor, TonerColors.getFromText("drum unit"));
		// translateColorString turns German colour words into lower-case English: HellZyan becomes
		// lightcyan and Schwarz becomes black.
		assertEquals("lightcyan toner black", TonerColors.translateColorString("HellZyan Toner Schwarz"));
		assertEquals(TonerColors.magenta, TonerColors.getFromText(TonerColors.translateColorString("Toner (M)")));

		List<FleetEventTypes> types = Arrays.asList(FleetEventTypes.visibleValues());
		assertTrue(types.contains(FleetEventTypes.deviceAdded));
		assertFalse(types.contains(FleetEventTypes.supplyOrdered));
		// Comparing lists checks the order of the visible levels as well as which ones are
		// present.
		assertEquals(Arrays.asList(FleetEventLevel.filterAll, FleetEventLevel.info, FleetEventLevel.warning, FleetEventLevel.error),
				Arrays.asList(FleetEventLevel.visibleValues()));
	}
}
