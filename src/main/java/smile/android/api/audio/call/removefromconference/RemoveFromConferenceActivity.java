/*
 * Shows a menu over the currently resumed activity that lists the line's conference parties, and
 * drops the picked party on a pool thread. show copies the contacts into a list in the same order
 * as the menu items, so a clicked item's index finds its party. Nothing shows when no activity is
 * resumed.
 */
package smile.android.api.audio.call.removefromconference;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.R;
import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/**
 * The conference owner's menu over the call screen: the conference's parties, one row each; the
 * party picked is dropped from the conference.
 */
public class RemoveFromConferenceActivity {

    private final LineInfo lineInfo;
    private MyMenu menu;

    public RemoveFromConferenceActivity(LineInfo lineInfo) {
        this.lineInfo = lineInfo;
    }

    public void show() {
        Activity activity = Foreground.currentResumedActivity;
        if (activity == null) {
            return;
        }
        // A snapshot taken at show time, so later changes to the line's contacts cannot shift the
        // indices the menu uses.
        List<ContactInfo> parties = new ArrayList<>(lineInfo.getContacts());
        List<MenuItemValue> items = new ArrayList<>();
        for (ContactInfo party : parties) {
            items.add(new MenuItemValue(party.toString(), party.getUserID()));
        }
        menu = MyMenu.getInstance(activity)
                .setMenuTitleLabel(new MenuItemValue(activity.getString(R.string.line_message6)))
                .setItemTitles(items)
                .setOnItemClickListener((View view) -> {
                    // The clicked view's tag holds its MenuItemValue, whose index picks the party
                    // from the snapshot.
                    ContactInfo party = parties.get(((MenuItemValue) view.getTag()).getIndex());
                    menu.dismiss();
                    // The drop runs off the UI thread; if it fails, the error is only logged and
                    // the menu is already gone.
                    ThreadPoolManager.getInstance().execute(() -> {
                        try {
                            ClientSingleton.getClassSingleton().getClientConnector().dropFromConference(party);
                        } catch (Exception e) {
                            ClientSingleton.errorToLog(e);
                        }
                    });
                })
                .build()
                .show();
    }
}
