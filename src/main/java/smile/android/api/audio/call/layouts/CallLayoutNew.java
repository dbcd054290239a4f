/*
 * Hosts the in-call screen: it inflates a call layout, puts a CallController view into its content
 * area and forwards call, audio and mute events to it, and on a video call swaps that view for a
 * video pane driven by VideoCallScreen. Camera events travel as integer codes through the static
 * sendMessage to a handler on a background thread that initVideo creates and quitHandler ends, and
 * that handler keeps the last code it handled so the next code can depend on it.
 * changePushLineInfo instead reaches a main-thread handler that refreshes the controller from the
 * client's active line. View swaps are posted to the UI thread, and the instance registers itself
 * as an audio listener while a line is shown.
 */
package smile.android.api.audio.call.layouts;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.lti.civil.CaptureException;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.layouts.callcontroller.CallController;
import smile.android.api.audio.interfaces.AudioLineListener;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.push.firebase.PushLineInfo;
import smile.android.api.util.function.Consumer;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.video.AVCaptureSystem;
import smile.android.api.video.videoscreen.VideoCallScreen;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;

public class CallLayoutNew implements AudioLineListener {
    /**
     * Codes carried in Message.arg1: SET_LINE_INFO goes to the main-thread handler, while
     * SET_TITLES, the CAMERA_* codes and VIDEO_STATE_INITIATED go to the background handler, whose
     * switch is keyed on them.
     */
    public final static int SET_LINE_INFO = 10;
    public final static int SET_TITLES = 11;
    /**
     * Shared by all instances, created by initVideo only when null and cleared by quitHandler, so
     * sendMessage drops codes sent before video starts or after it ends; as an inner-class handler
     * it acts on the instance that created it.
     */
    private static VideoPlayerHandler mServiceHandler;
    /**
     * This is static and is replaced, on the UI thread, by each new instance with one bound to it.
     */
    private static PushLineInfoHandler pushLineInfoHandler;
    public final static int ADD_CONTACT_TO_CALL = 10198;
    private IActiveLineInterface activeLineBase = null;
    protected WindowManager.LayoutParams params;
    private LineInfo currentLineInfo;
    private final String TAG = "CallActivity_smile";
    private boolean isConnected = false;

    public final static int ACTION_MAKE_CALL = 1001;
    public final static int ACTION_JOIN_CALL = 1002;
    public final static int ACTION_JOIN_GR_CALL = 1003;
    public final static int ACTION_MAKE_EXTERNAL = 1004;
    public final static int ACTION_TRANSFER_CALL = 1005;
    private VideoCallScreen videoCallScreen;
    private final int VIDEO_STATE_INITIATED = 0;
    public final static int CAMERA_STATE_STOP_ON_ROTATE = 1;
    public final static int CAMERA_STATE_STOPPED = 2;
    public final static int CAMERA_STATE_KEY_STOP = 3;
    public final static int CAMERA_STATE_KEY_START = 4;
    public final static int CAMERA_STATE_HIDE = 5;
    public final static int CAMERA_STATE_STARTED = 6;
    public final static int CAMERA_SWITCH = 8;
    public final static int CAMERA_STATE_ON_RESIZE = 9;
    /**
     * Code of the last message the background handler handled, or -1 right after initVideo creates
     * a new handler; the CAMERA_STATE_STOPPED and VIDEO_STATE_INITIATED cases branch on it.
     */
    private int currentCameraState = -1;
    private final View mView;

    /**
     * Forwards to the controller view; the other setters written this way do nothing when there is
     * no controller.
     */
    public void setCallAudioRoute(int deviceType) {
        if (activeLineBase != null)
            activeLineBase.setCallAudioRoute(deviceType);


    }

    public void setCallAudioImage() {
            if (activeLineBase != null)
                activeLineBase.setCallAudioImage();
    }

    public void onCall(LineInfo lineInfo) {
        if (activeLineBase != null)
            activeLineBase.onCall(lineInfo);
    }

    private final PermissionRequestActivity permissionRequestActivity;

