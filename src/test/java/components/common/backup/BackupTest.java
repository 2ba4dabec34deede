/*
 * Checks the backup target settings and the archive helper. The target settings must split a URL
 * into protocol, host, port and path, and must save to XML without the clear password and load it
 * back. Archives are built as zips with excluded folders, then uploaded and pruned in a local
 * folder, on an in-process FTP server and on an in-process SFTP server. Each test works under its
 * own temporary folder. The SFTP test also points user.home at that folder for a known_hosts file
 * and restores it afterwards.
 */
package components.common.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupTest {

	/**
	 * JUnit gives each test a fresh empty folder here and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	/**
	 * Builds data/db/db.script and data/logs/fleet.log and returns data, so zip entries are
	 * expected under db/ and logs/.
	 */
	private Path source() throws Exception {
		Path src = Files.createDirectories(dir.resolve("data/db"));
		Files.writeString(src.resolve("db.script"), "CREATE TABLE x");
		Files.createDirectories(dir.resolve("data/logs"));
		Files.writeString(dir.resolve("data/logs/fleet.log"), "log");
		return dir.resolve("data");
	}

	/**
	 * Sorted so the assertions do not depend on the order in which entries were written.
	 */
	private static List<String> names(ZipFile zip) {
		List<String> names = new ArrayList<String>();
		zip.stream().forEach(e -> names.add(e.getName()));
		Collections.sort(names);
		return names;
	}

	@Test
	void targetConfigParsedSavedAndLoaded() throws Exception {
		BackupTargetConfig target = new BackupTargetConfig();
		target.setBackupUncPath("sftp://backup.local/srv/fleet");
		assertTrue(target.isSSH());
		assertEquals("sftp", target.getUncProtocol());
		assertEquals("backup.local", target.getUncHost());
		// The URL has no port, so the sftp default 22 is expected.
		assertEquals(22, target.getUncPort());
		assertEquals("/srv/fleet", target.getUNCPath());
		target = new BackupTargetConfig();
		target.setBackupUncPath("ftp://backup.local:2121/fleet");
		assertEquals("ftp", target.getUncProtocol());
		assertEquals(2121, target.getUncPort());
		target.setBackupLogin("backup");
		target.setBackupPassword("s3cret");
		target.setBackupsToKeep(3);

		target.save(dir.toString(), true, "target.xml");
		// The file must not hold the clear password, yet the object in memory must still return it
		// clear after saving.
		assertFalse(Files.readString(dir.resolve("target.xml")).contains("s3cret"));
		assertEquals("s3cret", target.getBackupPassword());
		BackupTargetConfig named = new BackupTargetConfig();
		assertTrue(named.load(dir.toString(), "target.xml"));
		assertEquals(target, named);
		assertEquals(2121, named.getUncPort());
		// A missing file gives false, not an exception.
		assertFalse(named.load(dir.toString(), "none.xml"));

		// This overload writes a file named after the class, BackupTargetConfig.xml, which the
		// next lines read.
		target.save(dir.toString(), false, true);
		assertFalse(Files.readString(dir.resolve("BackupTargetConfig.xml")).contains("s3cret"));
		BackupTargetConfig loaded = new BackupTargetConfig();
		assertTrue(loaded.load(dir.toString()));
		assertEquals("s3cret", loaded.getBackupPassword());
		assertEquals("backup.local", loaded.getUncHost());
	}

	@Test
	void archivesBuiltAddedAndCleaned() throws Exception {
		Path data = source();
		Path archives = Files.createDirectories(dir.resolve("archives"));
		BackupUtil util = new BackupUtil(new BackupTargetConfig(), archives.toString());
		util.buildArchive("full_", data.toString());
		util.buildArchive("db_", data.toString(), "db", new String[] { "logs" });
		util.buildArchive("nologs_", data.toString(), ".", new String[] { "logs" });
		File[] built = archives.toFile().listFiles();
		// Name order puts the db_, full_ and nologs_ archives at indexes 0, 1 and 2, which the
		// three checks below rely on.
		Arrays.sort(built);
		assertEquals(3, built.length);
		try (ZipFile zip = new ZipFile(built[0])) {
			// Only data/db was zipped, yet the entry is named relative to data, as db/db.script.
			assertEquals(List.of("db/db.script"), names(zip));
		}
		try (ZipFile zip = new ZipFile(built[1])) {
			assertEquals(List.of("db/db.script", "logs/fleet.log"), names(zip));
		}
		try (ZipFile zip = new ZipFile(built[2])) {
			assertEquals(List.of("db/db.script"), names(zip));
		}
		Files.writeString(archives.resolve("extra.zip"), "x");
		// An archive that was not built here, once added, is expected to be deleted along with the
		// built ones.
		util.addArchive("extra.zip");
		util.cleanArchiveSources();
		assertEquals(0, archives.toFile().list().length);
	}

	/** three archives of one name and two of others (one the oldest, whose name starts with the first) in the target, the oldest first */
	private void fillTarget(Path target) throws Exception {
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 3; i++) {
			Path f = Files.writeString(target.resolve("fleet_" + i + ".zip"), "old");
			// The age is (10 - i) hours: fleet_1 is 9 hours old, fleet_2 is 8 and fleet_3 is 7, so
			// fleet_3 is the newest of the three.
			f.toFile().setLastModified(now - (10 - i) * 3600_000L);
		}
		Files.writeString(target.resolve("other_1.zip"), "other");
		// This file is the oldest at 20 hours, and its name starts with fleet_, so it matches that
		// prefix too.
		Files.writeString(target.resolve("fleet_db_1.zip"), "db").toFile().setLastModified(now - 20 * 3600_000L);
	}

	private BackupUtil utilFor(String url, Path archives) throws Exception {
		BackupTargetConfig target = new BackupTargetConfig();
		target.setBackupUncPath(url);
		target.setBackupLogin("backup");
		target.setBackupPassword("pw");
		target.setBackupsToKeep(2);
		Files.createDirectories(archives);
		// Written now, so fleet_9 is newer than every file fillTarget makes.
		Files.writeString(archives.resolve("fleet_9.zip"), "new");
		BackupUtil util = new BackupUtil(target, archives.toString());
		util.addArchive("fleet_9.zip");
		return util;
	}

	private static void assertKept(Path target, String... names) {
		String[] left = target.toFile().list();
		// Sorted, so callers must pass the expected names in sorted order.
		Arrays.sort(left);
		assertEquals(Arrays.asList(names), Arrays.asList(left));
	}

	@Test
	void uploadAndCleanInAFolder() throws Exception {
		Path target = Files.createDirectories(dir.resolve("target"));
		fillTarget(target);
		BackupUtil util = utilFor(target.toUri().toString(), dir.resolve("archives"));
		util.uploadArchives();
		assertEquals("new", Files.readString(target.resolve("fleet_9.zip")));
		util.cleanArchives(List.of("fleet_", "other_"));
		// With two to keep, fleet_1 and fleet_2 should go and fleet_9 and fleet_3 should stay.
		// fleet_db_1 must stay even though it is the oldest and starts with fleet_. The single
		// other_ archive stays.
		assertKept(target, "fleet_3.zip", "fleet_9.zip", "fleet_db_1.zip", "other_1.zip");

		BackupUtil unsupported = utilFor("http://127.0.0.1/upload", dir.resolve("archives"));
		// Plain http must be refused with a message that contains "not supported".
		assertTrue(assertThrows(Exception.class, unsupported::uploadArchives).getMessage().contains("not supported"));
		BackupUtil https = utilFor("https://127.0.0.1/upload", dir.resolve("archives"));
		assertThrows(Exception.class, https::uploadArchives);
		BackupUtil cifs = utilFor("file://fileserver/share", dir.resolve("archives"));
		assertThrows(Exception.class, cifs::uploadArchives);
		// A file URL with a host must fail for both upload and clean.
		assertThrows(Exception.class, () -> cifs.cleanArchives(List.of("fleet_")));
	}

	@Test
	void uploadAndCleanOverFtp() throws Exception {
		Path root = Files.createDirectories(dir.resolve("ftproot"));
		Path target = Files.createDirectories(root.resolve("backups"));
		fillTarget(target);
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port, which is read back from the listener once the
		// server has started.
		listener.setPort(0);
		serverFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("backup");
		user.setPassword("pw");
		// The home is ftproot, so the URL path /backups lands in target.
		user.setHomeDirectory(root.toString());
		// Without write permission the upload and the deletes would be refused.
		user.setAuthorities(List.<Authority>of(new WritePermission()));
		serverFactory.getUserManager().save(user);
		FtpServer server = serverFactory.createServer();
		server.start();
		try {
			int port = serverFactory.getListener("default").getPort();
			BackupUtil util = utilFor("ftp://127.0.0.1:" + port + "/backups", dir.resolve("archives"));
			util.uploadArchives();
			assertEquals("new", Files.readString(target.resolve("fleet_9.zip")));
			util.cleanArchives(List.of("fleet_"));
			assertKept(target, "fleet_3.zip", "fleet_9.zip", "fleet_db_1.zip", "other_1.zip");
		}
		finally {
			server.stop();
		}
	}

	@Test
	void uploadAndCleanOverSftp() throws Exception {
		Path root = Files.createDirectories(dir.resolve("sftproot"));
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey"));
		keys.setAlgorithm("EC");
		sshd.setKeyPairProvider(keys);
		// Accepts only the login and password that utilFor sets.
		sshd.setPasswordAuthenticator((user, password, session) -> "backup".equals(user) && "pw".equals(password));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// SFTP paths resolve under sftproot, so /backups maps to root/backups.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		sshd.start();
		// Saved so that the finally block can restore it for the rest of the JVM.
		String home = System.getProperty("user.home");
		try {
			Path userHome = Files.createDirectories(dir.resolve("home/.ssh"));
			String hostKey = PublicKeyEntry.toString(keys.loadKeys(null).iterator().next().getPublic());
			Files.writeString(userHome.resolve("known_hosts"), "[127.0.0.1]:" + sshd.getPort() + " " + hostKey + "\n");
			// The client is expected to read known_hosts from under this home.
			System.setProperty("user.home", dir.resolve("home").toString());

			BackupUtil util = utilFor("sftp://127.0.0.1:" + sshd.getPort() + "/backups", dir.resolve("archives"));
			util.uploadArchives();
			Path target = root.resolve("backups");
			assertEquals("new", Files.readString(target.resolve("fleet_9.zip")));
			// The backups folder exists only once the upload has created it, so the older archives
			// are put in after it. Their timestamps keep fleet_9 the newest.
			fillTarget(target);
			util.cleanArchives(List.of("fleet_"));
			assertKept(target, "fleet_3.zip", "fleet_9.zip", "fleet_db_1.zip", "other_1.zip");

			// Same server, but localhost has no known_hosts entry, so the host check is expected
			// to make the upload fail.
			BackupUtil wrongKey = utilFor("sftp://localhost:" + sshd.getPort() + "/backups", dir.resolve("archives"));
			assertThrows(Exception.class, wrongKey::uploadArchives);
		}
		finally {
			// Restored even on failure, so a changed user.home does not leak into later tests.
			System.setProperty("user.home", home);
			sshd.stop(true);
		}
	}
}
