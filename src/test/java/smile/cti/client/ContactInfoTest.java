/*
 * Tests ContactInfo and ContactGroup on their own, with no server: how updates merge into a
 * contact's properties and notify its observers, how primary phone and email are chosen from
 * custom details, and how a group matches members by user id. Each test builds its own contacts,
 * so no state passes between tests.
 */
package smile.cti.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ContactInfoTest
{
	/**
	 * A contact built from a map shaped like a server record; its userid is what groups match on.
	 */
	private static ContactInfo user()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("userid", "br1_201");
		map.put("number", "201");
		map.put("kind", "user");
		map.put("groupid", "g1");
		map.put("state", 1);
		return new ContactInfo(map);
	}

	@Test
	public void mergesServerUpdates()
	{
		ContactInfo contact = user();
		contact.setProperty("group", "Sales");
		List<Object> seen = new ArrayList<Object>();
		contact.addObserver((o, arg) -> seen.add(arg));

		Map<String, Object> update = new HashMap<String, Object>();
		update.put("name", "Ann");
		// A null value removes the key rather than storing null.
		update.put("groupid", null);
		update.put("state", 8);
		contact.updateProperties(update);

		assertEquals("Ann", contact.getName());
		// The description still comes from the "group" property, which the update did not touch.
		assertEquals("Sales", contact.getDescription());
		assertNull(contact.getProperty("groupid"));
		assertEquals("201", contact.getNumber());
		assertEquals(8, contact.getState());
		// One notification covers the whole update, and an empty update sends none.
		assertEquals(1, seen.size());

		contact.updateProperties(new HashMap<String, Object>());
		assertEquals(1, seen.size());
	}

	@Test
	public void choosesPrimaryPhoneAndEmail()
	{
		ContactInfo contact = ContactInfo.createContact("17");
		assertNull(contact.getPrimaryPhoneNumber());
		contact.addCustomDetail("Email", "a@example.org");
		contact.addCustomDetail("Mobile", "+15550100");
		contact.addCustomDetail("BusinessFax", "+15550199");
		// The Mobile detail is chosen and the BusinessFax is skipped.
		assertEquals("+15550100", contact.getPrimaryPhoneNumber());
		assertEquals("a@example.org", contact.getPrimaryEmail());

		contact.setNumber("300");
		// A contact number set directly takes precedence over the details.
		assertEquals("300", contact.getPrimaryPhoneNumber());
		Map<String, Object> primary = new HashMap<String, Object>();
		primary.put("value", "+15550111");
		primary.put("primary", true);
		contact.getPropertiesMap("custom").put("PrivatePhone", primary);
		// A detail marked primary outranks even the set number.
		assertEquals("+15550111", contact.getPrimaryPhoneNumber());
		// The list holds the number, the Mobile and the PrivatePhone; the fax is not among them.
		assertEquals("[300, +15550100, +15550111]", contact.getPhoneNumbers().toString());

		// a second value under one label is kept beside the first, and removed on its own
		contact.addCustomDetail("Mobile", "+15550102");
		// Two Mobile values and the PrivatePhone count as phone details; the fax does not.
		assertEquals(3, contact.getPhoneDetails().size());
		// The lookup ignores case and removes only the first Mobile value, leaving the second.
		contact.removeCustomDetail(contact.getCustomDetail("mobile"));
		assertEquals("+15550102", contact.getCustomDetail("Mobile").getValue());
	}

	@Test
	public void groupsHoldEachUserOnce()
	{
		ContactGroup group = new ContactGroup("Telephones");
		// Both contacts carry userid "br1_201", so the group keeps only one of them.
		group.add(new ContactInfo("br1_201"));
		group.add(user());
		assertEquals(1, group.getMembers().size());
		ContactInfo custom = ContactInfo.createContact(null);
		// A contact with no id can still be added.
		group.add(custom);
		assertTrue(group.getMembers().contains(custom));
		group.remove(user());
		// A different object with the same userid removes the member; the contact with no id
		// stays.
		assertFalse(group.getMembers().contains(new ContactInfo("br1_201")));
		assertEquals(1, group.getMembers().size());
	}
}
