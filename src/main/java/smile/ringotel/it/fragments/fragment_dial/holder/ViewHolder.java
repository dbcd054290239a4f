package smile.ringotel.it.fragments.fragment_dial.holder;

import android.view.View;

import smile.ringotel.it.fragments.fragment_dial.OnCallHistoryClick;

/** A call history row of the Dial tab: the calls tab's row, whose taps go to the dial pad. */
public class ViewHolder extends smile.ringotel.it.fragments.fragment_calls.holder.ViewHolder {

    public ViewHolder(View view, OnCallHistoryClick listener, boolean compactMode) {
        super(view, listener, compactMode);
    }
}
