/*
 * Wraps a ContactInfo, or a header or group row that has no ContactInfo, as a list item that can
 * be sorted and diffed. update() caches number, state, user id, kind and the speed-dial/BLF flags.
 * getStatus, isFavorite, isMemberOfList and getUserID instead ask for live data on every call. The
 * display text is contactInfo.toString() when a contact is set and label otherwise. addSearchText
 * records the query in inputText and builds searchData, a multi-line description of the extension,
 * number and details that match it; the diff callback compares inputText to notice a new search.
 */
package smile.android.api.util.diffutils;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.contactdetails.TypeConstantsRT;
import smile.cti.client.ContactInfo;

public class ContactInfoObject extends BaseInfoObject {
    /**
     * Section indexes. The int constructor maps 0–3, 5 and 6 to localized titles.
     */
    public final static int PARKING_SLOTS_MAP = 0;
    public final static int FAVORITES_MAP = 1;
    public final static int MEMBERS_MAP = 2;
    public final static int OTHERS_MAP = 3;
    public final static int SPEED_DIAL_SEGMENT = 5;
    public final static int BLF_SEGMENT = 6;
    public final static int CONTACTS_SEGMENT = 7;
    public final static int CONTACTS_GROUP_SEGMENT = 8;
    public final static int INDEXES_SIZE = 4;
    public final static int CONTACTS_FAVORITE_SEGMENT = 9;

    private String label;
    private ContactInfo contactInfo;
    private String number;
    private int state;
    private int status;
    private String userId;
    public String tag;

    private boolean isPhone;

    private boolean isServiceContact;

    private String groupName = "";

    private boolean isBlf;

    private boolean isSpeedDial;
    private boolean isCustomSpeedDial;
    private String speedDialNumber;

    private List<ContactInfo> parties = new ArrayList<>();

    private String searchData = "";
    private String inputText = "";
    private boolean hideLine;

    /**
     * Built with mode CONTACTS_SEGMENT; ContactsDiffUtilCallback treats any two items in this mode
     * as the same item.
     */
    public ContactInfoObject() {
        super("", CONTACTS_SEGMENT);
    }

    /**
     * Group row: the id is used as the base name, the label and the group name, in mode
     * CONTACTS_GROUP_SEGMENT.
     */
    public ContactInfoObject(String groupId) {
        super(groupId, CONTACTS_GROUP_SEGMENT);
        label = groupId;
        groupName = groupId;
    }

