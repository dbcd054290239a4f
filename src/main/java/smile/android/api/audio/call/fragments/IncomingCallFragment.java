/*
 * Builds one reusable view with answer and decline buttons for a ringing line. The constructor
 * inflates it, sets the icons and wires the clicks; setLineInfo picks the line the buttons act on
 * and returns that same view. Answer stops the ringtone before answering through ClientSingleton,
 * and decline drops the line. Until setLineInfo gets a line, both buttons do nothing.
 */
package smile.android.api.audio.call.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.LineInfo;

/**
 * The buttons of a ringing line (state 2) on the call screen: answer, or decline, which hangs the
 * line up and stops the ringing.
 */
public class IncomingCallFragment {

    /**
     * Inflated once and reused by every setLineInfo call, so it serves one line at a time.
     */
    private final View view;
    private LineInfo lineInfo;

    public IncomingCallFragment() {
        Context context = ClientSingleton.getApplicationContext();
        // No parent is passed, so whoever gets the view from setLineInfo attaches it.
        view = LayoutInflater.from(context).inflate(R.layout.call_incoming_fragment, null, false);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) view.findViewById(R.id.btAnswerCall), R.raw.ic_second_pick_up);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) view.findViewById(R.id.btDeclineCall), R.raw.ic_second_hangup);
        view.findViewById(R.id.llAnswerCall).setOnClickListener(v -> {
            if (lineInfo != null) {
                ClientSingleton.getClassSingleton().stopRingtone();
                ClientSingleton.getClassSingleton().setOnAnswer(lineInfo, false);
            }
        });
        view.findViewById(R.id.llDeclineCall).setOnClickListener(v -> {
            if (lineInfo != null) {
                ClientSingleton.getClassSingleton().dropLine(lineInfo);
            }
        });
    }

    /** The view for that line. */
    public View setLineInfo(LineInfo lineInfo) {
        this.lineInfo = lineInfo;
        return view;
    }
}
