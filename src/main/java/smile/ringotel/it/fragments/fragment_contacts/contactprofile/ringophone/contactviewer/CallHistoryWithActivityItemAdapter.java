/*
 * Shows a contact's history as one RecyclerView list that mixes messages from a one-to-one call
 * session with the contact's activities. The constructor builds the list once in the background
 * and keeps the subscription, which is disposed when the adapter leaves its RecyclerView.
 * getItemViewType picks a view type from each item's runtime class. MessageInfo items bind through
 * CallHistoryHolder and every other item through ActivityHolder, and both use the same row layout.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.Activity;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class CallHistoryWithActivityItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds MessageInfo and Activity objects side by side, which is why it is typed List<Object>;
     * it is filled only on the main thread by the constructor's subscription.
     */
    private final List<Object> mValues = new ArrayList<>();
    private final SimpleDateFormat S4FMT = new SimpleDateFormat("mm:ss");
    private final Calendar calendar = Calendar.getInstance();
    private static final SimpleDateFormat S2FMT = new SimpleDateFormat("HH:mm dd/MM/yy");

    /**
     * View type 0 marks a MessageInfo item, and type 1 marks every other item.
     */
    private final int MESSAGE_INFO_TYPE = 0;
    private final int ACTIVITY_TYPE = 1;

    /**
     * Subscription of the loading pipeline; disposing it stops a late result from being added
     * after the adapter is detached.
     */
    private final Disposable disposable;

    public CallHistoryWithActivityItemAdapter(ContactInfo contactInfo) {
        super();

        // The items are gathered once, off the main thread, on the client scheduler. Only afterwards
        // are they added to the list and notifyDataSetChanged called on the main thread, so the
        // adapter reports 0 items until then.
        disposable = Observable.just(true)
                .observeOn(ClientSingleton.getClassSingleton().getMyScheduler())
                .doOnError(e -> e.printStackTrace())
                .map(b -> {
                    final List<Object> values = new ArrayList<>();
                    // Looks for a call session with exactly one party whose user ID equals the
                    // contact's; findAny leaves open which one is used if several match, and with
                    // none the call list stays empty.
                    final Optional<SessionInfo> firstCallsSession = ClientSingleton.getClassSingleton().getCalls().stream()
                            .filter(info -> info.getParties().size() == 1 &&
                                    ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(info.getParties().get(0).getUserID()))
                            .findAny();
                    List<MessageInfo> call = new ArrayList<>();
                    // From that session only messages whose type is 8 are kept.
                    firstCallsSession.ifPresent(info -> call.addAll(
                            info.getMessages().stream()
                                    .filter(messageInfo -> messageInfo.getType() == 8)
                                    .collect(Collectors.toList())));
                    values.addAll(call);
                    final List<Activity> activities = contactInfo.getActivities();
                    // Activities of type "update" are dropped; the rest are appended after the
                    // call messages, and the sort below interleaves both kinds by time.
                    values.addAll(activities.stream()
                            .filter(activity -> !activity.getType().equals("update"))
                            .collect(Collectors.toList()));
                    // newest first
                    values.sort((o1, o2) -> {
                        long time1;
                        long time2;
                        try {
                            if (o1 instanceof MessageInfo) {
                                time1 = ((MessageInfo) o1).getTime();
                            } else {
                                time1 = ((Activity) o1).getTimestart();
                            }
                            if (o2 instanceof MessageInfo) {
                                time2 = ((MessageInfo) o2).getTime();
                            } else {
                                time2 = ((Activity) o2).getTimestart();
                            }
                        } catch (Exception ex) {
                            return -1;
                        }
                        // The arguments are swapped to sort in descending order: with times 200
                        // and 100, Long.compare(100, 200) is -1, so the item at 200 comes first.
                        return Long.compare(time2, time1);
                    });
                    return values;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(values -> {
                    mValues.addAll(values);
                    notifyDataSetChanged();
                }, e -> e.printStackTrace());

    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder and onBindViewHolder rely on this mapping from item class to view
        // type.
        final Object item = getItem(position);
        if (item instanceof MessageInfo) {
            return MESSAGE_INFO_TYPE;
        }
        return ACTIVITY_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_activity_list_item, parent, false);
        // Both holder types wrap the same inflated layout; only their bind methods differ.
        if (viewType == MESSAGE_INFO_TYPE) {
            return new CallHistoryHolder(view);
        }
        return new ActivityHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Object o = getItem(position);
        try {
            // The casts rely on getItemViewType pairing CallHistoryHolder with MessageInfo items;
            // any exception while binding is swallowed, so the row keeps whatever it showed
            // before.
            if (holder instanceof CallHistoryHolder) {
                ((CallHistoryHolder) holder).bind((MessageInfo) o);
            } else {
                ((ActivityHolder) holder).bind((Activity) o);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Has no bounds check: a position outside 0 to getItemCount()-1 throws
     * IndexOutOfBoundsException from the list.
     */
    public Object getItem(int position) {
        return mValues.get(position);
    }

    @Override
    public int getItemCount() { return mValues.size(); }

    @Override
    public long getItemId(int position) { return 0; }

}
