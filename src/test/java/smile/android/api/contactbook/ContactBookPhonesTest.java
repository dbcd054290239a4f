/*
 * Serves a fixed phone address book through a ContentProvider registered under the contacts
 * authority, then checks what ContactBookPhones reads from it. Contact queries are answered from
 * CONTACTS and data queries from DATA; both are filtered by a contact id taken from the path or
 * the selection, and data rows also by kind, with only the requested columns filled. Ann has three
 * numbers, two of which differ only by a space; contact 2 has none; Carl has one. The bulk reader
 * reports lists through a callback, and the tests check the second report it makes.
 */
package smile.android.api.contactbook;

import static org.junit.Assert.assertEquals;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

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

    /** The phone's address book as the contacts provider serves it: contacts, and their data rows (phones, e-mails, names). */
    public static class AddressBook extends ContentProvider {
        /**
         * Each row is id, display name, has-phone flag and lookup key; contact 2 has flag "0" and
         * no data rows at all.
         */
        private static final String[][] CONTACTS = {{"1", "Ann Lee", "1", "ann"}, {"2", "No Phone", "0", "none"}, {"3", "Carl Diaz", "1", "carl"}};
        /** Contact id, kind, then data1 to data3: a phone's number and type, an e-mail's address and type, a name's display, given and family name. */
        private static final Object[][] DATA = {
                {"1", Phone.CONTENT_ITEM_TYPE, "555 0100", Phone.TYPE_MOBILE, null},
                {"1", Phone.CONTENT_ITEM_TYPE, "5550100", Phone.TYPE_HOME, null},
                {"1", Phone.CONTENT_ITEM_TYPE, "555 0199", Phone.TYPE_WORK, null},
                {"3", Phone.CONTENT_ITEM_TYPE, "555 0300", Phone.TYPE_HOME, null},
                {"1", Email.CONTENT_ITEM_TYPE, "ann@example.com", Email.TYPE_WORK, null},
                {"3", Email.CONTENT_ITEM_TYPE, "carl@example.com", Email.TYPE_HOME, null},
                {"1", StructuredName.CONTENT_ITEM_TYPE, "Ann Lee", "Ann", "Lee"},
                {"3", StructuredName.CONTENT_ITEM_TYPE, "Carl Diaz", "Carl", "Diaz"}};
        /**
         * Maps a projected column to its index in a DATA row; data queries may only project these
         * five columns, since any other gives index -1 and the row lookup throws.
         */
        private static final List<String> DATA_COLUMNS = List.of(Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String path = uri.getPath();
            // the contact that the path or the selection (by id, or by contact id and kind) names
            String id = path.matches("/contacts/\\d+") ? uri.getLastPathSegment() : selection == null ? null
                    : args != null ? args[0] : selection.replaceAll("\\D", "");
            // Matches "/contacts" and "/contacts/<n>" only; any other contacts path returns an
            // empty cursor.
            if (path.matches("/contacts(/\\d+)?")) {
                for (String[] contact : CONTACTS) {
                    if (id == null || id.equals(contact[0])) {
                        cursor.addRow(row(projection, contact[0], contact[1], contact[2], contact[3]));
                    }
                }
            } else if (path.startsWith("/data")) {
                // The phones and emails paths fix the kind; the plain data path takes it from the
                // second selection argument, and without one all of the contact's rows come back,
                // names included.
                String kind = path.equals("/data/phones") ? Phone.CONTENT_ITEM_TYPE : path.equals("/data/emails") ? Email.CONTENT_ITEM_TYPE
                        : args != null && args.length > 1 ? args[1] : null;
                for (Object[] data : DATA) {
                    if ((id == null || id.equals(data[0])) && (kind == null || kind.equals(data[1]))) {
                        Object[] row = new Object[projection.length];
                        for (int i = 0; i < projection.length; i++) {
                            // Fills each requested column from the DATA row in the caller's
                            // projection order.
                            row[i] = data[DATA_COLUMNS.indexOf(projection[i])];
                        }
                        cursor.addRow(row);
                    }
                }
            }
            return cursor;
        }

        /**
         * Any column other than id, name and has-phone receives the lookup key, so a LOOKUP_KEY
         * projection gets "ann" or "carl".
         */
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
            // Returning true marks the provider as loaded; it keeps no state to set up.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are ignored: insert returns null and delete and update report zero rows, since
         * the reader only queries.
         */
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
        // Registers the provider under the contacts authority, so content resolver queries on
        // contact URIs reach it.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // A thread-safe list, because the callback may run on another thread while the test polls
        // its size.
        List<List<ContactInfo>> updates = new CopyOnWriteArrayList<>();
        ContactBookPhones.getContactBookPhones(RuntimeEnvironment.getApplication(), updates::add);
        // Waits for exactly two reports; the second one is checked as the full result.
        await(() -> updates.size() == 2);

        List<ContactInfo> contacts = updates.get(1);
        // toString gives the display name; "No Phone" is left out because its has-phone flag is
        // "0".
        assertEquals(List.of("Ann Lee", "Carl Diaz"), contacts.stream().map(ContactInfo::toString).collect(Collectors.toList()));
        ContactInfo ann = contacts.get(0);
        assertEquals("1", ann.getLocalId());
        // Numbers come back without spaces and with duplicates merged: "555 0100" and "5550100"
        // become one entry, and the work number "555 0199" becomes "5550199".
        assertEquals(List.of("5550100", "5550199"), ann.getPhoneNumbers());
        assertEquals("ann@example.com", ann.getPrimaryEmail());
        // The provider serves "ann" as the lookup key, but no detail is kept under that name.
        assertEquals(null, ann.getCustomDetail("lookupKey"));
    }

    /** A name filter keeps out the contacts it does not match, also one that its e-mail alone would bring in. */
    @Test
    public void nameFilterKeepsOtherContactsOut() throws Exception {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        List<List<ContactInfo>> updates = new CopyOnWriteArrayList<>();
        // With the filter "ann" only Ann Lee is reported; Carl Diaz is left out.
        ContactBookPhones.getContactBookPhones(RuntimeEnvironment.getApplication(), "ann", false, updates::add);
        await(() -> updates.size() == 2);
        assertEquals(List.of("Ann Lee"), updates.get(1).stream().map(ContactInfo::toString).collect(Collectors.toList()));
    }

    /** A contact picked from the address book has its numbers, and its given and family names from its name. */
    @Test
    public void pickedContactHasItsNames() {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // The URI's path is "/contacts/1", so the provider takes the id from its last segment.
        ContactInfo ann = (ContactInfo) ContactBookPhones.getPhoneContactInfo(RuntimeEnvironment.getApplication(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1));
        assertEquals(List.of("5550100", "5550199"), ann.getPhoneNumbers());
        // Given and family names come from the StructuredName row's second and third data columns.
        assertEquals("Ann", ann.getCustomDetail("FirstName").getValue());
        assertEquals("Lee", ann.getCustomDetail("LastName").getValue());
    }
}
