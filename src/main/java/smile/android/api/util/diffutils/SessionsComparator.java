/*
 * Orders sessions newest first by the time of their last call or last chat message, depending on
 * mode. Sessions lacking that message sort after those that have one.
 */
package smile.android.api.util.diffutils;

import java.util.Comparator;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class SessionsComparator implements Comparator<SessionInfo> {
    private int mode = SESSIONS_MODE;
    public static final int CALLS_MODE = 0;
    public static final int SESSIONS_MODE = 1;
    public SessionsComparator(int mode){
        this.mode = mode;
    }

    @Override
    public int compare(SessionInfo o1, SessionInfo o2) {
        MessageInfo m1;
        MessageInfo m2;

        if(mode == CALLS_MODE){
            m1 = o1.getLastCall();
            m2 = o2.getLastCall();
        }
        else{
            m1 = o1.getLastChatMessage();
            m2 = o2.getLastChatMessage();
        }

        if(m1 == null && m2 == null)
            return 0;
        if(m1 != null && m2 == null)
            return -1;
        if(m2 != null && m1 == null)
            return 1;
        // The arguments are swapped to get descending order: times 100 for o1 and 200 for o2 give
        // 1, placing o2 first.
        return Long.compare(m2.getTime(), m1.getTime());
    }
}
