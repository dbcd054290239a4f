/*
 * Builds the DTMF keypad view. create inflates the layout and fills it with one horizontal row per
 * ROWS string and one key per character. A key press appends the digit to the dial field and sends
 * it on a background task through the client connector. clearDialField does nothing before create
 * runs, and each create call replaces the kept dial field with the new view's.
 */
package smile.android.api.audio.call.fragments;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.android.api.R;
import smile.android.api.audio.call.layouts.numpadinterfaces.ICallControllerInterface;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.TimerExecutor;

/**
 * The DTMF keypad of the call screen: each key pressed is sent as a digit on the active call and
 * added to the dial field; hide closes the keypad.
 */
public class ToneKeypadFragment {

    /**
     * Each string is one row, top to bottom, and its characters are the keys, left to right.
     */
    private static final String[] ROWS = {"123", "456", "789", "*0#"};
    private final Context context;
    private TextView tvDialField;

    public ToneKeypadFragment(Context context) {
        this.context = context;
    }

    public View create(ICallControllerInterface callController) {
        View view = LayoutInflater.from(context).inflate(R.layout.call_tone_keypad, null, false);
        tvDialField = view.findViewById(R.id.tvDialField);
        LinearLayout llToneKeys = view.findViewById(R.id.llToneKeys);
        for (String row : ROWS) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (char digit : row.toCharArray()) {
                TextView key = new TextView(context);
                key.setText(String.valueOf(digit));
                key.setTag(digit);
                key.setTextSize(28);
                key.setGravity(Gravity.CENTER);
                key.setPadding(0, 16, 0, 16);
                key.setOnClickListener(v -> pressed(digit));
                // Width 0 with weight 1 splits a row evenly, so each of its three keys takes a
                // third.
                line.addView(key, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            llToneKeys.addView(line);
        }
        view.findViewById(R.id.tvHideKeypad).setOnClickListener(v -> callController.hideNumpad());
        return view;
    }

    private void pressed(char digit) {
        tvDialField.append(String.valueOf(digit));
        // The field updates at once on the UI thread, while sendDigit runs later through
        // TimerExecutor, off the click.
        TimerExecutor.getInstance().start(() -> ClientSingleton.getClassSingleton().getClientConnector().sendDigit(digit));
    }

    public void clearDialField() {
        // Null until create has run.
        if (tvDialField != null) {
            tvDialField.setText("");
        }
    }
}
