/*
 * Static helpers that turn line-control taps (swap, resume from hold, join, transfer) into calls
 * on the client singleton and its connector, running the work on TimerExecutor rather than the
 * caller's thread. When a GSM call is present and only one line is working, swap and hold show a
 * warning toast on the UI thread instead of changing lines. The two lookup helpers scan the
 * connector's line list in order and return the first match other than the given line, or null
 * when none matches.
 */
package smile.android.api.audio.call.layouts.callutils;

import java.util.concurrent.atomic.AtomicReference;

import smile.android.api.audio.call.phonecallnative.PhoneCallManager;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.LineInfo;

public class CallUtils {

    /**
     * switchVideoCall runs at once on the calling thread, and the state check runs later in the
     * queued task. Example: a line in state 4 with a GSM call present and 1 working line gets only
     * the toast. Any other combination makes the line active. A null line is ignored.
     */
    public static void swapCall(LineInfo lineInfo) {
        if (lineInfo == null)
            return;
        ClientSingleton.getClassSingleton().switchVideoCall();
        TimerExecutor.getInstance().start(() -> {
            if (lineInfo.getState() == 4 && PhoneCallManager.getInstance().hasGSMCall()
                    && ClientSingleton.getClassSingleton().getWorkingLines() == 1) {
                TimerExecutor.getInstance().runOnUiThread(() -> ClientSingleton.getClassSingleton().showToast(ClientSingleton
                        .getClassSingleton().getStringResourceId("resume_gsm_call_warning")));
            }else{
                setActiveLine(lineInfo);
            }
        });
    }

    /**
     * Runs on the TimerExecutor task that calls it. The GSM line reset is queued as its own task,
     * and only when a GSM call exists alongside more than one working line.
     */
    private static void setActiveLine(LineInfo lineInfo) {
        ClientSingleton.getClassSingleton().setActiveLineAndResetIncomingConnectionWhenHasGSMCall(lineInfo);
        if (PhoneCallManager.getInstance().hasGSMCall() && ClientSingleton.getClassSingleton().getWorkingLines() > 1) {
            TimerExecutor.getInstance().start(() -> PhoneCallManager.getInstance().resetGLineState());
        }
    }

    /**
     * The branch is chosen inside the task, in this order. A GSM call with one working line gives
     * a toast. No GSM call lifts the hold through setOnHold(lineInfo, false). A GSM call with more
     * working lines goes through setActiveLine.
     */
    public static void onHold(LineInfo lineInfo){
        if (lineInfo == null)
            return;
        TimerExecutor.getInstance().start(() -> {
            if (PhoneCallManager.getInstance().hasGSMCall() &&
                    ClientSingleton.getClassSingleton().getWorkingLines() == 1) {
                TimerExecutor.getInstance().runOnUiThread(() -> {
                    if(lineInfo.getState() == 4)
                        ClientSingleton.getClassSingleton().showToast(ClientSingleton
                                .getClassSingleton().getStringResourceId("resume_gsm_call_warning"));
                    else
                        ClientSingleton.getClassSingleton().showToast(ClientSingleton
                                .getClassSingleton().getStringResourceId("resume_gsm_call_warning"));
                });
            } else if (!PhoneCallManager.getInstance().hasGSMCall()){
                ClientSingleton.getClassSingleton().setOnHold(lineInfo, false);
            }else{
                setActiveLine(lineInfo);
            }
        });
    }

    /**
     * A null line is ignored before anything is queued; otherwise the whole join runs on
     * TimerExecutor.
     */
    public static void joinToConference(LineInfo lineInfo) {
        if(lineInfo == null)
            return;
        TimerExecutor.getInstance().start(() -> {
            ClientSingleton.toLog("CallUtils","joinToConference lineInfo = "+lineInfo);
            // The owner flag is set before the join and cleared again if the join throws.
            // Connector exceptions are logged.
            ClientSingleton.getClassSingleton().setConferenceOwner(true);
            try {
                ClientSingleton.getClassSingleton().getClientConnector().joinToConference(lineInfo);

            } catch (Exception e) {
                ClientSingleton.getClassSingleton().setConferenceOwner(false);
                ClientSingleton.toLog("CallUtils", "joinToConference error = " + e);
            }
        });
    }

    /**
     * The null checks happen inside the queued task, so null arguments still produce a log line
     * but no transfer. The current line is passed first and the held line second.
     */
    public static void transferCallTo(LineInfo currentLineInfo, LineInfo lineOnHoldInfo) {
        TimerExecutor.getInstance().start(() -> { // Переносим вызов из текущей линии
            ClientSingleton.toLog("CallUtils", "transferCall activeLine= "+currentLineInfo+" holdLine="+lineOnHoldInfo);
            LineInfo holdPartyLineInfo = lineOnHoldInfo;
            if (null != holdPartyLineInfo && currentLineInfo != null) {
                ClientSingleton.getClassSingleton().getClientConnector().transferCall(currentLineInfo, holdPartyLineInfo);
            }
        });

    }


    /**
     * Lines are told apart by hashCode here, not by name. Returns the first other line whose state
     * is 3, or null.
     */
    private static LineInfo getConnectedLine(LineInfo thisLine) {
        final AtomicReference<LineInfo> foundLineInfo = new AtomicReference<>();
        for (LineInfo lineInfo : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (thisLine.hashCode() != lineInfo.hashCode() && lineInfo.getState() == 3) {
                foundLineInfo.set(lineInfo);
                break;
            }
        }
        return foundLineInfo.get();
    }

    /**
     * Lines are told apart by name, so thisLine and its name must be non-null. States 0, 18 and 8
     * are skipped, and the first remaining line in connector order is returned, or null.
     */
    public static LineInfo getFirstActiveLine(LineInfo thisLine) {
        final AtomicReference<LineInfo> foundLineInfo = new AtomicReference<>();
        for (LineInfo lineInfo : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (!thisLine.getName().equals(lineInfo.getName()) && lineInfo.getState() != 0 && lineInfo.getState() != 18
                    && lineInfo.getState() != 8) {
                foundLineInfo.set(lineInfo);
                break;
            }
        }
        return foundLineInfo.get();
    }

}
