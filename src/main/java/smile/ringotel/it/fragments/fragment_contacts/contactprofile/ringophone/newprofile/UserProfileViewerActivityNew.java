/*
 * Shows one contact's profile as a vertical list that is rebuilt from scratch. onCreate takes the
 * contact from the singleton's object parcel, builds an empty layout and fills it with show. It
 * then registers a receiver that calls show again on each contact-state broadcast. show clears the
 * layout and adds back the icon and one text line per non-empty field, so every redraw reads the
 * contact's current values. The receiver is removed in onDestroy.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;

/**
 * The profile of a team member (a user of the server), handed over as the object parcel: name,
 * presence icon, extension, status text, then the user's details and the user's own custom
 * details as "label: value" lines. A change of the contact's presence redraws it.
 */
public class UserProfileViewerActivityNew extends AppCompatActivity {
	private ContactInfo contactInfo;
	private LinearLayout layout;

	/**
	 * Reads nothing from the intent, so a state broadcast about any contact redraws this one.
	 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The parcel must hold a ContactInfo, or the cast throws.
		contactInfo = (ContactInfo) ClientSingleton.getClassSingleton().getObjectParsel();
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);
		show();
		// From API 33 the receiver is registered as not exported. Below that, only senders holding
		// the app's own broadcast permission can reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(stateReceiver, new IntentFilter(IntentConstants.CONTACT_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(stateReceiver, new IntentFilter(IntentConstants.CONTACT_STATE_CHANGED), getPackageName() + ".permission.OWN_BROADCAST", null);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(stateReceiver);
		super.onDestroy();
	}

	private void show() {
		// Without this clear, each broadcast would append a second copy of the whole profile.
		layout.removeAllViews();
		setTitle(contactInfo.toString());
		ImageView ivState = new ImageView(this);
		int state = MobileApplication.getImageCache().getResourceStateRID(contactInfo);
		// -1 means no presence icon. The image view is still added, empty.
		if (state != -1) MobileApplication.setSvgToView(ivState, state);
		layout.addView(ivState);
		line(contactInfo.toString());
		line(contactInfo.getNumber());
		line(contactInfo.getDescription());
		for (ContactInfo.Detail detail : contactInfo.getUserDetails()) line(detail.getLabel() + ": " + detail.getValue());
		for (ContactInfo.Detail detail : contactInfo.getCustomDetails()) line(detail.getLabel() + ": " + detail.getValue());
	}

	private void line(String text) {
		// A null or empty field adds no row at all.
		if (text == null || text.isEmpty()) return;
		TextView view = new TextView(this);
		view.setText(text);
		layout.addView(view);
	}
}
