/*
 * Wraps one MessageInfo as a queue row and, at construction, derives a title (name), a display
 * message that may be a String or styled text, and an icon bitmap. setMessage chooses these by
 * message type, reading ClientSingleton's image cache and contact lookups, and falls back to the
 * first recipient or an empty string for the name. toString returns name, which compareTo and
 * QueueDiffUtilCallback use for ordering and change detection.
 */
package smile.android.api.util.diffutils;

import android.graphics.Bitmap;
import android.text.Html;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.MessageInfo;

public class QueueObject implements Comparable{
    private final MessageInfo messageInfo;
    public MessageInfo getMessageInfo() {
        return messageInfo;
    }
    private final String id;
    private String name;
    public String getSenderId() {
        return senderId;
    }
    private final String senderId;
    private String subjectId = "";

    public String getId() {
        return id;
    }
    public String toString(){
        return name;
    }
    private long time = 0;
    /**
     * Declared as Object because setMessage may store either a plain String or the Spanned result
     * of Html.fromHtml.
     */
    private Object message = "";
    private Bitmap bitmap = null;
    public Object getMessage() {
        return message;
    }
    public long getTime() {
        return time;
    }
    public Bitmap getBitmap(){
        return bitmap;
    }
    public QueueObject(MessageInfo messageInfo){
        this.messageInfo = messageInfo;
        this.id = messageInfo.getId();
        this.subjectId = messageInfo.getSubjectId();
        this.time = messageInfo.getTime();
        this.senderId = messageInfo.getSenderId();
        // Must come after the fields are assigned, because setMessage reads messageInfo.
        setMessage();
    }
    private void setMessage(){
        JSONObject jsonObject;
        message = messageInfo.getContent();
        // call record
        if(messageInfo.getType() == 8){
            try {
                // The icon is set before parsing, so it survives a malformed payload. On
                // JSONException, name stays null and message keeps the raw content; the recipient
                // fallback below then supplies the name.
                bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(smile.android.api.R.raw.line_answer_blue);
                JSONObject jso = JsonMessageParser.getJSONObject((String) message);
                String callerName = jso.getString("caller");
                String calledName = jso.getString("called");
                name = callerName;
                message = calledName;

            } catch (JSONException e) {
            }
        }
        // comment
        else if(messageInfo.getType() == 15){
            try {
                jsonObject = JsonMessageParser.getJSONObject((String) message);
                jsonObject.getString("subject");
                jsonObject.getString("text");
            } catch (JSONException e) {
            }
            name = messageInfo.getChannel();
            if(name != null){
                // Keeps only the part after the first colon, so a channel "mail:sales" yields
                // "sales". A name without a colon is used whole.
                int index = name.indexOf(':');
                if(index != -1)
                    name = name.substring(index+1);
            }
            bitmap = ClientSingleton.getClassSingleton().getImageCache().getChannelBitmap(name, true);
            ContactInfo commentSenderInfo = ClientSingleton.getClassSingleton().getClientConnector().getContactInfo(messageInfo.getSenderId());
            // A missing contact, or one with a null or empty name, gets the comment_empty text
            // instead of the styled sender line.
            if(commentSenderInfo == null || commentSenderInfo.getName() == null || commentSenderInfo.getName().isEmpty())
                message = ClientSingleton.getApplicationContext().getString(R.string.comment_empty);
            else {
                message = Html.fromHtml("<font color=\"blue\">"+ commentSenderInfo + " </font><font color=\"black\">"+ ClientSingleton.getApplicationContext().getString(R.string.comment)+"</font>");
            }
        }
        else if(messageInfo instanceof EmailInfo){
            EmailInfo emailInfo = (EmailInfo)messageInfo;
            // A null or empty subject falls back to the body text.
            if(emailInfo.getSubject() != null && emailInfo.getSubject().length() > 0)
                message = emailInfo.getSubject();
            else
                message = emailInfo.getText();
            bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(smile.android.api.R.raw.ic_email);
        }
        // Runs for every type whose branch left name null. It takes the first recipient with the
        // same after-colon trimming, or uses an empty string when there are no recipients.
        if(name == null) {
            List recepients = messageInfo.getRecepients();
            if (recepients != null && recepients.size() > 0) {
                name = recepients.get(0).toString();
                int index = name.indexOf(':');
                if (index != -1) {
                    name = name.substring(index + 1);
                }
            } else
                name = "";

        }

    }

    @Override
    public int compareTo(Object queueItem) {
        // Sorts alphabetically by name against the other object's toString, so any object can be
        // compared. A null argument throws.
        return name.compareTo(queueItem.toString());
    }

}
