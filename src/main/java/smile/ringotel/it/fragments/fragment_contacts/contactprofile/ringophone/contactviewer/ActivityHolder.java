/*
 * Holds one row of a contact's activity list: two text views added to the row's own layout, which
 * bind fills with the activity's start time and its type.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;

import smile.cti.client.Activity;

/** An activity of the contact (its type) with the time it started. */
public class ActivityHolder extends RecyclerView.ViewHolder {
	private final TextView tvTime;
	private final TextView tvType;

	/**
	 * The row view must be a ViewGroup, or the casts below throw. The two text views go after any
	 * children it already has, time first.
	 */
	public ActivityHolder(View view) {
		super(view);
		tvTime = new TextView(view.getContext());
		tvType = new TextView(view.getContext());
		((ViewGroup) view).addView(tvTime);
		((ViewGroup) view).addView(tvType);
	}

	public void bind(Activity activity) {
		// The start time is read as epoch milliseconds and formatted in the device's time zone as
		// hour:minute, then day/month/two-digit year.
		tvTime.setText(new SimpleDateFormat("HH:mm dd/MM/yy").format(new Date(activity.getTimestart())));
		tvType.setText(activity.getType());
	}
}
