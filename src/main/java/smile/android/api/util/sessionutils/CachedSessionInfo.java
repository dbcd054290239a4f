/*
 * Copies the display-relevant details of a SessionInfo into plain fields once, at construction, so
 * they can be read later without going back to the session. The last call, last chat message and
 * last message are each copied only when present; otherwise their fields keep zero, null or the
 * defaults set here. The favorite and do-not-disturb flags come from SessionInfoUtils. After
 * construction only the input text can change.
 */
package smile.android.api.util.sessionutils;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.SessionInfo;

public class CachedSessionInfo {
	private String sessionId;
	private int callDuration;
	private long messageCallTime;
	private long messageChatTime;
	private int lastChatMessageStatus;
	private String lastChatMessageId;
	private String lastCallId;
	private int missedCallsCount;
	private int missedMessagesCount;
	/**
	 * Empty id and status -1 remain when the session has no last message, and getLastMessageId
	 * falls back to this id.
	 */
	private String lastMessageId = "";
	private int lastMessageStatus = -1;
	private boolean isFavorite;
	private int sessionStatus;
	private int partyState;
	private String inputText;
	private boolean isNoDisturb;

	public CachedSessionInfo(SessionInfo sessionInfo) {
		sessionId = sessionInfo.getSessionId();
		sessionStatus = sessionInfo.getStatus();
		if (sessionInfo.getLastCall() != null) {
			// Left at zero when there is no last call, which makes getCallDuration return null.
			callDuration = sessionInfo.getLastCall().getCallDuration();
			messageCallTime = sessionInfo.getLastCall().getTime();
			lastCallId = sessionInfo.getLastCall().getId();
		}
		if(sessionInfo.getLastChatMessage() != null) {
			messageChatTime = sessionInfo.getLastChatMessage().getTime();
			lastChatMessageId = sessionInfo.getLastChatMessage().getId();
			lastChatMessageStatus = sessionInfo.getLastChatMessage().getStatus();
		}
		if(sessionInfo.getLastMessage() != null){
			lastMessageStatus = sessionInfo.getLastMessage().getStatus();
			lastMessageId = sessionInfo.getLastMessage().getId();
		}

		missedCallsCount = sessionInfo.getMissedCallsCount();
		missedMessagesCount = sessionInfo.getNewMessagesCount();
		partyState = sessionInfo.getPartyState();
		isFavorite = SessionInfoUtils.isFavorite(sessionInfo);
		isNoDisturb = SessionInfoUtils.isNoDisturb(sessionInfo);
	}

	public String getInputText() {
		return inputText;
	}

	public void setInputText(String inputText) {
		this.inputText = inputText;

	}

	public String getSessionId() {
		return sessionId;
	}

	public int getSessionStatus() {
		return sessionStatus;
	}

	/**
	 * Seconds are scaled to milliseconds for getDuration, so 75 becomes 75000 and the formatted
	 * text is wrapped in parentheses; zero or negative gives null.
	 */
	public String getCallDuration() {
		return callDuration > 0
				? "(" + ClientSingleton.getClassSingleton().getDuration(callDuration * 1000L) + ")"
				: null;
	}

	public long getMessageCallTime() {
		return messageCallTime;
	}

	public long getMessageChatTime() {
		return messageChatTime;
	}

	public int getMissedCallsCount() {
		return missedCallsCount;
	}

	public int getMissedMessagesCount() {
		return missedMessagesCount;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public int getPartyState() {
		return partyState;
	}

	public boolean isNoDisturb() {
		return isNoDisturb;
	}

	// mode 1 - calls, otherwise chat messages
	public Object getLastMessageId(int mode) {
		String mId;
		if(mode == 1){
			mId = lastCallId != null ? lastCallId : "";
		} else {
			mId = lastChatMessageId != null ? lastChatMessageId : "";
		}
		// A missing or empty call or chat id falls back to lastMessageId, which is itself empty
		// when no last message was copied.
		return mId.isEmpty()
				? lastMessageId
				: mId;
	}

	public int getLastMessageStatus(int callMode) {
		// Mode 1 returns the general last message's status, not the last call's; other modes
		// return the chat status, which stays 0 when there was no chat message.
		return callMode == 1 ? lastMessageStatus : lastChatMessageStatus;
	}
}
