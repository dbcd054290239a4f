package smile.android.api.contactbook;

import java.util.List;

import smile.cti.client.ContactInfo;

/** Hears the contacts ContactBookPhones read from the phone's address book (called on its worker thread). */
public interface IContactsObserver {

    void updateContactsList(List<ContactInfo> contacts);
}