    public void setCurrentCommunicatedDeviceImage(int resId) {
        if (activeLineBase != null)
            activeLineBase.setCurrentCommunicatedDeviceImage(resId);
    }
    public void setCurrentCommunicatedDeviceLabel(String label ) {
        if (activeLineBase != null)
            activeLineBase.setCurrentCommunicatedDeviceLabel(label);
    }

    /**
     * Changes the connector's capture mode only when it differs from the requested one; for
     * example, setCapturing(true) while already capturing only logs.
     */
    private void setCapturing(boolean capturing) {
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        ClientSingleton.toLog(TAG,  " setCapturing mode = " + capturing + " clientConnector.isCapturing()="+clientConnector.isCapturing());
        if ((!capturing && clientConnector.isCapturing()) || (capturing && !clientConnector.isCapturing())) {
            clientConnector.setCapturing(capturing);
        }
    }

    public void setMainScreenTimerViewAction(Consumer<String> func) {
        if (activeLineBase != null)
            activeLineBase.setMainScreenTimerViewAction(func);
    }

    /**
     * The current activity must be a PermissionRequestActivity, or the cast below throws
     * ClassCastException; content_body, looked up here, is the area every later view swap uses.
     */
    public CallLayoutNew() {
        // This is posted to the UI thread, so a changePushLineInfo call made before it runs is
        // dropped or reaches the previous instance.
        TimerExecutor.getInstance().runOnUiThread(() -> {
            pushLineInfoHandler = new PushLineInfoHandler();
        });
        permissionRequestActivity = (PermissionRequestActivity)ClientSingleton.getClassSingleton().getActivity();
        LayoutInflater mInflater = (LayoutInflater) ClientSingleton.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; getActiveLineView hands this view out.
        mView = mInflater.inflate(R.layout.call_phone_layout, null, false);
        long startCallTime = System.currentTimeMillis();
        activeLineBase = new CallController();
        content_body = (LinearLayout) mView.findViewById(R.id.content_body);
        content_body.setBackground(ContextCompat.getDrawable(ClientSingleton.getApplicationContext(), ClientSingleton.getClassSingleton()
                .getDrawableResourceId("call_screen_background")));
    }

    public View getActiveLineView() {
        return mView;
    }

