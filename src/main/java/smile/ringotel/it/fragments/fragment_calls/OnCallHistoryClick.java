package smile.ringotel.it.fragments.fragment_calls;

import smile.cti.client.SessionInfo;

/** What a call history row asks of its list: taps on the row, its avatar and a long press, and the search state. */
public interface OnCallHistoryClick {
    void onAvatarClick(SessionInfo sessionInfo);

    void onCallLongClick(SessionInfo sessionInfo);

    void openChatWithSessionInfo(SessionInfo sessionInfo);

    boolean isCompactSearchViewMode();

    String getInputTextFromSearchEditText();
}
