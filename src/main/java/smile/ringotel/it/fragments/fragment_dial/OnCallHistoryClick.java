package smile.ringotel.it.fragments.fragment_dial;

import smile.cti.client.SessionInfo;

/** The Dial tab's call history rows: the calls list's row taps plus the dial pad's own actions. */
public interface OnCallHistoryClick extends smile.ringotel.it.fragments.fragment_calls.OnCallHistoryClick {
    void onHideDialer();

    void onAudioCallClick(SessionInfo sessionInfo);

    void onSendSmsOrMessageClick(SessionInfo sessionInfo);

    void onInfoClick(SessionInfo sessionInfo);

    void onVideoCallClick(SessionInfo sessionInfo);

    void onListLongPressed(SessionInfo sessionInfo);

    void smoothScrollToPosition(int position);

    void checkedHolders();
}
