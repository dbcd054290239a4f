/*
 * Feeds a RecyclerView on a contact profile screen with one row per contact detail, choosing a
 * divider, plain data or linked-service layout from each detail's type. onCreateViewHolder
 * inflates the layout that getItemViewType picked, and onBindViewHolder fills it in. Service rows
 * get open and copy-link buttons. Data rows show label and value; for detail type 0, when a
 * listener exists, they also get call, video, SMS or email actions that call back into the hosting
 * Context through CallInterface. A trunk saved for a row's value, read from ClientSettings, is
 * shown under that row with a button that forgets it.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import smile.R;
import smile.android.api.activity.webview.WebviewActivity;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.contactdetails.DetailValue;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.CallInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ViewHolder;

public class ProfileDetailAdapter extends RecyclerView.Adapter<ViewHolder> {
    /**
     * Lowercase prefixes matched against a service row's key to pick its icon; each prefix is also
     * the name of the raw resource used as that icon.
     */
    private final List<String> services = Arrays.asList("zoho", "dynamics", "bitrix24", "azure",
     "google", "microsoft", "office365", "zendesk", "hubspot");
    private ContactInfo contactInfo;
    /**
     * Filled once in the constructor by addAll, so later changes to the caller's list do not reach
     * the adapter.
     */
    private final ArrayList<DetailValue> details = new ArrayList<>();
    private Context context;
    private final ImageCache imageCache;
    private CallInterface mListener;
    private ViewHolder holder;

    private final int TYPE_COUNT = 2;
    /**
     * View type codes returned by getItemViewType and branched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int DIVIDER_LINE = 0;
    private final int DATA_LINE = 1;
    private final int SERVICE_DATA_LINE = 2;

    /**
     * The listener is set only when the Context implements CallInterface; otherwise
     * onBindViewHolder returns before adding any data-row actions.
     */
    public ProfileDetailAdapter(Context context, List<DetailValue> items, ContactInfo contactInfo){
        this.contactInfo = contactInfo;
        this.context = context;
        if (context instanceof CallInterface)
            this.mListener = (CallInterface)context;
        this.details.addAll(items);
        this.imageCache = MobileApplication.getInstance().getImageCache();

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Placeholder only: every branch below replaces it, and each inflates with attachToRoot
        // false so RecyclerView attaches the row itself.
        View contactLayout =  new LinearLayout(context);
        if( viewType == DIVIDER_LINE ){
            contactLayout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.profile_empty_item, parent, false);
        }
        else if (viewType == SERVICE_DATA_LINE)
        {
            contactLayout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.profile_data_service_item, parent, false);
        }
        else
        {
            contactLayout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.profile_data_item, parent, false);
        }
        ViewHolder vh = new ViewHolder(contactLayout);
        return vh;
    }

    /**
     * Any detail type other than the two markers, such as 0 for a callable detail, yields
     * DATA_LINE.
     */
    @Override
    public int getItemViewType(int position) {
        DetailValue  data = (DetailValue )getItem(position);
        // detail type -5 marks a divider row, -10 a linked service profile
        if (data.getDetailType()==-5){
            return DIVIDER_LINE;
        }
        if (data.getDetailType()==-10){
            return SERVICE_DATA_LINE;
        }
        return DATA_LINE;
    }

    /**
     * Holders are recycled, so the data-row code sets both the shown and hidden cases of each view
     * it touches. The early returns keep service and divider rows out of that code.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        DetailValue data = (DetailValue) getItem(position);

        int viewType = getItemViewType(position);

        if (viewType == SERVICE_DATA_LINE) {
            String key = data.getKey();

            MobileApplication.setSvgToView(holder.ivSendSmsTo,
                    ClientSingleton.getClassSingleton().getRawResourceId("custom_webview"));
            MobileApplication.setSvgToView(holder.ivDeleteTrunk,
                    ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_copy"));
            // A mutable holder that the lambda below can update, because locals captured by a
            // lambda must be effectively final; it starts at the generic webview icon.
            AtomicInteger iconResId = new AtomicInteger(ClientSingleton.getClassSingleton().
                    getRawResourceId("custom_webview"));
            // Every prefix is checked and the last match wins. Key "Zendesk Profile" lowercases to
            // "zendesk profile", matches "zendesk" and selects the raw resource named zendesk; a
            // key with no match keeps custom_webview.
            services.forEach(s -> {
                if (key.toLowerCase().startsWith(s)) {
                    iconResId.set(ClientSingleton.getClassSingleton().getRawResourceId(s));
                }
            });

            MobileApplication.setSvgToView(holder.ivAction, iconResId.get());
            holder.tvType.setText(key);

            holder.llOpenProfile.setOnClickListener(v -> {
                // The stored value is treated as a URL. With keyOpenUrlInExternalBrowser set it
                // goes to whichever app handles ACTION_VIEW; otherwise it opens in WebviewActivity
                // with the key as the title.
                if (ClientSettings.getLocalBoolean("keyOpenUrlInExternalBrowser")){
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getValue()));
                    context.startActivity(webIntent);
                }
                else {
                    Intent webCalloutIntent = new Intent(context, WebviewActivity.class);
                    webCalloutIntent.putExtra("title", key);
                    webCalloutIntent.putExtra("url", data.getValue());
                    context.startActivity(webCalloutIntent);
                }
            });

            holder.llCopyLink.setOnClickListener(v -> {
                // Any failure while copying is swallowed, and no alert is shown in that case.
                try {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(
                            Context.CLIPBOARD_SERVICE);

                    ClipData clip = ClipData.newPlainText("Copied Service Contact Profile",
                            data.getValue());
                    clipboard.setPrimaryClip(clip);

                    ClientSingleton.showAlert(context, context.getString(
                            ClientSingleton.getClassSingleton().getStringResourceId("value_copied")),
                            context.getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_info")));
                } catch (Exception ex) {
                }
            });
            // Service rows end here, without the label, value or trunk handling below.
            return;
        }

        if (viewType == DIVIDER_LINE) {
            return;
        }



        holder.tvType.setText(data.getLabel());
        holder.tvValue.setText(data.getValue());

        // Without a listener the row keeps only its text. The mListener calls in the click
        // handlers below rely on this return.
        if (mListener == null) return;

        // A long press copies the value and shows a confirmation; returning false leaves the event
        // unconsumed.
        holder.mView.setOnLongClickListener(v -> {
            try {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Contact Shell", data.getValue());
                clipboard.setPrimaryClip(clip);

                ClientSingleton.showAlert(context, context.getString(ClientSingleton.getClassSingleton()
                                .getStringResourceId("value_copied")),
                        context.getString(ClientSingleton.getClassSingleton()
                                .getStringResourceId("warning_info")));
            }catch (Exception ex){}
            return false;
        });

        // Shared views are reset first because a recycled holder may still carry another row's
        // state; only type 0 shows the action icon.
        holder.ivAction.setVisibility(data.getDetailType() == 0 ?
                View.VISIBLE : View.GONE);
        holder.llSendSmsTo.setVisibility( View.GONE);
        holder.ivVideoCall.setVisibility(View.GONE);
        holder.ivAction.setOnLongClickListener(null);

        // Non-zero detail types end here, so they also never show the saved-trunk line.
        if (data.getDetailType()!=0) return;

        // Email keys get a single email action in place of the call, video and SMS buttons.
        if (data.getKey().equals("Email") || data.getKey().equals("BusinessEmail") ||
                data.getKey().equals("PrivateEmail")){
            if (holder.llSendSmsTo.getVisibility()== View.VISIBLE) {
                holder.llSendSmsTo.setVisibility( View.GONE);
            }
            // The value goes into the view tag, so each click handler reads the address bound to
            // this holder when the click happens.
            Bitmap profileEmailBitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().
                    getRawResourceId("profile_email"), false);
            holder.ivAction.setImageBitmap(profileEmailBitmap);
            holder.ivAction.setTag(data.getValue());
            holder.ivAction.setOnClickListener(v -> {
                String foo = (String) v.getTag();
                mListener.onSendEmail(foo);
            });

        }
        else {
            Log.e(getClass().getSimpleName(), "contactInfo="+contactInfo + " contactInfo.canReceiveCalls()="+contactInfo.canReceiveCalls());
            Log.e(getClass().getSimpleName(), "contactInfo="+contactInfo + " MobileApplication.hasSMSTrunks()="+MobileApplication.hasSMSTrunks());
            // Call availability comes from contactInfo, which is the same for every row, not from
            // the individual detail.
            if (contactInfo.canReceiveCalls()) {
                if (holder.ivAction.getVisibility() != View.VISIBLE) {
                    holder.ivAction.setVisibility(View.VISIBLE);
                }
                // When trunk display is on or a GSM trunk exists, a tap calls makeAudioCall with
                // false and a long press with true, both passing the contact's string form.
                // Otherwise a tap goes to onContactCall.
                if (ClientSingleton.getClassSingleton().isShowWithTrunks() ||
                        ClientSingleton.getClassSingleton().hasTrunkForGSM()) {
                    Bitmap profileCallBitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().
                            getRawResourceId("chat_phone_comby"), false);

                    holder.ivAction.setImageBitmap(profileCallBitmap);
                    holder.ivAction.setTag(data.getValue());

                    holder.ivAction.setOnLongClickListener(v -> {
                        // Long-press calls go out only while some activity is in the resumed
                        // state.
                        if (Foreground.currentResumedActivity != null) {
                            if (mListener != null) {
                                String foo = (String) v.getTag();
                                mListener.makeAudioCall(foo, true, contactInfo.toString());
                            }
                        }
                        return false;
                    });

                    holder.ivAction.setOnClickListener(v -> {
                        if (mListener != null) {
                            String foo = (String) v.getTag();
                            mListener.makeAudioCall(foo, false, contactInfo.toString());
                        }
                    });
                } else {
                    Bitmap profileCallBitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().
                            getRawResourceId("profile_custom_call"), false);

                    holder.ivAction.setImageBitmap(profileCallBitmap);
                    holder.ivAction.setTag(data.getValue());
                    holder.ivAction.setOnClickListener(v -> {
                        String foo = (String) v.getTag();
                        mListener.onContactCall(foo);
                    });
                }
            } else {
                if (holder.ivAction.getVisibility() != View.GONE) {
                    holder.ivAction.setVisibility(View.GONE);
                }
            }

            // Video is offered only on the SIP detail, and only when both the app and the contact
            // support video calls.
            if (MobileApplication.canVideo() && contactInfo.canReceiveVideoCalls() &&
                    data.getKey().equals("SIP")) {
                if (holder.ivVideoCall.getVisibility() != View.VISIBLE) {
                    holder.ivVideoCall.setVisibility(View.VISIBLE);
                }
                Bitmap profileVideoBitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().
                        getRawResourceId("profile_video_call"), false);
                holder.ivVideoCall.setImageBitmap(profileVideoBitmap);
                holder.ivVideoCall.setTag(data.getValue());
                holder.ivVideoCall.setOnClickListener(v -> {
                    String foo = (String) v.getTag();
                    mListener.onContactVideoCall(foo);
                });
            } else {
                if (holder.ivVideoCall.getVisibility() != View.GONE) {
                    holder.ivVideoCall.setVisibility(View.GONE);
                }
            }

            // The SMS button depends only on whether SMS trunks exist, not on the detail key.
            if (MobileApplication.hasSMSTrunks()) {
                if (holder.llSendSmsTo.getVisibility() != View.VISIBLE) {
                    holder.llSendSmsTo.setVisibility(View.VISIBLE);
                }
                holder.ivSendSmsTo.setVisibility(View.VISIBLE);
                Bitmap profileSMSBitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().
                        getRawResourceId("profile_sms"), false);
                holder.ivSendSmsTo.setImageBitmap(profileSMSBitmap);
                holder.ivSendSmsTo.setTag(data.getValue());
                holder.ivSendSmsTo.setOnClickListener(v -> {
                    String foo = (String) v.getTag();
                    mListener.onSendSms(foo);
                });
            } else {
                if (holder.ivSendSmsTo.getVisibility() != View.GONE) {
                    holder.ivSendSmsTo.setVisibility(View.GONE);
                }
            }
        }
        // Trunks are saved per value under keySaveTrunk followed by the value, so a detail valued
        // 101 is looked up as keySaveTrunk101; null means nothing is saved.
        String savedtrunk = ClientSettings
                .getLocalString("keySaveTrunk"+data.getValue());
        Log.e(getClass().getSimpleName(),"savedtrunk = "+savedtrunk);
        if (savedtrunk !=null){
            if (holder.mView.findViewById(R.id.llTrunk).getVisibility()!=View.VISIBLE)
                holder.mView.findViewById(R.id.llTrunk).setVisibility(View.VISIBLE);
            // Any keySaveTrunk text inside the stored string is removed before it is shown after
            // the call-action label.
            String trunkStr = context.getString(ClientSingleton.getClassSingleton()
                    .getStringResourceId("action_call_action"))+" : "+savedtrunk.replace("keySaveTrunk","");
            ((TextView)holder.mView.findViewById(R.id.tvTrunk)).setText(trunkStr);

            Bitmap profileItemBitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().
                            getRawResourceId(ClientSingleton.IS_DARK_THEME?"chat_close_night":"chat_close"), false);
                    holder.ivDeleteTrunk.setImageBitmap(profileItemBitmap);
                    holder.ivDeleteTrunk.setTag(data.getValue());
                    // Removing the setting hides the trunk line in place, without telling the
                    // adapter that anything changed.
                    holder.ivDeleteTrunk.setOnClickListener(v -> {
                        ClientSettings.removeParameter("keySaveTrunk"+data.getValue());
                        if (holder.mView.findViewById(R.id.llTrunk).getVisibility()!=View.GONE)
                            holder.mView.findViewById(R.id.llTrunk).setVisibility(View.GONE);

                    });
        }
        else {
            if (holder.mView.findViewById(R.id.llTrunk).getVisibility()!=View.GONE)
                holder.mView.findViewById(R.id.llTrunk).setVisibility(View.GONE);
        }


    }

    private void addTrunkLine() {


    }

    /**
     * Every position reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Returns Object, so callers cast it to DetailValue; an out-of-range position throws
     * IndexOutOfBoundsException from the list.
     */
    public Object getItem(int position) {
        return details.get(position);
    }

    @Override
    public int getItemCount() {
        return details.size();
    }

}