    /**
     * Adds the controller view only when the content area has no child, since adding a view that
     * already has a parent throws IllegalStateException; then records the line, refreshes the
     * controller with it and registers as an audio listener.
     */
    public void showActiveLine(LineInfo line) throws Exception {
        int childCount = content_body.getChildCount();
        if (childCount == 0) {
            content_body.addView(activeLineBase);
        }
        currentLineInfo = line;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "showBigActiveLine=" + currentLineInfo);
        activeLineBase.onCall(line);
        ClientSingleton.getClassSingleton().addAudioListener(this);
    }

    public void setCallInfo(int callState) {
        if (activeLineBase != null)
            activeLineBase.setCallInfo(callState);
    }

    /**
     * Marks the call connected and refreshes the controller with the new line; an exception from
     * onCall is printed and does not reach the caller.
     */
    public synchronized void gotConnected(LineInfo lineInfo) {
        isConnected = true;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "gotConnected bigActiveline.connect( lineInfo)  lineInfo="+ currentLineInfo.toString());
        try {
            activeLineBase.onCall(lineInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void stopPlayRing() {
        if (activeLineBase != null)
            activeLineBase.stopPlayRing();
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * True from initVideo until removeVieo clears the video screen.
     */
    public boolean isVideoScreenAvailable() {
        return videoCallScreen != null;

    }

    /**
     * Posts the code in arg1 to the background video handler; with no handler the code is only
     * logged and dropped.
     */
    public static void sendMessage(int messageNum) {
        ClientSingleton.toLog("CallLayoutNew", "sendMessage id=" + messageNum + " mServiceHandler=" + mServiceHandler);
        if (mServiceHandler == null)
            return;
        Message message = mServiceHandler.obtainMessage();
        message.arg1 = messageNum;
        mServiceHandler.sendMessage(message);
    }
    /**
     * Asks the main-thread handler to refresh the controller; nothing is sent until the
     * constructor's posted task has created that handler.
     */
    public static void changePushLineInfo() {
        ClientSingleton.toLog("CallLayoutNew", "SET_LINE_INFO changePushLineInfo");
        if (pushLineInfoHandler != null) {
            Message message = pushLineInfoHandler.obtainMessage();
            message.arg1 = SET_LINE_INFO;
            pushLineInfoHandler.sendMessage(message);
        }
    }
    /**
     * Stops capture through the background handler, which also records
     * CAMERA_STATE_STOP_ON_ROTATE, so a following CAMERA_STATE_STOPPED rebuilds the video pane
     * with initVideo(true); the content area is emptied and the listener removed.
     */
    public void screenOrientationChanged() {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "screenOrientationChanged");
        sendMessage(CAMERA_STATE_STOP_ON_ROTATE);
        if (videoCallScreen != null)
            videoCallScreen.closeViewers();
        AVCaptureSystem.getCaptureStream().reInitCamera();
        content_body.removeAllViews();
        ClientSingleton.getClassSingleton().removeAudioListener(this);
    }

    public void gotDisconnectedVideo(LineInfo lineInfo) {
        ClientSingleton.toLog(this.toString(), "gotDisconnectedVideo currentLineInfo "+ currentLineInfo+ " videoCallScreen="+videoCallScreen);
        // A null or push line only tells the controller to disconnect; the video views are left
        // alone. The views are changed on the UI thread, as the line events come on others.
        if (lineInfo==null || lineInfo instanceof PushLineInfo) {
            TimerExecutor.getInstance().runOnUiThread(activeLineBase::gotDisconnect);
        }  else {
            if (videoCallScreen != null) {
                TimerExecutor.getInstance().runOnUiThread(() -> {
                    removeVieo();
                    AVCaptureSystem.getCaptureStream().closeCamera();
                    activeLineBase.onCall(lineInfo);
                    // Cleared only after removeVieo, which uses this line's hash code to
                    // unregister the video layout.
                    currentLineInfo = null;
                });
            } else {
                TimerExecutor.getInstance().runOnUiThread(() -> {
                    activeLineBase.onCall(lineInfo);
                    currentLineInfo = null;
                });
            }
        }
        // Runs at once on the calling thread, before the posted UI work: the background handler
        // ends, later camera codes are dropped, and the activity is asked for portrait.
        quitHandler();
        ClientSingleton.getClassSingleton().removeAudioListener(this);
    }

    /**
     * Runs on the background thread from initVideo and handles the codes sent by sendMessage;
     * after any code, handled or not, currentCameraState is set to it.
     */
    private final class VideoPlayerHandler extends Handler {
        public VideoPlayerHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case SET_TITLES:
                    if (activeLineBase != null) {
                        activeLineBase.setTitles();
                    }
                    break;
                case CAMERA_STATE_STARTED:
                    setCapturing(true);
                    break;
                case CAMERA_STATE_HIDE:
                    if (videoCallScreen != null) {
                        videoCallScreen.hideCameraLayout();
                    }
                    break;
                case CAMERA_STATE_STOP_ON_ROTATE:
                    setCapturing(false);
                    break;
                case CAMERA_STATE_ON_RESIZE:
                    setCapturing(true);
                    break;
                // Stops capture, then posts the return to the plain call view through content_body
                // so the view changes run on the UI thread.
                case CAMERA_STATE_KEY_STOP:
                    setCapturing(false);
                    content_body.post(() -> removeVideoScreen());
                    break;
                case CAMERA_STATE_KEY_START:
                    setCapturing(true);
                    break;
                // Stops the capture stream only while a video screen exists; the recorded state
                // CAMERA_SWITCH then lets a following CAMERA_STATE_STOPPED start it again.
                case CAMERA_SWITCH:
                    if (videoCallScreen != null) {
                        try {
                            AVCaptureSystem.getCaptureStream().stop();
                        } catch (CaptureException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // After CAMERA_STATE_STOP_ON_ROTATE (1) the pane is rebuilt without forcing
                // landscape; after CAMERA_STATE_ON_RESIZE (9) nothing happens.
                case CAMERA_STATE_STOPPED:
                    if (currentCameraState == CAMERA_STATE_STOP_ON_ROTATE) {
                        initVideo(true);
                    } else if (currentCameraState != CAMERA_STATE_ON_RESIZE){
                        // restart capture only after a camera switch or on first start
                        if (currentCameraState == CAMERA_SWITCH || currentCameraState == -1) {

                            try {
                                AVCaptureSystem.getCaptureStream().start();
                            } catch (CaptureException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                // With a fresh handler (state -1) the view timer starts; after a rotation rebuild
                // the state is CAMERA_STATE_STOPPED (2), because this message is queued during
                // that case, so only the buttons are hidden.
                case VIDEO_STATE_INITIATED:
                    if (currentCameraState == -1) {
                        videoCallScreen.initViewTimer();
                    }
                    else {
                        videoCallScreen.hideButtons();
                    }
                    break;
            }
            // Recorded after the switch so each case above compares with the previous code.
            currentCameraState = msg.arg1;
        }
    }

    /**
     * Closes the video screen, unregisters its layout under currentLineInfo's hash code and shows
     * the system bars again, so currentLineInfo must be non-null while a video screen exists; the
     * content area is emptied even with no video screen.
     */
    private void removeVieo() {
        if (videoCallScreen != null) {
            videoCallScreen.closeLayout(false);
            videoCallScreen = null;
            ClientSingleton.getClassSingleton().removeVideoCallLayout(currentLineInfo.hashCode());
            showSystemUI();
        }
        content_body.removeAllViews();
    }

    /**
     * Leaves video for the plain call view: ends the background handler, removes the pane, puts
     * the controller back and refreshes it with currentLineInfo.
     */
    private void removeVideoScreen() {
        quitHandler();
        removeVieo();
        content_body.addView(activeLineBase);
        activeLineBase.onCall(currentLineInfo);
        // With speakerphone on, the route is set to code 2 if a Bluetooth device is connected,
        // else 4 if a headset is, else 1.
        if (ClientSingleton.getClassSingleton().isSpeakerphoneOn()) {
            ClientSingleton.getClassSingleton().setAudioRoute( ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()? 2 :
                    (ClientSingleton.getClassSingleton().isHeadsetConnected()? 4 : 1) );
        }
    }

    private LinearLayout content_body;
    /**
     * Holds the pane inflated by initVideo; makeVideoCall reads the on-hold strip from it right
     * after.
     */
    private View videopane_call;

    public void resetOnTouchListener() {
        if (videoCallScreen != null)
            videoCallScreen.resetOntouchListener();
    }

    /**
     * Quitting the looper ends the background thread, and nulling the static lets the next
     * initVideo start a new one; the activity is then asked for portrait unless it already
     * requests it.
     */
    private void  quitHandler() {
        if (mServiceHandler != null) {
            mServiceHandler.getLooper().quit();
            mServiceHandler = null;
        }
        if (ClientSingleton.getClassSingleton().getActivity() != null && ClientSingleton.getClassSingleton().getActivity().getRequestedOrientation() != Configuration.ORIENTATION_PORTRAIT)
            ClientSingleton.getClassSingleton().getActivity().setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);

    }



    /**
     * isVideoStarted is false for a new video call, which shows the layouts and requests
     * landscape, and true for the rebuild after rotation, which keeps the orientation; the handler
     * thread, and the reset of the state to -1, happen only when no handler exists.
     */
    private void initVideo(boolean isVideoStarted) {
        if (mServiceHandler == null) {
            currentCameraState = -1;
            final HandlerThread handlerThread = new HandlerThread("CallLayoutBackgroundHandler");
            handlerThread.start();
            final Looper mServiceLooper = handlerThread.getLooper();
            mServiceHandler = new VideoPlayerHandler(mServiceLooper);
            ClientSingleton.toLog(TAG, "onCreated mServiceHandler="+ mServiceHandler);
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), "initVideo isVideoStarted="+isVideoStarted);
        isConnected = true;
        LayoutInflater mInflater = (LayoutInflater) ClientSingleton.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        videopane_call = mInflater.inflate(R.layout.videopane_call, null, false);
        videoCallScreen = new VideoCallScreen(videopane_call, currentLineInfo);
        activeLineBase.initSecondLineOnHold(videopane_call.findViewById(R.id.llVideoSecondLineOnHold));
        if (!isVideoStarted) {
            videoCallScreen.setLayoutsVisible();
            if (ClientSingleton.getClassSingleton().getActivity() != null && ClientSingleton.getClassSingleton().getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                ClientSingleton.getClassSingleton().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Posted because this can run on the background handler thread during a rotation rebuild.
        content_body.post(() -> {
            content_body.removeAllViews();
            content_body.addView(videopane_call);
        });
        // Queued behind any message being handled, so its case sees the state that message leaves.
        sendMessage(VIDEO_STATE_INITIATED);
    }

    public LineInfo getFirstLineInfo(){
        return activeLineBase.getFirstLineInfo();
    }

    /**
     * Lines in state 2 skip all video setup and only register the listener.
     */
    public void makeVideoCall(final LineInfo lineInfo) {
        currentLineInfo = lineInfo;
        if (lineInfo.getState() != 2) {
            try {
                LineInfo anotherLine = ClientSingleton.getClassSingleton().getAnotherLine(lineInfo);
                // The pane is built once; a repeat call reuses it and only updates mute and the
                // system bars.
                if (!isVideoScreenAvailable()) {
                    content_body.removeAllViews();
                    ClientSingleton.getClassSingleton().addVideoCallLayout(false);
                    initVideo(false);
                    // The on-hold strip is visible only when another line exists.
                    if (anotherLine != null) {
                        if (videopane_call.findViewById(R.id.llVideoSecondLineOnHold).getVisibility() != View.VISIBLE)
                            videopane_call.findViewById(R.id.llVideoSecondLineOnHold).setVisibility(View.VISIBLE);
                    }
                    else if (videopane_call.findViewById(R.id.llVideoSecondLineOnHold).getVisibility() != View.GONE) {
                        videopane_call.findViewById(R.id.llVideoSecondLineOnHold).setVisibility(View.GONE);
                    }
                }
                videoCallScreen.setMicrophoneMute(ClientSingleton.getClassSingleton().isMicrophoneMute());
                // Immersive full screen is used only when there is a single line.
                if (anotherLine == null) {
                    hideSystemUI();
                }
            } catch (Exception exc){  }
        }
        // Registered even when the setup above threw, since that catch ignores the exception.
        ClientSingleton.getClassSingleton().addAudioListener(this);

    }

    /**
     * Does nothing without an activity; FLAG_LAYOUT_NO_LIMITS lets the window extend past the
     * screen edges, and showSystemUI clears it along with the bar flags.
     */
    private void hideSystemUI() {
        if (ClientSingleton.getClassSingleton().getActivity() == null)
            return;
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        ClientSingleton.getClassSingleton().getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
        ClientSingleton.getClassSingleton().getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void showSystemUI() {
        if (ClientSingleton.getClassSingleton().getActivity() == null)
            return;
        ClientSingleton.getClassSingleton().getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        ClientSingleton.getClassSingleton().getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Runs on the main looper; for SET_LINE_INFO it reads the client's active line at handling
     * time rather than from the message, and calls onCall only when that line's state is 2, so
     * other states leave the controller unchanged.
     */
    class PushLineInfoHandler extends Handler {

        public PushLineInfoHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        @SuppressWarnings("deprecation")
        public void handleMessage(Message msg) {
            ClientSingleton.toLog(getClass().getSimpleName(), "SET_LINE_INFO handleMessage msg.arg1="+ msg.arg1);
            switch (msg.arg1) {
                case SET_LINE_INFO:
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


    @Override
    public void setSpeakerphoneOn(boolean isOn) {
        activeLineBase.setSpeakerphoneOn(isOn);
    }

    @Override
    public void setLineRecordingMode() {
        activeLineBase.setLineRecordingMode();
    }

    /**
     * Updates the video screen's mute display too while video is shown, then the controller.
     */
    @Override
    public void setMicrophoneMute(boolean mute) {
        if (videoCallScreen != null)
            videoCallScreen.setMicrophoneMute(mute);
        activeLineBase.setMicrophoneMute(mute);

    }
}
