package smile.ringotel.it.fragments.fragment_contacts.contactlist;

import smile.android.api.util.diffutils.ContactInfoObject;

/** A contact list host that also answers the group rows: import from the address book, call a group. */
public interface IContactGroupInterface extends OnListFragmentInteractionListener {
	void contactBookImportAction(ContactInfoObject contactInfoObject);

	void callContactsGroupAction(ContactInfoObject contactInfoObject);
}
