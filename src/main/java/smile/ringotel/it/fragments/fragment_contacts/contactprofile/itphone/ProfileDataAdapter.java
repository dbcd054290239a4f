/*
 * Shows a contact's profile details as a RecyclerView list, with one row per Detail taken from a
 * copy of the list given to the constructor. A Detail whose type is -5 becomes an empty divider
 * row, and every other Detail becomes a data row with a label and a value. Long-pressing a data
 * row copies its value to the clipboard. Only type 0 rows get action icons: an email icon for
 * values that contain "@", and otherwise a call icon, an SMS handler and a row showing any trunk
 * saved in ClientSettings under the key "keySaveTrunk" plus the value.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import smile.R;
import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.CallInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.Detail;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ViewHolder;

public class ProfileDataAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Comes from casting the listener, and is used for the clipboard service, localized strings
     * and alerts.
     */
    private final Context context;
    private final int TYPE_COUNT = 2;
    /**
     * View type codes: getItemViewType returns them and onCreateViewHolder picks a layout from
     * them.
     */
    private final int DIVIDER_LINE = 0;
    private final int DATA_LINE = 1;

    private final CallInterface mListener;
    private final ContactInfo contactInfo;
    private final ImageCache imageCache;
    private ViewHolder holder;

    /**
     * The constructor copies the caller's list into this one, so adding or removing items in the
     * caller's list later does not change the rows.
     */
    private final ArrayList<Detail> details = new ArrayList<Detail>();

    /**
     * The listener must also be a Context, or the cast on the first line throws
     * ClassCastException.
     */
    public ProfileDataAdapter(CallInterface listener, ContactInfo ct, ArrayList<Detail> objects) {
        context = (Context) listener;
        contactInfo = ct;
        mListener = listener;
        details.addAll(objects);
        imageCache = MobileApplication.getInstance().getImageCache();
        ClientSingleton.toLog(getClass().getSimpleName(), "details="+details.size());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        @SuppressLint("ResourceType") LinearLayout itemLayoutView = new LinearLayout(context);
        View view;
        // DIVIDER_LINE inflates the empty layout, and any other viewType inflates the data layout.
        if(viewType == DIVIDER_LINE){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_empty_item, parent, false);
        }else{
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_data_item, parent, false);
        }
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        return details.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A Detail of type -5 gives DIVIDER_LINE, and any other type, for example 0 or 3, gives
        // DATA_LINE.
        Detail object = (Detail) getItem(position);
        int result = DATA_LINE;
        if(object.type == -5){
            result = DIVIDER_LINE;
        }
        return result;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int index) {
        // Divider rows fall through every branch below, so they get no text or listeners.
        Detail object = (Detail) getItem(index);

        int itemType = getItemViewType(index);
        Log.e("DATA", "object.typeName="+object.typeName+" object.value="+object.value);
        if(itemType == DATA_LINE){
            viewHolder.tvType.setText(object.typeName);
            viewHolder.tvValue.setText(object.value);

            // Returning false reports the long press as not consumed.
            viewHolder.mView.setOnLongClickListener (new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Any exception from the clipboard or the alert is swallowed, so a failed copy
                    // shows nothing.
                    try {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copied Contact Shell", object.value);
                        clipboard.setPrimaryClip(clip);
                        ClientSingleton.showAlert(context, context.getString(ClientSingleton.getClassSingleton().getStringResourceId("value_copied"))
                                , context.getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_info")));
                    } catch (Exception e) {
                        // Something went wrong!
                    }
                     return false;
                }
            });
            // Recycled holders may still show the icon, SMS area or trunk row of an earlier item,
            // so all three are reset here before this row's type is checked.
            viewHolder.ivAction.setVisibility((object.type == 0) ? View.VISIBLE : View.GONE);
            viewHolder.llSendSmsTo.setVisibility(View.GONE);
            viewHolder.mView.findViewById(R.id.llTrunk).setVisibility(View.GONE);
            // For type 0 rows, a value containing "@" is treated as an email address, and any
            // other value is treated as a phone number.
            if(object.type == 0){
                // Set E - mail icon
                if (object.value.contains("@")) {
                    if (viewHolder.llSendSmsTo.getVisibility() == View.VISIBLE) {
                        viewHolder.llSendSmsTo.setVisibility(View.GONE);         }
                    Bitmap bitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_email"), false);
                    viewHolder.ivAction.setImageBitmap(bitmap);
                    // The click handler reads the number from the view's tag, which is rewritten
                    // on every bind, so a recycled view sends the value it currently shows.
                    viewHolder.ivAction.setTag(object.value);
                    viewHolder.ivAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String value = (String)view.getTag();
                            mListener.onSendEmail(value);
                        }
                    });
                }else {
                    // Admin entries get no SMS handler.
                    if (object.isAdmin) {
                        if (viewHolder.llSendSmsTo.getVisibility() == View.VISIBLE) {
                            viewHolder.llSendSmsTo.setVisibility(View.GONE);
                        }
                    } else {
                        // Values starting with "*" or "#", such as "*72", get no SMS handler,
                        // while other numbers pass to onSendSms.
                        if ((!object.value.startsWith("*")) && (!object.value.startsWith("#"))) {
                            Bitmap bitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_sms"), false);
                            viewHolder.ivSendSmsTo.setImageBitmap(bitmap);
                            viewHolder.ivSendSmsTo.setTag(object.value);
                            viewHolder.ivSendSmsTo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String value = (String) view.getTag();
                                    mListener.onSendSms(value);
                                }
                            });
                        }
                    }
                    // With trunks available, a tap calls makeAudioCall with the value, false and
                    // the contact's string form. Without trunks, it calls onContactCall with the
                    // value alone.
                    if(ClientSingleton.getClassSingleton().hasTrunksForCalls()){
                        Bitmap bitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("chat_phone_comby"), false);
                        viewHolder.ivAction.setImageBitmap(bitmap);
                        viewHolder.ivAction.setTag(object.value);
                        viewHolder.ivAction.setOnClickListener(view ->  {
                            if (mListener != null) {
                                String value = (String) view.getTag();
                                mListener.makeAudioCall(value, false, contactInfo.toString());
                            }
                        });

                    } else {
                        Bitmap bitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_custom_call"), false);
                        viewHolder.ivAction.setImageBitmap(bitmap);
                        viewHolder.ivAction.setTag(object.value);
                        viewHolder.ivAction.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                String value = (String) view.getTag();
                                mListener.onContactCall(value);
                            }
                        });
                    }
                    // Show the trunk saved for this number
                    String trunkStr = ClientSettings.getLocalString("keySaveTrunk"+object.value);
                    Log.e(getClass().getSimpleName(), "trunk="+trunkStr);
                    // A null result means no trunk is saved for this number. For value "101", the
                    // key read is "keySaveTrunk101".
                    if(trunkStr != null){
                        if(viewHolder.mView.findViewById(R.id.llTrunk).getVisibility() != View.VISIBLE){
                            viewHolder.mView.findViewById(R.id.llTrunk).setVisibility(View.VISIBLE);
                        }
                        // Any "keySaveTrunk" text inside the stored string is removed before
                        // display, so a stored "keySaveTrunkMain" shows as the call-action label
                        // followed by " : Main".
                        String callAction = context.getString(ClientSingleton.getClassSingleton().getStringResourceId("action_call_action"))
                                + " : " + trunkStr.replace("keySaveTrunk", "");
                        ((TextView)viewHolder.mView.findViewById(R.id.tvTrunk)).setText(callAction);

                        Bitmap bmDelete = null;
                        // Picks the light or dark close icon to match the current theme.
                        if(ClientSingleton.IS_DARK_THEME){
                            bmDelete = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("chat_close_night"), false);
                        } else {
                            bmDelete = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("chat_close"), false);
                        }
                        viewHolder.ivDeleteTrunk.setImageBitmap(bmDelete);
                        viewHolder.ivDeleteTrunk.setTag(object.value);
                        // Deleting removes the saved trunk key and hides the trunk row straight
                        // away, without rebinding the list.
                        viewHolder.ivDeleteTrunk.setOnClickListener(view -> {
                            ClientSettings.removeParameter("keySaveTrunk"+object.value);
                            if(viewHolder.mView.findViewById(R.id.llTrunk).getVisibility() != View.GONE){
                                viewHolder.mView.findViewById(R.id.llTrunk).setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // With no saved trunk, the row is hidden again in case a recycled holder
                        // left it visible.
                        if (viewHolder.mView.findViewById(R.id.llTrunk).getVisibility() != View.GONE) {
                            viewHolder.mView.findViewById(R.id.llTrunk).setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the Detail as an Object, so callers cast it. A position outside 0 to size-1 throws
     * IndexOutOfBoundsException.
     */
    public Object getItem(int position) {
        return details.get(position);
    }
}
