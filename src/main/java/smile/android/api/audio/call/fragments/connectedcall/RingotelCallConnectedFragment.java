package smile.android.api.audio.call.fragments.connectedcall;

import android.content.Context;

/** The connected-call buttons of the earlier call screen (ActiveLineBase). */
public class RingotelCallConnectedFragment extends CallConnectedBaseFragment {

    public RingotelCallConnectedFragment(Context context) {
        super(context);
    }
}
