/*
 * Tests the change tracking model. ObjectChangesList records which annotated properties differ
 * between two objects, picks the newest change per property, and merges two sides of an object
 * using the timestamps of their changes. The same model is then applied to UserLogin and
 * FleetEvent. Other tests cover group and agent assignments rendered as SQL IN clauses, item
 * history per object in ChangedItemsList, and the Base64 XML form of an AgentEvent. Several tests
 * set changeId and recordTimestamp by hand after a list is built, because the assertions depend on
 * those values.
 */
package components.common.objectchanges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.mapper.XMLMapper;
import components.common.backend.login.UserLogin;
import components.common.changedItems.ChangedItem;
import components.common.changedItems.ChangedItemsList;
import components.common.changedItems.TrackChangedItem;
import components.common.events.AgentEvent;
import components.common.events.FleetEvent;

import java.sql.Timestamp;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ChangeTrackingTest {

	/**
	 * Only fields marked ObjectPropertyChange are compared, so a difference in untracked produces
	 * no change entry.
	 */
	public static class Device {
		@ObjectPropertyChange
		public String name;
		public String untracked;
	}

	/**
	 * pages is protected and declared in the subclass, and it is still compared alongside the
	 * inherited name.
	 */
	public static class Printer extends Device {
		@ObjectPropertyChange
		protected int pages;
	}

	/**
	 * Reduces the changes to a set of property names, so the assertions do not depend on the order
	 * of entries.
	 */
	private static Set<String> properties(List<ObjectChange> changes) {
		return changes.stream().map(c -> c.property).collect(Collectors.toSet());
	}

	@Test
	void objectChangesBetweenTwoObjects() throws Exception {
		Printer orig = new Printer();
		orig.name = "A";
		orig.pages = 1;
		Printer changed = new Printer();
		changed.name = "B";
		changed.pages = 2;
		changed.untracked = "x";
		// Compares the two objects under object id p1 and records u1 as the changing user.
		// objectType holds the simple class name.
		ObjectChangesList list = ObjectChangesList.buildChangesList("p1", orig, changed, "u1");
		assertEquals(Set.of("name", "pages"), properties(list));
		assertEquals("Printer", list.get(0).objectType);
		assertEquals("u1", list.get(0).changeUserId);

		// the newest change per property
		list.get(0).changeId = 1;
		// Ids 1 and 2 go to the two built entries, and the entry added next gets id 3 for the same
		// property as id 1. getMaxChanges keeps one entry per property, 2 in all, and the id 3
		// entry replaces id 1.
		list.get(1).changeId = 2;
		list.addPropertyChange("p1", "Printer", list.get(0).property, "u2");
		list.getLast().changeId = 3;
		ObjectChangesList max = list.getMaxChanges("p1", "Printer");
		assertEquals(2, max.size());
		assertTrue(max.stream().anyMatch(c -> c.changeId == 3));
		assertTrue(list.hasChange("p1", "Printer"));
		assertFalse(list.hasChange("p2", "Printer"));

		ObjectChange add = new ObjectChange("p2", "Printer", "add", null, "u1");
		add.changeId = 4;
		ObjectChange delete = new ObjectChange("p3", "Printer", "delete", null, "u1");
		delete.changeId = 5;
		list.add(add);
		list.add(delete);
		// getAdds finds the single add. getDeletions filters by object id and type: p3 has one,
		// and p2 has none because its entry is an add.
		assertEquals(1, list.getAdds().size());
		assertEquals(1, list.getDeletions("p3", "Printer").size());
		assertEquals(0, list.getDeletions("p2", "Printer").size());

		ObjectChange replacement = new ObjectChange("p2", "Printer", "delete", null, "u9");
		replacement.changeId = 4;
		// replace matches on changeId 4 and swaps the p2 add for a delete in place. That makes two
		// deletions, with the replacement at index 3: after the two built entries and the id 3
		// entry.
		list.replace(replacement);
		assertEquals(2, list.getDeletions().size());
		assertEquals(3, list.indexOf(replacement));
		// Removing id 5 drops the p3 deletion, and getById returns null for an id that is not
		// present.
		list.removeById(5);
		assertNull(list.getById(5));

		// The sync time is 5 s ahead, and only the replacement has a recordTimestamp after it, so
		// getUnsynced(false, sync) returns 1. With true, the test expects every entry.
		Timestamp sync = new Timestamp(System.currentTimeMillis() + 5000);
		replacement.recordTimestamp = new Timestamp(sync.getTime() + 1000);
		assertEquals(1, list.getUnsynced(false, sync).size());
		assertEquals(list.size(), list.getUnsynced(true, sync).size());
	}

	@Test
	void syncTakesTheNewerSideOfEachProperty() throws Exception {
		Printer remote = new Printer();
		remote.name = "remote";
		remote.pages = 10;
		Printer local = new Printer();
		local.name = "local";
		local.pages = 20;
		ObjectChangesList remoteChanges = new ObjectChangesList();
		remoteChanges.addPropertyChange("p1", "Printer", "name", "u1");
		remoteChanges.addPropertyChange("p1", "Printer", "pages", "u1");
		ObjectChangesList localChanges = new ObjectChangesList();
		localChanges.addPropertyChange("p1", "Printer", "name", "u2");
		localChanges.addPropertyChange("p1", "Printer", "pages", "u2");
		long now = System.currentTimeMillis();
		// name changed later on the remote side, pages later on the local side, so the merge takes
		// the remote name and keeps the local pages.
		remoteChanges.get(0).recordTimestamp = new Timestamp(now + 1000);
		localChanges.get(0).recordTimestamp = new Timestamp(now);
		remoteChanges.get(1).recordTimestamp = new Timestamp(now);
		localChanges.get(1).recordTimestamp = new Timestamp(now + 1000);
		// An add entry on the same object is mixed in, and the property merge must not be
		// disturbed by it.
		remoteChanges.add(new ObjectChange("p1", "g7", "Printer", "add", "groups", "u1"));

		// Returns true here, where local's name was overwritten.
		assertTrue(ObjectChangesList.syncPropertyChanges(remote, remoteChanges, local, localChanges));
		assertEquals("remote", local.name);
		assertEquals(20, local.pages);
	}

	@Test
	void userLoginChangesAndSync() throws Exception {
		UserLogin orig = new UserLogin();
		orig.userId = "7";
		orig.userLogin = "anna";
		orig.addGroup("g1");
		orig.updateTimestamp();
		// clone must return a separate object, so changes to it leave the object it was cloned
		// from untouched.
		UserLogin changed = orig.clone();
		assertNotSame(orig, changed);
		changed.userLogin = "anna.b";
		changed.manageUsers = false;
		changed.addGroup("g2");
		changed.removeGroup("g1");

		ObjectChangesList changes = changed.buildChangesList(orig, "admin");
		// Replacing g1 with g2 shows up as one change to assignedGroups. Setting manageUsers to
		// false counts as a change, so it starts out true.
		assertEquals(Set.of("userLogin", "manageUsers", "assignedGroups"), properties(changes));
		assertEquals("7", changes.get(0).objectId);

		// The add/delete list turns the group swap into an add with g2 as objectId2 and a deletion
		// of g1 under assignedGroups.
		ObjectChangesList addDelete = changed.buildAddDeleteList(orig, "admin");
		assertEquals(1, addDelete.getAdds().size());
		assertEquals("7", addDelete.getAdds().get(0).objectId);
		assertEquals("admin", addDelete.getAdds().get(0).changeUserId);
		assertEquals("g2", addDelete.getAdds().get(0).objectId2);
		assertEquals(1, addDelete.getDeletionsId2("g1", "assignedGroups").size());

		ObjectChangesList none = new ObjectChangesList();
		// With no pending changes, the result follows the record time set by updateTimestamp,
		// which the clone carries over: a sync time of 0 gives true, and one a minute ahead gives
		// false. Pending changes give true even then.
		assertTrue(changed.needsSync(false, none, new Timestamp(0)));
		assertFalse(changed.needsSync(false, none, new Timestamp(System.currentTimeMillis() + 60000)));
		assertTrue(changed.needsSync(false, changes, new Timestamp(System.currentTimeMillis() + 60000)));

		// the server's newer login name wins over the older local one
		UserLogin server = orig.clone();
		server.userLogin = "anna.server";
		ObjectChangesList serverChanges = new ObjectChangesList();
		serverChanges.addPropertyChange("7", "UserLogin", "userLogin", "admin");
		// The server change is timed a minute ahead, so it beats the local one. manageUsers has no
		// server change and stays false.
		serverChanges.getFirst().recordTimestamp = new Timestamp(System.currentTimeMillis() + 60000);
		assertTrue(changed.syncPropertyChanges(server, serverChanges, changes));
		assertEquals("anna.server", changed.userLogin);
		assertFalse(changed.manageUsers);
	}

	@Test
	void userLoginAssignments() {
		UserLogin login = new UserLogin();
		login.addGroup("g1");
		login.addGroup("o'neil");
		// Adding g1 twice keeps one entry, and ids keep their insertion order.
		login.addGroup("g1");
		assertEquals(List.of("g1", "o'neil"), login.getGroupIds());
		assertTrue(login.hasGroup("o'neil"));
		// Each id is quoted and an embedded quote is doubled, as in an SQL string literal. With no
		// groups, the clause is an empty string, not "()".
		assertEquals("('g1','o''neil')", login.getGroupInClause());
		login.removeGroup("g1");
		login.removeGroup("o'neil");
		assertFalse(login.hasGroups());
		assertEquals("", login.getGroupInClause());

		login.addAgent("a1");
		login.addAgent("a2");
		assertEquals(List.of("a1", "a2"), login.getAgentIds());
		assertEquals("('a1','a2')", login.getAgentInClause());
		login.removeAgent("a1");
		assertFalse(login.hasAgent("a1"));
		assertTrue(login.hasAgents());
		login.serverMode = true;
		// In server mode the agent clause is empty even though a2 is still assigned.
		assertEquals("", login.getAgentInClause());

		// A new login has GUI rights, and clearing the eight manage, monitor, view and use flags
		// removes them.
		assertTrue(login.hasGUIRights());
		login.manageAgents = login.manageUsers = login.manageDevices = login.manageNotifications = false;
		login.manageSupplies = login.monitorDevices = login.viewStatistics = login.useServiceModule = false;
		assertFalse(login.hasGUIRights());
	}

	@Test
	void fleetEventChangesAndSync() throws Exception {
		FleetEvent orig = new FleetEvent("agent-1");
		orig.eventId = "e1";
		FleetEvent changed = new FleetEvent("agent-1");
		changed.eventId = "e1";
		changed.reviewed = true;
		changed.updateReviewedTimestamp();
		ObjectChangesList changes = changed.buildChangesList(orig, "u1");
		// Marking the event reviewed and updating its timestamp gives two changed properties.
		assertEquals(Set.of("reviewed", "reviewedDate"), properties(changes));

		FleetEvent other = new FleetEvent("agent-1");
		other.eventId = "e1";
		other.eventComment = "checked";
		ObjectChangesList otherChanges = other.buildChangesList(orig, "u2");
		// other changed only the comment, so the merge takes reviewed from changed while keeping
		// the comment of other.
		assertTrue(other.syncPropertyChanges(changed, changes, otherChanges));
		assertTrue(other.reviewed);
		assertEquals("checked", other.eventComment);
		Timestamp seen = new Timestamp(1760000000000L);
		// After this call, the event's record timestamp equals the value passed in.
		orig.updateMaxTimestamp(seen);
		assertEquals(seen, orig.recordTimestamp);
	}

	/**
	 * level is tracked in the superclass and status in the subclass. The assertions below show
	 * that both are tracked for Supply.
	 */
	public static class BaseSupply {
		public String supplyId;
		@TrackChangedItem
		public Integer level;
	}

	public static class Supply extends BaseSupply {
		@TrackChangedItem
		public String status;
	}

	public static class SupplyChanges extends ChangedItemsList<Supply> {
		SupplyChanges() {
			super("Supply");
			// Items are keyed per object by the value of the supplyId field.
			objectIdProperty = "supplyId";
			fillTrackedItems(true, Supply.class);
		}
	}

	@Test
	void changedItemsPerObject() throws Exception {
		SupplyChanges list = new SupplyChanges();
		Supply old = new Supply();
		old.supplyId = "s1";
		old.level = 80;
		old.status = "ok";
		Supply now = new Supply();
		now.supplyId = "s1";
		now.level = 70;
		now.status = "ok";
		// Only level differs, so there is one item. Its value is stored as the string "70" and its
		// type as the simple class name.
		List<ChangedItem> items = list.buildChangedItems(old, now);
		assertEquals(1, items.size());
		assertEquals("level", items.get(0).itemId);
		assertEquals("70", items.get(0).newValue);
		assertEquals("Integer", items.get(0).valueType);
		list.setChangedItems(items);

		Supply later = new Supply();
		later.supplyId = "s1";
		later.level = 60;
		later.status = "low";
		// The second round overwrites the level item with 60 and adds status, so s1 holds two
		// items, one per property.
		list.setChangedItems(list.buildChangedItems(now, later));
		assertEquals("60", list.getItem("s1", "level").newValue);
		assertEquals("Supply", list.getItem("s1", "status").objectType);
		assertEquals(2, list.getObjectItems("s1").size());

		// an item changed early today counts for today, one of last week does not
		Calendar early = Calendar.getInstance();
		// early is 00:01 today. Level's last change is set to it, and status's to one week
		// earlier.
		early.set(Calendar.HOUR_OF_DAY, 0);
		early.set(Calendar.MINUTE, 1);
		list.getItem("s1", "level").lastChange = new Timestamp(early.getTimeInMillis());
		list.getItem("s1", "status").lastChange = new Timestamp(early.getTimeInMillis() - 7 * 24 * 3600000L);
		// Zero days covers only today, so only level counts. Eight days back from s1 reaches the
		// week-old status as well.
		assertEquals(1, list.getChangesDays(0).size());
		assertEquals(2, list.getChangesDays("s1", 8).size());
		// Since a minute before early, only level counts. s2 has no items, so it gives 0 even from
		// time 0.
		assertEquals(1, list.getChangesSince(new Date(early.getTimeInMillis() - 60000)).size());
		assertEquals(0, list.getChangesSince("s2", new Date(0)).size());
	}

	@Test
	void agentEventAsBase64Xml() throws Exception {
		AgentEvent event = new AgentEvent("agent-1");
		event.customerNo = "C-42";
		event.eventDescription = "Toner low";
		event.updateEventTimestamp();
		// getBase64 yields XML encoded in Base64. Decoded and read back, it must keep the customer
		// number, agent id and event date.
		byte[] xml = Base64.getDecoder().decode(event.getBase64());
		AgentEvent read = XMLMapper.fromXML(xml, AgentEvent.class);
		assertEquals("C-42", read.customerNo);
		assertEquals("agent-1", read.agentId);
		assertEquals(event.eventDate, read.eventDate);
	}
}
