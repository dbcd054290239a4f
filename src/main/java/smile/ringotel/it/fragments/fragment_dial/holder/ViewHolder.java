package smile.ringotel.it.fragments.fragment_dial.holder;

import android.view.View;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_dial.OnCallHistoryClick;

/** A call history row of the Dial tab: the calls tab's row, whose taps go to the dial pad, with an info button for the party's profile. */
public class ViewHolder extends smile.ringotel.it.fragments.fragment_calls.holder.ViewHolder {

    public ViewHolder(View view, OnCallHistoryClick listener, boolean compactMode) {
        super(view, listener, compactMode);
        MyImageView ivInfo = view.findViewById(R.id.ivInfo);
        MobileApplication.setSvgToView(ivInfo, ClientSingleton.getClassSingleton().getRawResourceId("menu_info"));
        ivInfo.setVisibility(View.VISIBLE);
        ivInfo.setOnClickListener(v -> listener.onInfoClick(getItem()));
    }
}
