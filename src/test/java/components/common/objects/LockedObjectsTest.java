/*
 * Tests the lock-guarded collections, value equality of StringValue, handing out ids across two
 * StoreIdManager instances, the keys from KeyHolder, and the JSON form of SystemState. The three
 * collection classes are wrapped in the Locking interface so that one helper can check that a held
 * write lock stops readers of each.
 */
package components.common.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.mapper.JSONMapper;
import components.common.store.StoreIdManager;

import java.security.Key;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class LockedObjectsTest {

	/**
	 * Common view of the four lock calls shared by the three collection classes, so the helper can
	 * take any of them.
	 */
	interface Locking {
		void getReadLock() throws InterruptedException;
		void releaseReadLock();
		void getWriteLock() throws InterruptedException;
		void releaseWriteLock();
	}

	/** a reader waits while another thread holds the write lock, and goes on once it is released */
	private void assertWriteLockBlocksReaders(Locking l) throws Exception {
		// The main thread holds the write lock, so the reader thread must still be waiting after
		// 300 ms.
		l.getWriteLock();
		CountDownLatch gotRead = new CountDownLatch(1);
		Thread reader = new Thread(() -> {
			try {
				l.getReadLock();
				gotRead.countDown();
				// The reader releases right away, so the later read locks on the main thread are
				// not held up by it.
				l.releaseReadLock();
			}
			catch (InterruptedException e) {
			}
		});
		reader.start();
		assertFalse(gotRead.await(300, TimeUnit.MILLISECONDS));
		l.releaseWriteLock();
		// After the write lock is released, the reader must get through within 5 s.
		assertTrue(gotRead.await(5, TimeUnit.SECONDS));
		// The same thread may hold the read lock twice. Both are released, so the collection is
		// left unlocked.
		l.getReadLock();
		l.getReadLock();
		l.releaseReadLock();
		l.releaseReadLock();
	}

	@Test
	void lockGuardedCollections() throws Exception {
		ReadWriteLockMap<String> map = new ReadWriteLockMap<String>();
		assertWriteLockBlocksReaders(new Locking() {
			public void getReadLock() throws InterruptedException { map.getReadLock(); }
			public void releaseReadLock() { map.releaseReadLock(); }
			public void getWriteLock() throws InterruptedException { map.getWriteLock(); }
			public void releaseWriteLock() { map.releaseWriteLock(); }
		});
		ReadWriteLockLinkedList<String> list = new ReadWriteLockLinkedList<String>();
		assertWriteLockBlocksReaders(new Locking() {
			public void getReadLock() throws InterruptedException { list.getReadLock(); }
			public void releaseReadLock() { list.releaseReadLock(); }
			public void getWriteLock() throws InterruptedException { list.getWriteLock(); }
			public void releaseWriteLock() { list.releaseWriteLock(); }
		});
		ReadWriteLockInList<String> inList = new ReadWriteLockInList<String>();
		assertWriteLockBlocksReaders(new Locking() {
			public void getReadLock() throws InterruptedException { inList.getReadLock(); }
			public void releaseReadLock() { inList.releaseReadLock(); }
			public void getWriteLock() throws InterruptedException { inList.getWriteLock(); }
			public void releaseWriteLock() { inList.releaseWriteLock(); }
		});
		inList.add("a");
		inList.add("b");
		inList.remove(0);
		// Two adds and one removal leave one element.
		assertEquals(1, inList.count());
	}

	/**
	 * The field name deviceId is the id name the test passes to the manager.
	 */
	public static class DeviceIds extends StoreIdManager {
		public int deviceId;
	}

	@Test
	void valuesAreEqualByValue() {
		assertFalse(new StringValue("a").equals(null));
		// A StringValue built with a second argument must match one built without it, so equals
		// and hashCode do not depend on that argument.
		assertTrue(java.util.Set.of(new StringValue("a", "A")).contains(new StringValue("a")));
	}

	@Test
	void storeIdManagerHandsOutIdsAboveBothManagers() throws Exception {
		DeviceIds local = new DeviceIds();
		DeviceIds remote = new DeviceIds();
		// Ids start at 1 and go up by one per call.
		assertEquals(1, local.getNewId("deviceId"));
		assertEquals(2, local.getNewId("deviceId"));
		remote.setCurrentId("deviceId", 10);
		// getMaxId takes the larger current id of the two managers: 10 against 2 gives 10.
		// getNewMaxId then hands out 11 and stores it in remote as well.
		assertEquals(10, local.getMaxId("deviceId", remote));
		assertEquals(11, local.getNewMaxId("deviceId", remote));
		assertEquals(11, remote.getCurrentId("deviceId"));
		local.setCurrentId("deviceId", 20);
		// Once local is at 20, it is the larger, so the next id is 21.
		assertEquals(21, local.getNewMaxId("deviceId", remote));
	}

	@Test
	void keyHolderKeys() throws Exception {
		Key def = KeyHolder.getDefinitionKey();
		// The definition key is kept, so the same instance comes back on each call. The local
		// agent key has different bytes.
		assertSame(def, KeyHolder.getDefinitionKey());
		Key agent = KeyHolder.getLocalAgentKey();
		assertNotEquals(new String(def.getEncoded()), new String(agent.getEncoded()));
		Cipher cipher = Cipher.getInstance("AES");
		// The definition key must work as an AES key: encrypting and decrypting a string gives it
		// back.
		cipher.init(Cipher.ENCRYPT_MODE, def);
		byte[] enc = cipher.doFinal("definition".getBytes());
		cipher.init(Cipher.DECRYPT_MODE, def);
		assertEquals("definition", new String(cipher.doFinal(enc)));
	}

	@Test
	void systemStateToJsonWithRealFigures() throws Exception {
		// SystemState is written to JSON and read back as a map with ten properties. The memory
		// and CPU figures come from the running JVM, so only their signs and order are checked.
		Map<?, ?> state = JSONMapper.fromJSON(JSONMapper.toJSON(new SystemState()), Map.class);
		assertTrue(((Number) state.get("physicalMemory")).longValue() > 0);
		assertTrue(((Number) state.get("jvmMemoryMax")).longValue() >= ((Number) state.get("jvmMemoryTotal")).longValue());
		assertTrue(((Number) state.get("agentCpuTime")).doubleValue() > 0);
		assertEquals(10, state.size());
	}
}
