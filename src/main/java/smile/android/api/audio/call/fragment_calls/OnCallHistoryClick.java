package smile.android.api.audio.call.fragment_calls;

import androidx.recyclerview.widget.RecyclerView;

import smile.cti.client.SessionInfo;

/**
 * What the call-history list of the numpad picker hands to its screen: a picked session or a
 * typed number.
 */
public interface OnCallHistoryClick {
    void onAudioCallClick(SessionInfo sessionInfo);
    void onAudioCallClick(String number);
    RecyclerView getRecyclerView();
}
