/*
 * Finds every view a profile detail row might have once, when the holder is made, and keeps them
 * in public fields for the adapter to fill.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import smile.R;

/** A row of a profile's detail list (profile_data_item, profile_data_service_item or the divider). */
public class ViewHolder extends RecyclerView.ViewHolder {
	public final View mView;
	public final TextView tvType;
	public final TextView tvValue;
	public final ImageView ivAction;
	public final ImageView ivVideoCall;
	public final ImageView ivSendSmsTo;
	public final ImageView ivDeleteTrunk;
	public final LinearLayout llSendSmsTo;
	public final View llOpenProfile;
	public final View llCopyLink;

	/**
	 * Which views exist depends on the layout inflated; findViewById gives null for any id missing
	 * from it, so users must check each field before using it.
	 */
	public ViewHolder(View view) {
		super(view);
		mView = view;
		tvType = view.findViewById(R.id.tvType);
		tvValue = view.findViewById(R.id.tvValue);
		ivAction = view.findViewById(R.id.ivAction);
		ivVideoCall = view.findViewById(R.id.ivVideoCall);
		ivSendSmsTo = view.findViewById(R.id.ivSendSmsTo);
		ivDeleteTrunk = view.findViewById(R.id.ivDeleteTrunk);
		llSendSmsTo = view.findViewById(R.id.llSendSmsTo);
		llOpenProfile = view.findViewById(R.id.llOpenProfile);
		llCopyLink = view.findViewById(R.id.llCopyLink);
	}
}
