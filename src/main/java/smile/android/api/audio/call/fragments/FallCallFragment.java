package smile.android.api.audio.call.fragments;

import android.view.View;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/**
 * The buttons of the failed-call screen: call the party back (after the outgoing-call
 * permission), or close the screen. After onDisconnect the buttons do nothing.
 */
public class FallCallFragment {

    private PermissionRequestActivity activity;
    private String partyNumber;

    public FallCallFragment(PermissionRequestActivity activity) {
        this.activity = activity;
    }

    public View create(PermissionRequestActivity activity, String partyNumber) {
        this.partyNumber = partyNumber;
        LinearLayout buttons = new LinearLayout(activity);
        MyImageView ivCallBack = new MyImageView(activity);
        ivCallBack.setId(R.id.ibCall);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivCallBack, R.raw.profile_audio_call);
        ivCallBack.setOnClickListener(v -> {
            if (this.activity != null) {
                this.activity.showOutgoingCallPermission(this::callBack);
            }
        });
        MyImageView ivClose = new MyImageView(activity);
        ivClose.setId(R.id.ivBackArrow);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivClose, R.raw.ic_second_hangup);
        ivClose.setOnClickListener(v -> {
            if (this.activity != null) {
                this.activity.finish();
            }
        });
        int size = activity.getResources().getDimensionPixelSize(R.dimen.call_small_avatar_size);
        buttons.addView(ivCallBack, new LinearLayout.LayoutParams(size, size, 1));
        buttons.addView(ivClose, new LinearLayout.LayoutParams(size, size, 1));
        return buttons;
    }

    /** Calls the number of the failed call again, as a call from the call history does, and closes the screen. */
    private void callBack() {
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        if (activity == null || connector == null || partyNumber == null || partyNumber.isEmpty()) {
            return;
        }
        Map<String, Object> party = new HashMap<>();
        party.put("number", partyNumber);
        Map<String, Object> calls = new HashMap<>();
        calls.put("id", "calls");
        calls.put("status", -3);
        SessionInfo session = new SessionInfo(calls);
        session.setParties(Collections.singletonList(new ContactInfo(party)));
        connector.makeCall(session, false);
        activity.finish();
    }

    public void onDisconnect() {
        activity = null;
    }
}
