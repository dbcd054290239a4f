/*
 * Reads the Android contacts provider into ContactInfo objects, looks contacts up by phone number,
 * deletes them by number, and caches their photos as avatars. The main scan runs on the
 * EventThreadPoolManager executor. It filters contacts by name prefix and phone flag, then
 * attaches phone numbers and emails from two more queries. It notifies an observer, loads photos
 * one by one and finally broadcasts RELOAD_CONTACTS. Photos are re-encoded as PNG into files named
 * contact id plus "ava" and passed to the client connector's setAvatar, and the scan reuses those
 * files on its next run. Two static flags are shared by all callers: started blocks overlapping
 * scans and stopLoadIcon lets another caller end the photo loop. Private helpers turn provider
 * phone and email type codes into string keys, and getType maps those keys back to numbers.
 */
package smile.android.api.contactbook;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;

/**
 * All members are static, so the two flags below are shared by every caller in the process.
 */
public class ContactBookPhones {
    private static final String TAG = "ContactBookPhones";
    /**
     * Set when a scan is accepted and cleared at every exit of the worker, including the early
     * empty-result returns and an early stop of the photo loop; while it is true, further scan
     * requests return at once without any callback.
     */
    private static boolean started = false;
    /**
     * Checked before each contact's photo is loaded during a scan; a new scan resets it to false.
     */
    private static boolean stopLoadIcon = false;

    /**
     * Asks a running scan to stop loading photos; the loop notices before the next contact, and
     * the observer's second update is then skipped.
     */
    public static void setStopLoadIcon(){
        stopLoadIcon = true;
    }

    /**
     * Empty filter, so every named contact with a phone is kept; results go to the observer.
     */
    public static void getContactBookPhones(Context context,final IContactsObserver iContactsObserver) {
        getContactBookPhones(context,"",false,iContactsObserver);
    }

    /**
     * No observer is given, so the results reach other code only through avatar files and the
     * delayed RELOAD_CONTACTS broadcast.
     */
    public static void getContactBookPhones(Context context,final String substr) {
        getContactBookPhones(context,substr,false,null);
    }

    /**
     * The scan only writes sendContactMode to the log; it does not change which contacts are read.
     */
    public static void getContactBookPhones(Context context,boolean sendContactMode) {
        getContactBookPhones(context,"",sendContactMode,null);
    }

