/*
 * Derives the texts, icons, color ids and labels that a session row shows from a SessionInfo,
 * reading resources and global state through ClientSingleton. All methods are static and keep no
 * state. Most pick one MessageInfo (the general last message while the session has input text,
 * else the last chat message or the last call) and branch on its type, status and call duration.
 * getLastMessage returns an Object that can be a String, a SpannableString or a Spanned built by
 * Html.fromHtml. getLastMessage and getCallLabel count missed-style entries across the whole
 * message list with the same filter.
 */
package smile.android.api.util.sessionutils;

import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;

import androidx.core.util.Pair;

import java.util.List;

import org.json.JSONException;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class SessionInfoUtils {

	public static boolean isFavorite(SessionInfo sessionInfo) {
		// True when the session's own isFavorite property is set and true, or when it has exactly
		// one party marked favorite; the cast expects the property to hold a Boolean.
		return (sessionInfo.getProperty("isFavorite") != null
				&& (boolean) sessionInfo.getProperty("isFavorite"))
				|| (sessionInfo.getParties().size() == 1
				&& sessionInfo.getParties().get(0).isFavorite());
	}

	public static boolean isNoDisturb(SessionInfo sessionInfo) {
		Boolean isNoDisturb = (Boolean) sessionInfo.getProperty("nodisturb");
		// A missing nodisturb property counts as false; the null check avoids unboxing null.
		return isNoDisturb != null && isNoDisturb;
	}

	/**
	 * Reads the last call live and formats like CachedSessionInfo.getCallDuration: 90 seconds
	 * gives "(" + getDuration(90000) + ")", while zero duration or no last call gives null.
	 */
	public static String getCallDuration(SessionInfo sessionInfo) {
		if(sessionInfo.getLastCall() != null) {
			MessageInfo messageInfo = sessionInfo.getLastCall();
			if(messageInfo.getCallDuration() > 0) {
				return "(" + ClientSingleton.getClassSingleton().getDuration(messageInfo.getCallDuration() * 1000L) + ")";
			}
		}
		return null;
	}

	public static int getNLastMessageStatus(SessionInfo sessionInfo) {
		// -1 stands for the absence of a last chat message.
		return sessionInfo.getLastChatMessage() != null
				? sessionInfo.getLastChatMessage().getStatus()
				: -1;
	}

	public static String getLastMessageTime(boolean useNgn, SessionInfo sessionInfo) {
	    // Non-empty input text makes the general last message's time win over useNgn; each chosen
	    // time passes through the connector's getLocalTime before formatting, and a missing
	    // message gives an empty string.
	    if (!sessionInfo.getInputText().isEmpty() && sessionInfo.getLastMessage() != null) {
			return ClientSingleton.getClassSingleton().getDateTimeString(
					ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(sessionInfo.getLastMessage().getTime()));
		}

		if(useNgn) {
			if (sessionInfo.getLastChatMessage() != null) {
				return ClientSingleton.getClassSingleton().getDateTimeString(
						ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(sessionInfo.getLastChatMessage().getTime()));
			}
		} else {
			if (sessionInfo.getLastCall() != null) {
				return ClientSingleton.getClassSingleton().getDateTimeString(
						ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(sessionInfo.getLastCall().getTime()));
			}
		}
	    return "";
	}

	public static int getIvCallResult(SessionInfo sessionInfo) {
		// -1 means no arrow, so callers must check it before using the result as a resource id.
		return sessionInfo.getLastCall() != null
				? getArrowBitmap(sessionInfo.getLastCall())
				: -1;
	}

	public static int getMessageResult(SessionInfo sessionInfo) {
		return sessionInfo.getLastChatMessage() != null
				? getArrowBitmap(sessionInfo.getLastChatMessage())
				: -1;
	}

	/**
	 * The missed branch is taken for status 12, or type 8 with zero duration; inside it status 6
	 * picks the missed-outgoing arrow for both themes. Otherwise statuses 6, 0, 3 and 4 give the
	 * outgoing arrow and all others the incoming one. Example: type 8, status 6, duration 0
	 * returns arrow_missed_out_call.
	 */
	private static int getArrowBitmap(MessageInfo messageInfo) {
		if (messageInfo == null){
			return -1;
		}

		if (messageInfo.getStatus() == 12 || (messageInfo.getType() == 8 && messageInfo.getCallDuration() == 0)) {
			if (messageInfo.getStatus() == 6) {
				return R.raw.arrow_missed_out_call;
			}
			return !ClientSingleton.IS_DARK_THEME ? R.raw.arrow_missed_call : R.raw.arrow_missed_night;
		} else if ((messageInfo.getStatus() == 6 || messageInfo.getStatus() == 0 || messageInfo.getStatus() == 3 || messageInfo.getStatus() == 4)) {
			return !ClientSingleton.IS_DARK_THEME ? R.raw.arrow_outgoing_call : R.raw.arrow_outgoing_night;
		}
		return !ClientSingleton.IS_DARK_THEME ? R.raw.arrow_incoming_call : R.raw.arrow_incoming_night;
	}

	/**
	 * Branches are tested in order and the first match decides; -1 means no icon is shown before
	 * the name.
	 */
	public static int getIvSessionState(SessionInfo sessionInfo) {
		int imageId = -1;
		// adding icon before name
		if (sessionInfo.isPublic() && sessionInfo.getDialogType() != 3) {     // public group
			imageId = R.raw.ic_channel;                  // group icon
		} else if (sessionInfo.getStatus() == -1) {          // hiding icon for removed sessions
			return imageId;
		} else if (sessionInfo.getStatus() == -3 || sessionInfo.getStatus() == -4 || sessionInfo.getStatus() == -6 ||
				sessionInfo.isChannel()) {

			if (sessionInfo.isChannel()) {
				imageId = R.raw.ic_queue;
			} else if (sessionInfo.getLastMessage() != null) {
				List<String> recepients = sessionInfo.getLastMessage().getRecepients();
				if (recepients != null && recepients.size() > 0) {
					// Only the first recipient decides the channel icon taken from the image
					// cache.
					String username = recepients.get(0).toString();
					imageId = ClientSingleton.getClassSingleton().getImageCache().getChannelBitmapInt(username, false);
				} else if (sessionInfo.getLastMessage().getContent().contains("\"number\"")) {
					imageId = R.raw.ic_chat_white_small;
				} else if (sessionInfo.getLastMessage().getType() == 5) {
					imageId = R.raw.ic_email_white;
				} else if (sessionInfo.getLastMessage().getType() == 8) {
					imageId = R.raw.ic_call_white;
				} else {
					imageId = R.raw.ic_chat_white_small;
				}
			} else {
				// Without a last message, status -6 gets the chat icon and -3 or -4 the call icon.
				if (sessionInfo.getStatus() == -6 || sessionInfo.isChannel()) {
					imageId = R.raw.ic_chat_white_small;
				} else {
					imageId = R.raw.ic_call_white;
				}
			}
		} else if (sessionInfo.getStatus() == 6 ||
				sessionInfo.getStatus() == 4 ||
				(!sessionInfo.getParties().isEmpty() && sessionInfo.getParties().get(0).isAdmin())) {
			return imageId;
		} else if (ClientSingleton.getClassSingleton().ifExternalSession(sessionInfo)) {
			return imageId;
		} else if (sessionInfo.getStatus() == 0 || sessionInfo.getStatus() == 1) {
			if (sessionInfo.getParties().size() == 1) {
				// Sessions with zero or several parties keep -1 here.
				imageId = ClientSingleton.getClassSingleton().getImageCache().getResourceStateRID(
						sessionInfo.getParties().get(0));
			}
		} else if (sessionInfo.getStatus() == 3 || sessionInfo.getStatus() == 2 || sessionInfo.isGroup() || sessionInfo.isPublic()) {
			// No branch in this block assigns imageId, so these sessions return -1.
			if (sessionInfo.getStatus() == 3 || sessionInfo.getStatus() == 2) {
			} else if (sessionInfo.isGroup()){           // do not show any icon at all
			} else if (sessionInfo.isPublic()) {
				if (sessionInfo.getDialogType() == 3) {
				}
			}
		}
		return imageId;
	}

	public static Object getLastMessage(boolean useNgn, SessionInfo sessionInfo) {
		MessageInfo messageInfo;
		// Non-empty input text selects the general last message regardless of useNgn, matching
		// getLastMessageTime.
		if (!sessionInfo.getInputText().isEmpty()) {
			messageInfo = sessionInfo.getLastMessage();
		} else {
			if (useNgn) {
				messageInfo = sessionInfo.getLastChatMessage();
			} else {
				messageInfo = sessionInfo.getLastCall();
			}
		}

		Object last_message = "";

		// Session-state texts take priority over message content in this order: removed group,
		// status 4, waiting for auth, auth request, blocked.
		boolean ifGroupSessionRemoved = ClientSingleton.getClassSingleton().ifGroupSessionRemoved(sessionInfo);
		if (ifGroupSessionRemoved) {
			last_message = ClientSingleton.getApplicationContext().getString(R.string.group_removed);
		} else if (sessionInfo.getStatus() == 4) {
			last_message = ClientSingleton.getApplicationContext().getString(R.string.chat_removed);
		} else if (ClientSingleton.getClassSingleton().ifContactWaitAuth(sessionInfo)) {       // state - waiting for auth
			last_message = ClientSingleton.getClassSingleton().getResources().getString(R.string.requestWaitingForAuth);
		} else if (ClientSingleton.getClassSingleton().ifContactRequested(sessionInfo)) {          // state - waiting for user to auth a request
			last_message = ClientSingleton.getClassSingleton().getResources().getString(R.string.requestAuth);
		} else if(ClientSingleton.getClassSingleton().ifContactBlocked(sessionInfo)) {
			last_message = ClientSingleton.getApplicationContext().getString(R.string.contact_blocked);
		} else if (sessionInfo.getStatus() == -1 && sessionInfo.getPartyState() != -1 && sessionInfo.getStatus() != 3 && sessionInfo.getStatus() != 2 &&
				messageInfo != null && messageInfo.getType() == 4) {
			// Reached only for status -1 sessions whose party state is not -1 and whose chosen
			// message is type 4.
			last_message = ClientSingleton.getApplicationContext().getString(R.string.session_message5);
		} else if (messageInfo != null)  {
			last_message = messageInfo.getContent();
			// Null content becomes empty so the later toString calls have a value.
			if (last_message == null) {
				last_message = "";
			}
			if (messageInfo.getType() == 23) {
				last_message = ClientSingleton.getApplicationContext().getString(R.string.create_join_meeting);
			} else if (messageInfo.getType() != 5 &&
					last_message.toString().startsWith("{") && last_message.toString().endsWith("}")) {
				// JSON holding a text field returns the extracted text at once, skipping the
				// group-sender prefix added at the end.
				if (JsonMessageParser.hasTag(messageInfo.getContent(), "text\":\"")) {
					return JsonMessageParser.getJsonText(messageInfo.getContent());
				}

				try {												// parsing json to string
					// getMessageString yields the display string and a counter; anything from the
					// first '$' on is cut, so "abc$12" becomes "abc".
					Pair<String, Integer> tuple = JsonMessageParser.getMessageString(last_message.toString(), messageInfo.getStatus(), true);
					last_message = tuple.first;
					int counter = tuple.second;
					if (last_message != null && last_message.toString().contains("$")) {
						last_message = last_message.toString().substring(0, last_message.toString().indexOf("$"));
					}
					// Status 12, or status 5 with counter 0, appends how many session messages
					// have status 12 or status 5 with no positive duration, e.g. " (3)".
					if (messageInfo.getStatus() == 12 || (messageInfo.getStatus() == 5 && counter == 0)) {
						List<MessageInfo> list = sessionInfo.getMessages();
						int count = (int) list.stream()
								.filter(m -> m.getStatus() == 12 || (m.getStatus() == 5 && m.getCallDuration() <= 0))
								.count();
						last_message = last_message + " (" + count + ")";
					}
					// Only content without a quoted "number" key is checked for "Unknown" or "0",
					// which become the localized unknown-number text.
					if (!messageInfo.getContent().contains("\"number\"")) {
						if (!"Unknown".equals(last_message) && !"0".equals(last_message)) {
							if (last_message.toString().length() > 5 && !last_message.toString().startsWith("+") && last_message.toString().startsWith("380")) {
								last_message = "" + last_message;
							}
						} else {
							last_message = ClientSingleton.getApplicationContext().getString(R.string.unknown_number);
						}
					}
					// Returning here skips the sender prefix; if parsing throws, the stack trace
					// is printed and whatever last_message holds then falls through to the prefix
					// step below.
					return last_message;
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			} else if (messageInfo.getType() == 10) {
				// Type 10 content keeps only the text before the first '<', so "Name <x>" becomes
				// "Name".
				String contactName = last_message.toString();
				if (contactName.contains("<")) {
					contactName = contactName.substring(0, contactName.indexOf("<")).trim();
				}

				if (messageInfo.getStatus() == 9) {
						last_message = ClientSingleton.getApplicationContext().getString(messageInfo.getStatus() == 1 || messageInfo.getStatus() == 2
								? R.string.chat_contact_phone
								: R.string.chat_contact_phone_)
								+ ": " + contactName;
				} else {
						last_message = ClientSingleton.getApplicationContext().getString(messageInfo.getStatus() == 1 || messageInfo.getStatus() == 2
								? R.string.chat_contact_info
								: R.string.chat_contact_info_) + ": " + contactName;
				}

			} else if (last_message.toString().endsWith(".vcf")) {
				// A .vcf name keeps the text before its last '!', or else the text after its last
				// '-', and underscores become spaces: "12-a_b.vcf" becomes "a b.vcf".
				if (last_message.toString().lastIndexOf("!") != -1) {
					last_message = last_message.toString().substring(0, last_message.toString().lastIndexOf("!")).trim();
				} else if (last_message.toString().lastIndexOf("-") != -1) {
					last_message = last_message.toString().substring(last_message.toString().lastIndexOf("-") + 1).trim();
				}
				last_message = last_message.toString().replace("_", " ");

				String msg_ = ClientSingleton.getApplicationContext().getString(messageInfo.getStatus() == 1 || messageInfo.getStatus() == 2
						? R.string.chat_contact_phone
						: R.string.chat_contact_phone_)
						+ ": ";

				// start and end bound only the appended name, so the underline covers it and not
				// the label.
				int start = msg_.length();
				msg_ += last_message;
				int end = msg_.length();

				SpannableString spanText = new SpannableString(msg_);
				spanText.setSpan(new UnderlineSpan(), start, end, 0);
				last_message = spanText;
			} else if (last_message.toString().equals("contact accepted") || last_message.toString().startsWith("I have added you")) {
				if (messageInfo.getStatus() == 1 || messageInfo.getStatus() == 2) {
					last_message = ClientSingleton.getApplicationContext().getString(R.string.chat_accepted_message_);
				} else {
					last_message = ClientSingleton.getApplicationContext().getString(R.string.chat_accepted_message);
				}
			} else if (messageInfo.getType() == 3 || messageInfo.getType() == 4) {
				if (messageInfo.getType() == 3) { // user added
					last_message = ClientSingleton.getApplicationContext().getString(R.string.chat_user_added) + " " + last_message;
				} else if (messageInfo.getType() == 4) { // user removed
					// Empty type 4 content gives the user-left text; otherwise the removed text is
					// followed by the content.
					last_message = last_message.toString().length() == 0
							? ClientSingleton.getApplicationContext().getString(R.string.chat_user_left) // user left the session
							: ClientSingleton.getApplicationContext().getString(R.string.chat_user_removed) + " " + last_message;
				}
			} else if (messageInfo.getType() == 15) {
				try {
					String text = JsonMessageParser.
							getJSONObject(last_message.toString()).getString("text");

					// The sender is looked up by sender id; a missing contact leaves the plain
					// text.
					ContactInfo ci = ClientSingleton.getClassSingleton().getClientConnector().getContact(messageInfo.getSenderId());

					// Multi-party sessions get the sender name from the common block below.
					if (ci == null || sessionInfo.getParties().size() > 1) {
						last_message = text;
					} else {
					// The string resource named group_message_sender is placed in the font color
					// attribute; both the sender name and the text are HTML-escaped before
					// Html.fromHtml. A JSONException leaves last_message as the raw content.
					String name = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("group_message_sender"));

					String messageNameString =
							"<font color=\"" + name + "\">" + Html.escapeHtml(ci.toString()) + " </font>" +
									"<font color=\"#A5A8B8\">" + Html.escapeHtml(text) + "</font>";
					last_message = Html.fromHtml(messageNameString);
					}
				} catch (JSONException e) {
					// not json ignore it
				}

			} else if (messageInfo.getType() == 5) {
				last_message = messageInfo.toString();
			} else if (messageInfo.getType() == 2 || messageInfo.getType() == 13) {
				// The cast expects type 2 and 13 messages to be FileInfo instances. The checks are
				// not chained, so the video label replaces the voice label, which replaces the
				// image label. For non-video files the last branch strips a "senderId-" prefix
				// from the current value, so "u1-photo.jpg" becomes "photo.jpg".
				FileInfo fi = (FileInfo) messageInfo;
				if (fi.isImage()) {
					last_message = ClientSingleton.getApplicationContext().getString(R.string.last_message_image_1); 	// Image
				} if (fi.isSound() || fi.isAudio()) {
					last_message = ClientSingleton.getApplicationContext().getString(R.string.last_message_image_2);	// Voice message
				} if (fi.isVideo()) {
					last_message = ClientSingleton.getApplicationContext().getString(R.string.last_message_image_3);	// Video
				} else if (messageInfo.getSenderId() != null && last_message.toString().startsWith(messageInfo.getSenderId())) {
					last_message = last_message.toString().replace(messageInfo.getSenderId() + "-", "");
				}
			} else if (messageInfo.getType() == 14) {	// typing notification
				last_message = ClientSingleton.getApplicationContext().getString(R.string.chat_message_typing);
			} else if (last_message.toString().startsWith(ClientSingleton.LOCATION_PREFIX)) {	// location
				last_message = ClientSingleton.getApplicationContext().getString(R.string.my_location_is);
			}

			// Sessions with more than one party and a known sender get the sender name prepended
			// as HTML; String.valueOf flattens any span already present, such as the .vcf
			// underline.
			if (sessionInfo.getParties().size() > 1 && messageInfo.getSenderId() != null) {
				ContactInfo ci = ClientSingleton.getClassSingleton().getClientConnector().getContact(messageInfo.getSenderId());
				if (ci != null) {
					String name = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("group_message_sender"));
					String messageNameString =
							"<font color=\""+ name + "\">" + Html.escapeHtml(ci.toString()) + " </font>" +
									"<font color=\"#A5A8B8\">" + Html.escapeHtml(String.valueOf(last_message)) + "</font>";
					last_message = Html.fromHtml(messageNameString);
				}
			}
		}
		return last_message;
	}

	public static int getLastMessageColor(SessionInfo sessionInfo) {
		// Returns a color resource id, not a color value.
		int color = R.color.item_subject;
		MessageInfo lastCall = sessionInfo.getLastCall();
		if(lastCall != null &&
				(lastCall.getStatus() == 12 || (lastCall.getStatus() == 5 && lastCall.getCallDuration() == 0))) {
			color = R.color.hiddenToolbar;
		}
		return color;
	}

	public static String getContactId(SessionInfo sessionInfo) {
		// Only single-party sessions have a contact id; all others get an empty string.
		if (sessionInfo.getParties().size() == 1) {
			return ClientSingleton.getClassSingleton().getUserID(sessionInfo.getParties().get(0));
		}
		return "";
	}

	public static boolean isMessageReaded(SessionInfo sessionInfo) {
		// A null session or a missing last message gives false; true only for status 4.
		return sessionInfo != null &&
				sessionInfo.getLastMessage() != null &&
				sessionInfo.getLastMessage().getStatus() == 4;
	}

	public static String getCallLabel(SessionInfo sessionInfo) {
		// Shows the missed count, and any exception from the two-argument form yields an empty
		// string.
		try {
			return getCallLabel(sessionInfo, true);
		} catch (Exception ex) {
			return "";
		}
	}

	public static String getCallLabel(SessionInfo sessionInfo, boolean showCount) {
		String call_result = "";
		MessageInfo lastCall = sessionInfo.getLastCall();
		if(lastCall == null) {
			return "";
		}
		int callDuration = lastCall.getCallDuration();
		int status = lastCall.getStatus();
		boolean showMissed = false;
		int cause = lastCall.getCallCauseCode();
		// Zero duration marks the call missed-style and picks the label: status 5 with cause 26
		// gives AnsweredElsewhere, other status 5 or 12 cases give session_message3, and other
		// statuses with a nonzero cause ask JsonMessageParser for a description.
		if (callDuration == 0) {
			if (status == 5 || status == 12) {
				if (status == 5 && cause != 0) {
					if (cause == 26) {
						call_result = ClientSingleton.getApplicationContext().getString(R.string.AnsweredElsewhere);    // Answered Elsewhere
					} else {
						call_result = ClientSingleton.getApplicationContext().getString(R.string.session_message3);
					}
				} else {
					call_result = ClientSingleton.getApplicationContext().getString(R.string.session_message3);
				}
			} else if (cause != 0) {            // any other result code
				call_result = JsonMessageParser.getCauseDescription(cause, status);
			}
			showMissed = true;
		}
		// The count is appended only when no label was chosen above. Example: status 12 with
		// duration 40 gives session_message3 plus " (2)" when two messages match, while duration
		// 0, status 5, cause 0 already has its label and gets no count.
		if (call_result.isEmpty()) {
			if (status == 12) {
				showMissed = true;
				call_result = ClientSingleton.getApplicationContext().getString(R.string.session_message3);
			} else if (status == 5) {
				call_result = ClientSingleton.getApplicationContext().getString(R.string.session_message1);
			} else {
				call_result = ClientSingleton.getApplicationContext().getString(R.string.session_message2);
			}
			if(showCount && showMissed) {
				List<MessageInfo> list = sessionInfo.getMessages();
				// Same missed filter as getLastMessage: status 12, or status 5 without a positive
				// duration.
				int count = (int) list.stream()
						.filter(m -> m.getStatus() == 12 || (m.getStatus() == 5 && m.getCallDuration() <= 0))
						.count();
				call_result += " (" + count + ")";
			}
		}
		return call_result;
	}

	public static String getCallDurationOrCount(SessionInfo sessionInfo) {
		MessageInfo lastCall = sessionInfo.getLastCall();
		if(lastCall == null) {
			return "";
		}
		int callDuration = lastCall.getCallDuration();

		// Unlike getCallDuration, this adds a leading space and returns an empty string rather
		// than null; a negative duration also passes this test.
		if (callDuration != 0) {
			return  " (" + ClientSingleton.getClassSingleton().getDuration(lastCall.getCallDuration() * 1000L) + ")";
		}

		return "";
	}
}
