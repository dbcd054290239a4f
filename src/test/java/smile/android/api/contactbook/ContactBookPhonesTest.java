package smile.android.api.contactbook;

import static org.junit.Assert.assertEquals;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.cti.client.ContactInfo;

/** The address book: the phone's contacts with numbers are read, with their numbers and e-mails. */
@RunWith(RobolectricTestRunner.class)
public class ContactBookPhonesTest {

    /** The phone's address book as the contacts provider serves it: contacts, phones and e-mails. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String path = uri.getPath();
            if (path.equals("/contacts")) {
                cursor.addRow(row(projection, "1", "Ann Lee", "1", "ann"));
                cursor.addRow(row(projection, "2", "No Phone", "0", "none"));
                cursor.addRow(row(projection, "3", "Carl Diaz", "1", "carl"));
            } else if (path.equals("/data/phones")) {
                cursor.addRow(new Object[]{"1", "555 0100", Phone.TYPE_MOBILE});
                cursor.addRow(new Object[]{"1", "5550100", Phone.TYPE_HOME});
                cursor.addRow(new Object[]{"1", "555 0199", Phone.TYPE_WORK});
                cursor.addRow(new Object[]{"3", "555 0300", Phone.TYPE_HOME});
            } else if (path.equals("/data/emails")) {
                cursor.addRow(new Object[]{"1", "ann@example.com", Email.TYPE_WORK});
            }
            return cursor;
        }

        private static Object[] row(String[] projection, String id, String name, String hasPhone, String key) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String column = projection[i];
                row[i] = column.equals(ContactsContract.Contacts._ID) ? id : column.equals(ContactsContract.Contacts.DISPLAY_NAME)
                        ? name : column.equals(ContactsContract.Contacts.HAS_PHONE_NUMBER) ? hasPhone : key;
            }
            return row;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void readsContactsWithNumbersFromTheAddressBook() throws Exception {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        List<List<ContactInfo>> updates = new CopyOnWriteArrayList<>();
        ContactBookPhones.getContactBookPhones(RuntimeEnvironment.getApplication(), updates::add);
        await(() -> updates.size() == 2);

        List<ContactInfo> contacts = updates.get(1);
        assertEquals(List.of("Ann Lee", "Carl Diaz"), contacts.stream().map(ContactInfo::toString).collect(Collectors.toList()));
        ContactInfo ann = contacts.get(0);
        assertEquals("1", ann.getLocalId());
        assertEquals(List.of("5550100", "5550199"), ann.getPhoneNumbers());
        assertEquals("ann@example.com", ann.getPrimaryEmail());
        assertEquals(null, ann.getCustomDetail("lookupKey"));
    }
}
