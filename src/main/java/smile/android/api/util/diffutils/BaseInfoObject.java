/*
 * Base for list items that are sorted by their display text, which is the constructor's name
 * unless a subclass overrides toString. compareTo orders two ContactInfoObjects one way: names
 * starting with a non-Latin character come first, and the rest are compared with a
 * case-insensitive Collator. Any other pair is compared by toString ignoring case. The mode field
 * records which kind of list row the item is.
 */
package smile.android.api.util.diffutils;

import androidx.annotation.NonNull;

import java.text.Collator;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

//для диффутил
public class BaseInfoObject implements Comparable<BaseInfoObject>{
    public final static int SESSION_MODE = 0;
    public final static int CALL_MODE = 1;
    public final static int CONTACTINFO_MODE = 2;

    private int mode = SESSION_MODE;

    private String name;

    /**
     * Built on the first contact comparison and reused after that. At PRIMARY strength case and
     * accents are ignored, so "Émile" and "emile" compare equal.
     */
    private Collator usCollator;

    public BaseInfoObject(String name, int mode) {
        this.mode = mode;
        this.name = name;
    }

    @NonNull
    @Override
    public String toString() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(BaseInfoObject hm) {

        if (this instanceof ContactInfoObject && hm instanceof ContactInfoObject) {
            if (usCollator == null) {
                usCollator = Collator.getInstance();
                // < secondary strength means case-insensitive comparison
                usCollator.setStrength(Collator.PRIMARY);
            }

            ContactInfoObject object1 = (ContactInfoObject) this;
            ContactInfoObject object2 = (ContactInfoObject) hm;

            // For example "Anna" compared with "Иван" returns 1, because only "Anna" starts with a
            // Latin character, so "Иван" sorts first.
            if (isLatin(object1.toString()) && !isLatin(object2.toString())) {
                return 1;
            }
            if (!isLatin(object1.toString()) && isLatin(object2.toString())) {
                return -1;
            }
            return usCollator.compare(object1.toString(), object2.toString());
        } else {
            if (this.toString() != null && hm.toString() != null) {
                return this.toString().compareToIgnoreCase(hm.toString());
            } else if (this.toString() == null) {
                return hm.toString() == null ? 0 : -1;
            } else {
                return 1;
            }
        }
    }

    private MessageInfo getLastMessageInfo(SessionInfo sessionInfo) {
        return mode == SESSION_MODE ? sessionInfo.getLastMessage() : sessionInfo.getLastCall();
    }

    /**
     * Looks only at the first character, so the text must be non-empty. Digits and the ASCII
     * punctuation from '!' to '9' also count as Latin.
     */
    private boolean isLatin(String text) {
        final String text0 = text;
        final char c = text0.charAt(0);


        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '!' && c <= '9');

    }

    protected int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }



}
