package smile.android.api.audio.call.fragments;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.AudioCaller;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.LineInfo;

/**
 * The failed-call screen's part: the reason the line failed, and buttons to call the party back
 * (after the outgoing-call permission) or close the screen. After onDisconnect the buttons do
 * nothing.
 */
public class FallCallFragment {

    private PermissionRequestActivity activity;
    private String partyNumber;

    public FallCallFragment(PermissionRequestActivity activity) {
        this.activity = activity;
    }

    public View create(PermissionRequestActivity activity, String partyNumber) {
        this.partyNumber = partyNumber;
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        // the reason: the string named as the failed line's description (UserBusy, CallRejected...)
        LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(activity.getIntent().getIntExtra("lineName", -1));
        int reason = lineInfo == null ? 0 : ClientSingleton.getClassSingleton().getStringResourceId(lineInfo.getDescription());
        if (reason != 0) {
            TextView tvReason = new TextView(activity);
            tvReason.setId(R.id.tvCallType);
            tvReason.setText(reason);
            view.addView(tvReason);
        }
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
        buttons.addView(labelled(ivCallBack, "Call back", size));
        buttons.addView(labelled(ivClose, activity.getString(R.string.close), size));
        view.addView(buttons);
        return view;
    }

    /** The button with its word under it, as the call screen's buttons have. */
    private static View labelled(View button, CharSequence word, int size) {
        LinearLayout item = new LinearLayout(button.getContext());
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.addView(button, new LinearLayout.LayoutParams(size, size));
        TextView label = new TextView(button.getContext());
        label.setText(word);
        item.addView(label);
        return item;
    }

    /** Calls the number of the failed call again, as the Dial tab does, and closes the screen. */
    private void callBack() {
        if (activity == null || partyNumber == null || partyNumber.isEmpty()) {
            return;
        }
        AudioCaller.makeAudioCallWithAllTrunks(activity, partyNumber);
        activity.finish();
    }

    public void onDisconnect() {
        activity = null;
    }
}
