/*
 * Creates one telecom Connection per call and maps telecom callbacks (answer, reject, hold,
 * unhold, DTMF, disconnect) onto the client singleton's line and call control. A static map from
 * line hash to Connection is shared by every instance and by the static helpers the controller
 * calls. Entries are added only when an incoming connection is created, and removed on disconnect
 * or closeCallScreen. Each callback finds its line from the "lineName" int in the request extras
 * and falls back to the active line when that lookup returns null. When telecom fails to create a
 * connection, a media session is used instead.
 */
package smile.android.api.audio.call.test_connectionservice;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

public class MyConnectionService extends ConnectionService {
    public final String TAG = "MyConnectionService";
    /**
     * Keys are LineInfo hash codes passed in by the controller; outgoing connections are never
     * added, so they are invisible to closeCallScreen and the empty check.
     */
    private static final HashMap<Integer, Connection> mConnections = new HashMap<>();

    public MyConnectionService() {

        ClientSingleton.toLog(TAG, "MyConnectionService created");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 final ConnectionRequest request) {

        ClientSingleton.toLog(TAG, "onCreateIncomingConnection");

        printRequest(request);

        Connection connection = createConnection(request);
        // This call replaces the connection's property flags as a whole, leaving self-managed as
        // the only property.
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);

        Bundle bundle = request.getExtras();
        // Bundle.getInt returns 0 when the key is absent, so such a request is stored under key 0.
        // A repeated hash replaces the earlier connection in the map.
        int lineHash = bundle.getInt("lineName");
        mConnections.put(lineHash, connection);

        LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(lineHash);

        ClientSingleton.toLog(TAG, "onCreateIncomingConnection lineInfo " + lineInfo +
                " mConnections=" + mConnections);

        if (lineInfo != null) {
            connection.setCallerDisplayName(lineInfo.getPartyName(), TelecomManager.PRESENTATION_ALLOWED);

            // With more than one contact on the line, a fixed string resource is shown instead of
            // a single connected number.
            String displayNumber = (lineInfo.getContacts().size() > 1)
                    ? ClientSingleton.getApplicationContext().getString(R.string.line_message6)
                    : lineInfo.getConnectedNumber();
            connection.setAddress(Uri.parse(displayNumber), TelecomManager.PRESENTATION_ALLOWED);
        }
        connection.setConnectionCapabilities(Connection.CAPABILITY_HOLD |
                Connection.CAPABILITY_MUTE |
                Connection.CAPABILITY_SUPPORT_HOLD |
                Connection.CAPABILITY_RESPOND_VIA_TEXT |
                Connection.CAPABILITY_MANAGE_CONFERENCE );

        // Ringing is set last, after the caller details and capabilities are in place.
        connection.setRinging();

