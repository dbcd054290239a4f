/*
 * Lists call sessions that match the typed text for the numpad screen. collectCalls bumps a
 * generation counter, queries ClientSingleton on the update pool and posts the result to the main
 * thread. There, it replaces calls only if the adapter is not destroyed and no newer query has
 * started, so calls is written and read only on the main thread. Each row shows the session and
 * the relative time of its last call, and a tap passes the session to the listener.
 */
package smile.android.api.audio.call.fragment_calls;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import smile.android.api.R;
import smile.android.api.audio.call.fragment_calls.activity.CallsActivityWithNumpad;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * The call history of the numpad picker, filtered by the typed text: one row a session (party and
 * time of its last call); a tap hands the session to the screen.
 */
public class CallHistoryRecyclerViewAdapter extends RecyclerView.Adapter<CallHistoryRecyclerViewAdapter.ViewHolder> {

    private final OnCallHistoryClick listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<SessionInfo> calls = new ArrayList<>();
    /**
     * Set by onDestroy and checked in each posted result, so that a query still running after
     * destruction cannot update the list.
     */
    private volatile boolean destroyed;
    /**
     * Each query gets its own number; only the result of the latest one is shown.
     */
    private final AtomicInteger generation = new AtomicInteger();

    public CallHistoryRecyclerViewAdapter(CallsActivityWithNumpad context, RecyclerView recyclerView) {
        listener = context;
    }

    /** Reads the calls whose party holds the text away from the UI thread, then shows them. */
    public void collectCalls(String query) {
        // Example: typing "1" then "12" gives tokens 1 and 2; if the "1" result arrives last, 1 !=
        // 2 and it is dropped.
        final int token = generation.incrementAndGet();
        UpdateThreadPoolManager.getInstance().execute(() -> {
            // The list is copied on the pool thread, so the adapter holds a list of its own.
            List<SessionInfo> found = new ArrayList<>(ClientSingleton.getClassSingleton().getCalls(query));
            handler.post(() -> {
                if (destroyed || token != generation.get()) return;
                calls = found;
                notifyDataSetChanged();
            });
        });
    }

    public void onDestroy() {
        destroyed = true;
        // Drops results already queued on the handler; the destroyed flag covers any posted
        // afterwards.
        handler.removeCallbacksAndMessages(null);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.numpad_callhistory_fragment_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SessionInfo session = calls.get(position);
        MessageInfo lastCall = session.getLastCall();
        holder.tvCallNumber.setText(session.toString());
        // A session with no last call shows an empty date instead of failing.
        holder.tvCallDate.setText(lastCall == null ? "" : DateUtils.getRelativeTimeSpanString(lastCall.getTime()));
        holder.itemView.setOnClickListener(v -> listener.onAudioCallClick(session));
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvCallNumber;
        final TextView tvCallDate;

        ViewHolder(View view) {
            super(view);
            tvCallNumber = view.findViewById(R.id.tvCallNumber);
            tvCallDate = view.findViewById(R.id.tvCallDate);
        }
    }
}
