package smile.ringotel.it.fragments.fragment_contacts.contactlist;

import smile.cti.client.ContactInfo;

/** The host of a contact list: a contact row tapped (or checked) and long-pressed. */
public interface OnListFragmentInteractionListener {
	void onContactItemInteraction(ContactInfo contactInfo, boolean isChecked);

	void onListLongClickFragmentInteraction(ContactInfo contactInfo);
}