        return connection;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {

        ClientSingleton.toLog(TAG, "onCreateOutgoingConnection");

        final Connection connection = createConnection(request);
        // Outgoing connections get no caller details and no map entry; they go straight to
        // dialing.
        connection.setDialing();

        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        printRequest(request);

        Bundle bundle = request.getExtras();
        int lineHash = bundle.getInt("lineName");
        LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(lineHash);

        ClientSingleton.toLog(TAG, "onCreateIncomingConnectionFailed lineInfo " + lineInfo);

        // The media-session fallback runs only when the line still exists; if the lookup fails,
        // nothing else happens.
        if (lineInfo != null) {
            ClientSingleton.getClassSingleton().createMediaSession();
        }

    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {

        printRequest(request);

        Bundle bundle = request.getExtras();
        int lineHash = bundle.getInt("lineName");
        LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(lineHash);
        ClientSingleton.toLog(TAG, "onCreateOutgoingConnectionFailed lineInfo " + lineInfo);

        // Unlike the incoming failure path, this one falls back to the active line before deciding
        // on the media session.
        if (lineInfo == null){
            lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
        }

        if (lineInfo != null) {
            ClientSingleton.getClassSingleton().createMediaSession();
        }
    }

    /**
     * The anonymous Connection captures the request, and each callback re-reads "lineName" from
     * that captured request rather than from the connection's current extras.
     */
    private Connection createConnection(ConnectionRequest request) {
        final Connection connection = new Connection() {

            // Updated on every state change; onDisconnectCall uses it to make a held connection
            // active before it is disconnected.
            int currentState = Connection.STATE_INITIALIZING;

            @Override
            public void onStateChanged(int state) {

                ClientSingleton.toLog(TAG, "Connection onStateChanged state=" +
                        state
                );
                currentState = state;
                super.onStateChanged(state);
            }

            @Override
            public void onExtrasChanged(Bundle extras) {
                ClientSingleton.toLog(TAG, "Connection onExtrasChanged");
                printRequest(request);
                super.onExtrasChanged(extras);
            }

            @Override
            public void onCallEvent(String event, Bundle extras) {
                ClientSingleton.toLog(TAG, "Connection onCallEvent");
                printRequest(request);
                super.onCallEvent(event, extras);
            }

            @Override
            public void onPlayDtmfTone(char c) {
                ClientSingleton.toLog(TAG, "Connection onPlayDtmfTone " + c);
                super.onPlayDtmfTone(c);

                try {
                    // Errors from sending the digit are logged, so the tone callback always
                    // completes.
                    ClientSingleton.getClassSingleton().getClientConnector().sendDigit(c);
                } catch (Exception e) {
                    ClientSingleton.toLog(TAG, "Connection onPlayDtmfTone sendDigit failed " + e);
                }
            }

            @Override
            public void onUnhold() {
                ClientSingleton.toLog(TAG, "Connection onHold");
                super.onUnhold();
                super.getExtras();
                // The line is resolved as in the other callbacks; only when one is found is it
                // made active in the client and in telecom.
                int lineHash = request.getExtras().getInt("lineName");
                LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(lineHash);
                if (lineInfo == null){
                    lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                }
                if (lineInfo != null) {
                    ClientSingleton.getClassSingleton().setActiveLine(lineInfo);
                    super.setActive();
                }
            }

            @Override
            public void onHold() {
                ClientSingleton.toLog(TAG, "Connection onHold");
                super.onHold();
                int lineHash = request.getExtras().getInt("lineName");
                LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(lineHash);
                if (lineInfo == null) {
                    lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                }
                if (lineInfo != null) {
                    // Besides holding this line, when more than one line is working the other line
                    // becomes active. Its connection is found in the map by that line's hash and
                    // set active as well. For example, with two lines, holding A makes B active in
                    // both places.
                    ClientSingleton.getClassSingleton().setHoldCall(lineInfo);

                    if (ClientSingleton.getClassSingleton().getWorkingLines() > 1) {
                        LineInfo anotherLineInfo = ClientSingleton.getClassSingleton().getAnotherLine(lineInfo);
                        if (anotherLineInfo != null) {
                            ClientSingleton.getClassSingleton().setActiveLine(anotherLineInfo);
                            Connection anotherConnection = mConnections.get(anotherLineInfo.hashCode());

                            if (anotherConnection != null) {
                                anotherConnection.setActive();
                            }
                        }
                    }
                    // The connection moves to holding only when a line was resolved; otherwise its
                    // telecom state stays as it was.
                    super.setOnHold();
                }
            }


            @Override
            public void onDisconnect() {
                super.onDisconnect();
                ClientSingleton.toLog(TAG, "Connection onDisconnect");
                onDisconnectCall(DisconnectCause.CANCELED);
            }

            @Override
            public void onAbort() {
                super.onAbort();
                ClientSingleton.toLog(TAG, "Connection onAbort");
                onDisconnectCall(DisconnectCause.CANCELED);
            }

            @Override
            public void onAnswer() {
                super.onAnswer();
                int lineHash = request.getExtras().getInt("lineName");
                LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(lineHash);
                ClientSingleton.toLog(TAG, "Connection onAnswer getLineInfo(lineHash) " + lineInfo);
                if (lineInfo == null){
                    lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                }
                // When a line is found, the answer goes to the client connector and the connection
                // becomes active. With no line at all, the call is disconnected as canceled, so
                // telecom never shows a connection that nothing answers.
                if (lineInfo != null) {
                    ClientSingleton.getClassSingleton().getClientConnector().answerCall(lineInfo, false);
                    super.setActive();
                } else {
                    onDisconnectCall(DisconnectCause.CANCELED);
                }
            }

            @Override
            public void onReject() {
                super.onReject();
                ClientSingleton.toLog(TAG, "Connection onReject");
                onDisconnectCall(DisconnectCause.REJECTED);
            }

            @Override
            public void onReject(String s) {
                super.onReject();
                ClientSingleton.toLog(TAG, "Connection onReject message=" + s);
                onDisconnectCall(DisconnectCause.REJECTED);
            }

            // Shared by disconnect, abort and both reject callbacks, with only the cause
            // differing. The map entry is removed first, so the empty check sees the call as gone
            // even while the delayed drop below is still pending.
            private void onDisconnectCall(int disconnectCause) {
                int lineHash = request.getExtras().getInt("lineName");
                mConnections.remove(lineHash);
                LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(lineHash);
                ClientSingleton.toLog(TAG, "Connection onDisconnectCall() " +
                        "getLineInfo(lineHash)=" + lineInfo);
                if (lineInfo == null){
                    lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                }
                if (lineInfo != null) {
                    // A line in state 4 is made active first and dropped 500 ms later on a timer
                    // thread. A line in any other state is dropped at once.
                    if (lineInfo.getState() == 4) {
                        ClientSingleton.getClassSingleton().setActiveLine(lineInfo);

                        final LineInfo li = lineInfo;
                        final Timer timer4 = new Timer();

                        // drop the call shortly after making it the active line
                        timer4.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                ClientSingleton.getClassSingleton().dropCall(li);
                                // cancel() stops this task, purge() clears cancelled tasks from
                                // this timer's queue, and timer4.cancel() ends the timer thread.
                                cancel();
                                timer4.purge();
                                timer4.cancel();
                            }
                        }, 500);
                    } else {
                        ClientSingleton.getClassSingleton().dropCall(lineInfo);
                    }

                    // A connection last reported as holding is set active before the disconnect
                    // below.
                    if (currentState == STATE_HOLDING) {
                        super.setActive();
                    }
                }

                // Reached even when no line was found, so telecom always receives the disconnect
                // and the connection is destroyed.
                super.setDisconnected(new DisconnectCause(disconnectCause));
                super.destroy();
            }
        };

        // The extras are copied onto the connection, so it carries the same "lineName" value as
        // the request.
        connection.setExtras(request.getExtras());

        return connection;
    }

    /**
     * Logs every key and value in the request extras.
     */
    private void printRequest(ConnectionRequest request) {
        ClientSingleton.toLog(TAG, "printRequest");
        Bundle bundle = request.getExtras();
        Set<String> set = bundle.keySet();
        for (String key : set) {
            ClientSingleton.toLog(TAG, "key =" + key + " " + bundle.get(key));
        }
    }

    /**
     * Looks up the connection by the line's hash and removes it in one step. If nothing is stored
     * under that hash, as for outgoing or already-closed calls, the call has no effect.
     */
    public synchronized static void closeCallScreen(LineInfo lineInfo) {
        Connection connection = mConnections.remove(lineInfo.hashCode());
        if (connection != null) {
            connection.setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
            connection.destroy();
        }
    }

    /**
     * Counts only incoming connections still in the map, because outgoing ones are never stored
     * there.
     */
    public static boolean isTelephonyConnectionIsEmpty() {
        HashMap<Integer, Connection> mConnections = MyConnectionService.mConnections;
        ClientSingleton.toLog("MyConnectionService", "onCreateIncomingConnection" +
                " mConnections=" +  mConnections.size()
        );
        return mConnections.isEmpty();
    }

}
