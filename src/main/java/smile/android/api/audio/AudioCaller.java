/*
 * Places the calls and shell SMS the screens ask for: a number, a contact or a call session goes
 * to the connector (dialled on a free line of the phone), through a trunk (one of the user's SIP
 * accounts) that the user picks from a menu when there is more than one to choose from. The
 * connector is reached off the main thread; menus are shown on it.
 */
package smile.android.api.audio;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.menu.MyMenuItem;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AudioCaller {

    private static final String TAG = "AudioCaller";

    private static ClientConnector connector() {
        return ClientSingleton.getClassSingleton().getClientConnector();
    }

    /** Dials the number on a free line, through the trunk when one is named. */
    public static void makeCall(String number, String trunk, boolean video) {
        if (number == null || number.trim().isEmpty()) {
            return;
        }
        ThreadPoolManager.getInstance().execute(() -> {
            ClientSingleton.toLog(TAG, "makeCall " + number + " trunk=" + trunk + " video=" + video);
            connector().makeCall(number.trim(), trunk, video);
        });
    }

    /** The number of a contact to dial: its primary phone number, else its extension. */
    public static String getNumber(ContactInfo contactInfo) {
        String number = contactInfo.getPrimaryPhoneNumber();
        return number != null ? number : contactInfo.getNumber();
    }

    /**
     * Calls the number; with chooseTrunk and more than one trunk for it, the user picks the trunk
     * from a menu headed by the title (the number when there is none).
     */
    public static void makeAudioCall(Context context, String number, boolean chooseTrunk, String title) {
        if (!chooseTrunk) {
            makeCall(number, null, false);
            return;
        }
        ThreadPoolManager.getInstance().execute(() -> {
            List<String> trunks = connector().getTrunks(number);
            if (trunks != null && trunks.size() > 1) {
                showTrunkMenuForCall(context, trunks.stream().map(MenuItemValue::new).collect(Collectors.toList()),
                        number, title != null, title, false);
            } else {
                makeCall(number, trunks == null || trunks.isEmpty() ? null : trunks.get(0), false);
            }
        });
    }

    /** Calls a contact: a contact with several numbers lets the user pick the number first. */
    public static void makeAudioCall(Context context, ContactInfo contactInfo, boolean video) {
        if (contactInfo == null) {
            return;
        }
        List<MenuItemValue> phones = contactInfo.isUser() ? new ArrayList<>()
                : ClientSingleton.getClassSingleton().getPhonesListForMenu(contactInfo);
        if (phones.size() <= 1 || context == null) {
            makeCall(getNumber(contactInfo), null, video);
            return;
        }
        TimerExecutor.getInstance().runOnUiThread(() -> {
            MyMenu[] menu = new MyMenu[1];
            menu[0] = MyMenu.getInstance(context)
                    .setMenuTitleLabel(new MenuItemValue(contactInfo.toString()))
                    .setItemTitles(phones)
                    .setItemType(MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER)
                    .withBottom(false)
                    .setOnItemClickListener((View view) -> {
                        makeCall(((MenuItemValue) view.getTag()).getValue(), null, video);
                        menu[0].dismiss();
                    })
                    .build(true)
                    .show();
        });
    }

    /** Calls the party of a call or chat session (or joins its conference). */
    public static void makeAudioCall(SessionInfo sessionInfo, boolean video) {
        ThreadPoolManager.getInstance().execute(() -> connector().makeCall(sessionInfo, video));
    }

    /** The Dial tab's call: with more than one trunk for the number the user picks the trunk. */
    public static void makeAudioCallWithAllTrunks(Context context, String number) {
        makeAudioCall(context, number, true, null);
    }

    public static void makeVideoCall(String number) {
        makeCall(number, null, true);
    }

    public static void makeVideoCall(Context context, ContactInfo contactInfo) {
        makeAudioCall(context, contactInfo, true);
    }

    /** The trunks a contact's number can be called through; empty when it has no number. */
    public static List<String> getTrunksForIT(ContactInfo contactInfo) {
        String number = contactInfo == null ? null : getNumber(contactInfo);
        if (number == null) {
            return new ArrayList<>();
        }
        List<String> trunks = connector().getTrunks(number);
        return trunks == null ? new ArrayList<>() : trunks;
    }

    /**
     * A menu of the trunks; the one picked calls the number through it. The menu is headed by the
     * title when withTitle is set, else by the number.
     */
    public static void showTrunkMenuForCall(Context context, List<MenuItemValue> trunkItems, String number, boolean withTitle,
                                            String title, boolean video) {
        showMenu(context, new MenuItemValue(withTitle && title != null ? title : number, number), trunkItems,
                trunk -> makeCall(number, trunk, video));
    }

    /** A menu of the SMS trunks headed by the message; the callback gets the trunk picked and the title's value. */
    public static void showTrunkMenuForSmsMms(Context context, MenuItemValue title, List<MenuItemValue> trunkItems,
                                              BiConsumer<String, String> onTrunk) {
        showMenu(context, title, trunkItems, trunk -> onTrunk.accept(trunk, title.getValue()));
    }

    private static void showMenu(Context context, MenuItemValue title, List<MenuItemValue> items,
                                 java.util.function.Consumer<String> onItem) {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            MyMenu[] menu = new MyMenu[1];
            menu[0] = MyMenu.getInstance(context)
                    .setMenuTitleLabel(title)
                    .setItemTitles(items)
                    .setItemType(MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER)
                    .withBottom(false)
                    .setOnItemClickListener((View view) -> {
                        onItem.accept(((MenuItemValue) view.getTag()).getValue());
                        menu[0].dismiss();
                    })
                    .build(true)
                    .show();
        });
    }

    /** Sends an SMS to the number in its shell session (made when there is none); the session is returned. */
    public static SessionInfo sendShellSMS(String number, String text) {
        return sendShellSMS(number, text, null);
    }

    /** As above, through the named SMS trunk. */
    public static SessionInfo sendShellSMS(String number, String text, String trunk) {
        Map<String, Object> party = new HashMap<>();
        party.put("userid", number);
        party.put("number", number);
        party.put("kind", "phone");
        SessionInfo sessionInfo = connector().getSession(new ContactInfo(party));
        if (sessionInfo != null) {
            try {
                if (trunk != null) {
                    connector().setSessionProperty(sessionInfo, "trunk", trunk);
                }
            } catch (Exception e) {
                ClientSingleton.errorToLog(e);
            }
            sendSMS(null, sessionInfo, number, text);
        }
        return sessionInfo;
    }

    /** Sends the SMS, picking the SMS trunk from a menu when the user has more than one. */
    public static void sendShellSMSWithTrunks(Context context, String number, String text) {
        ThreadPoolManager.getInstance().execute(() -> {
            List<String> trunks = connector().getSIPTrunksForSMS();
            if (trunks.size() > 1) {
                showTrunkMenuForSmsMms(context, new MenuItemValue(number, text),
                        trunks.stream().map(MenuItemValue::new).collect(Collectors.toList()),
                        (trunk, message) -> ThreadPoolManager.getInstance().execute(() -> sendShellSMS(number, message, trunk)));
            } else {
                sendShellSMS(number, text, trunks.isEmpty() ? null : trunks.get(0));
            }
        });
    }

    /** Sends the text into the session, addressed to the phone number. */
    public static void sendSMS(Context context, SessionInfo sessionInfo, String phone, String text) {
        try {
            List<String> recipients = new ArrayList<>();
            recipients.add(phone);
            connector().sendMessage(text, sessionInfo, 0, recipients);
        } catch (Exception e) {
            ClientSingleton.errorToLog(e);
        }
    }
}