    /**
     * Returns immediately and does the work on the executor. The observer can be called twice:
     * first with the filtered list before photos load, then with the same list after, unless
     * stopLoadIcon was set. When the address book yields no matching contact it gets one empty
     * list instead.
     */
    public static void getContactBookPhones(final Context context,final String substr,final boolean sendContactMode, final IContactsObserver iContactsObserver)
    {
        // A scan already in progress wins; this request is dropped silently.
        if (started) {
            return;
        }
        started = true;
        // Cleared here so a stop requested during an earlier scan does not end this scan's photo
        // loop.
        stopLoadIcon = false;
        EventThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.toLog(TAG+"_tag","getContactBookPhones start sendContactMode="+sendContactMode);
                long start = System.currentTimeMillis();
                
                // The list keeps the contacts cursor's order and is what the observer receives;
                // the table maps contact id to the same objects so later phone and email rows can
                // be attached to them.
                List<ContactInfo> checkedPhoneList = new ArrayList<>();
                Hashtable<String, ContactInfo> contactsHashtable = new Hashtable<String, ContactInfo>();

                // Run query
                Cursor cursor = null;
                Uri uri;
                String[] projection;
        
                // Using user contacts
                uri = ContactsContract.Contacts.CONTENT_URI;
        
                // Fields
                projection = new String[] {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER,
                    ContactsContract.Contacts.LOOKUP_KEY
                    };
        
                ContentResolver contentResolver = context.getContentResolver();
        
                try {
                    // A failed query leaves cursor null, which the check below treats like an
                    // empty address book.
                    cursor = contentResolver.query(uri, projection, null, null, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                ClientSingleton.toLog(TAG+"_tag","getContactBookPhones cursor="+cursor+" count="+(cursor!=null?cursor.getCount():0));
                // If data found in contacts
                if ((cursor != null) && (cursor.getCount() != 0))
                {
                    // Iterating through the list
                    while (cursor.moveToNext()) {
        
                        // Columns are resolved by name on each row, so their order in the
                        // projection does not matter.
                        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                        String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        
                        // If name exists and has phone
                        if ((name != null) && (substr != null) &&
                            ((substr.isEmpty())||(name.toLowerCase().startsWith(substr.toLowerCase()))) &&
                            ("1".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))))) {
        
                            // Add new contact list
                            ContactInfo contactInfo = ContactInfo.createContact(contactId);
                            contactInfo.setName(name);
                            // The lookup key is stored as a temporary custom detail; the photo
                            // loop removes it before loading each contact's icon.
                            contactInfo.addCustomDetail("lookupKey",lookupKey);
                            checkedPhoneList.add(contactInfo);
                            // Save contact in table for upcoming phones
                            contactsHashtable.put(contactId, contactInfo);

                            // Reuses an avatar file cached by an earlier loadIcon, so the contact
                            // carries a picture before this scan's photo loop refreshes it.
                            File f = new File(FileLocation.getProfileImagesStoreDirectory(), contactId + "ava");
                            if(f.exists()) {
                                try {
                                    ClientSingleton.getClassSingleton().getClientConnector().setAvatar(contactInfo, f);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            
                        }
                    }
                    cursor.close();
        
                    // When no contact passed the filter, phones and emails are not queried and the
                    // observer gets an empty list.
                    if (!contactsHashtable.isEmpty()) {
                        // Run phones list
                        String[] projection2 = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.TYPE};
                        // The phone query has no selection, so it returns phone rows of every
                        // contact; rows whose contact id is not in the table are skipped below.
                        Cursor phonesCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection2, null, null,
                                null);
        
                        // Iterating results
                        while (phonesCursor.moveToNext()) {
        
                            String contactId = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                            String phoneNumber = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            int phoneType = phonesCursor.getInt(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
        
                            String phoneTypeName = getPhoneTypeKey(phoneType);
                            ContactInfo contactInfo = contactsHashtable.get(contactId);
        
                            // If correct phone number entered
                            if ((phoneNumber != null) && (!phoneNumber.trim().isEmpty()) && (contactInfo != null) && (contactInfo.getPhoneDetails() != null)) {
                                // If phone list is not greater than 10
                                if (contactInfo.getPhoneDetails().size() <= 10) {
                                    // All whitespace is removed, so "+1 555 0100" and "+15550100"
                                    // compare equal in the duplicate check below.
                                    phoneNumber = phoneNumber.replaceAll("\\s+", "");
                                    boolean exist = false;
                                    // Compares against the value of every custom detail on the
                                    // contact, including the lookup key and emails, not only
                                    // earlier numbers; values are cast to String.
                                    for (ContactInfo.Detail d : contactInfo.getCustomDetails()) {
                                        String key = d.getLabel();
                                        String val = (String) d.getValue();
                                        if (phoneNumber.equals(val)) {
                                            exist = true;
                                            break;
                                        }
                                    }
                                    // Phone does not exist yet
                                    if (!exist) {
                                        contactInfo.addCustomDetail(phoneTypeName, phoneNumber);
                                    }
                                }
                            }
                        }
                        phonesCursor.close();
        
                        // Run emails list
                        String[] projectionEmail = {ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS,
                                ContactsContract.CommonDataKinds.Email.TYPE};
        
                        // Same cursor variable, now reading every email row in the provider.
                        phonesCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projectionEmail, null, null, null);
        
                        // Iterating results
                        List<String> emails = new ArrayList<String>();
                        Hashtable<String, String[]> emailsHashtable = new Hashtable<String, String[]>();

                        while (phonesCursor.moveToNext()) {
        
                            String contactId = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                            String email = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                            int emailType = phonesCursor.getInt(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                                   
                            String emailTypeName = getEmailTypeKey(emailType);
        
                            // If correct email entered
                            if ((email != null) && (!email.isEmpty())) {
                                if (!emails.contains(email)) {
                                    emails.add(email);
                                    
                                    ContactInfo contactInfo = contactsHashtable.get(contactId);
                                    if (contactInfo != null) {
                                        contactInfo.addCustomDetail(emailTypeName, email);
                                    } else {
                                        // eMails found in cursor - but not found in phone book contact
                                        emailsHashtable.put(contactId, new String[]{emailTypeName, email});
                                    }
                                }
                            }
                        }
                        phonesCursor.close();
        
                        // Save emails for contact id 
                        for (  Enumeration<String >keys = emailsHashtable.keys(); keys.hasMoreElements();) {
        
                            String contactId = keys.nextElement();
                            String[] emailData = emailsHashtable.get(contactId);
        
                            // Get contact name
                            String[] projection3 = {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY};
                            // The id is passed as a selection argument rather than pasted into the
                            // SQL text.
                            String selection = ContactsContract.Contacts._ID + " = ? ";
                            String[] selectionArgs = {String.valueOf(contactId)};
        
                            Cursor cursor3 = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection3, selection, selectionArgs,
                                    null);
        
                            if (cursor3 == null) {
                                continue;
                            }
                            // If data found in contacts
                            while (cursor3.moveToNext()) {
                            
                                String name = cursor3.getString(cursor3.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                String lookupKey = cursor3.getString(cursor3.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        
                		        // An empty substr passes here too, because every string starts
                		        // with "".
                		        if (name == null || !name.toLowerCase().startsWith(substr.toLowerCase())) {
                                    continue;
                                }
                                ContactInfo contactInfo = ContactInfo.createContact(contactId);
                                contactInfo.setName(name);
                                contactInfo.addCustomDetail("lookupKey",lookupKey);
                                // Logged at error level although this is a normal result.
                                Log.e(TAG+"_tag","contactInfo="+contactInfo+" lookupKey="+lookupKey);
                                contactInfo.addCustomDetail(emailData[0], emailData[1]);
                                checkedPhoneList.add(contactInfo);
                                contactsHashtable.put(contactId, contactInfo);
        
                                // Only the first row for the id is used.
                                break;
                            }
                            cursor3.close();
        
                        }
                    } else {
                        // The return below leaves the lambda, so the final reset of started is
                        // never reached and must happen here.
                        started = false;
                        if (iContactsObserver != null) {
                            iContactsObserver.updateContactsList(new ArrayList<>());
                        }
                        return;
                    }
                } else {
                    // Same early exit when the contacts query failed or returned no rows.
                    started = false;
                    if (iContactsObserver != null) {
                        iContactsObserver.updateContactsList(new ArrayList<>());
                    }
                    return;
                }
                long end = System.currentTimeMillis();
                ClientSingleton.toLog(TAG+"_tag","getContactBookPhones stop checkedPhoneList="+checkedPhoneList.size()+" sendContactMode="+
                sendContactMode+" EXPORT_CONTACTS = "+ClientSingleton.getClassSingleton().getClientConnector().getProperty("exportContacts"));
                // First observer update, sent before any photo is loaded so the list can be shown
                // at once.
                if (!checkedPhoneList.isEmpty()) {
                    if (iContactsObserver != null) {
                        iContactsObserver.updateContactsList(checkedPhoneList);
                    }
                    for (int i = 0; i < checkedPhoneList.size(); i++) {
                        // On a stop request the loop ends and started is cleared; contacts not yet
                        // reached keep their lookupKey detail.
                        if(stopLoadIcon){
                            started = false;
                            break;
                        }
                        ContactInfo contactInfo =  checkedPhoneList.get(i);
                        try {
                            // Failures while removing the lookup key are ignored so the photo
                            // still loads.
                            contactInfo.removeCustomDetail(contactInfo.getCustomDetail("lookupKey"));
                        }catch(Exception ex){
                        }
                        try {
                            // One contact's photo failure is printed and the loop moves on to the
                            // next contact.
                            loadIcon(context,contactInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                ClientSingleton.toLog(TAG+"_tag","getContactBookPhones stop iContactsObserver="+iContactsObserver);
                if (iContactsObserver != null) {
                    // Second update with the same list, now with photos; skipped when the loop was
                    // stopped.
                    if( !stopLoadIcon){
                     iContactsObserver.updateContactsList(checkedPhoneList);
                    }                    
                }

                // Posted on the main looper and sent 700 ms later, even after a stopped photo loop
                // or an empty list.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Intent intent2send = new Intent(Constants.RELOAD_CONTACTS);
                    ClientSingleton.getApplicationContext().sendBroadcast(intent2send);
                }, 700);

            } catch (Exception ex) {
                // Any exception ends the scan; it is printed and started is still reset below.
                ex.printStackTrace();
            }
            // Reached after normal completion or a caught exception; the two early returns clear
            // the flag themselves.
            started = false;
        });
    }

