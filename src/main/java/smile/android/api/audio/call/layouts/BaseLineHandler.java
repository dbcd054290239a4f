package smile.android.api.audio.call.layouts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.android.api.R;
import smile.android.api.util.function.Consumer;
import smile.cti.client.LineInfo;

/**
 * A view that shows one line: it keeps the line and ticks the time since the call connected into
 * its time label once a second, as mm:ss or hh:mm:ss. While the line transfers (state 15) the label
 * shows the transfer text and the time by turns.
 */
public class BaseLineHandler extends LinearLayout {

    protected final String TAG = getClass().getSimpleName();
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private LineInfo lineInfo;
    private int timeLabelId;
    private long startTime;
    private Consumer<String> mainScreenTimerViewAction;

    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            if (startTime <= 0) {
                return;
            }
            String text = getDuration(System.currentTimeMillis() - startTime);
            TextView label = findViewById(timeLabelId);
            if (lineInfo != null && lineInfo.getState() == 15) {
                String transfer = getContext().getString(R.string.call_transfer_lable);
                if (label != null && !transfer.contentEquals(label.getText())) {
                    text = transfer;
                }
            }
            if (label != null) {
                label.setText(text);
            }
            if (mainScreenTimerViewAction != null) {
                mainScreenTimerViewAction.accept(text);
            }
            timerHandler.postDelayed(this, 1000);
        }
    };

    public BaseLineHandler(Context context) {
        super(context);
    }

    /** The duration rounded to the second: 125,600 ms gives "02:06", an hour and more "01:00:00". */
    public static String getDuration(long millis) {
        long seconds = (millis + 500) / 1000;
        long hours = seconds / 3600;
        String text = String.format(java.util.Locale.ROOT, "%02d:%02d", (seconds / 60) % 60, seconds % 60);
        return hours > 0 ? String.format(java.util.Locale.ROOT, "%02d:", hours) + text : text;
    }

    /** The TextView that shows the time. */
    protected void setTimeLabel(int viewId) {
        timeLabelId = viewId;
    }

    /** Keeps the line; true when there is one. */
    public boolean setLineInfo(LineInfo lineInfo) {
        this.lineInfo = lineInfo;
        return lineInfo != null;
    }

    public LineInfo getLineInfo() {
        return lineInfo;
    }

    /** Also hands each tick's text to the main screen's call bar. */
    public void setMainScreenTimerViewAction(Consumer<String> action) {
        mainScreenTimerViewAction = action;
    }

    /** Starts the time again from the line's connection, ticking from the next second. */
    public void resetTimers() {
        timerHandler.removeCallbacks(timer);
        startTime = lineInfo == null ? 0 : lineInfo.getConnectionStartTimestamp();
        if (startTime > 0) {
            timerHandler.postDelayed(timer, 1000);
        }
    }

    /** Stops the time and empties its label. */
    public void clearTimer() {
        timerHandler.removeCallbacks(timer);
        startTime = 0;
        TextView label = findViewById(timeLabelId);
        if (label != null) {
            label.setText("");
        }
    }
}
