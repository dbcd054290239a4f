/*
 * Holds one row of a contact's call history: two text views appended to the row's layout. bind
 * fills the first with the call's time and the second with the party's number and the call's
 * length.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;

import smile.cti.client.MessageInfo;

/** A call of the contact's history: when it was and its number and length (mm:ss). */
public class CallHistoryHolder extends RecyclerView.ViewHolder {
	private final TextView tvTime;
	private final TextView tvDetails;

	/**
	 * The row view must be a ViewGroup, or the casts below throw.
	 */
	public CallHistoryHolder(View view) {
		super(view);
		tvTime = new TextView(view.getContext());
		tvDetails = new TextView(view.getContext());
		((ViewGroup) view).addView(tvTime);
		((ViewGroup) view).addView(tvDetails);
	}

	public void bind(MessageInfo messageInfo) {
		tvTime.setText(new SimpleDateFormat("HH:mm dd/MM/yy").format(new Date(messageInfo.getTime())));
		// The duration is split by 60 into whole minutes and the remainder. For example, 125 gives
		// 02:05, and 6000 gives 100:00, because %02d only pads and never cuts.
		int duration = messageInfo.getCallDuration();
		tvDetails.setText(messageInfo.getCallPartyNumber() + "  "
				+ String.format("%02d:%02d", duration / 60, duration % 60));
	}
}
