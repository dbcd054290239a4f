/*
 * Listens for line state changes from the CTI client connector and turns each change into
 * call-screen, audio-route, notification and connection-service actions, while also answering
 * queries over the connector's current lines. stateChanged is the hub. It first applies a pending
 * push action (drop or answer) when the line matches the push by number and name within ten
 * seconds. It then compares the new state with the last one recorded for that line hash, and
 * dispatches on the numeric state to putLine, disconnectLine or singleton notification calls.
 * putLine sets up media for a line; disconnectLine tears down call-wide state once no working line
 * remains, or hands control to the remaining line when exactly one is left. Shared state across
 * calls is the per-line last-state map, the push record set by setLastPush, and the line recorded
 * when a line enters state 1 or 2.
 */
package smile.android.api.audio;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.callfall.CallFallActivity;
import smile.android.api.audio.call.connectionservice.MyConnection;
import smile.android.api.audio.call.layouts.ActiveLineBase;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.audio.call.phonecallnative.PhoneCallManager;
import smile.android.api.callmedia.mediasession.MediaSessionBaseHelper;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.push.firebase.PushLineInfo;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;

/**
 * Lines are identified everywhere by LineInfo.hashCode(). That int is the key in linesOldStates,
 * in connection-service lookups, in the "lineName" intent extra and in notification calls, so two
 * LineInfo objects with equal hashes are treated as the same line.
 */
