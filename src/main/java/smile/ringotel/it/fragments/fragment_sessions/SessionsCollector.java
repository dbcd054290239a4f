package smile.ringotel.it.fragments.fragment_sessions;

import java.util.List;
import java.util.stream.Collectors;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionsComparator;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * The sessions tab's rows: the connector's sessions, newest chat message first; with a search
 * text only those whose name, or a loaded message other than a call record, holds it (any case).
 */
public class SessionsCollector {

    public static List<SessionInfo> collect(String searchStr) {
        String text = searchStr == null ? "" : searchStr.toLowerCase();
        return ClientSingleton.getClassSingleton().getSessiontInfosStream()
                .filter(session -> text.isEmpty() || session.toString().toLowerCase().contains(text) || hasMessageWith(session, text))
                .sorted(new SessionsComparator(SessionsComparator.SESSIONS_MODE))
                .collect(Collectors.toList());
    }

    private static boolean hasMessageWith(SessionInfo session, String text) {
        synchronized (session.getMessages()) {
            for (MessageInfo message : session.getMessages()) {
                if (message.getType() != 8 && message.getContent() != null && message.getContent().toLowerCase().contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
