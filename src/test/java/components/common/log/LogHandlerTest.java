/*
 * Runs LogHandler with a TestSystemConfig pointed at a temp directory and checks what reaches each
 * log file, how old custom logs are cleaned up, and what a syslog target receives.
 * LogManager.logger is a static shared by the library, and initLogStdOut redirects System.out, so
 * each test installs its handler by hand and both are undone after the test. Files carry a .0
 * suffix; the main log is named after the lower-cased agent short name, and the auth log sits in
 * its own auth subdirectory.
 */
package components.common.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.ILogHandler;
import components.base.log.LogManager;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogHandlerTest {

	@TempDir
	Path dir;

	/**
	 * Captured when the test instance is created, before any test swaps in its own handler.
	 */
	private final ILogHandler defaultLogger = LogManager.logger;
	private LogHandler handler;

	@AfterEach
	void restore() {
		// Puts the shared logger back and resets System.out from the handler's stdout field, so
		// later tests neither log into this handler nor print into its file.
		LogManager.logger = defaultLogger;
		if (handler != null) {
			System.setOut(handler.stdout);
			handler.finalize();
		}
	}

	private String read(String name) throws Exception {
		return Files.readString(dir.resolve(name), StandardCharsets.UTF_8);
	}

	@Test
	void logsToTheirFilesAtTheirLevels() throws Exception {
		TestSystemConfig config = new TestSystemConfig(dir.toString());
		handler = new LogHandler(config);
		handler.initLogSync();
		handler.initLogAuth();
		handler.initLogOrder();
		handler.initLogDefinition();
		handler.initLogExtension();
		handler.initLogInterface();
		handler.initLogScheduler();
		// ErrorHandler reports through LogManager.logger, so this assignment must come before
		// handleException for the library failure to reach the main log.
		LogManager.logger = handler;

		ErrorHandler.handleException(new IllegalStateException("library failure"));
		handler.getLog().fine("main fine");
		handler.getLogMail().info("mail info");
		handler.getLogPerformance().info("performance info");
		handler.getLogSync().fine("sync fine");
		handler.getLogAuth().info("auth info");
		handler.getLogOrder().info("order info");
		handler.getLogDefinition().fine("definition fine");
		handler.getLogExtension().info("extension info");
		handler.getLogInterface().info("interface info");
		handler.getLogInterface().warning("interface warning");
		handler.getLogScheduler().info("scheduler info");
		// From here on System.out is written into the main log, which is how the printed line ends
		// up there.
		handler.initLogStdOut();
		System.out.println("printed line");
		handler.finalize();

		String main = read(Branding.agentShortName.toLowerCase() + ".0");
		assertTrue(main.contains("library failure"));
		assertTrue(main.contains("printed line"));
		// The main level is INFO, so the FINE record is dropped, while the sync log set to FINE
		// keeps its own FINE record.
		assertFalse(main.contains("main fine"));
		assertTrue(read("maillog.0").contains("mail info"));
		assertTrue(read("performancelog.0").contains("performance info"));
		assertTrue(read("synclog.0").contains("sync fine"));
		assertTrue(Files.readString(dir.resolve("auth/authlog.0")).contains("auth info"));
		assertTrue(read("orderlog.0").contains("order info"));
		assertTrue(read("definitionlog.0").contains("definition fine"));
		assertTrue(read("extensionlog.0").contains("extension info"));
		String iface = read("interfacelog.0");
		assertTrue(iface.contains("interface warning"));
		// Interface logging is at WARNING, so only the warning line is written.
		assertFalse(iface.contains("interface info"));
		assertTrue(read("schedulerlog.0").contains("scheduler info"));
	}

	@Test
	void cleanCustomLogsKeepsNewestOfEachArchive() throws Exception {
		TestSystemConfig config = new TestSystemConfig(dir.toString());
		// With two files allowed, each of the two prefixes keeps only its two newest files.
		config.maxLogfiles = 2;
		handler = new LogHandler(config);
		long now = System.currentTimeMillis();
		for (int i = 0; i < 4; i++) {
			File scan = dir.resolve("scanlog_" + i + ".txt").toFile();
			Files.writeString(scan.toPath(), "scan");
			// File ages step from ten minutes old for i=0 down to seven minutes for i=3, so files
			// 2 and 3 are the newest and survive.
			scan.setLastModified(now - (10 - i) * 60000L);
			File service = dir.resolve("scService." + i).toFile();
			Files.writeString(service.toPath(), "service");
			service.setLastModified(now - (10 - i) * 60000L);
		}
		handler.cleanCustomLogs();
		String[] left = dir.toFile().list((d, name) -> name.startsWith("scanlog_") || name.startsWith("scService."));
		Arrays.sort(left);
		assertEquals(Arrays.asList("scService.2", "scService.3", "scanlog_2.txt", "scanlog_3.txt"), Arrays.asList(left));
	}

	@Test
	void syslogTargetGetsRfc5424Message() throws Exception {
		// Port 0 takes a free loopback port, which is passed to the handler through the config;
		// the ten-second timeout makes receive throw instead of blocking forever if no packet
		// arrives.
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(10000);
			TestSystemConfig config = new TestSystemConfig(dir.toString());
			config.enableSyslog = true;
			config.syslogPort = server.getLocalPort();
			// In this format, argument 4 becomes the level, 3 the logger name and 5 the message,
			// so the packet ends with WARNING, the agent name and the text, joined by bars.
			config.syslogFormat = "%4$s|%3$s|%5$s";
			handler = new LogHandler(config);
			handler.getLog().warning("disk almost full");

			DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			server.receive(packet);
			String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			// LOCAL0 (16) * 8 + WARNING (4) = 132, version 1, host and app name
			assertTrue(message.startsWith("<132>1 "), message);
			// Both values come from TestSystemConfig: its message host and its system id.
			assertTrue(message.contains(" fleethost agent-1 "), message);
			assertTrue(message.endsWith("WARNING|" + Branding.agentShortName.toLowerCase() + "|disk almost full"), message);
			// Syslog is sent in addition to the file, so the same warning is also in the main log.
			assertTrue(read(Branding.agentShortName.toLowerCase() + ".0").contains("disk almost full"));
		}
	}
}
