/*
 * Lazily created, process-wide handler on the main looper that refreshes an active-line view when
 * it gets SET_LINE_INFO; it does the same work as the handler nested in CallLayoutNew, but its
 * target is set through setActiveLineBase.
 */
package smile.android.api.audio.call.layouts;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

public class PushLineInfoHandler extends Handler {
    private ActiveLineBase activeLineBase;
    private static PushLineInfoHandler singleton;

    /**
     * Returns this so the call can be chained onto getInstance(); until a target is set, messages
     * are ignored.
     */
    public PushLineInfoHandler setActiveLineBase(ActiveLineBase activeLineBase) {
        this.activeLineBase = activeLineBase;
        return this;
    }

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized PushLineInfoHandler getInstance() {
        if (singleton == null)
            singleton = new PushLineInfoHandler();
        return singleton;
    }

    private PushLineInfoHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        ClientSingleton.toLog(getClass().getSimpleName(), "SET_LINE_INFO handleMessage msg.arg1="+ msg.arg1);
        // Other codes are ignored; the line is read from the client at handling time and passed on
        // only in state 2.
        switch (msg.arg1) {
            case CallLayoutNew.SET_LINE_INFO:
                if (activeLineBase != null) {
                    LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                    ClientSingleton.toLog(getClass().getSimpleName(), "SET_LINE_INFO ClientSingleton.getClassSingleton().getActiveLine()="+lineInfo);
                    if (lineInfo != null) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "SET_LINE_INFO ClientSingleton.getClassSingleton().getActiveLine().getState()="+lineInfo);
                        if(lineInfo.getState() == 2) {
                            activeLineBase.onCall(lineInfo);
                        }
                    }
                }
                break;
        }
    }

}
