/*
 * Turns a SessionInfo into the values a session list row displays: a favourite icon, a delivery
 * flag, a state icon with a group flag, and a summary of the last message. Results are raw
 * resource ids or Object arrays whose slots are indexed by the constants below, so callers must
 * cast each slot. Decisions read session and message status codes and ask ClientSingleton for
 * contact state, image cache ids and localized strings.
 */
package smile.android.api.util.diffutils;

import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;

import androidx.core.util.Pair;

import java.util.List;

import org.json.JSONException;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class SessionInfoActions {
    /**
     * STATE_ICON and IS_GROUP_VISIBLE index the two-element array from getState. The others index
     * the six-element array from getLastMessage; for example, slot 4 (CALL_DURATION) holds
     * bracketed duration text or null.
     */
    static final int STATE_ICON = 0;
    static final int LAST_MESSAGE_TIME = 1;
    static final int LAST_MESSAGE = 0;
    static final int IS_GROUP_VISIBLE = 1;
    static final int LAST_MESSAGE_COLOR = 2;
    static final int CALL_RESULT = 3;
    static final int CALL_DURATION = 4;
    static final int LAST_MESSAGE_STATUS = 5;
    private static final int LAST_MESSAGE_SIZE = 6;

    /**
     * Returns a raw resource id, or -1 for no icon. The first test wins: a session with status 0
     * or 1 whose single party has status 16 gets profile_star_blue even when isFavorite is unset.
     * Otherwise isFavorite must be present and true, and a non-Boolean value throws
     * ClassCastException.
     */
    public static int getFavoriteStatus(SessionInfo sessionInfo){
        if((sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 0) && sessionInfo.getParties().size() == 1 && sessionInfo.getParties().get(0).getStatus() == 16)
            return R.raw.profile_star_blue;
        else if (sessionInfo.getProperty("isFavorite") == null || !((Boolean) sessionInfo.getProperty("isFavorite")).booleanValue())
            return -1;
        else
            return R.raw.star_send;
    }

    public static boolean getLastMessageStatus(SessionInfo sessionInfo){
        // True only when a last message exists, the message list is non-empty and that message has
        // status 4. The null check comes first, so getStatus is never called on a null message.
        return sessionInfo.getLastMessage() != null && !sessionInfo.getMessages().isEmpty() && sessionInfo.getLastMessage().getStatus() == 4;
    }

    /**
     * Branch order decides the icon. A public session whose dialog type is not 3 gets ic_channel
     * first, then status -1 is handled, then ordinary sessions. Statuses -3, -4 and -6 and
     * channels fall through to the later branches. The group flag is only ever set inside the
     * ordinary-session branch.
     */
    public static java.lang.Object[] getState(SessionInfo sessionInfo){
        int statusResourceId = -1;
        boolean group = false;
        if(sessionInfo.isPublic() && sessionInfo.getDialogType() != 3)
            statusResourceId = R.raw.ic_channel;
        else if(sessionInfo.getStatus() == -1)
            statusResourceId = R.raw.ic_launcher;
        else if(sessionInfo.getStatus() != -3 && sessionInfo.getStatus() != -4 && sessionInfo.getStatus() != -6 && !sessionInfo.isChannel()) {
            // Sessions with status 6 or 4, an admin first party, or an external session skip both
            // assignments and return icon -1 with group false.
            if(sessionInfo.getStatus() != 6 && sessionInfo.getStatus() != 4 && (sessionInfo.getParties().isEmpty() || !sessionInfo.getParties().get(0).isAdmin()) && !ClientSingleton.getClassSingleton().ifExternalSession(sessionInfo)) {
                // For example, status 0 with exactly one party takes that contact's state icon
                // from the image cache. Status 0 with three parties leaves the icon at -1 and sets
                // group. Status 3 or 2 sets group directly.
                if(sessionInfo.getStatus() != 0 && sessionInfo.getStatus() != 1) {
                    if(sessionInfo.getStatus() == 3 || sessionInfo.getStatus() == 2 || sessionInfo.isGroup() || (sessionInfo.isPublic() && sessionInfo.getDialogType() != 3))
                        group = true;
                }
                else if(sessionInfo.getParties().size() == 1)
                    statusResourceId = ClientSingleton.getClassSingleton().getImageCache().getResourceStateRID(sessionInfo.getParties().get(0));
                else
                    group = true;
            }
        }
        else if(sessionInfo.isChannel())
            statusResourceId = R.raw.ic_queue;
        else if(sessionInfo.getLastMessage() != null){
            MessageInfo messageInfo = sessionInfo.getLastMessage();
            if(messageInfo != null){
                // When recipients exist, the first one's text selects an image cache id. Otherwise
                // the "number" key in the content is checked before the type, so such content gets
                // ic_chat_white whatever its type.
                List recepientList = messageInfo.getRecepients();
                if(recepientList != null && recepientList.size() > 0) {
                    String emailTheme = recepientList.get(0).toString();
                    statusResourceId = ClientSingleton.getClassSingleton().getImageCache().getChannelBitmapInt(emailTheme, false);
                }
                else if(messageInfo.getContent() != null && messageInfo.getContent().contains("\"number\""))
                    statusResourceId = R.raw.ic_chat_white;
                else if (messageInfo.getType() == 5)
                    statusResourceId = R.raw.ic_email_white;
                else if(messageInfo.getType() == 8)
                    statusResourceId = R.raw.ic_call_white;
                else statusResourceId = R.raw.ic_chat_white;
            }
        }
        else if(sessionInfo.getStatus() != -6 && !sessionInfo.isChannel())
            statusResourceId = R.raw.ic_call_white;
        else
            statusResourceId = R.raw.ic_chat_white;
        return new Object[]{statusResourceId, group};
    }
    /**
     * Returns six slots: text (String, Spanned or SpannableString), local time string, colour
     * resource, call arrow id, duration text or null, and tick icon id or -1. Parsed JSON content
     * returns early from inside the try; all other content falls through to the shared steps at
     * the end.
     */
    public static java.lang.Object[] getLastMessage(SessionInfo sessionInfo) {
        Object messageText = "";
        MessageInfo messageInfo;
        messageInfo = sessionInfo.getLastMessage();
        messageText = messageText.toString();
        int textColor = R.color.item_subject;
        int lastMessageStatus = -1;
        // State checks take precedence over content. A removed group, status 4, pending or
        // requested authorization, or a blocked contact each replace the text with a fixed string.
        if (((String) messageText).isEmpty()) {
            if (ClientSingleton.getClassSingleton().ifGroupSessionRemoved(sessionInfo))
                messageText = ClientSingleton.getApplicationContext().getString(R.string.group_removed);
            else if(sessionInfo.getStatus() == 4)
                messageText = ClientSingleton.getApplicationContext().getString(R.string.chat_removed);
            else if (ClientSingleton.getClassSingleton().ifContactWaitAuth(sessionInfo))
                messageText = ClientSingleton.getClassSingleton().getResources().getString(R.string.requestWaitingForAuth);
            else if (ClientSingleton.getClassSingleton().ifContactRequested(sessionInfo))
                messageText = ClientSingleton.getClassSingleton().getResources().getString(R.string.requestAuth);
            else if (ClientSingleton.getClassSingleton().ifContactBlocked(sessionInfo))
                messageText = ClientSingleton.getApplicationContext().getString(R.string.contact_blocked);
            else if(sessionInfo.getStatus() == -1 && sessionInfo.getPartyState() != -1 && sessionInfo.getStatus() != 3 && sessionInfo.getStatus() != 2 && messageInfo != null && messageInfo.getType() == 4)
                messageText = ClientSingleton.getApplicationContext().getString(R.string.session_message5);
            else if(messageInfo != null){
                messageText = messageInfo.getContent();
                // Null content becomes "" so the string tests below never see null.
                if(messageText == null)
                    messageText = "";
                // Only content that is not type 5 and is wrapped in braces is parsed. The pair's
                // second value is used as the call duration.
                if (messageInfo.getType() != 5 && messageText.toString().startsWith("{") && messageText.toString().endsWith("}")) {
                    try {
                        Pair res = JsonMessageParser.getMessageString(messageText.toString(), messageInfo.getStatus(), true);
                        messageText = res.first;
                        // Everything from the first '$' onward is dropped, so "Alice$12" becomes
                        // "Alice".
                        if(messageText != null && messageText.toString().contains("$"))
                            messageText = messageText.toString().substring(0, messageText.toString().indexOf("$"));
                        if(messageInfo.getStatus() == 12 || (messageInfo.getStatus() == 5 && (Integer) res.second == 0)){
                            textColor = R.color.hiddenToolbar;
                            // count the trailing run of missed calls
                            int missedCall = 0;
                            // Walks back from the end of the message list and stops at the first
                            // message that is neither status 12 nor status 5 with a duration of
                            // zero or less. For example, [status 5 lasting 30, status 12, status 5
                            // lasting 0] counts 2, giving "text (2)".
                            for(int i = sessionInfo.getMessages().size() - 1; i >= 0; i--){
                                MessageInfo previousInfo = sessionInfo.getMessages().get(i);
                                if(previousInfo.getStatus() == 12 || (previousInfo.getStatus() == 5 && JsonMessageParser.getCallDuration(previousInfo.getContent()) <= 0))
                                    missedCall++;
                                else break;
                            }
                            messageText = messageText+" ("+missedCall+")";
                        }
                        else
                            textColor = R.color.item_subject;
                        int callDuration = (Integer) res.second;
                        // Content with a "number" key gets an "sms: " prefix. The literal texts
                        // "Unknown" and "0" become the unknown_number string.
                        if(messageInfo.getContent().contains("\"number\""))
                            messageText = "sms: "+messageText;
                        else if("Unknown".equals(messageText) || "0".equals(messageText))
                            messageText = ClientSingleton.getApplicationContext().getString(R.string.unknown_number);
                        else if(messageText.toString().length() > 5 && !messageText.toString().startsWith("+") && messageText.toString().startsWith("380"))
                            messageText = messageText+"";
                        // This early return skips the group sender prefix and the lifetime colour.
                        // Slot 4 gets the duration, multiplied by 1000 for getDuration, only when
                        // it is positive, and slot 5 is null rather than -1.
                        return new Object[]{messageText,
                                ClientSingleton.getClassSingleton().getDateTimeString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(messageInfo.getTime())),
                                textColor,
                                getArrowBitmap(messageInfo, callDuration),
                                callDuration > 0 ? "("+ClientSingleton.getClassSingleton().getDuration(callDuration*1000)+")" : null,
                                null
                        };
                    }
                    catch (Exception e){
                        // Any failure is only printed. Control then falls through to the shared
                        // steps with whatever messageText held at that point.
                        e.printStackTrace();
                    }
                }
                else if(messageInfo.getType() == 10){
                    String contactName = messageText.toString();
                    // Keeps the trimmed text before the first '<', so "Anna <anna@x>" becomes
                    // "Anna".
                    if(contactName.contains("<"))
                        contactName = contactName.substring(0, contactName.indexOf("<")).trim();
                    if(messageInfo.getStatus() == 9)
                        messageText = ClientSingleton.getApplicationContext().getString(messageInfo.getStatus() != 1 && messageInfo.getStatus() != 2?R.string.chat_contact_phone_:R.string.chat_contact_phone)+": "+contactName;
                    else
                        messageText = ClientSingleton.getApplicationContext().getString(messageInfo.getStatus() != 1 && messageInfo.getStatus() != 2?R.string.chat_contact_info_:R.string.chat_contact_info)+": "+contactName;

                }
                else if (messageText.toString().endsWith(".vcf")) {
                    // A '!' takes priority over '-'. Text before the last '!' is kept; otherwise
                    // text after the last '-' is kept. For example, "123-John_Doe.vcf" becomes
                    // "John Doe.vcf" after the underscore replacement.
                    if(messageText.toString().lastIndexOf("!") != -1)
                        messageText = messageText.toString().substring(0, messageText.toString().lastIndexOf("!")).trim();
                    else if(messageText.toString().lastIndexOf("-") != -1)
                        messageText = messageText.toString().substring(messageText.toString().lastIndexOf("-")+1).trim();
                    messageText = messageText.toString().replace("_", " ");
                    String text = ClientSingleton.getApplicationContext().getString(messageInfo.getStatus() != 1 && messageInfo.getStatus() != 2?R.string.chat_contact_phone_:R.string.chat_contact_phone)+": ";
                    int n= text.length();
                    messageText = text+messageText;
                    SpannableString spannableString = new SpannableString(messageText.toString());

                    // n is the label's length, so only the part after the label is underlined.
                    spannableString.setSpan(new UnderlineSpan(),  n,  spannableString.length(),0);
                    messageText = spannableString;

                } else if(messageText.toString().equals("contact accepted") || messageText.toString().startsWith("I have added you")){
                    if(messageInfo.getStatus() == 1 || messageInfo.getStatus() == 2)
                        messageText = ClientSingleton.getApplicationContext().getString(R.string.chat_accepted_message_);
                    else
                        messageText = ClientSingleton.getApplicationContext().getString(R.string.chat_accepted_message);
                }
                else if(messageInfo.getType() == 3 || messageInfo.getType() == 4) {
                    if (messageInfo.getType() == 3)
                        messageText = ClientSingleton.getApplicationContext().getString(R.string.chat_user_added)+" "+messageText;
                    else {
                        // A type 4 message with empty text gets chat_user_left. Non-empty text is
                        // appended after the chat_user_removed label.
                        if(messageText.toString().length() == 0)
                            messageText = ClientSingleton.getApplicationContext().getString(R.string.chat_user_left);
                        else
                            messageText = ClientSingleton.getApplicationContext().getString(R.string.chat_user_removed)+" "+messageText;
                    }
                }
                else if(messageInfo.getType() == 15) {
                    try {
                        // Only the JSON "text" field is shown, after the sender's name, coloured
                        // by the group_message_sender resource and a fixed grey. A JSONException
                        // leaves the raw content.
                        String comment = JsonMessageParser.getJSONObject(messageText.toString()).getString("text");
                        ContactInfo commentSenderInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(messageInfo.getSenderId());
                        // Multi-party sessions get the sender name from the common block below.
                        if(commentSenderInfo == null || sessionInfo.getParties().size() > 1)
                            messageText = comment;
                        else
                            messageText = Html.fromHtml("<font color=\""+ ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("group_message_sender"))+"\">"+ commentSenderInfo.toString() + " </font><font color=\"#A5A8B8\">"+comment+"</font>");
                    } catch (JSONException e) {
                    }
                }
                else if(messageInfo.getType() == 5){
                    messageText = messageInfo.toString();
                }
                else if(messageInfo.getType() == 2 || messageInfo.getType() == 13){
                    // The three checks are not chained, so a later match overwrites an earlier
                    // one. For any non-video file, text starting with the sender id loses its
                    // "senderId-" prefix; for example, "u7-report.pdf" from u7 becomes
                    // "report.pdf".
                    FileInfo fileInfo = (FileInfo)messageInfo;
                    if(fileInfo.isImage())
                        messageText = ClientSingleton.getApplicationContext().getString(R.string.last_message_image_1);
                    if(fileInfo.isSound() || fileInfo.isAudio())
                        messageText = ClientSingleton.getApplicationContext().getString(R.string.last_message_image_2);
                    if(fileInfo.isVideo())
                        messageText = ClientSingleton.getApplicationContext().getString(R.string.last_message_image_3);
                    else if(messageInfo.getSenderId() != null && messageText.toString().startsWith(messageInfo.getSenderId()))
                        messageText = messageText.toString().replace(messageInfo.getSenderId()+"-", "");
                }
                else if(messageInfo.getType() == 14)
                    messageText = ClientSingleton.getApplicationContext().getString(R.string.chat_message_typing);
                else if(messageText.toString().startsWith(ClientSingleton.LOCATION_PREFIX))
                    messageText = ClientSingleton.getApplicationContext().getString(R.string.my_location_is);
                // In sessions with more than one party, the text chosen above is placed after the
                // sender's name when the contact lookup finds that sender.
                if(sessionInfo.getParties().size() > 1 && messageInfo.getSenderId() != null){
                    ContactInfo senderInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(messageInfo.getSenderId());
                    if(senderInfo != null)
                        messageText = Html.fromHtml("<font color=\""+ ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("group_message_sender"))+"\">"+ senderInfo + " </font><font color=\"#A5A8B8\">"+messageText+"</font>");
                }
                // Overrides any colour set earlier: a positive lifetime gives hiddenToolbar.
                if(messageInfo.getLifetime() > 0)
                    textColor = R.color.hiddenToolbar;
                else
                    textColor = R.color.item_subject;
                // Statuses 1 and 2 leave the tick at -1. Status 0 gives one grey check, 4 two
                // green, 3 two grey, and every other status the clock.
                if(messageInfo.getStatus() != 2 && messageInfo.getStatus() != 1){
                    if(messageInfo.getStatus() == 0)
                        lastMessageStatus = R.raw.ic_status_check_one_grey;
                    else if(messageInfo.getStatus() == 4)
                        lastMessageStatus = R.raw.ic_status_check_two_green;
                    else if(messageInfo.getStatus() == 3)
                        lastMessageStatus = R.raw.ic_status_check_two_grey;
                    else
                        lastMessageStatus = R.raw.ic_status_clock;
                }
            }
        }
        else{
            messageText = "";
        }
        // With no last message, the time slot is "" and the arrow is -1. The arrow is computed
        // with duration -1, so it shows as missed only for status 12.
        return new Object[]{messageText,
                messageInfo == null?"":ClientSingleton.getClassSingleton().getDateTimeString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(messageInfo.getTime())),
                textColor,
                getArrowBitmap(messageInfo, -1),
                null,
                lastMessageStatus
        };
    }
    /**
     * A duration of exactly 0 or status 12 selects a missed arrow, and status 6 there gives
     * arrow_missed_out_call. Otherwise statuses 6, 0, 3 and 4 give the outgoing arrow and all
     * others incoming. IS_DARK_THEME picks the night variants, except for the missed-out arrow.
     */
    private static int getArrowBitmap(MessageInfo messageInfo, int callDuration){
        if(messageInfo == null)
            return -1;
        if(messageInfo.getStatus() == 12 || (callDuration == 0)) {
            if (messageInfo.getStatus() == 6)
                return R.raw.arrow_missed_out_call;
            return ClientSingleton.IS_DARK_THEME?R.raw.arrow_missed_night:R.raw.arrow_missed_call;
        }
        else {
            if (messageInfo.getStatus() == 6 || messageInfo.getStatus() == 0 || messageInfo.getStatus() == 3 || messageInfo.getStatus() == 4)
                return ClientSingleton.IS_DARK_THEME?R.raw.arrow_outgoing_night:R.raw.arrow_outgoing_call;
            else return ClientSingleton.IS_DARK_THEME?R.raw.arrow_incoming_night:R.raw.arrow_incoming_call;
        }
    }
    private static boolean isRequestReject(SessionInfo sessionInfo){
        try{
            if(sessionInfo.getMessages() != null && !sessionInfo.getMessages().isEmpty()) {
                return (sessionInfo.getStatus() == 0 || sessionInfo.getStatus() == 2 || sessionInfo.getStatus() == 6) && !sessionInfo.getParties().isEmpty() && sessionInfo.getParties().size() == 1 && sessionInfo.getParties().get(0).getStatus() == 0;
            }
            else if(sessionInfo.getMessages() == null || sessionInfo.getMessages().isEmpty())
                return sessionInfo.getStatus() == 0 && !sessionInfo.getParties().isEmpty() && sessionInfo.getParties().get(0).getStatus() == 0;
        }
        catch (Exception e){
        }
        return false;
    }

    private static boolean isRequestWithBlockDone(SessionInfo sessionInfo){
        try{
            if(sessionInfo.getMessages() != null && !sessionInfo.getMessages().isEmpty()) {
                return (sessionInfo.getStatus() == 0 || sessionInfo.getStatus() == 2) && !sessionInfo.getParties().isEmpty()
                        && ClientSingleton.getClassSingleton().isMemberOfList(sessionInfo.getParties().get(0));
            }
        }
        catch (Exception e){
        }
        return false;
    }
}
