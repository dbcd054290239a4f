/*
 * DiffUtil callback over ContactInfoObject lists; both lists are copied at construction. Both the
 * identity and the content checks compare inputText, so a new search query redraws a row even when
 * the contact is unchanged. Items without a ContactInfo, such as header or group rows, count as
 * the same item with unchanged content. The payload codes follow ContactsDiffUtil, with an extra
 * code for a change in search text alone.
 */
package smile.android.api.util.diffutils;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;

public class ContactsDiffUtilCallback extends DiffUtil.Callback {

    private final List<ContactInfoObject> oldList = new ArrayList<>();
    private final List<ContactInfoObject> newList = new ArrayList<>();

    public ContactsDiffUtilCallback(List<ContactInfoObject> oldList0, List<ContactInfoObject> newList0) {
        oldList.clear();
        oldList.addAll(oldList0);
        newList.clear();
        newList.addAll(newList0);
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Out-of-range positions report no match instead of throwing.
        if (oldItemPosition >= oldList.size() || newItemPosition >= newList.size()) {
            return false;
        }
        ContactInfoObject object1 = oldList.get(oldItemPosition);
        ContactInfoObject object2 = newList.get(newItemPosition);

        // Two CONTACTS_SEGMENT rows always count as the same item, whatever they contain.
        if (object1.getMode() == ContactInfoObject.CONTACTS_SEGMENT && object2.getMode() == ContactInfoObject.CONTACTS_SEGMENT)
            return true;

        // Falls through to true when both sides have no contact or either has no user id; a row with
        // a contact never matches one without. Otherwise the items
        // are the same only when the user ids match and both were built for the same search text.
        if (object1.getContactInfo() != null && object2.getContactInfo() != null) {
            if (object1.getUserID() != null && object2.getUserID() != null) {
            return ClientSingleton.getClassSingleton().getUserID(object1).equals(ClientSingleton.getClassSingleton().getUserID(object2)) && object2.getInputText().equals(object1.getInputText());
            }
        }
        return (object1.getContactInfo() == null) == (object2.getContactInfo() == null);

    }

    /**
     * Status here is the live value from ClientSingleton, while state is the value cached at
     * update(). A change in search text alone makes the contents differ.
     */
    private boolean checkContent(Object item1, Object item2) {
        boolean result = false;
        if (item1 != null && item2 != null) {
            ContactInfoObject object1 = (ContactInfoObject) item1;
            ContactInfoObject object2 = (ContactInfoObject) item2;
            if ((object1.toString().equals(object2.toString())) && (object1.getStatus() == object2.getStatus()) && (object1.getState() == object2.getState())) {
                if(!object2.getInputText().equals(object1.getInputText())) return false;
                result = true;
            }

        }

        return result;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        if (oldItemPosition >= oldList.size() || newItemPosition >= newList.size()) {
            return false;
        }
        ContactInfoObject object1 = oldList.get(oldItemPosition);
        ContactInfoObject object2 = newList.get(newItemPosition);
        // Rows without a contact on both sides are reported unchanged, so changes to their labels
        // never trigger a rebind through this callback.
        if (object1.getContactInfo() != null && object2.getContactInfo() != null) {
            return checkContent(oldList.get(oldItemPosition), newList.get(newItemPosition));
        }
        return true;
    }

    /**
     * Precedence: a state change gives 3, else a status change gives 1, else a display-text change
     * gives 9, else a search-text change gives 11, else -1.
     */
    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        Object oldObject = oldList.get(oldItemPosition);
        Object newObject = newList.get(newItemPosition);
        Object defaultResult = -1;
        if (oldObject != null && newObject != null) {
            ContactInfoObject oldContactInfo = oldList.get(oldItemPosition);
            ContactInfoObject newContactInfo = newList.get(newItemPosition);

            if (oldContactInfo.getState() != newContactInfo.getState())
                defaultResult = 3;
            else {
                if (oldContactInfo.getStatus() != newContactInfo.getStatus())
                    defaultResult = 1;
                else {
                    if (!oldContactInfo.toString().equals(newContactInfo.toString())) {
                        defaultResult = 9;
                    } else {
                        if(!newContactInfo.getInputText().equals(oldContactInfo.getInputText())) {
                            defaultResult = 11;
                        }
                    }
                }
            }

        }
        return defaultResult;
    }

}