public class DeviceLine implements LineEventListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * Last state seen for each line, keyed by the line's hashCode. isTheSameOldState reads and
     * overwrites it on every stateChanged that gets past the early returns. Nothing in this class
     * removes entries, so a hash that shows up again is compared with the state it had before.
     */
    private final Map<Integer, Integer> linesOldStates = new HashMap<>();
    /**
     * Most recent push record from setLastPush. It is cleared when a matching drop or answer
     * consumes it, when a non-matching line reaches the drop or answer check, and by the timer
     * waitAfterPush ms after it was set.
     */
    private PushLineInfo pushLineInfo;
    /**
     * Set when a line reaches state 1 or 2, and reset by disconnectLine once no working lines
     * remain. The handling of states 3, 9 and 10 uses null here to choose the path for a
     * connection that was not preceded by local dialing or ringing.
     */
    private LineInfo activeLineInfo = null;
    /**
     * Push matching window in milliseconds: 10 * 1000 = 10000. A push matches a line only if less
     * than this has passed since its timestamp, and setLastPush schedules its clearing after the
     * same delay.
     */
    private final long waitAfterPush = 10 * 1000;

    public DeviceLine() {
    }

    @Override
    public void stateChanged(final LineInfo lineInfo) {
        // A null event is ignored before anything is logged or recorded.
        if (lineInfo == null) {
            return;
        }
        final Context appContext = ClientSingleton.getApplicationContext();
        // Nothing is done unless the application-wide call-activity flag is set. In that case
        // linesOldStates is not updated either, so the next handled event for the line is compared
        // with an older state.
        if (!ClientApplication.IS_RINGOTEL_CALL_ACTIVITY) {
            return;
        }
        print(lineInfo);
        // The field is copied to a local because the timer scheduled by setLastPush may set it to
        // null between the checks below.
        final PushLineInfo lastPush = pushLineInfo;
        if (lastPush != null) {
            ClientSingleton.toLog(TAG, "LINE STATE CHANGED pushLineInfo " + lastPush +
                    "\npushLineInfo.getPartyNumber()=" + lastPush.getPartyNumber() +
                    "\npushLineInfo.getPartyName()=" + lastPush.getPartyName() +
                    "\npushLineInfo line.getName()=" + lastPush.getName() +
                    "\npushLineInfo line.getContactName()=" + lastPush.getContactName() +
                    "\npushLineInfo line.getNumber()=" + lastPush.getNumber() +
                    "\npushLineInfo line.getLineAction()=" + lastPush.getLineAction() +
                    "\nisTheSameWithPushLine(lineInfo)=" +
                    isTheSameWithPushLine(lineInfo) +
                    "\nwaitAfterPush=" + waitAfterPush +
                    "\npushLineInfo.getTimestamp()=" + lastPush.getTimestamp() +
                    "\nSystem.currentTimeMillis()=" + System.currentTimeMillis() +
                    "\ntime=" + (System.currentTimeMillis() - lastPush.getTimestamp()) + " ms");

            // A pending drop push is consumed by the first event that reaches here. If the line
            // matches (same trimmed number and contact name, inside the window), the call is
            // dropped after 100 ms and handling stops. Otherwise the push is discarded and the
            // event is processed as usual.
            if (lastPush.getLineAction() == PushLineInfo.LineAction.DROPPED_CALL) {
                if (isTheSameWithPushLine(lineInfo)) {
                    TimerExecutor
                            .getInstance()
                            .setMyAction(() -> {
                                ClientSingleton
                                        .getClassSingleton()
                                        .getClientConnector()
                                        .dropCall(lineInfo);
                                ClientSingleton.toLog(TAG, "pushLineInfo: call dropped");
                            })
                            .startWithDelay(100);
                    // Cleared immediately rather than inside the delayed action, so further events
                    // arriving during the 100 ms delay do not schedule a second drop.
                    pushLineInfo = null;
                    return;
                } else {
                    pushLineInfo = null;
                }
            }
        }

        // Must be called exactly once per event, because it both compares and records the state. A
        // second call would see the state just stored and always report it as unchanged.
        boolean isTheSameOldState =
                isTheSameOldState(lineInfo);
        ClientSingleton.toLog(TAG, " isTheSameOldState(LineInfo lineInfo)=" + isTheSameOldState + " linesOldStates=" + linesOldStates + " Foreground.currentResumedActivity=" + Foreground.currentResumedActivity);
        // Any nonzero state closes a resumed activity whose simple class name is the string
        // "CallFallActivity". The match is by name, not by type.
        if (lineInfo.getState() != 0 && Foreground.currentResumedActivity != null &&
                Foreground.currentResumedActivity.getClass().getSimpleName().equals("CallFallActivity")) {
            Foreground.currentResumedActivity.finish();
        }
        // A state-0 event disconnects only if the line was already 0 (a first sighting in state 0
        // also counts) or the singleton holds a push record. Note that it disconnects the
        // singleton's active line rather than lineInfo, then clears the singleton's push record.
        if (lineInfo.getState() == 0) {
            if (isTheSameOldState || ClientSingleton.getClassSingleton().hasPushLineInfo()) {
                ClientSingleton.toLog(getClass().getSimpleName(), "PushLineInfo disconnectLine 90");
                disconnectLine(ClientSingleton.getClassSingleton().getActiveLine());
                ClientSingleton.getClassSingleton().setPushLineInfo(null);
            }
            return;
        }
        // A repeated state 2 only rebroadcasts call info for this line hash and skips setup, so a
        // line that stays in state 2 is not put a second time.
        if (isTheSameOldState && lineInfo.getState() == 2) {
            final Intent intent = new Intent(Constants.ON_SET_CALL_INFO);
            intent.putExtra("lineName", lineInfo.hashCode());
            ClientSingleton
                    .getApplicationContext()
                    .sendBroadcast(intent);
            return;
        }
        // States 1 and 2 record the line as active and request a CPU lock, passing true only for
        // state 2. State 3 passes the outer test but is excluded by the inner one, so it never
        // changes activeLineInfo here.
        if (lineInfo.getState() == 2 || lineInfo.getState() == 1 || lineInfo.getState() == 3) {
            if (lineInfo.getState() != 3) {
                activeLineInfo = lineInfo;
                // Exceptions from the lock request are printed and swallowed so the state dispatch
                // below still runs.
                try {
                    ClientSingleton.getClassSingleton().lockCPUAwake(lineInfo.getState() == 2);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        // Every listed case returns, and states not listed fall to default and are ignored.
        switch (lineInfo.getState()) {
            case 0:
            case 8:
            case 18:
                // States 8 and 18 reset call-wide singleton flags (wearable watch, push record,
                // short-distance, first-line call) and this line's own video flag before
                // disconnectLine runs.
                ClientSingleton
                        .getClassSingleton()
                        .setEnableWearableWatch();
                if (ClientSingleton
                        .getClassSingleton()
                        .hasPushLineInfo()) {
                    ClientSingleton.getClassSingleton().setPushLineInfo(null);
                }
                ClientSingleton.getClassSingleton().setShortDistance(false);
                ClientSingleton.getClassSingleton().setHaveFirstLineCall(false);
                lineInfo.setMyVideoEnabledFlag(false);
                // For an external line ending in state 8, finishActivity returns an activity name.
                // A nonempty name leads to CallFallActivity being opened as a new task, with the
                // line hash passed as "lineName".
                if (lineInfo.getState() == 8 && lineInfo.isExternal()) {
                    String callFallActivityName = ActiveLineBase.finishActivity(lineInfo);
                    if (!callFallActivityName.isEmpty()) {
                        Intent intent = new Intent(ClientSingleton.getApplicationContext(), CallFallActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("lineName", lineInfo.hashCode());
                        ClientSingleton.getApplicationContext().startActivity(intent);
                    }
                }
                // Because this line is now in state 8 or 18, it is not counted among working lines
                // if the connector lists it. So the last line to end gives count 0 in
                // disconnectLine.
                disconnectLine(lineInfo);
                return;

            case 2:
                // This local shadows the field of the same name, so the field is cleared through
                // this.pushLineInfo below.
                final PushLineInfo pushLineInfo = this.pushLineInfo;
                // An answer push that matches this state-2 line puts the line and answers it at
                // once, using the line's reported video setting. A non-matching push is discarded,
                // and the line then falls through to the normal put.
                if (pushLineInfo != null && pushLineInfo.getLineAction() == PushLineInfo.LineAction.ANSWERED_CALL) {
                    if (isTheSameWithPushLine(lineInfo)) {
                        putLine(lineInfo);
                        ClientSingleton
                                .getClassSingleton()
                                .getClientConnector()
                                .answerCall(lineInfo, lineInfo.isVideoEnabled());
                        this.pushLineInfo = null;
                        return;
                    } else {
                        this.pushLineInfo = null;
                    }
                }
                // falls through to put the line
            case 1:
            case 15:
                // setDialingRState runs only on a real transition into state 1. States 2 and 15 go
                // straight to putLine.
                if (!isTheSameOldState && lineInfo.getState() == 1) {
                    PhoneCallManager.getInstance().setDialingRState();
                }
                putLine(lineInfo);
                return;

            case 4:
            case 16:
                // States 4 and 16 only post the on-hold notification for this line hash.
                ClientSingleton.getClassSingleton().notificationOnHold(lineInfo.hashCode());
                return;

            case 5:
                // State 5 announces either a video call or a conference depending on this line's
                // own video flag, then updates the display name.
                if (isVideoCall(lineInfo)) {
                    ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_VIDEO_CALL, lineInfo.hashCode());
                } else {
                    ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_ON_CONFERENCE, lineInfo.hashCode());
                }
                ClientSingleton.getClassSingleton().setCurrentDisplayName(lineInfo);
                return;

            case 3:
            case 9:
            case 10:
                // States 3, 9 and 10 clear the conference-owner flag. On a real state change they
                // also mark the native phone line off-hook.
                ClientSingleton
                        .getClassSingleton()
                        .setConferenceOwner(false);
                if (!isTheSameOldState) {
                    PhoneCallManager.getInstance().setOffHookRLine();
                }
                // When activeLineInfo is null, no line has entered state 1 or 2 since the last
                // full disconnect. A video line then starts the video-channel transmit, while an
                // audio line is flagged as a push call and put. The ringtone is stopped in both
                // cases.
                if (activeLineInfo == null) {
                    if (isVideoCall(lineInfo)) {
                        ClientSingleton.IS_VIDEO_CHANNEL_SHOW = true;
                        ClientSingleton.getClassSingleton().startVideoChannelTransmit();
                    } else {
                        ClientSingleton.IS_PUSH_CALL = true;
                        putLine(lineInfo);
                    }
                    ClientSingleton.getClassSingleton().stopRingtone();
                } else if (ClientSingleton.IS_PUSH_CALL) {
                    appContext.sendBroadcast(new Intent(Constants.PUSH_CALL_CONNECTED));
                } else if (ClientSingleton.IS_VIDEO_CHANNEL_VIEW) {
                    appContext.sendBroadcast(new Intent(Constants.LIVE_TV_CONNECTED));
                } else {
                    // For a video line, the video notification is sent only when camera permission
                    // is granted. Without it, the audio route is set to 2 if a Bluetooth device is
                    // connected, else to 4 if a headset is, and otherwise left unchanged.
                    if (isVideoCall(lineInfo)) {
                        if (ContextCompat.checkSelfPermission(ClientSingleton.getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_VIDEO_CALL, lineInfo.hashCode());
                        } else {
                            final int VIDEO_CALL_AUDIO_DEVICE = 2;
                            int route = -1;
                            if (!ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
                                if (ClientSingleton.getClassSingleton().isHeadsetConnected()) {
                                    route = 4;
                                }
                            } else {
                                route = VIDEO_CALL_AUDIO_DEVICE;
                            }
                            if (route != -1) {
                                ClientSingleton.getClassSingleton().setAudioRoute(route);
                            }
                        }
                    }
                    // Posted in this branch whether or not the line is video, so a video line with
                    // camera permission gets both notifications.
                    ClientSingleton.getClassSingleton().notificationOnConnectLine(lineInfo.hashCode());
                }
                ClientSingleton.getClassSingleton().setCurrentDisplayName(lineInfo);
                return;

            default:
                return;
        }
    }

    @Override
    public void identityChanged(LineInfo lineInfo) {
        // Any identity change sends message 11 to the call layout, whichever line changed.
        CallLayoutNew.sendMessage(11);
    }

    /**
     * Compares the line's trimmed party name with the push contact name, and the line's trimmed
     * party number with the push number.
     */
    private boolean isTheSameWithPushLine(final LineInfo lineInfo) {
        if (pushLineInfo == null) {
            return false;
        }
        return isTheSameWithPushLine(
                lineInfo.getPartyName().trim(),
                lineInfo.getPartyNumber().trim()
        );
    }

    /**
     * True only when a push is held, it is younger than waitAfterPush, and both strings are
     * exactly equal. The comparison is case-sensitive and the push side is not trimmed. Example: a
     * push stamped at 1000 ms matches at 10999 ms (9999 < 10000) but not at 11000 ms.
     */
    public boolean isTheSameWithPushLine(final String name, final String number) {
        final PushLineInfo lastPush = pushLineInfo;
        if (lastPush == null) {
            return false;
        }
        return (System.currentTimeMillis() - lastPush.getTimestamp() < waitAfterPush) &&
                lastPush.getNumber().equals(number) &&
                lastPush.getContactName().equals(name);
    }

    /**
     * Returns EMPTY_ACTION when no push is held, so callers always get a non-null action.
     */
    public PushLineInfo.LineAction getLastPushLineAction() {
        if (pushLineInfo != null) {
            return pushLineInfo.getLineAction();
        }
        return PushLineInfo.LineAction.EMPTY_ACTION;
    }

    /**
     * A line counts as active in any state other than 0, 8 and 18. getActiveLine, getWorkingLines
     * and getAnotherLine use the same test.
     */
    public boolean isActiveLine(final LineInfo lineInfo) {
        return lineInfo.getState() != 0 &&
                lineInfo.getState() != 18 &&
                lineInfo.getState() != 8;
    }

    /**
     * Prefers a line in state 9, 3 or 5 (via getConnectedLine). Otherwise it returns the first
     * line in any active state, in the connector's line order. Returns null when there is no
     * connector or no such line.
     */
    public LineInfo getActiveLine() {
        final ClientConnector clientConnector =
                ClientSingleton.getClassSingleton().getClientConnector();
        if (clientConnector == null) {
            return null;
        }
        LineInfo connectedLine = getConnectedLine();
        if (connectedLine == null) {
            for (final LineInfo currentLine :
                    ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
                if (currentLine.getState() != 0 &&
                        currentLine.getState() != 18 &&
                        currentLine.getState() != 8) {
                    connectedLine = currentLine;
                    break;
                }
            }
        }
        return connectedLine;
    }

    /**
     * Returns the first line in state 2 in connector order, or null.
     */
    public LineInfo getRingingLine() {
        final ClientConnector clientConnector =
                ClientSingleton.getClassSingleton().getClientConnector();
        if (clientConnector == null) {
            return null;
        }
        LineInfo ringingLine = null;
        for (final LineInfo currentLine :
                ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (currentLine.getState() == 2) {
                ringingLine = currentLine;
                break;
            }
        }
        return ringingLine;
    }

    /**
     * Returns the first line in state 4 in connector order, or null.
     */
    public LineInfo getOnHoldLine() {
        final ClientConnector clientConnector =
                ClientSingleton.getClassSingleton().getClientConnector();
        if (clientConnector == null) {
            return null;
        }
        LineInfo onHoldLine = null;
        for (final LineInfo currentLine :
                ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (currentLine.getState() == 4) {
                onHoldLine = currentLine;
                break;
            }
        }
        return onHoldLine;
    }

    public LineInfo getConnectedOrDialingLine() {
        // Connected takes priority over dialing here. getDialingOrConnectedLine reverses the
        // order, so the two differ only when one line is dialing while another is connected.
        LineInfo connectedOrDialing = getConnectedLine();
        return connectedOrDialing == null ? getDialingLine() : connectedOrDialing;
    }

    public LineInfo getDialingOrConnectedLine() {
        LineInfo dialingOrConnected = getDialingLine();
        return dialingOrConnected == null ? getConnectedLine() : dialingOrConnected;
    }

    /**
     * A line counts as connected here in state 9, 3 or 5, and the first such line in connector
     * order wins.
     */
    public LineInfo getConnectedLine() {
        final ClientConnector clientConnector =
                ClientSingleton.getClassSingleton().getClientConnector();
        if (clientConnector == null) {
            return null;
        }
        LineInfo connectedLine = null;
        for (final LineInfo currentLine :
                ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (currentLine.getState() == 9 ||
                    currentLine.getState() == 3 ||
                    currentLine.getState() == 5) {
                connectedLine = currentLine;
                break;
            }
        }
        return connectedLine;
    }

    /**
     * Returns the first line in state 1, or null.
     */
    public LineInfo getDialingLine() {
        final ClientConnector clientConnector =
                ClientSingleton.getClassSingleton().getClientConnector();
        if (clientConnector == null) {
            return null;
        }
        LineInfo dialingLine = null;
        for (final LineInfo currentLine :
                ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (currentLine.getState() == 1) {
                dialingLine = currentLine;
                break;
            }
        }
        return dialingLine;
    }

    /**
     * Counts lines whose state is not 0, 8 or 18, and returns 0 without a connector. putLine and
     * disconnectLine branch on this count.
     */
    public int getWorkingLines() {
        int count = 0;
        final ClientConnector clientConnector =
                ClientSingleton.getClassSingleton().getClientConnector();
        if (clientConnector != null) {
            for (final LineInfo currentLine :
                    ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
                if (currentLine.getState() != 0 &&
                        currentLine.getState() != 18 &&
                        currentLine.getState() != 8) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns the first active line whose hashCode differs from active's. It requires an existing
     * connector and a non-null active line.
     */
    public LineInfo getAnotherLine(LineInfo active) {
        for (final LineInfo currentLine :
                ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (currentLine.hashCode() != active.hashCode() &&
                    currentLine.getState() != 0 &&
                    currentLine.getState() != 18 &&
                    currentLine.getState() != 8) {
                return currentLine;
            }
        }
        return null;
    }

    /**
     * Asks the singleton to disconnect every line the connector reports, whatever its state.
     * Returns how many were asked, or 0 without a connector.
     */
    public int dropVideoCall() {
        int count = 0;
        final ClientConnector clientConnector =
                ClientSingleton.getClassSingleton().getClientConnector();
        if (clientConnector == null) {
            return count;
        }
        for (final LineInfo currentLine :
                ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            ClientSingleton.getClassSingleton().disconnectCall(currentLine);
            count++;
        }
        return count;
    }

    /**
     * Requires a connector to exist, and passes the line straight to it.
     */
    public void dropCall(LineInfo lineInfo) {
        ClientSingleton.getClassSingleton().getClientConnector().dropCall(lineInfo);
    }

    /**
     * Finds a line by the hashCode used as its "lineName" in intents and maps. Returns null if
     * none matches or there is no connector.
     */
    public LineInfo getLineInfo(final int lineName) {
        final ClientConnector clientConnector =
                ClientSingleton.getClassSingleton().getClientConnector();
        if (clientConnector == null) {
            return null;
        }
        LineInfo current = null;
        for (final LineInfo currentLine :
                ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (currentLine.hashCode() == lineName) {
                current = currentLine;
                break;
            }
        }
        return current;
    }

    public void putLine(final LineInfo lineInfo) {
        {
            ClientSingleton.toLog(TAG, "putLine lineInfo.hash =" + lineInfo.getName() + " " + lineInfo + " getWorkingLines()=" + getWorkingLines() + " pushLineInfo=" + ClientSingleton.getClassSingleton().getPushLineInfo() + " ClientSingleton.IS_PUSH_CALL=" + ClientSingleton.IS_PUSH_CALL + " ClientSingleton.IS_VIDEO_CHANNEL_VIEW=" + ClientSingleton.IS_VIDEO_CHANNEL_VIEW);
            // The method does nothing while a push call or video-channel view is in progress.
            if (!ClientSingleton.IS_PUSH_CALL && !ClientSingleton.IS_VIDEO_CHANNEL_VIEW) {
                // With exactly one working line, setup depends on whether the singleton holds a
                // push record or a connection registered under PUSH_LINE_INFO_HASHCODE. With
                // neither, media is initialised for this line. Otherwise the push record is
                // cleared and any existing connection is adopted.
                if (getWorkingLines() == 1) {
                    final MyConnection connection =
                            ClientSingleton.getClassSingleton().getConnectionServiceById(PushLineInfo.PUSH_LINE_INFO_HASHCODE);
                    final boolean hasPushLineInfo =
                            ClientSingleton.getClassSingleton().hasPushLineInfo();
                    if (!hasPushLineInfo && connection == null) {
                        ClientSingleton.toLog(TAG, "putLine initMediaConnect lineInfo=" + lineInfo);
                        ClientSingleton.getClassSingleton().initMediaConnect(lineInfo);
                    } else {
                        ClientSingleton.toLog(TAG, "putLine myConnection=" + connection + " ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()" + ClientSingleton.getClassSingleton().isBluetoothDeviceConnected());
                        ClientSingleton.getClassSingleton().setPushLineInfo(null);
                        if (connection != null) {
                            if (hasPushLineInfo) {
                                // A connection created for the push is re-registered under this
                                // line's hash, so later lookups by line hash, such as the one in
                                // disconnectLine, find it.
                                ClientSingleton
                                        .getClassSingleton()
                                        .removeConnectionService(
                                                PushLineInfo.PUSH_LINE_INFO_HASHCODE
                                        );
                                ClientSingleton.getClassSingleton().addConnectionService(lineInfo.hashCode(), connection);
                            }
                            CallLayoutNew.changePushLineInfo();
                            // On API 26 and newer, the adopted connection routes audio to 2 when
                            // Bluetooth is connected, else to 4 when a headset is, and otherwise
                            // leaves the route unchanged.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
                                    connection.setRouteForAudio(2);
                                } else if (ClientSingleton.getClassSingleton().isHeadsetConnected()) {
                                    connection.setRouteForAudio(4);
                                }
                            }
                        } else {
                            // If a push record exists but no connection does, the parcel object is
                            // cleared before the layout is told the push line changed.
                            ClientSingleton.getClassSingleton().setObjectParsel(null);
                            CallLayoutNew.changePushLineInfo();
                        }
                    }
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        && Boolean.TRUE.equals(
                                ClientSettings.getLocalBoolean(
                                        "keyUseCallBluetoothInterface", false
                                )
                        )
                        && ClientSingleton.getClassSingleton().hasConnectionServices()) {
                    // Reached when the working-line count is not 1, including 0. Below API 26,
                    // media is initialised only when the local "keyUseCallBluetoothInterface"
                    // setting is true and connection services exist.
                    ClientSingleton.getClassSingleton().initMediaConnect(lineInfo);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ClientSingleton.getClassSingleton().hasConnectionServices()) {
                    // From API 26, with connection services present, media is initialised, the
                    // first-line-call flag is set and content setup runs for the line.
                    ClientSingleton.getClassSingleton().initMediaConnect(lineInfo);
                    ClientSingleton.getClassSingleton().setHaveFirstLineCall(true);
                    ClientSingleton.getClassSingleton().initMediaContentOnPutLine(lineInfo);
                } else {
                    // Without connection services, only the first-line-call flag and content setup
                    // run.
                    ClientSingleton.getClassSingleton().setHaveFirstLineCall(true);
                    ClientSingleton.getClassSingleton().initMediaContentOnPutLine(lineInfo);
                }
            }
        }
    }

    public void disconnectLine(final LineInfo lineInfo) {
        // Working lines are counted first. Count 0 tears down call-wide state, count 1 switches to
        // the remaining line, and two or more skip both. In every case a disconnect notification
        // follows, for lineInfo or, if it is null, for the active line.
        final int count = getWorkingLines();
        ClientSingleton.toLog(getClass().getSimpleName(), "disconnectLine count= " + count + " lineInfo=" + lineInfo);
        if (count == 0) {
            ClientSingleton
                    .getClassSingleton()
                    .setConferenceOwner(false);
            Intent callEndedIntent = new Intent(CallConstants.GOT_SHOW_END_CALL);
            callEndedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ClientSingleton.getApplicationContext().sendBroadcast(callEndedIntent);
            // Exactly one session kind is ended, checked in this order: video-channel view, then
            // video-channel show, otherwise a push-call disconnect broadcast that also clears the
            // push flag.
            if (ClientSingleton.IS_VIDEO_CHANNEL_VIEW) {
                ClientSingleton.IS_VIDEO_CHANNEL_VIEW = false;
                final Intent tvIntent = new Intent(Constants.LIVE_TV_DISCONNECTED);
                ClientSingleton.getApplicationContext().sendBroadcast(tvIntent);
            } else if (ClientSingleton.IS_VIDEO_CHANNEL_SHOW) {
                ClientSingleton.getClassSingleton().stopVideoChannelTransmit();
                ClientSingleton.IS_VIDEO_CHANNEL_SHOW = false;
            } else {
                final Intent pushCallIntent = new Intent(Constants.PUSH_CALL_DISCONNECTED);
                ClientSingleton.getApplicationContext().sendBroadcast(pushCallIntent);
                ClientSingleton.IS_PUSH_CALL = false;
            }
            ClientSingleton.getClassSingleton().setMicrophoneMute(false);
            // A connection registered under the line hash is told to disconnect with code 4;
            // without one, the audio call interface is notified directly. In both cases the
            // registration is removed. With a null line on API 26 and newer, the connector service
            // is released instead.
            if (lineInfo != null) {
                MyConnection myConnection = ClientSingleton.getClassSingleton().getConnectionServiceById(lineInfo.hashCode());
                ClientSingleton.toLog(getClass().getSimpleName(), "disconnectLine myConnection= " + myConnection);
                if (myConnection != null) {
                    myConnection.onDisconnectCall(4);
                } else {
                    ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_DISCONNECT_CALL, lineInfo);
                }
                ClientSingleton.getClassSingleton().removeConnectionService(lineInfo.hashCode());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ClientSingleton.getClassSingleton().releaseConnectorService();
            }
            ClientSingleton.getClassSingleton().setPushLineInfo(null);
            ClientSingleton.getClassSingleton().releaseMediaSession();
            ClientSingleton.getClassSingleton().stopRingtone();
            ClientSingleton.getClassSingleton().getCallLayout().gotDisconnectedVideo(lineInfo);
            PhoneCallManager.getInstance().resetRLineState();
            activeLineInfo = null;
            MediaSessionBaseHelper.getAudioDevice().closeLine();
            ClientSingleton.getClassSingleton().makeWifiOff();
            ClientSingleton.getClassSingleton().unlockCPU();
            // Wakelock release errors are printed and swallowed so the status-bar update below
            // still runs.
            try {
                ClientSingleton.getClassSingleton().releaseWakelocks();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // If a PermissionRequestActivity is on screen, its status bar is updated on the UI
            // thread. The runnable checks again that such an activity is still resumed and that
            // the connector reports no connected device info.
            if (Foreground.currentResumedActivity instanceof PermissionRequestActivity) {
                PermissionRequestActivity currentResumedActivity = (PermissionRequestActivity) Foreground.currentResumedActivity;
                final Runnable runnable = () -> {
                    final Object resumed = Foreground.currentResumedActivity;
                    if (resumed instanceof PermissionRequestActivity && ClientSingleton.getClassSingleton().getClientConnector().getConnectedDeviceInfo() == null) {
                        ((PermissionRequestActivity) resumed).setStatusBarColor(currentResumedActivity);
                    }
                };
                currentResumedActivity.runOnUiThread(runnable);
            }
        } else if (count == 1) {
            // The remaining line is looked up afresh rather than trusted from the count.
            LineInfo anotherLine = ClientSingleton.getClassSingleton().getAnotherLine(lineInfo);
            ClientSingleton.toLog(getClass().getSimpleName(), "disconnectLine getAnotherLine= " + anotherLine);
            // The other line may have ended since the count (a transfer ends both at once).
            if (anotherLine != null && anotherLine.getState() == 2) {
                ClientSingleton.getClassSingleton().startRingtone();
            } else {
                // If the remaining line is not in state 2, the first state-4 line, if any, is made
                // active, and the ringtone stops either way.
                LineInfo onHoldLine = ClientSingleton.getClassSingleton().getOnHoldLine();
                ClientSingleton.toLog(getClass().getSimpleName(), "disconnectLine getOnHoldLine= " + onHoldLine);
                if (onHoldLine != null) {
                    ClientSingleton.getClassSingleton().setActiveLineAndResetIncomingConnectionWhenHasGSMCall(onHoldLine);
                }
                ClientSingleton.getClassSingleton().stopRingtone();
            }
        }
        if (lineInfo != null) {
            ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_DISCONNECT_CALL, lineInfo.hashCode());
        } else {
            // With a null lineInfo, the notification goes to whichever line getActiveLine now
            // returns, if any.
            LineInfo activeLine = ClientSingleton.getClassSingleton().getActiveLine();
            if (activeLine != null) {
                ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_DISCONNECT_CALL, activeLine.hashCode());
            }
        }
        printStates();
    }

    /**
     * Logs the working-line count and two singleton flags after a disconnect.
     */
    private void printStates() {
        ClientSingleton
                .toLog(
                        TAG,
                        "disconnectLine getWorkingLines()=" + getWorkingLines() +
                                "\n" + "ClientSingleton.getClassSingleton().isHaveFirstLineCall()=" +
                                ClientSingleton.getClassSingleton().isHaveFirstLineCall() +
                                "\n" + "ClientSingleton.getClassSingleton().isShortDistance() =" +
                                ClientSingleton.getClassSingleton().isShortDistance()
                );
    }

    /**
     * A line seen for the first time is recorded, and reported as unchanged only if its state is
     * 0. Example: a first event in state 1 returns false, a second event in state 1 returns true,
     * and then state 3 returns false and records 3.
     */
    private boolean isTheSameOldState(LineInfo lineInfo) {
        if (linesOldStates.get(lineInfo.hashCode()) == null) {
            linesOldStates.put(lineInfo.hashCode(), lineInfo.getState());
            return lineInfo.getState() == 0;
        }
        final boolean isTheSame = lineInfo.getState() == linesOldStates.get(lineInfo.hashCode());
        linesOldStates.put(lineInfo.hashCode(), lineInfo.getState());
        return isTheSame;
    }

    /**
     * Stores the push for matching in stateChanged, and schedules the field to be set to null
     * waitAfterPush ms later.
     */
    public void setLastPush(final PushLineInfo pushLineInfo) {
        this.pushLineInfo = pushLineInfo;
        TimerExecutor
                .getInstance()
                .setMyAction(() -> this.pushLineInfo = null)
                .startWithDelay(waitAfterPush);
    }

    @Override
    public void setRecording(LineInfo lineInfo, boolean b) {
        // The flag b is only logged. setLineRecordingMode receives neither the line nor the flag.
        ClientSingleton.toLog(getClass().getSimpleName(), "setRecording lineInfo=" + lineInfo + " b=" + b);
        ClientSingleton.getClassSingleton().setLineRecordingMode();
    }

    /**
     * Besides logging, this calls printLinesState, which sends assistant-line broadcasts. So every
     * handled stateChanged event also triggers one of those broadcasts.
     */
    private void print(final LineInfo lineInfo) {
        ClientSingleton.toLog(TAG, "LINE STATE CHANGED " + lineInfo + " state=" + lineInfo.getState() + "\n" +
                "lineInfo.getPartyNumber()=" + lineInfo.getPartyNumber() + "\n" +
                "lineInfo.getPartyName()=" + lineInfo.getPartyName() + "\n" +
                "lineInfo.getCalledName()=" + lineInfo.getCalledName() + "\n" +
                "lineInfo.getCallerName()=" + lineInfo.getCallerName() + "\n" +
                "stateChanged line=" + lineInfo.getName() + ""
                + " isAutoanswer=" + lineInfo.isAutoanswer() + ""
                + " video1=" + lineInfo.isVideoEnabled() + ""
                + " video2=" + lineInfo.isMyVideoEnabledFlag() + ""
                + " parties=" + lineInfo.getContacts() + "\n" +
                "lineInfo.getDescription()=" + lineInfo.getDescription() + "\n" +
                "linesCount=" + getWorkingLines() + "\n" +
                "lastPushLineInfo=" + pushLineInfo + "\n" +
                "linesOldStates=" + linesOldStates);
        printLinesState();
    }

    /**
     * Broadcasts ADD_ASSISTANT_LINE only when no line is in state 3 or 9, the connector's user
     * state is 8 and connected device info exists. Otherwise it broadcasts REMOVE_ASSISTANT_LINE.
     * It requires a non-null connector.
     */
    private void printLinesState() {
        final ClientConnector connector =
                ClientSingleton.getClassSingleton().getClientConnector();
        int condCount = 0;
        for (LineInfo lineInfo : connector.getLines()) {
            ClientSingleton.toLog(TAG, lineInfo.hashCode() +
                    ": lineInfo=" + lineInfo +
                    " state=" + lineInfo.getState());
            if (lineInfo.getState() == 3 ||
                    lineInfo.getState() == 9) {
                condCount++;
            }
        }
        if (condCount == 0 &&
                connector.getUserState() == 8 &&
                connector.getConnectedDeviceInfo() != null) {
            final Intent addAssistantLineBroadcastIntent = new Intent(Constants.ADD_ASSISTANT_LINE);
            ClientSingleton
                    .getApplicationContext()
                    .sendBroadcast(addAssistantLineBroadcastIntent);
        } else {
            final Intent removeAssistantLineBroadcastIntent = new Intent(Constants.REMOVE_ASSISTANT_LINE);
            ClientSingleton
                    .getApplicationContext()
                    .sendBroadcast(removeAssistantLineBroadcastIntent);
        }
    }

    /**
     * Video is judged by the line's own my-video flag, which the handling of states 8 and 18
     * clears, and not by isVideoEnabled.
     */
    public boolean isVideoCall(LineInfo lineInfo) {
        return lineInfo.isMyVideoEnabledFlag();
    }

    /**
     * True on API levels 27 and 28, or when the lower-cased device name contains a fixed
     * substring. The manufacturer is prefixed only if the model does not already start with it:
     * manufacturer "Maker" with model "X1" gives "Maker X1", while model "Maker X1" is left as is.
     */
    public boolean needCallToDrop() {
        String deviceName = Build.MODEL;
        if (!deviceName.startsWith(Build.MANUFACTURER)) {
            deviceName = Build.MANUFACTURER + " " + deviceName;
        }
        return (Build.VERSION.SDK_INT == 27) ||
                (Build.VERSION.SDK_INT == 28) ||
                (deviceName.toLowerCase().contains("oppo"));
    }
}
