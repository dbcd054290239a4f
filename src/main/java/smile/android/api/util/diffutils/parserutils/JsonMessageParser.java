/*
 * Reads the JSON bodies of chat messages. A call record holds "caller", "called" and "duration"
 * (seconds); an SMS, MMS or comment holds "text". getMessageString gives the line shown for a
 * message with its call duration, getJsonText pulls "text" even out of a body that is not valid
 * JSON, and getCauseDescription names a call's ISDN (Q.850) cause code.
 */
package smile.android.api.util.diffutils.parserutils;

import androidx.core.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonMessageParser {
    private static final String TEXT_TAG = "\"text\":\"";

    private JsonMessageParser() {
    }

    public static JSONObject getJSONObject(String text) throws JSONException {
        return new JSONObject(text);
    }

    public static boolean hasTag(String content, String tag) {
        return content != null && content.contains(tag);
    }

    /**
     * The message line and the call duration. A body with "text" gives that text; a call record
     * gives the other party: "called" for an outgoing call (status 6), otherwise "caller". Without
     * a party the line is "Unknown" when forDisplay is true (callers show it as the unknown-number
     * text) and "" when false (used to match a search).
     */
    public static Pair<String, Integer> getMessageString(String content, int status, boolean forDisplay)
            throws JSONException {
        JSONObject json = getJSONObject(content);
        int duration = json.optInt("duration", 0);
        String line;
        if (json.has("text")) {
            line = json.getString("text");
        } else {
            line = json.optString(status == 6 ? "called" : "caller", "");
            if (line.isEmpty()) {
                line = forDisplay ? "Unknown" : "";
            }
        }
        return new Pair<>(line, duration);
    }

    /** The "duration" of a call record in seconds; 0 when missing or not JSON. */
    public static int getCallDuration(String content) {
        if (content == null) {
            return 0;
        }
        try {
            return getJSONObject(content).optInt("duration", 0);
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * The value of the first "text":"..." in the content with JSON escapes decoded, read up to its
     * closing quote (or the end); content without the tag is returned as it is.
     */
    public static String getJsonText(String content) {
        if (content == null) {
            return null;
        }
        int start = content.indexOf(TEXT_TAG);
        if (start < 0) {
            return content;
        }
        StringBuilder out = new StringBuilder();
        for (int i = start + TEXT_TAG.length(); i < content.length(); i++) {
            char c = content.charAt(i);
            if (c == '"') {
                break;
            }
            if (c != '\\' || i + 1 >= content.length()) {
                out.append(c);
                continue;
            }
            char e = content.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u':
                    if (i + 4 < content.length()) {
                        try {
                            out.append((char) Integer.parseInt(content.substring(i + 1, i + 5), 16));
                            i += 4;
                            break;
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    out.append(e);
                    break;
                default: out.append(e);
            }
        }
        return out.toString();
    }

    /** The text of a Q.850 cause code; the status is the call record's and doesn't change it. */
    public static String getCauseDescription(int cause, int status) {
        switch (cause) {
            case 1: return "Unallocated number";
            case 3: return "No route to destination";
            case 16: return "Normal call clearing";
            case 17: return "User busy";
            case 18: return "No user responding";
            case 19: return "No answer";
            case 20: return "Subscriber absent";
            case 21: return "Call rejected";
            case 22: return "Number changed";
            case 26: return "Answered elsewhere";
            case 27: return "Destination out of order";
            case 28: return "Invalid number format";
            case 29: return "Facility rejected";
            case 31: return "Normal, unspecified";
            case 34: return "No circuit available";
            case 38: return "Network out of order";
            case 41: return "Temporary failure";
            case 42: return "Switching equipment congestion";
            case 47: return "Resource unavailable";
            case 55: return "Incoming calls barred";
            case 57: return "Bearer capability not authorized";
            case 58: return "Bearer capability not available";
            case 65: return "Bearer capability not implemented";
            case 69: return "Facility not implemented";
            case 88: return "Incompatible destination";
            case 102: return "Recovery on timer expiry";
            case 111: return "Protocol error";
            case 127: return "Interworking, unspecified";
            default: return "Call failed (cause " + cause + ")";
        }
    }
}
