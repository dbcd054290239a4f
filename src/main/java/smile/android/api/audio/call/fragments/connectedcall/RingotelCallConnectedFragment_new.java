package smile.android.api.audio.call.fragments.connectedcall;

import android.content.Context;

/** The connected-call buttons of the call screen (CallController and its ActiveLineHandler). */
public class RingotelCallConnectedFragment_new extends CallConnectedBaseFragment {

    public RingotelCallConnectedFragment_new(Context context) {
        super(context);
    }
}