    /**
     * Reads the contact's photo, preferring the high-resolution one, decodes it and re-encodes it
     * as PNG into the cache file named contact id plus "ava". Only when that write succeeds is the
     * file passed to setAvatar. getLocalId() must return numeric text, since Long.parseLong throws
     * NumberFormatException outside the inner try blocks.
     */
    private static void loadIcon(Context context,ContactInfo contactInfo) throws IOException {
         {
            String contactId = contactInfo.getLocalId();
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));

            // Loading image
            Bitmap bitmap = null;
            File f = null;

            try {
                // Opening the stream and decoding share one try; any failure there sets bitmap to
                // null below, so nothing is written or passed on.
                try (InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                        contactUri, true)) {

                    bitmap = BitmapFactory.decodeStream(input);
                    // An older cache file for this contact is deleted and created again as an
                    // empty file before the decoded bitmap is checked.
                    f = new File(FileLocation.getProfileImagesStoreDirectory(), contactId + "ava");
                    if (f.exists()) {
                        f.delete();
                    }

                    f.createNewFile();
                }
            } catch (Exception e) {
                bitmap = null;
            }

            boolean needSave = false;
            if ((f != null) && (bitmap != null)) {
                try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                    try (FileOutputStream fos = new FileOutputStream(f)) {
                        // The PNG is built in memory first and then written to the file in one
                        // call.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);

                        byte[] byteArray = bos.toByteArray();
                        fos.write(byteArray);
                    }
                    // Set only after the file stream has closed without an exception, so setAvatar
                    // never sees a file whose write failed.
                    needSave = true;
                } catch (Exception ex) {

                }
            }

            if (needSave) {
                try {
                    // Called with the freshly written file; errors are printed and not rethrown.
                    ClientSingleton.getClassSingleton().getClientConnector().setAvatar(contactInfo, f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns the string keys from getPhoneTypeKey and getEmailTypeKey back into numbers. Phone and
     * email keys share values, so PrivatePhone and PrivateEmail both give 1, and the caller must
     * know which kind the key is. Unknown keys give 1; a null key throws NullPointerException from
     * the string switch.
     */
    public static int getType(String key) {
        int type = 1;
        switch (key) {
            case "PrivatePhone":
                type = 1;
                break;
            case "Mobile":
                type = 2;
                break;
            case "BusinessPhone":
                type = 3;
                break;
            case "BusinessFax":
                type = 4;
                break;
            case "PrivateFax":
                type = 5;
                break;
            case "Phone":
                type = 12;
                break;
            case "BusinessMobile":
                type = 17;
                break;
            case "PrivateEmail":
                type = 1;
                break;
            case "BusinessEmail":
                type = 2;
                break;
            case "Email":    
                type = 3;
                break;
        }
        return type;
    }

    /**
     * Queries the given contact URI with the four columns that getContactInfoByCursor reads and
     * returns its result unchanged.
     */
    public static Object getPhoneContactInfo(Context context, Uri contactUri) {
        String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
        };

        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(contactUri, projection, null, null, null);

        return getContactInfoByCursor(context,cursor);
    }

    /**
     * Uses only the cursor's first row, which must carry _ID, DISPLAY_NAME, LOOKUP_KEY and
     * HAS_PHONE_NUMBER. The result is null when the cursor is empty and the display name String
     * when the contact has no phone. Otherwise it is a ContactInfo with phones, name parts and a
     * photo loaded synchronously on the calling thread.
     */
    public static Object getContactInfoByCursor(Context context,Cursor cursor) {
        // Starts as an alias of the input cursor so the close at the end covers the empty case;
        // later it points to the most recently opened secondary cursor.
        Cursor phonesCursor = cursor;
        Object res = null;
        if (cursor.moveToFirst()) {

            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
            String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

            if (lookupKey.length() > 99){
                lookupKey.substring(0, 99);
            }

            // If contact with phones
            boolean hasPhone = "1".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
            // Callers must check the runtime type of the result, since this branch returns a
            // String, not a ContactInfo.
            if (!hasPhone) {
                cursor.close();
                return (name);
            }

            ContactInfo contactInfo = ContactInfo.createContact(id);
            contactInfo.setName(name);
            contactInfo.addCustomDetail("lookupKey",lookupKey);


            // Starting check phones exist
            String[] projection2 = {
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE};
            // The id is concatenated into the selection text rather than passed as an argument.
            phonesCursor = context.getContentResolver().
                    query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection2, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);

            {
                List<String> currentList = new ArrayList<>();
                while (phonesCursor.moveToNext()) {


                    String contactId = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String phoneNumber = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    int phoneType = phonesCursor.getInt(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                    // Check phone exist
                    String phoneTypeName = getPhoneTypeKey(phoneType);
                    // Only plain spaces are removed here, whereas the scan strips all whitespace.
                    phoneNumber = phoneNumber.replace(" ", "");
                    // Numbers already seen for this contact are skipped, so each number appears
                    // once.
                    if (currentList.contains(phoneNumber)) {
                        continue;
                    }

                    currentList.add(phoneNumber);
                    contactInfo.addCustomDetail(phoneTypeName, phoneNumber);
            }
            }
            phonesCursor.close();


            // Starting check name parts
            String[] projection3 = {
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                    ContactsContract.CommonDataKinds.Email.DATA
            };
            // Only rows with the structured-name MIME type are selected, so each row carries the
            // contact's given and family name.
            Cursor emailCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection3,
                    ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
            phonesCursor = emailCursor;

            while (emailCursor.moveToNext()) {
                String contactId = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                String name2 = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                String lastName = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                // A family name is added only when it differs from the display name and does not
                // parse as a long, for example "Lee" is added but "12345" is skipped.
                if ((lastName != null) && (!contactInfo.getName().equals(lastName))) {
                    try {
                        Long number = Long.parseLong(lastName);
                    } catch (Exception ex) {
                        contactInfo.addCustomDetail("LastName", lastName);
                    }
                }

                if ((name2 != null) && (!contactInfo.getName().equals(name2))) {
                    try {
                        Long number = Long.parseLong(name2);
                    } catch (Exception ex) {
                        contactInfo.addCustomDetail("FirstName", name2);
                        // FullName joins the given and family names with a space, so "Anna" and
                        // "Lee" give "Anna Lee".
                        contactInfo.addCustomDetail("FullName", name2 + " " + lastName);
                    }
                }
            }
            emailCursor.close();

            try {
                loadIcon(context,contactInfo);
            } catch (IOException ex){
                ex.printStackTrace();
            }

            res = contactInfo;
        }
        // Closes whichever cursor phonesCursor points to last: the input cursor when it had no
        // rows, otherwise the name cursor.
        if(phonesCursor!=null) {
            phonesCursor.close();
        }
        return(res);
    }

    /**
     * Uses the PhoneLookup filter URI and keeps only the first row. The ContactInfo is keyed by
     * the lookup key, not the contact id, and the searched number is stored as "Mobile" whatever
     * its real type. A SecurityException, such as a missing contacts permission, is swallowed and
     * null returned.
     */
    public static ContactInfo getContactDisplayNameByNumber(String number) {
        ContactInfo info = null;

        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = ClientSingleton.getClassSingleton().getContentResolver().query(uri,
                    new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.LOOKUP_KEY},
                    null, null, null);

            try {

                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

                        // Keys longer than 99 characters are cut, for example a 150-character key
                        // keeps its first 99.
                        if (lookupKey.length() > 99){
                            lookupKey = lookupKey.substring(0, 99);
                        }


                        info = ContactInfo.createContact(lookupKey);
                        info.setName(name);
                        info.addCustomDetail("Mobile", number);
                        break;
                    }


                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }catch(SecurityException se){

        }
        return info;
    }

    /**
     * Finds the first Data row whose phone matches through the provider's PHONE_NUMBERS_EQUAL SQL
     * function, which compares numbers written in different formats. It then adds every phone and
     * email of that contact. The photo is loaded on a new thread, so the returned object may get
     * its avatar after this method returns. Returns null when nothing matches or when the lookup
     * throws SecurityException.
     */
    public static ContactInfo getContactFromPhoneBookByPhone(String phone) {
        ClientSingleton.toLog("ContactBook","getContactFromPhoneBookByPhone phone="+phone);
        Cursor contactLookup = null;
        String id = "";
        ContactInfo contactInfo = null;
        try {
            contactLookup = ClientSingleton.getClassSingleton().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.LOOKUP_KEY,
                    ContactsContract.Data.DISPLAY_NAME_PRIMARY,
                    ContactsContract.Data.STARRED,
                    ContactsContract.Data.CONTACT_STATUS,
                    ContactsContract.Data.CONTACT_PRESENCE }
                    , "PHONE_NUMBERS_EQUAL(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",?) AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"
                    , new String[]{ phone }, null);
            ClientSingleton.toLog("ContactBook","getContactFromPhoneBookByPhone contactLookup="+contactLookup);
            if (contactLookup != null && contactLookup.getCount() > 0) {
                  // Произошло совпадение
                contactLookup.moveToNext();
                String contactId = contactLookup.getString( contactLookup.getColumnIndex(ContactsContract.Data.CONTACT_ID ) );
                String name = contactLookup.getString( contactLookup.getColumnIndex( ContactsContract.Data.DISPLAY_NAME_PRIMARY ) );
                String lookupKey = contactLookup.getString( contactLookup.getColumnIndex(ContactsContract.Data.LOOKUP_KEY ) );
                id = contactId;
                contactInfo = ContactInfo.createContact(contactId);
                // The number is stored exactly as the caller passed it, not as the provider holds
                // it.
                contactInfo.setNumber(phone);
                contactInfo.setName(name);

            }
        }catch(SecurityException se){
            se.printStackTrace();
        }finally {
            if(contactLookup!=null) {
                contactLookup.close();
            }
        }
        if (contactInfo == null) {
            return null;
        }

        String[] projection2 = {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE
        };
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ";
        String[] selectionArgs = { String.valueOf(id) };
        // Contact id from the match above limits the query to that contact's phone rows.
        Cursor cursor2 = ClientSingleton.getClassSingleton().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection2,
                selection, selectionArgs, null);

        List<String> phones = new ArrayList<>();
        if(cursor2!=null) {
            while (cursor2.moveToNext()) {
                String email = cursor2.getString(cursor2
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int type = cursor2.getInt(cursor2
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                String key = getPhoneTypeKey(type);
                // Numbers are compared unaltered here, so "555 0100" and "5550100" are both kept.
                if (phones.contains(email)) {
                    continue;
                }
                phones.add(email);
                contactInfo.addCustomDetail(key, email);
            }
            cursor2.close();
        }

        // Get Email
        String[] projection3 = {
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.TYPE
        };
        selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ";
        selectionArgs = new String[] { String.valueOf(id) };
        // Emails are added without a duplicate check.
        Cursor cursor3 = ClientSingleton.getClassSingleton().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection3,
                selection, selectionArgs, null);

        if(cursor3!=null) {
            while (cursor3.moveToNext()) {
                String email = cursor3.getString(cursor3
                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                int type = cursor3.getInt(cursor3
                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                String key = getEmailTypeKey(type);
                contactInfo.addCustomDetail(key, email);
            }
            cursor3.close();
        }

        ContactInfo finalContactInfo = contactInfo;
        // Runs on a plain new thread per call rather than the executor pool.
        new Thread(() -> {
            try {
                loadIcon(ClientSingleton.getApplicationContext(),finalContactInfo);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();

        ClientSingleton.toLog("ContactBook","getContactFromPhoneBookByPhone contactInfo="+contactInfo);
        return (contactInfo);
    }

    /**
     * Collects the ids of every contact whose number matches through PhoneLookup and closes the
     * cursor before deleting each of them by id. A SecurityException during lookup is swallowed,
     * leaving the list empty so nothing is deleted.
     */
    public static void deleteContact(Context context,String phoneNumber) {
        List<String> rawIds = new ArrayList<>();

            try {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                Cursor cursor = ClientSingleton.getClassSingleton().getContentResolver().query(uri,
                        new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null);
                try {
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                            String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                            rawIds.add(id);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }catch(SecurityException e){

            }
        for (String item : rawIds) {
            deleteContactById(context,item);
        }

    }

    /**
     * Re-reads the contact by _ID to obtain its lookup key, then deletes it through
     * CONTENT_LOOKUP_URI. An exception on one row is printed and the loop continues; the cursor is
     * closed in finally.
     */
    private static void deleteContactById(Context context,String contactId){
        Cursor cur = null;
        try {
            ContentResolver cr = context.getContentResolver();

            String selection = ContactsContract.Contacts._ID + " = ? ";
            String[] selectionArgs = { contactId };

            // Null projection asks for all columns; only LOOKUP_KEY is used.
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, selection, selectionArgs, null);

            if( null != cur ) {
                if( cur.getCount() > 0 ) {
                    while( cur.moveToNext() ) {
                        String lookUpKey = null;
                        try {
                            lookUpKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookUpKey);
                            int res = cr.delete(uri, null, null);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } finally {
            if( null != cur ) {
                cur.close();
            }
        }
    }

    /**
     * Matches on at most the last 9 characters of the number, so "+4915112345678" is searched as
     * "112345678". Returns {lookupKey, contactId} of the first matching row, or null when nothing
     * matches or the query throws SecurityException. A null number throws NullPointerException.
     */
    public static String[] getContactKeys(String number){
        Cursor contactLookup = null;
        String[] keys = null;
        try {
            String suffix = number.length()>9?number.substring(number.length()-9):number;

            contactLookup = ClientSingleton.getClassSingleton().
                    getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {
                                    ContactsContract.Data.CONTACT_ID,
                                    ContactsContract.Data.LOOKUP_KEY,
                                    ContactsContract.Data.DISPLAY_NAME_PRIMARY,
                                    ContactsContract.Data.STARRED,
                                    ContactsContract.Data.CONTACT_STATUS,
                                    ContactsContract.Data.CONTACT_PRESENCE }
                            , "PHONE_NUMBERS_EQUAL(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",?) AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"
                            , new String[]{ suffix }, null);

            if (contactLookup != null && contactLookup.getCount() > 0) {
                contactLookup.moveToNext();
                String contactId = contactLookup.getString( contactLookup.getColumnIndex(ContactsContract.Data.CONTACT_ID ) );
                String name = contactLookup.getString( contactLookup.getColumnIndex( ContactsContract.Data.DISPLAY_NAME_PRIMARY ) );
                String lookupKey = contactLookup.getString( contactLookup.getColumnIndex(ContactsContract.Data.LOOKUP_KEY ) );
                keys = new String[] {lookupKey,contactId};
            }
        }catch(SecurityException se){

        }finally {
            if(contactLookup!=null) {
                contactLookup.close();
            }
        }
        return keys;
    }

    /**
     * Orders contacts by name with String.compareTo, which is case-sensitive, so "Zoe" sorts
     * before "anna"; a null name throws.
     */
    static class CustomComparator implements Comparator<ContactInfo> {
        @Override
        public int compare(ContactInfo o1, ContactInfo o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }

    /**
     * Home maps to PrivateEmail, work to BusinessEmail, and every other email type to the generic
     * "Email" key.
     */
    private static String getEmailTypeKey(int emailType) {
        String keyName;
        switch(emailType) {
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                keyName = "PrivateEmail";
                break;            
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                keyName = "BusinessEmail";
                break;
            default:
                keyName = "Email";
                break;
        }
        return keyName;
    }

    /**
     * Types not listed, such as TYPE_OTHER, fall into the default and share "BusinessPhone" with
     * TYPE_WORK, so getType later returns 3 for both.
     */
    private static String getPhoneTypeKey(int phoneType) {
        String keyName;
        switch (phoneType) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                keyName = "BusinessFax";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                keyName = "PrivateFax";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                keyName = "Mobile";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                keyName = "Phone";
                break;


            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                keyName = "BusinessMobile";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                keyName = "PrivatePhone";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                keyName = "BusinessPhone";
                break;

            default:
                keyName = "BusinessPhone";
                break;
        }
        return keyName;
    }

}
