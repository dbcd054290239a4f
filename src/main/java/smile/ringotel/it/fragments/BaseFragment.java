/*
 * Serves as the base for the tab fragments hosted by MainActivity. It tracks whether the fragment
 * is resumed, sets up the shared RecyclerView, and routes progress-bar changes to the activity. It
 * also owns the floating action overlay (rlButtonActions), whose create buttons differ for
 * SessionsFragment and other subclasses. onAttach must run first, because most methods use the
 * stored MainActivity, and initImages must run before the overlay methods, which do nothing while
 * rlButtonActions is null. Subclasses supply clearCachedValues and isItemsListEmpty and may
 * override the empty hooks.
 */
package smile.ringotel.it.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import smile.MainActivity;
import smile.R;
import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.scrollrecyclerlistview.HidingScrollListener;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.viewers.view.LinearLayoutWithVisibilityControl;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_calls.CallsFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactCreateEditorActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.newgroup.PRNewContactsGroupActivity;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;
import smile.ringotel.it.fragments.fragment_sessions.createsession.CreateSessionActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession.PRCreateSessionActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup.PRNewGroupSessionActivity;

/**
 * Base class for all fragments that add additional logic (empty list check, progress bar processing, etc.)
 */
public abstract class BaseFragment extends Fragment {

    private final String TAG = "BaseFragment";
    /**
     * Assigned in onAttach; onResume, onPause and the progress-bar methods dereference it, so they
     * assume the fragment is attached.
     */
    private MainActivity mainActivity;
    private LinearLayoutWithVisibilityControl rlButtonActions;
    /**
     * mView, once a subclass calls setView, replaces the Fragment's own view for getView.
     */
    private View llCreateGroupSession, mView;
    private View progressBar;
    /**
     * True between onResume and onPause; read through isFrameResumed together with the
     * foreground-activity check.
     */
    private boolean isFrameResumed = false;
    protected RecyclerView recyclerView;

