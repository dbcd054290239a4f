package smile.ringotel.it.fragments.fragment_contacts.contactlist;

import smile.android.api.util.diffutils.ContactInfoObject;

/**
 * A contact list host that also answers the group rows (import from the address book, call a
 * group), invites a contact and calls a number.
 */
public interface IContactGroupInterface extends OnListFragmentInteractionListener {
	void contactBookImportAction(ContactInfoObject contactInfoObject);

	void callContactsGroupAction(ContactInfoObject contactInfoObject);

	void onInviteContact();

	void onMakeCallInteraction(String phoneNum);
}
