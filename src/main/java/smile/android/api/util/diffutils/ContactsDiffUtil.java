/*
 * DiffUtil callback for a mixed list of String rows and ContactInfo items. Both lists are copied
 * at construction, so later changes to the caller's lists do not affect a running diff. Two String
 * rows always count as the same item with the same content; a String never matches a contact.
 * Contacts are the same item
 * when their user ids match, and unchanged when display text, status and state all match.
 * getChangePayload returns an Integer code for the first difference it finds.
 */
package smile.android.api.util.diffutils;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;

public class ContactsDiffUtil extends DiffUtil.Callback {

    private final List<Object> oldList = new ArrayList<>();
    private final List<Object> newList = new ArrayList<>();

    public ContactsDiffUtil(List<Object> oldList0, List<Object> newList0) {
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
        // Two String rows return true, so String rows are never reported as moved or changed.
        // A String against a contact returns false.
        if (oldList.get(oldItemPosition) instanceof String || newList.get(newItemPosition) instanceof String) {
            return oldList.get(oldItemPosition) instanceof String && newList.get(newItemPosition) instanceof String;
        }
        // Every element that is not a String must be a ContactInfo, or this cast throws.
        ContactInfo object1 = (ContactInfo) oldList.get(oldItemPosition);
        ContactInfo object2 = (ContactInfo) newList.get(newItemPosition);

        return ClientSingleton.getClassSingleton().getUserID(object1).equals(ClientSingleton.getClassSingleton().getUserID(object2));
    }

    /**
     * Both items must be ContactInfo. The three fields compared here are the same ones
     * getChangePayload checks, so any difference found here also yields a non-default payload.
     */
    private boolean checkContent(Object item1, Object item2) {
        boolean result = false;
        if (item1 != null && item2 != null) {
            ContactInfo object1 = (ContactInfo) item1;
            ContactInfo object2 = (ContactInfo) item2;
            if ((object1.toString().equals(object2.toString())) && (object1.getStatus() == object2.getStatus()) && (object1.getState() == object2.getState()))
                result = true;
        }

        return result;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        if (oldItemPosition >= oldList.size() || newItemPosition >= newList.size()) {
            return false;
        }
        if (oldList.get(oldItemPosition) instanceof String || newList.get(newItemPosition) instanceof String) {
            return true;
        }
            return checkContent(oldList.get(oldItemPosition), newList.get(newItemPosition));
    }

    /**
     * DiffUtil calls this only when areItemsTheSame is true and areContentsTheSame is false, which
     * never happens for String rows, so the casts below see only ContactInfo. Precedence: a state
     * change gives 3, else a status change gives 1, else a text change gives 9, else -1.
     */
    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        Object oldObject = oldList.get(oldItemPosition);
        Object newObject = newList.get(newItemPosition);
        Object defaultResult = -1;
        if (oldObject != null && newObject != null) {
            ContactInfo oldContactInfo = (ContactInfo) oldList.get(oldItemPosition);
            ContactInfo newContactInfo = (ContactInfo) newList.get(newItemPosition);

            if (oldContactInfo.getState() != newContactInfo.getState())
                defaultResult = 3;
            else {
                if (oldContactInfo.getStatus() != newContactInfo.getStatus())
                    defaultResult = 1;
                else {
                    if (!oldContactInfo.toString().equals(newContactInfo.toString())) {
                        defaultResult = 9;
                    }
                }
            }

        }
        return defaultResult;
    }
}
