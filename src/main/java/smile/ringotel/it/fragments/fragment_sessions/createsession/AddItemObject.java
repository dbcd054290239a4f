/*
 * Wraps one entry of the create-session list: either any object passed in, such as a ContactInfo,
 * or a title string from resources chosen by emptyMode, where 0 and 1 pick two titles and any
 * other value a third. toString and getState delegate to the wrapped item, and getState gives -1
 * for anything but a ContactInfo.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;

public class AddItemObject {
    private Object item = "";
    private int emptyMode = -1;

    public AddItemObject(int emptyMode) {
        this.emptyMode = emptyMode;
        if (emptyMode == 0) {
            item = ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_favorite);
        } else if (emptyMode == 1) {
            item = ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_my_team);
        } else {
            item = ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_phones);
        }
    }

    /**
     * emptyMode stays -1 here, so getEmptyMode tells wrapped items apart from title entries.
     */
    public AddItemObject(Object item) {
        this.item = item;
    }

    public int getEmptyMode() {
        return emptyMode;
    }

    public Object getItem() {
        return item;
    }

    public int getState() {
        if (item instanceof ContactInfo) {
            return ((ContactInfo)item).getState();
        }
        return -1;
    }

    @Override
    public String toString() {
        return item.toString();
    }
}
