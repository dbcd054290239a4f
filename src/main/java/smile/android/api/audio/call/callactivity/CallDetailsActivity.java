/*
 * Shows a pop-up menu of the activities of a line's party and sets the one picked on the line.
 * show() needs both a resumed activity and a contact for the line. It fetches the contact's
 * activities from the server on a pool thread, copies the list under the list's own lock, and
 * formats each entry as its type plus its start date and time. It then builds the menu on the UI
 * thread, and a tap looks the picked activity up by the item's index in that copy.
 */
package smile.android.api.audio.call.callactivity;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/**
 * The call's activity, over the call screen: the activities of the line's party (each with its
 * type and start) are read from the server; the one picked becomes the line's, which the line
 * stamps with its connected and end times.
 */
public class CallDetailsActivity {

    private final LineInfo lineInfo;
    private MyMenu menu;

    public CallDetailsActivity(LineInfo lineInfo) {
        this.lineInfo = lineInfo;
    }

    public void show() {
        // This activity is the one used for the date format and the menu, even if another screen
        // has come forward by the time the fetch ends.
        Activity activity = Foreground.currentResumedActivity;
        ContactInfo contact = ClientSingleton.getClassSingleton().getContactInfo(lineInfo);
        if (activity == null || contact == null) {
            return;
        }
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                // A failed fetch is only logged; the menu still opens with whatever activities the
                // contact already holds, possibly none.
                ClientSingleton.getClassSingleton().getClientConnector().getActivities(contact);
            } catch (Exception e) {
                ClientSingleton.errorToLog(e);
            }
            List<smile.cti.client.Activity> activities;
            // The copy is taken while holding the list's monitor, and the menu indexes refer to
            // this copy, so later changes to the contact's list do not shift them.
            synchronized (contact.getActivities()) {
                activities = new ArrayList<>(contact.getActivities());
            }
            List<MenuItemValue> items = new ArrayList<>();
            for (smile.cti.client.Activity callActivity : activities) {
                items.add(new MenuItemValue(callActivity.getType(),
                        DateUtils.formatDateTime(activity, callActivity.getTimestart(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)));
            }
            TimerExecutor.getInstance().runOnUiThread(() -> {
                menu = MyMenu.getInstance(activity)
                        .setMenuTitleLabel(new MenuItemValue(contact.toString(), lineInfo.getPartyNumber()))
                        .setItemTitles(items)
                        .setOnItemClickListener((View view) -> {
                            // The index maps straight into activities because items was built from
                            // that list in the same order.
                            lineInfo.setActivity(activities.get(((MenuItemValue) view.getTag()).getIndex()));
                            menu.dismiss();
                        })
                        .build()
                        .show();
            });
        });
    }
}
