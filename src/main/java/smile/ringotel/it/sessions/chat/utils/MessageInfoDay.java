package smile.ringotel.it.sessions.chat.utils;

import java.util.HashMap;
import java.util.Map;

import smile.cti.client.MessageInfo;

/**
 * A day separator among a chat's messages: a row that carries only the day's time, not a message.
 * Lists that meet one as a session's last message show no message text or avatar for it.
 */
public class MessageInfoDay extends MessageInfo {

    private static final long serialVersionUID = 1L;

    public MessageInfoDay(long time) {
        super(day(time));
    }

    private static Map<String, Object> day(long time) {
        Map<String, Object> params = new HashMap<>();
        params.put("time", time);
        return params;
    }
}