    /**
     * Section header row in CONTACTINFO_MODE with an empty base name. Index values outside the
     * switch, such as CONTACTS_SEGMENT, leave the label empty. contactInfo stays null, so toString
     * returns this label.
     */
    public ContactInfoObject(int contactsIndex) {
        super("", CONTACTINFO_MODE);
        userId = "";
        label = "";
        switch (contactsIndex) {
            case SPEED_DIAL_SEGMENT:
                label = ClientSingleton.getClassSingleton().getResources().getString(R.string.speed_dial_contacts);
                break;
            case BLF_SEGMENT:
                label = ClientSingleton.getClassSingleton().getResources().getString(R.string.speed_dial_blf);
                break;
            case PARKING_SLOTS_MAP:
                label = ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_parking);
                break;
            case FAVORITES_MAP:
                label = ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_favorite);
                break;
            case MEMBERS_MAP:
                label = ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_my_team);
                break;
            case OTHERS_MAP:
                label = ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_phones);
                break;
        }
    }

    public int getMode() {
        return super.getMode();
    }

    public String getTag() {
        return tag;
    }

    /**
     * Reads the same field as getTag, so the group id and the tag are one value.
     */
    public String getGroupId() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isServiceContact() {
        return isServiceContact;
    }

    public void setServiceContact(boolean serviceContact) {
        isServiceContact = serviceContact;
    }

    /**
     * contactInfo must be non-null, because super reads its toString before update's null check
     * runs.
     */
    public ContactInfoObject(ContactInfo contactInfo) {
        super(contactInfo.toString(), CONTACTINFO_MODE);
        update(contactInfo);
    }

    public List<ContactInfo> getParties() {
        return parties;
    }

    public void setParties(List<ContactInfo> parties) {
        this.parties = parties;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    public String getNumber() {
        return number;
    }

    public int getState() {
        return state;
    }

    /**
     * Ignores the cached status field and asks ClientSingleton each time, so it follows changes
     * without update(). Needs a non-null contactInfo.
     */
    public int getStatus() {
        return ClientSingleton.getClassSingleton().getContactStatus(contactInfo);
    }

    public boolean isFavorite() {
        return contactInfo.isFavorite();
    }

    public boolean isMemberOfList() {
        return ClientSingleton.getClassSingleton().isMemberOfList(contactInfo);
    }

    /**
     * A null argument leaves everything unchanged. isPhone is true only when the "kind" property
     * equals "phone". The base name from construction is not refreshed here, but toString reads
     * contactInfo directly.
     */
    public void update(ContactInfo contactInfo) {
        if (contactInfo == null) return;
        this.contactInfo = contactInfo;
        number = contactInfo.getNumber();
        status = contactInfo.getStatus();
        state = contactInfo.getState();
        userId = ClientSingleton.getClassSingleton().getUserID(contactInfo);
        isPhone = contactInfo.getProperty("kind") != null && contactInfo.getProperty("kind").equals("phone");
        groupName = contactInfo.getDescription();
        isBlf = contactInfo.isBlf();
        isSpeedDial = contactInfo.isSpeedDial();
        isCustomSpeedDial = contactInfo.isCustomSpeedDial();
        speedDialNumber = contactInfo.getSpeedDialNumber();
    }

    /**
     * Hashes by the wrapped contact, so two wrappers of the same ContactInfo get the same hash.
     */
    public int hashCode() {
        return contactInfo != null ? contactInfo.hashCode() : super.hashCode();
    }

    public String getUserID() {
        return ClientSingleton.getClassSingleton().getUserID(contactInfo);
    }

    public boolean isPhone() {
        return isPhone;
    }

    /**
     * Also sets the label and the base name, so a header row shows the new group name.
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
        setLabel(groupName);
        setName(groupName);
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isParkingSlot() {
        return contactInfo.isSlot();
    }

    public boolean isBlf() {
        return isBlf;
    }

    public boolean isSpeedDial() {
        return isSpeedDial;
    }

    public String getSpeedDialNumber() {
        return speedDialNumber;
    }

    public boolean isCustomSpeedDial() {
        return isCustomSpeedDial;
    }

    @NonNull
    @Override
    public String toString() {
        return contactInfo == null ? label : contactInfo.toString();
    }

    public String getSearchData() {
        return searchData;
    }

    public String getInputText() {
        return inputText;
    }

    public void clearSearchData() {
        inputText = "";
        searchData = "";
    }

    public void setSearchData(String searchData) {
        this.searchData = searchData;
    }

    /**
     * The query is stored first, so inputText changes even when nothing matches. With no contact,
     * searchData keeps its previous value. Only the contact's phone details are searched.
     */
    public void addSearchText(String text) {

        this.inputText = text;

        Pair<String, String> pair = addExtension(contactInfo, text);

        if (pair == null) return;

        List<ContactInfo.Detail> details = new ArrayList<>(contactInfo.getPhoneDetails());

        addDetailPane(contactInfo, details, text, pair);

    }

    /**
     * Returns the pair (extension text, number text). The number is kept only when it differs from
     * the user id and contains str. The extension comes from the "extension" property, or from
     * "ext" when that is empty. A matching extension gets the localized "menu_contact_ext" prefix.
     * For non-user contacts, a kept number also gets the "menu_contact_phone" prefix. Example: ext
     * "204", number "5550204", query "20" gives ("<ext> : 204", "<phone> : 5550204").
     */
    private Pair<String, String> addExtension(ContactInfo contactInfo0, String str) {
        if (contactInfo0 == null) return null;
        Optional<String> ext = Optional.ofNullable(contactInfo0.getProperty("extension"));
        String phoneNum = contactInfo0.getNumber();
        if (phoneNum != null && !ClientSingleton.getClassSingleton().getUserID(contactInfo0).equals(phoneNum)) {
            if (!phoneNum.contains(str)) {
                phoneNum = "";
            }
        } else {
            phoneNum = "";
        }

        String localExtStr = "";
        if (ext.isPresent()) {
            localExtStr = ext.get();
        }

        if (localExtStr.isEmpty()) {
            Optional<String> ext0 = Optional.ofNullable(contactInfo0.getProperty("ext"));
            if (ext0.isPresent()) {
                localExtStr = ext0.get();
            }
        }

        if (!localExtStr.isEmpty() && localExtStr.contains(str)) {
            if (localExtStr.contains(str)) {
                int ext_id = ClientSingleton.getClassSingleton().getStringResourceId("menu_contact_ext");
                String tempStr = ClientSingleton.getApplicationContext().getString(ext_id);
                localExtStr = tempStr + " : " + localExtStr;
            }
        }

        if (!contactInfo0.isUser() && !phoneNum.isEmpty() && !localExtStr.isEmpty() && !localExtStr.equals(phoneNum)) {
            int ext_id = ClientSingleton.getClassSingleton().getStringResourceId("menu_contact_phone");
            String tempStr = ClientSingleton.getApplicationContext().getString(ext_id);
            phoneNum = tempStr + " : " + phoneNum;
        }

        return new Pair<>(localExtStr, phoneNum);
    }

    /**
     * Appends lines in this order: extension, number, then each detail as "label : value". Details
     * match ignoring case, while the extension and number use case-sensitive contains. A
     * non-matching extension carries no prefix and fails the check here, so only real matches are
     * listed.
     */
    private void addDetailPane(ContactInfo contactInfo0, List<ContactInfo.Detail> details0, String str, Pair<String, String> pair) {
        StringBuilder searchDataBuilder = new StringBuilder();

        if (!pair.first.isEmpty() && pair.first.contains(str)) {
            searchDataBuilder.append(pair.first).append("\n");
        }

        if (!pair.second.isEmpty() && pair.second.contains(str)) {
            searchDataBuilder.append(pair.second).append("\n");
        }

        TypeConstantsRT.getDetails(details0, contactInfo0).forEach(contactDetail -> {
            String value = contactDetail.getValue();
            if (value != null && !value.isEmpty()) {
                if (value.toLowerCase().contains(str.toLowerCase())) {
                    searchDataBuilder.append(contactDetail.getLabel()).append(" : ").append(contactDetail.getValue()).append("\n");
                }
            }
        });

        // Removes the last newline so searchData has no blank final line; it stays empty when
        // nothing matched.
        String tempStr = searchDataBuilder.toString();
        if (!tempStr.isEmpty()) {
            String endChar = String.valueOf(searchDataBuilder.charAt(searchDataBuilder.length() - 1));
            if (endChar.equals("\n")) searchDataBuilder.deleteCharAt(searchDataBuilder.length() - 1);
        }

        searchData = searchDataBuilder.toString();
    }

    /** A label row drawn without its divider line. */
    public boolean isHideLine() {
        return hideLine;
    }

    public void setHideLine(boolean hideLine) {
        this.hideLine = hideLine;
    }
}