    public void setProgressBar(final View progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public View getView(){
        return mView != null ? mView : super.getView();
    }

    public void setView(View view){
        this.mView = view;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        mainActivity = (MainActivity) context;
        ClientSingleton.toLog(TAG, this.getClass().getSimpleName() + " onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        ClientSingleton.toLog(TAG, this.getClass().getSimpleName() + ":onResume Fragment is visible");
        // The flag is set before firstUpdateOfFragment runs, so that hook already sees the
        // fragment as resumed.
        isFrameResumed = true;
        // tab 3 holds the calls list, tab 2 the sessions list
        if ((this instanceof CallsFragment && getMainActivity().getCurrentTab() == 3) ||
                (this instanceof SessionsFragment && getMainActivity().getCurrentTab() == 2)) {
            firstUpdateOfFragment();
        }
        mainActivity.setBordersVisibility(View.GONE);
        // Makes the list visible again if reloadView hid it or a delayed refreshView(int) has not
        // yet restored it.
        if (recyclerView != null && recyclerView.getVisibility() != View.VISIBLE) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        ClientSingleton.toLog(TAG, this.getClass().getSimpleName() + ":onStart Fragment is visible");
    }

    @Override
    public void onPause() {
        super.onPause();
        isFrameResumed = false;
        // This also sets the main FAB back to VISIBLE, since the overlay and the FAB are kept
        // mutually exclusive, and it only posts work if the overlay was not already GONE.
        setRlButtonActionsVisibility(View.GONE);
        mainActivity.setBordersVisibility(View.GONE);
        setUpdating(false);
        ClientSingleton.toLog(TAG, this.getClass().getSimpleName() + ":onPause Fragment is not visible");
    }

    public boolean isFrameResumed() {
        // Also returns true whenever the currently resumed activity is not MainActivity, so a
        // fragment covered by another activity still counts as active to callers.
        return (isFrameResumed || !(Foreground.currentResumedActivity instanceof MainActivity));
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setRecyclerView(RecyclerView recyclerView, final MainActivity context) throws Exception {
        this.recyclerView = recyclerView;
        // Fixed size lets RecyclerView skip a full relayout of itself when only adapter contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setDrawingCacheEnabled(false);
        this.recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // onHide and onShow both call hideViews(null), so scrolling in either direction gives the
        // same result.
        this.recyclerView.addOnScrollListener(new HidingScrollListener() {
            @Override
            public void onHide() {
                context.hideViews(null);
            }

            @Override
            public void onShow() {
                context.hideViews(null);
            }

            @Override
            public void onStateIdle() {

            }
        });
        // Disabling change animations stops rows from cross-fading on item-change notifications;
        // the cast assumes the animator is a SimpleItemAnimator, as the default one is.
        if (recyclerView.getItemAnimator() != null)
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    public void refreshView(){
        if (recyclerView == null) return;
        // new Handler() uses the calling thread's Looper, so this must be called from a thread
        // that has one, normally the main thread. After 200 ms the list is scrolled by 5 pixels.
        new Handler().postDelayed(
                () -> recyclerView.smoothScrollBy(0,5),
                200L
        );
    }

    /**
     * The list is hidden at once, then after 200 ms scrolled by startBy pixels and shown again;
     * until then the list stays GONE.
     */
    public void refreshView(final int startBy) {
        if (recyclerView == null) return;
        recyclerView.setVisibility(View.GONE);
        new Handler().postDelayed(
                () -> {
                    ClientSingleton.toLog(TAG, "recyclerView.smoothScrollBy");
                    recyclerView.smoothScrollBy(0, startBy);
                    recyclerView.setVisibility(View.VISIBLE);
                },
                200L
        );
    }

    public abstract void clearCachedValues();

    public abstract boolean isItemsListEmpty();

    public void updateFragment() {

    }

    public void searchUpdateWithRequest(final String searchedString, boolean isNetworkRequest) {
    }

    public void firstUpdateOfFragment() {

    }

    /**
     * Hiding is posted to the UI thread through TimerExecutor, while showMainProgressBar acts
     * directly and so must be called on the UI thread; both target the bar of the current tab.
     */
    public void hideMainProgressBar() {
        TimerExecutor.getInstance().runOnUiThread(
                () -> mainActivity.setProgressBarVisible(mainActivity.getCurrentTab(), View.GONE)
        );
    }

    public void showMainProgressBar() {
        mainActivity.setProgressBarVisible(mainActivity.getCurrentTab(), View.VISIBLE);
    }

    public void setRlButtonActionsVisibility(final int visibility) {
        if (rlButtonActions == null) return;
        // The visibility is compared on the calling thread and only a real change is posted, so
        // repeated calls with the same value post nothing.
        if (rlButtonActions.getVisibility() != visibility) {
            TimerExecutor.getInstance().runOnUiThread(
                    () -> {
                        buttonActionsVisibility(visibility);
                        // The main FAB always gets the opposite state: VISIBLE on the overlay
                        // hides the FAB, and GONE brings it back.
                        getMainActivity().setMainFabVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
            );
        }
    }

    private void buttonActionsVisibility(final int visibility) {
        if (rlButtonActions == null) return;
        // Any exception from this check is ignored, so the overlay visibility below is still
        // applied; the group-session button is only ever hidden here, never shown again.
        try {
            if (!ClientSingleton.getClassSingleton().getClientConnector().canSeeUsers() &&
                    llCreateGroupSession.getVisibility() == View.VISIBLE) {
                llCreateGroupSession.setVisibility(View.GONE);
            }
        } catch (Exception ignore) {
        }
        rlButtonActions.setVisibility(visibility);
        getMainActivity().setBordersVisibility(visibility);
    }

    public void hideRlButtonActions() {
        if (rlButtonActions == null) return;
        if (rlButtonActions.getVisibility() != View.GONE) {
            buttonActionsVisibility(View.GONE);
        }
    }

    /**
     * Expects a layout that contains rlButtonActions, llCreateGroupSession, ivClose and the create
     * buttons for this subclass; the overlay starts hidden.
     */
    public void initImages(final View parentView) {
        MyImageView ivCreateUserSession, ivCreateContact, ivCreateGroupSession, ivCreatePublicSession, ivClose;

        rlButtonActions = parentView.findViewById(R.id.rlButtonActions);
        llCreateGroupSession = parentView.findViewById(R.id.llCreateGroupSession);

        buttonActionsVisibility(View.GONE);

        final MainActivity mainActivity = getMainActivity();
        // Tapping the overlay background closes it and restores the main FAB.
        rlButtonActions.setOnClickListener(view -> {
            if (rlButtonActions.getVisibility() == View.VISIBLE) {
                buttonActionsVisibility(View.GONE);
                mainActivity.setMainFabVisibility(View.VISIBLE);
            }
        });

        if (this instanceof SessionsFragment) {
            ivCreateUserSession = parentView.findViewById(R.id.ivCreateUserSession);
            MobileApplication.setSvgToView(
                    ivCreateUserSession, ClientSingleton.getClassSingleton()
                            .getRawResourceId("ic_chat_white")
            );
            ivCreateUserSession.setOnClickListener(v -> {
                        mainActivity.startActivity(new Intent(mainActivity, CreateSessionActivity.class));
                        if (rlButtonActions.getVisibility() == View.VISIBLE) {
                            buttonActionsVisibility(View.GONE);
                            mainActivity.setMainFabVisibility(View.VISIBLE);
                        }
                    }
            );

            ivCreatePublicSession = parentView.findViewById(R.id.ivCreatePublicSession);
            // The public-channel button is shown and wired only when isWithChannels is true;
            // otherwise it is hidden.
            if (ClientSingleton.getClassSingleton().isWithChannels()) {
                MobileApplication.setSvgToView(
                        ivCreatePublicSession, ClientSingleton
                                .getClassSingleton()
                                .getRawResourceId("channel_fab")
                );
                ivCreatePublicSession.setOnClickListener(v -> {
                            Intent createChannel = new Intent(mainActivity, PRCreateSessionActivity.class);
                            // Opens PRCreateSessionActivity with the isPublicChannel extra set to
                            // true.
                            createChannel.putExtra("isPublicChannel", true);
                            mainActivity.startActivity(createChannel);
                            if (rlButtonActions.getVisibility() == View.VISIBLE) {
                                buttonActionsVisibility(View.GONE);
                                mainActivity.setMainFabVisibility(View.VISIBLE);
                            }
                        }
                );
            } else {
                ivCreatePublicSession.setVisibility(View.GONE);
            }

            ivCreateGroupSession = parentView.findViewById(R.id.ivCreateGroupSession);
            MobileApplication.setSvgToView(
                    ivCreateGroupSession, ClientSingleton
                            .getClassSingleton()
                            .getRawResourceId("ic_add_group_white")
            );
            ivCreateGroupSession.setOnClickListener(v -> {
                        mainActivity.startActivity(new Intent(mainActivity, PRNewGroupSessionActivity.class));
                        if (rlButtonActions.getVisibility() == View.VISIBLE) {
                            buttonActionsVisibility(View.GONE);
                            mainActivity.setMainFabVisibility(View.VISIBLE);
                        }
                    }
            );
        } else {
            // In this branch the group and contact buttons start their activity without closing
            // the overlay, unlike the session buttons above.
            ivCreateGroupSession = parentView.findViewById(R.id.ivCreateGroupSession);
            MobileApplication.setSvgToView(
                    ivCreateGroupSession, ClientSingleton.getClassSingleton()
                            .getRawResourceId("ic_add_group_white")
            );
            ivCreateGroupSession.setOnClickListener(v ->
                    mainActivity.startActivity(new Intent(mainActivity, PRNewContactsGroupActivity.class))
            );

            ivCreateContact = parentView.findViewById(R.id.ivCreateContact);
            MobileApplication.setSvgToView(ivCreateContact, ClientSingleton
                    .getClassSingleton()
                    .getRawResourceId("add_user_white"));

            ivCreateContact.setOnClickListener(view ->
                    mainActivity.startActivity(new Intent(getMainActivity(), RingoContactCreateEditorActivity.class))
            );
        }

        ivClose = parentView.findViewById(R.id.ivClose);
        MobileApplication.setSvgToView(
                ivClose, ClientSingleton.getClassSingleton()
                        .getRawResourceId("ic_fab_close")
        );
        // Closes the overlay and brings back the main FAB; it does nothing if the overlay is
        // already hidden.
        ivClose.setOnClickListener(view -> {
                    if (rlButtonActions.getVisibility() == View.VISIBLE) {
                        buttonActionsVisibility(View.GONE);
                        mainActivity.setMainFabVisibility(View.VISIBLE);
                    }
                }
        );
    }

    private static void startContactInsertOrPick (final MainActivity activity) {
        try {
            activity.startActivityForResult(
                    new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI),
                    MainActivity.PICK_CREATE_CONTACT_REQUEST
            );
        } catch (Exception ignore) {
            activity.startActivityForResult(
                    new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                    MainActivity.PICK_ADD_CONTACT_REQUEST
            );
        }
    }

    /**
     * A null layout is ignored, and visibility is set only when it differs from the current state.
     */
    protected void setLoadingVisibility(final RelativeLayout loadingRelativeLayout, final boolean loading) {
        if (loadingRelativeLayout != null) {
            if (loading) {
                if (loadingRelativeLayout.getVisibility() != View.VISIBLE) {
                    loadingRelativeLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (loadingRelativeLayout.getVisibility() != View.GONE) {
                    loadingRelativeLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setUpdating(final boolean isUpdated) {

    }

    /**
     * Only hides the list; onResume makes it visible again.
     */
    public void reloadView() {
        if (recyclerView == null) return;
        if (recyclerView.getVisibility() != View.GONE)
            recyclerView.setVisibility(View.GONE);
    }

    /**
     * Does nothing until setProgressBar has supplied a view; the change is posted to the UI
     * thread, so it may be called from any thread.
     */
    public void setProgressBarVisibility(final int visibility) {
        if (progressBar != null)
            TimerExecutor.getInstance().runOnUiThread(
                    () -> progressBar.setVisibility(visibility)
            );
    }
}
