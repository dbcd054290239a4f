/*
 * Runs the dialer tab: a keypad that dials, texts or filters numbers, above a list of past calls
 * supplied by DialRecyclerViewAdapter. Text typed on the keypad goes through a TextWatcher into a
 * debounced PublishSubject, which on the main thread asks the adapter to filter; the adapter's
 * lookup callback is findInCalls, which merges local calls with connector search results. A second
 * debounced subject refreshes new-call counters on the rows now on screen. Keypad visibility and
 * contact requests are posted to a main-looper Handler as integer action codes. onCreateView and
 * create must have built the views before onResume or onPause run, because both use the keyboard
 * and adapter without checks.
 */
package smile.ringotel.it.fragments.fragment_dial;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONException;

import smile.MainActivity;
import smile.R;
import smile.android.api.activity.webview.WebviewActivity;
import smile.android.api.audio.AudioCaller;
import smile.android.api.audio.call.fragment_calls.MyKeyboard;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionsComparator;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.HidingScrollListener;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_calls.deletecalls.DeleteCallsActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile.UserProfileViewerActivityNew;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.ContactBookImportActivity;
import smile.ringotel.it.fragments.fragment_dial.holder.ViewHolder;

public class DialFragment extends BaseFragment implements OnCallHistoryClick {
    /**
     * Action codes carried in Message.arg1 and dispatched by RefreshHandlerCallback;
     * ACTION_VISIBILITY expects the search text in obj and ACTION_NEW_COUNT expects a session id
     * String there.
     */
    private final int ACTION_REQUEST = 0;
    private final int ACTION_VISIBILITY = 1;
    private final int ACTION_NEW_COUNT = 2;
    /**
     * Assigned in onCreateView; most methods below use it without a null check, so they may only
     * run once the view exists.
     */
    private MyKeyboard keyboard;
    private FloatingActionButton fabKeyPad;
    private boolean isCallActivity;
    /**
     * Consumed once by makeCall(), which dials it and then resets it to null.
     */
    private String phoneRequested;
    private MyImageView ivPlus;
    private MyImageView ibAddContact;
    private LinearLayout llPlus;
    private RelativeLayout loadingLabel;
    private DialRecyclerViewAdapter dialRecyclerViewAdapter;
    private MyMenu adTransfer;
    private MyImageView ivSendSmsButton;
    /**
     * Kept current by the scroll listener; the holder refresh subscription skips or stops its loop
     * while this is true.
     */
    private boolean isScrolling = false;
    /**
     * Holds the keypad search subscription for one resume period; it is null while paused.
     */
    private CompositeDisposable disposable;
    /**
     * Null while paused, so the text watcher drops keypad edits made in that time.
     */
    private PublishSubject<String> keyboardViewEditObserver;
    /**
     * Lives for the whole fragment; initUpdateHoldersObservable clears it before adding, so it
     * holds at most the latest holder refresh subscription.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private PublishSubject<Boolean> updateHoldersPublishSubject;
    /**
     * Bound to the main looper, so posted actions touch views on the UI thread whichever thread
     * sends them.
     */
    private final Handler mServiceHandler = new Handler(Looper.getMainLooper(), new RefreshHandlerCallback());

    public interface OnFragmentInteractionListener {
        void onMakeCallInteraction(String number);
    }

    /**
     * Reloads the full list, then hides the loading label one second later; nothing happens before
     * the adapter has been created in create.
     */
    public void setCallsItems() {
        if (dialRecyclerViewAdapter != null) {
            dialRecyclerViewAdapter.updateItemsList();
            TimerExecutor.getInstance().setMyAction(() -> setLoadingVisibility(loadingLabel, false)).startWithDelayInGUIThread(1000L);
        }
    }

    /**
     * Filters the list by searchValue; before create has run the call is ignored.
     */
    public void setCallsItems(String searchValue) {
        if (dialRecyclerViewAdapter != null) {
            dialRecyclerViewAdapter.updateItemsList(searchValue);
        }
    }

    /**
     * Goes through showDialer, so the keypad is shown and filled on a later main-loop turn, not
     * during this call.
     */
    public void setSchemeNumber(String schemeNumber) {
        showDialer(schemeNumber);
    }

    public void updateCallIsHistory(SessionInfo callInfo) {
        if (dialRecyclerViewAdapter != null) {
            dialRecyclerViewAdapter.updateCallIsHistory(callInfo);
        }
    }

    /**
     * The flag is stored in the arguments bundle so it survives re-creation of the fragment;
     * onCreate reads it back.
     */
    public static DialFragment newInstance(boolean isCallActivity) {
        DialFragment fragment = new DialFragment();
        Bundle args = new Bundle();
        args.putBoolean("isCallActivity", isCallActivity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments isCallActivity keeps its default of false.
        if (getArguments() != null)
            isCallActivity = getArguments().getBoolean("isCallActivity");
        Log.e(getClass().getSimpleName(), "DialFragment onCreate");
    }

    @Override
    public void onDestroyView() {
        Log.e(getClass().getSimpleName(), "DialFragment onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.e(getClass().getSimpleName(), "DialFragment onDestroyView");
        super.onDestroy();
        // After dispose the composite no longer holds subscriptions, and RxJava disposes anything
        // added to it later at once, so any holder subscription created after this point never
        // runs.
        disposables.dispose();
        disposables.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new subject is needed on every resume because onPause sets it to null. Its
        // subscription lives in disposables, which drops the previous one and is disposed in onDestroy.
        initUpdateHoldersObservable();
        // A fresh container is needed because onPause disposed the previous one and set the field
        // to null.
        disposable = new CompositeDisposable();
        keyboardViewEditObserver = PublishSubject.create();

        // debounce delivers only the last text after 200 ms of quiet; typing 1, 2 and 3 within
        // that window gives a single search for "123".
        disposable.add(keyboardViewEditObserver
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    searchCall(s);
                }, e -> Log.e("ERROR", "ERROR LISTENING: " + e.getMessage())));

        // onPause cleared the adapter, so text kept on the keypad across the pause is searched
        // again here; with empty text the list stays empty until another reload.
        if (!keyboard.getEditText().getText().toString().isEmpty()) {
            if (dialRecyclerViewAdapter != null && !keyboard.getEditText().getText().toString().isEmpty()) {
                dialRecyclerViewAdapter.updateItemsList(keyboard.getEditText().getText().toString());
            }
        }
        // The keypad appears 100 ms after resume, hiding the floating button, even if it was
        // hidden before the pause.
        TimerExecutor.getInstance().setMyAction(() -> {
            fabKeyPad.setVisibility(View.GONE);
            keyboard.setVisibility(View.VISIBLE);
        }).startWithDelayInGUIThread(100L);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disposing first stops a debounced search still pending from firing after the pause.
        if (disposable != null) {
            disposable.dispose();
            disposable.clear();
            disposable = null;
        }
        keyboardViewEditObserver = null;
        // With the subject null, updateCallHandlers builds a new one on its next call instead of
        // emitting into a dead one.
        updateHoldersPublishSubject = null;
        // The keypad text is cleared only if the fragment is still not resumed 60 s later; a
        // resume within that minute keeps it.
        TimerExecutor.getInstance().setMyAction(() -> {
            if (!isResumed()) {
                keyboard.setText("");
            }
        }).startWithDelayInGUIThread(60000L);
        // The list is emptied and the keypad hidden; onResume refills the list only when keypad
        // text remains.
        dialRecyclerViewAdapter.clearItems();
        keyboard.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_tab_dial, container, false);
        Log.e(getClass().getSimpleName(), "DialFragment onCreateView");
        keyboard = v.findViewById(R.id.keyboard);
        // The watcher is attached once per created view and compares text before and after each
        // edit.
        keyboard.getEditText().addTextChangedListener(new KeyboardEditViewWatcher());
        // The keypad starts hidden; onResume shows it after its delay.
        keyboard.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.e(getClass().getSimpleName(), "DialFragment onViewCreated");
        // create looks up and wires the remaining views and the adapter; it depends on the
        // keyboard set in onCreateView.
        create(view);
    }

    @Override
    public void updateFragment() {
        if (dialRecyclerViewAdapter != null) {
            // The list is reloaded only while the client reports itself registered.
            if (ClientSingleton.getClassSingleton().isRegisterred()) {
                dialRecyclerViewAdapter.updateItemsList();
            }
        }
    }

    @Override
    public void firstUpdateOfFragment() {
        if (dialRecyclerViewAdapter != null) {
            dialRecyclerViewAdapter.firstUpdate();
        }
    }

    @Override
    public boolean isItemsListEmpty() {
        // Returns false when there is no adapter yet, so a fragment without an adapter is not
        // reported as empty.
        return dialRecyclerViewAdapter != null && dialRecyclerViewAdapter.getItems().isEmpty();
    }

    /**
     * Forwards keypad text to the debounced search subject only when the text actually changed.
     */
    class KeyboardEditViewWatcher implements TextWatcher {

        private String oldString = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Records the text before the edit for comparison in afterTextChanged.
            oldString = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String currentString = s.toString();
            // Setting the same text again, such as "12" over "12", emits nothing, so no redundant
            // search runs.
            if (!currentString.equals(oldString)) {
                // Null while paused, in which case the edit is dropped.
                if (keyboardViewEditObserver != null) {
                    keyboardViewEditObserver.onNext(currentString);
                }
            }
        }
    }

    /**
     * Binds the keypad buttons, themed icons, call and add-contact handlers, and builds the call
     * list with its adapter and scroll behaviour.
     */
    private void create(View v) {
        fabKeyPad = v.findViewById(R.id.fabKeyPad);
        MyImageView myImageView = v.findViewById(R.id.ivBackArrow);

        fabKeyPad.setImageBitmap(ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId("ic_keypad")));

        fabKeyPad.setOnClickListener(v1 -> showDialer());

        // The backspace icon has a night variant chosen by the dark-theme flag.
        int ressource = ClientSingleton.getClassSingleton().getRawResourceId("numpad_backspase");
        if (ClientSingleton.IS_DARK_THEME) {
            ressource = ClientSingleton.getClassSingleton().getRawResourceId("numpad_backspase_night");
        }
        MobileApplication.setSvgToView(myImageView, ressource);

        View button = v.findViewById(R.id.llCall);
        button.setVisibility(View.VISIBLE);
        MyImageView ibCall = v.findViewById(R.id.ibCall);

        MobileApplication.setSvgToView(ibCall, ClientSingleton.getClassSingleton().getRawResourceId("nav_audiocall"));

        // An empty number does nothing; otherwise the permission prompt runs first and
        // makeClickCall reads the keypad text again when it runs.
        ibCall.setOnClickListener(v1 -> {
            String number = keyboard.getEditText().getText().toString();
            ClientSingleton.toLog(getClass().getSimpleName(), "number=" + number);
            if (number.length() > 0) {
                getMainActivity().showOutgoingCallPermission(() -> {
                    makeClickCall();
                });
            }
        });

        final RecyclerView recyclerView = v.findViewById(R.id.list);
        // A failure here is only printed, and the rest of the setup continues.
        try {
            super.setRecyclerView(recyclerView, getMainActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadingLabel = v.findViewById(R.id.pbcontainer);

        llPlus = v.findViewById(R.id.llPlus);
        ivSendSmsButton = v.findViewById(R.id.ivSendSmsButton);

        View llPlusSms = v.findViewById(R.id.llPlusSms);
        llPlusSms.setVisibility(View.GONE);

        ivPlus = v.findViewById(R.id.ivPlus);
        ibAddContact = v.findViewById(R.id.ibAddContact);
        String id = !ClientSingleton.IS_DARK_THEME ? "numpad_activity" : "numpad_activity_night";
        MobileApplication.setSvgToView(ibAddContact, ClientSingleton.getClassSingleton().getRawResourceId(id));

        Log.e(getClass().getSimpleName(), "DialFragment ibAddContact.getVisibility() " + ibAddContact.getVisibility());

        // Forces llPlus hidden and the add-contact button visible whatever the layout declared.
        if (llPlus.getVisibility() != View.GONE)
            llPlus.setVisibility(View.GONE);
        if (ibAddContact.getVisibility() != View.VISIBLE)
            ibAddContact.setVisibility(View.VISIBLE);

        // Opens the contact import choice built in requestContacts.
        ibAddContact.setOnClickListener(v1 -> {
            requestContacts();
        });
        myImageView = v.findViewById(R.id.ibHideKeyboard);
        ressource = ClientSingleton.getClassSingleton().getRawResourceId("menu_down");
        if (ClientSingleton.IS_DARK_THEME) {
            ressource = ClientSingleton.getClassSingleton().getRawResourceId("combobox_arrow_night");
        }
        MobileApplication.setSvgToView(myImageView, ressource);
        v.findViewById(R.id.ibHideKeyboard).setOnClickListener(v1 -> {
            hideDialer();
        });

        // Set the adapter
        MyLinearLayoutManager mgr = new MyLinearLayoutManager(recyclerView);
        recyclerView.setLayoutManager(mgr);
        recyclerView.setItemViewCacheSize(20);
        // The lookup callback ignores the session it is given and returns findInCalls, so results
        // depend only on the current keypad text.
        dialRecyclerViewAdapter = new DialRecyclerViewAdapter(sessionInfo -> findInCalls()
                , DialFragment.this
                , false);
        recyclerView.setAdapter(dialRecyclerViewAdapter);

        // Scrolling down hides the main activity's bars and scrolling up shows them again.
        recyclerView.addOnScrollListener(new HidingScrollListener() {

            @Override
            public void onHide() {
                getMainActivity().hideViews(null);
            }

            @Override
            public void onShow() {
                getMainActivity().showViews(null);
            }

            // With the keypad hidden and the whole list on screen no scroll can call onShow, so
            // the bars are shown here; for example 5 items with fully visible positions 0 to 6
            // gives 7 visible, and 5 <= 7 shows them.
            @Override
            public void onStateIdle() {
                if (keyboard.getVisibility() != View.GONE) {
                    return;
                }

                MyLinearLayoutManager layoutManager = (MyLinearLayoutManager) recyclerView.getLayoutManager();
                int visibleItemCount = layoutManager.findLastCompletelyVisibleItemPosition() - layoutManager.findFirstCompletelyVisibleItemPosition() + 1;

                if (dialRecyclerViewAdapter.getItemCount() <= visibleItemCount) {
                    getMainActivity().showViews(null);
                }

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any state other than idle counts as scrolling.
                isScrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
            }
        });
    }

    /**
     * Sets the SMS button's themed icon and its click handler; with empty keypad text a click does
     * nothing, otherwise the keypad is hidden and either the mobile call dialog or the SMS dialog
     * opens.
     */
    private void sendSMSAction(boolean isMobileCall) {
        String id = !ClientSingleton.IS_DARK_THEME ? "profile_sms" : "numpad_sms_night";
        MobileApplication.setSvgToView(ivSendSmsButton, ClientSingleton.getClassSingleton().getRawResourceId(id));
        ivSendSmsButton.setOnClickListener(v1 -> {
            if (keyboard.getEditText().getText().toString().isEmpty()) return;
            hideDialer();
            if (isMobileCall) {
                makeMobileCall();
            } else {
                onSendSmsToNumber();
            }
        });
    }

    /**
     * Builds search results for the keypad text: local calls from the singleton plus connector
     * results that are not duplicates and that match the text. Empty text returns a new empty
     * list.
     */
    private List<SessionInfo> findInCalls() {
        String text = keyboard.getEditText().getText().toString();
        if (text.isEmpty()) {
            return new ArrayList<>();
        }

        List<SessionInfo> calls = ClientSingleton.getClassSingleton().getCalls(text);
        // Last-call ids of the local results, used to drop connector results that share the same
        // last call.
        List<String> messageIds = new ArrayList<>();

        calls.forEach(callInfo -> {
            MessageInfo lastCall = callInfo.getLastCall();
            if (lastCall != null) {
                messageIds.add(lastCall.getId());
            }
        });

        // A connector result survives only if it has a last call, that call is not already listed,
        // its toString contains the text, and the parsed content, title or call activity data
        // contains the text.
        List<SessionInfo> callActivities = ClientSingleton.getClassSingleton().getClientConnector().findInCalls(text, false)
                .stream()
                .filter(callActivity -> {
                    MessageInfo lastCall = callActivity.getLastCall();
                    if (lastCall != null) {
                        if (messageIds.contains(callActivity.getLastCall().getId())) {
                            return false;
                        }

                        if (callActivity.toString().contains(text)) {
                            try {
                                String content = JsonMessageParser.getMessageString(lastCall.getContent(), lastCall.getStatus(), false).first;
                                String title = getTitle(lastCall);
                                String callActivityData = MobileApplication.getInstance().getCallActivityData(callActivity, text);

                                // The title gets a trailing newline only when both it and the
                                // activity data are non-empty; for example "100 ➔ 200" with data
                                // "x" gives "100 ➔ 200\n".
                                String searchText = title.isEmpty() || callActivityData.isEmpty() ? title : title + "\n";

                                return content.contains(text) || searchText.contains(text) || callActivityData.contains(text);

                            } catch (JSONException e) {
                                // unparsable call content does not match the search
                            }
                        }
                    }

                    return false;
                })
                .collect(Collectors.toList());

        // Both sets are merged into the local list and ordered by SessionsComparator with argument
        // 0.
        calls.addAll(callActivities);
        Collections.sort(calls, new SessionsComparator(0));

        return calls;
    }

    /**
     * Chooses the number text shown for a call. Caller "100" and called "200" give "100 ➔ 200";
     * caller only with status 5 gives the caller; called only with status 6 gives the called
     * number; every other case, including caller only with a status other than 5, uses the party
     * number. A null result becomes "".
     */
    private String getTitle(MessageInfo messageInfo) {
        String caller = messageInfo.getCallCallerNumber();
        String called = messageInfo.getCallCalledNumber();
        String title = caller;
        if (!(called == null || caller == null)) {
            title = caller + " ➔ " + called;
        } else if (!(caller == null || messageInfo.getStatus() != 5)) {
            title = caller;
        } else if (!(called == null || messageInfo.getStatus() != 6)) {
            title = called;
        } else {
            title = messageInfo.getCallPartyNumber();
        }

        return title == null ? "" : title;
    }

    /**
     * With no connector services the phone book import opens directly behind the contact
     * permission prompt; otherwise a menu lists the phone book first and then each service by its
     * name.
     */
    private void requestContacts() {
        final List<HashMap<String, ?>> services = ClientSingleton.getClassSingleton().getClientConnector().getServices();
        if (services.isEmpty()) {
            getMainActivity().showContactPermissionMessage(2, () -> {
                final Intent intent = new Intent(getMainActivity(), ContactBookImportActivity.class);
                intent.putExtra("withDownLoad", false);
                getMainActivity().startActivityForResult(intent, 10004);
            });
        } else {

            List<MenuItemValue> itemTitles = new ArrayList<>();
            MenuItemValue itemValue = new MenuItemValue(getMainActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_phones")));
            itemValue.setId("phone_book");
            itemTitles.add(itemValue);

            HashMap<String, ?> serviceHashMap;
            MenuItemValue itemTitle;

            for (int i = 0; i < services.size(); i++) {
                serviceHashMap = services.get(i);
                // Each service map supplies "name" as the title and "serviceid" as the item id.
                itemTitle = new MenuItemValue((String) serviceHashMap.get("name"));
                itemTitle.setId(serviceHashMap.get("serviceid"));
                itemTitles.add(itemTitle);
            }

            // Kept in a field so the item click listener can dismiss the menu it belongs to.
            adTransfer = MyMenu.getInstance(getMainActivity())
                    .setMenuTitleLabel(new MenuItemValue(getMainActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("tab_contacts"))))
                    .setItemTitles(itemTitles)
                    .setOnItemClickListener(v -> {
                        final MenuItemValue itemValue1 = (MenuItemValue) v.getTag();
                        // The phone book entry goes through the permission prompt and imports
                        // without download; a service entry imports with download and passes its
                        // id and title.
                        if ("phone_book".equals(itemValue1.getId())) {
                            getMainActivity().showContactPermissionMessage(2, () -> {
                                final Intent intent = new Intent(getMainActivity(), ContactBookImportActivity.class);
                                intent.putExtra("withDownLoad", false);
                                getMainActivity().startActivityForResult(intent, 10004);
                            });
                        } else {
                            final Intent intent = new Intent(getMainActivity(), ContactBookImportActivity.class);
                            intent.putExtra("withDownLoad", true);
                            intent.putExtra("serviceId", itemValue1.getId().toString());
                            intent.putExtra("title", itemValue1.getTitle());
                            getMainActivity().startActivityForResult(intent, 10004);
                        }

                        // The menu is dismissed after any choice.
                        adTransfer.dismiss();
                    })
                    .build();

            adTransfer.show();
        }

    }

    /**
     * Does nothing without a connector or before create has set llPlus; otherwise it only logs the
     * connector's contacts-exported property.
     */
    public void initContactsRequest() throws Exception {
        ClientSingleton singleton = ClientSingleton.getClassSingleton();
        ClientConnector clientConnector = singleton.getClientConnector();
        if (clientConnector == null || llPlus == null) {
            return;
        }

        MobileApplication.toLog(getClass().getSimpleName(), "CONTACTS_EXPORTED=" + clientConnector.getProperty(Constants.CONTACTS_EXPORTED));
    }

    /**
     * Dials the keypad number; empty text is ignored.
     */
    public void makeClickCall() {
        final String number = keyboard.getEditText().getText().toString();
        if (number.isEmpty()) {
            return;
        }

        // A number counts as emergency when it equals the speed-dial number of a speed-dial
        // contact flagged as emergency, or when the singleton's own check accepts it.
        boolean isEmergencyNumber = ClientSingleton.getClassSingleton().getContactInfosStream().filter(contactInfo -> contactInfo.isSpeedDial() && contactInfo.isEmergencyNumber() && number.equals(contactInfo.getSpeedDialNumber())).findAny().isPresent();

        if (!isEmergencyNumber && !ClientSingleton.getClassSingleton().isEmergencyNumber(number)) {
            // Ordinary numbers are dialled through all trunks; emergency numbers take the separate
            // emergency call path.
            MobileApplication.makeAudioCallWithAllTrunks(getActivity(), number);
        } else {
            MobileApplication.makeEmergencyCall(number);
        }
        // The keypad is cleared after either path.
        keyboard.getEditText().setText("");
    }

    public MyKeyboard getKeyboard() {
        return keyboard;
    }

    /**
     * Reloads history only while the keypad is empty, so an active keypad search is not replaced;
     * then posts ACTION_REQUEST unless the activity is gone.
     */
    public void setCallIsHistory(boolean update) {
        if (dialRecyclerViewAdapter == null) {
            return;
        }

        if (!keyboard.getEditText().getText().toString().isEmpty()) {
            return;
        }

        dialRecyclerViewAdapter.updateItemsList();
        if (getMainActivity() == null) {
            return;
        }

        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = ACTION_REQUEST;
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Runs only when the keypad is missing or empty; it recreates the subject if onPause nulled
     * it, and the 200 ms debounce turns a burst of calls into one refresh.
     */
    public void updateCallHandlers() {
        if (keyboard == null || keyboard.getEditText().getText().toString().isEmpty()) {
            if (updateHoldersPublishSubject == null) {
                initUpdateHoldersObservable();
            }
            updateHoldersPublishSubject.onNext(true);
        }
    }

    @Override
    public void onAvatarClick(SessionInfo callInfo) {
        getMainActivity().openChatWithSessionInfo(callInfo);
    }

    @Override
    public void onHideDialer() {
        hideDialer();
    }

    /**
     * Same filter as the keypad subject; this is where its debounced text lands.
     */
    public void searchCall(String searchValue) {
        if (dialRecyclerViewAdapter != null) {
            dialRecyclerViewAdapter.updateItemsList(searchValue);
        }
    }

    /**
     * Hides the keypad and brings back the floating button that reopens it.
     */
    public void hideDialer() {
        keyboard.setVisibility(View.GONE);
        fabKeyPad.setVisibility(View.VISIBLE);
    }

    public void showDialer() {
        showDialer("");
    }

    /**
     * Posts ACTION_VISIBILITY with the text, so it is safe to call from any thread; before
     * onCreateView it does nothing, and empty text keeps the current keypad content.
     */
    public void showDialer(String searchValue) {
        if (keyboard != null) {
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = ACTION_VISIBILITY;
            msg.obj = searchValue;
            mServiceHandler.sendMessage(msg);
        }
    }

    /**
     * Clears the keypad after starting the call.
     */
    public void makeCall(ContactInfo contact) {
        MobileApplication.makeAudioCall(getActivity(), contact, false);
        keyboard.getEditText().setText("");
    }

    /**
     * Does nothing while phoneRequested is null; after starting the system dial intent it resets
     * the field so one request dials only once.
     */
    public void makeCall() {
        if (phoneRequested != null) {
            final Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneRequested));
            getMainActivity().startActivity(intent);
            keyboard.getEditText().setText("");
            phoneRequested = null;
        }
    }

    /**
     * Asks for confirmation; the negative button only closes the dialog and the positive one opens
     * WebviewActivity with the onlineconnection extra.
     */
    private void makeMobileCall() {
        final MainActivity activity = getMainActivity();
        String message = getMainActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_call_message"));
        AlertDialog dialog = new AlertDialog.Builder(getMainActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(getMainActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_call_title")))
                .setMessage(message)
                .setNegativeButton(getMainActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setPositiveButton(getMainActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_title1")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(getMainActivity(), WebviewActivity.class);
                        intent.putExtra("onlineconnection", true);
                        getMainActivity().startActivity(intent);
                    }
                }).create();

        // Only the buttons can close it, not a touch outside.
        dialog.setCanceledOnTouchOutside(false);

        // Dialog buttons exist only after the dialog is shown, so the negative button's margins
        // and color are set in this listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button buttonNeg = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                params.setMargins(margin, 0, margin, 0);
                buttonNeg.setLayoutParams(params);
                buttonNeg.setTextColor(ContextCompat.getColor(activity, R.color.item_title));
            }
        });

        dialog.show();
    }

    /**
     * Builds an SMS dialog: an EditText between two 1 px lines. The destination is the keypad text
     * read when Send is pressed.
     */
    public void onSendSmsToNumber() {
        try {
            // showKeyboard uses the activity's current focus; if there is none the exception is
            // caught and the dialog still opens.
            showKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int h = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.send_log_height);

        LinearLayout layout = new LinearLayout(getMainActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout lineLayout = new LinearLayout(getMainActivity());
        lineLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        layout.addView(lineLayout);

        EditText textView = new EditText(getActivity());

        try {
            MobileApplication.getInstance().setCursorColor(textView, getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These weighted wrap-content params replace the ones set above with height h.
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textView.setGravity(Gravity.TOP|Gravity.LEFT);
        textView.setPadding(30, 10, 30, 10);
        textView.setMaxLines(10);

        // The input is at least as tall as a big button and shows up to 10 lines.
        int buttonHeight = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.button_big_size);
        textView.setMaxLines(10);
        textView.setMinHeight(buttonHeight);
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
        layout.addView(textView);

        textView.requestFocus();
        lineLayout = new LinearLayout(getMainActivity());
        lineLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        layout.addView(lineLayout);

        final AlertDialog dialog = new AlertDialog.Builder(getMainActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("send_sms_message")))
                .setView(layout)
                .setPositiveButton(getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("send_sms")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // An empty body sends nothing, but the keyboard is still hidden and the
                        // keypad reopens after 300 ms.
                        final String smsBody = textView.getText().toString();
                        if (!smsBody.isEmpty()) {
                            final String smsNumber = keyboard.getEditText().getText().toString();
                            // The body is sent through the trunks to the keypad number, and the
                            // keypad is cleared only after a send.
                            AudioCaller.sendShellSMSWithTrunks(getContext(), smsNumber, smsBody);
                            keyboard.getEditText().setText("");
                        }
                        try {
                            hideSoftKeyboard(textView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        TimerExecutor.getInstance()
                                .setMyAction(() -> showDialer())
                                .startWithDelayInGUIThread(300L);
                    }
                })
                .setNegativeButton(getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), new DialogInterface.OnClickListener() {
                    // Cancel only hides the soft keyboard; the keypad is not reopened.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            hideSoftKeyboard(textView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button buttonNeg = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                params.setMargins(margin, 0, margin, 0);
                buttonNeg.setLayoutParams(params);
                buttonNeg.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.item_title));
            }
        });

        dialog.show();
    }

    @Override
    public void openChatWithSessionInfo(SessionInfo sessionInfo) {
        getMainActivity().openChatWithSessionInfo(sessionInfo);
    }

    @Override
    public void onAudioCallClick(SessionInfo callInfo) {
        // Sessions without parties are ignored.
        if (callInfo.getParties().isEmpty()) {
            return;
        }
        MobileApplication.makeAudioCall(getActivity(), callInfo, false);
    }

    @Override
    public void onSendSmsOrMessageClick(SessionInfo sessionInfo) {
        getMainActivity().openChatWithSessionInfo(sessionInfo);
    }

    /**
     * Opens a profile for the first party, which is stored through setObjectParsel for the opened
     * activity to read. Members of the list get the new profile viewer from the activity; a
     * contact with status 0 and state -1 gets the other viewer from the fragment; any other
     * contact opens nothing.
     */
    @Override
    public void onInfoClick(SessionInfo callInfo) {
        ContactInfo contactInfo = callInfo.getParties().get(0);
        MobileApplication.getInstance().setObjectParsel(contactInfo);

        if (ClientSingleton.getClassSingleton().isMemberOfList(contactInfo)) {
            final Intent intent = new Intent(getMainActivity(), UserProfileViewerActivityNew.class);
            getMainActivity().startActivityForResult(intent, MainActivity.PROFILE_SCROLLING_ACTIVITY);
        } else if (MobileApplication.getContactStatus(contactInfo) == 0 && contactInfo.getState() == -1) {
            startActivityForResult(new Intent(getMainActivity(), RingoContactProfileViewerActivity.class), MainActivity.PROFILE_SCROLLING_ACTIVITY);
        }
    }

    @Override
    public void onVideoCallClick(SessionInfo callInfo) {
        // Uses the first party of the session.
        AudioCaller.makeVideoCall(getMainActivity(), callInfo.getParties().get(0));
    }

    @Override
    public void onListLongPressed(SessionInfo item) {
        // Picks the removal prompt text based on whether the client works with channels.
        int resId = ClientSingleton.getClassSingleton().isWithChannels() ? ClientSingleton.getClassSingleton().getStringResourceId("remove_chat_dialog")
                : ClientSingleton.getClassSingleton().getStringResourceId("remove_call_dialog");

        getMainActivity().onListLongPressed(item, resId);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        // Focus is cleared first so a focused child does not fight the scroll.
        super.getRecyclerView().clearFocus();
        super.getRecyclerView().smoothScrollToPosition(position);
    }

    @Override
    public void onCallLongClick(SessionInfo callActivities) {
        // The adapter's current values go through the singleton's setObjectParsel and the chosen
        // session id goes as an extra, both for DeleteCallsActivity to use.
        ClientSingleton.getClassSingleton().setObjectParsel(dialRecyclerViewAdapter.getValues());
        Intent intent = new Intent(getMainActivity(), DeleteCallsActivity.class);
        intent.putExtra("sessionId", callActivities.getSessionId());
        startActivityForResult(intent, MainActivity.DELETE_CALL_ACTIVITY);
    }

    @Override
    public String getInputTextFromSearchEditText() {
        return getMainActivity().getInputTextFromSearchEditText();
    }

    @Override
    public boolean isCompactSearchViewMode() {
        return getMainActivity().isCompactSearchViewMode();
    }

    @Override
    public void checkedHolders() {
    }

    /**
     * Toggles the soft keyboard for the window of the view that currently has focus.
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(getMainActivity().getCurrentFocus().getWindowToken(), 2, 0);
    }

    /**
     * Clears focus first, then hides the keyboard using the EditText's own window token.
     */
    public void hideSoftKeyboard(EditText editText) {
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Walks every adapter position, but findViewHolderForAdapterPosition returns null for rows not
     * laid out, so only on-screen rows with the matching session refresh their avatar and last
     * message.
     */
    public void updateHolder(String sessionId) {
        if (dialRecyclerViewAdapter == null) {
            return;
        }

        for (int i = 0; i < dialRecyclerViewAdapter.getValues().size(); i++) {
            ViewHolder holder = (ViewHolder) super.getRecyclerView().findViewHolderForAdapterPosition(i);
            if (holder != null && sessionId.equals(holder.getItem().getSessionId())) {
                holder.updateAvatar();
                holder.updateLastMessage();
            }
        }
    }

    /**
     * Same walk as updateHolder, refreshing only the new-calls counter of on-screen rows for that
     * session.
     */
    public void setNewCallsCounter(String sessionId) {
        if (dialRecyclerViewAdapter == null) {
            return;
        }

        for (int i = 0; i < dialRecyclerViewAdapter.getValues().size(); i++) {
            ViewHolder holder = (ViewHolder) super.getRecyclerView().findViewHolderForAdapterPosition(i);
            if (holder != null && sessionId.equals(holder.getItem().getSessionId())) {
                holder.setNewCallsCounter();
            }
        }
    }

    /**
     * Creates the subject and its debounced subscription; clearing disposables first ends the
     * previous subscription, so only one ever refreshes holders.
     */
    private void initUpdateHoldersObservable() {
        updateHoldersPublishSubject = PublishSubject.create();

        disposables.clear();
        disposables.add(updateHoldersPublishSubject
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> {
                    if (dialRecyclerViewAdapter == null) {
                        return;
                    }

                    // While scrolling the refresh is skipped, and counters wait for the next
                    // event.
                    if (isScrolling) {
                        return;
                    }

                    MyLinearLayoutManager layoutManager = (MyLinearLayoutManager) getRecyclerView().getLayoutManager();
                    if (layoutManager != null) {
                        try {
                            // With an empty list both positions are -1, the lookup for -1 finds no
                            // holder, and nothing is refreshed.
                            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                            // stop refreshing as soon as the user starts scrolling
                            for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition && !isScrolling; i++) {
                                // The item count check keeps the loop inside the adapter's current
                                // range when the list has shrunk since layout.
                                if (i < dialRecyclerViewAdapter.getItemCount() && getRecyclerView().findViewHolderForAdapterPosition(i) != null) {
                                    ViewHolder holder = (ViewHolder) getRecyclerView().findViewHolderForAdapterPosition(i);
                                    if (holder != null) {
                                        holder.setNewCallsCounter();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(getClass().getSimpleName(), "updateHolders failed", e);
                        }
                    }
                }, Throwable::printStackTrace)
        );
    }

    @Override
    public void setUpdating(boolean updating) {
        if (dialRecyclerViewAdapter != null) {
            dialRecyclerViewAdapter.setUpdating(updating);
        }
    }

    /**
     * The loading label appears after 200 ms and is hidden after 4 s, a fixed timing that does not
     * depend on when the connector search returns.
     */
    @Override
    public void searchUpdateWithRequest(String searchValue, boolean updateHistory) {
        if (dialRecyclerViewAdapter != null) {
            TimerExecutor.getInstance().setMyAction(() -> setLoadingVisibility(loadingLabel, true)).startWithDelayInGUIThread(200L);
            TimerExecutor.getInstance().setMyAction(() -> setLoadingVisibility(loadingLabel, false)).startWithDelayInGUIThread(4000L);
            ClientSingleton.getClassSingleton().getClientConnector().findInCalls(searchValue, updateHistory);
        }
    }

    @Override
    public void clearCachedValues() {
        if (dialRecyclerViewAdapter != null) {
            dialRecyclerViewAdapter.clearCachedValues();
        }
    }

    /**
     * Handles posted actions on the main thread; each branch is chosen by arg1.
     */
    class RefreshHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case ACTION_REQUEST:
                    try {
                        initContactsRequest();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case ACTION_VISIBILITY:
                    if (keyboard != null) {
                        keyboard.setVisibility(View.VISIBLE);

                        // showDialer always puts a String in obj, and empty text leaves the keypad
                        // content unchanged.
                        if (!msg.obj.toString().isEmpty()) {
                            keyboard.setText(msg.obj.toString());
                        }

                        fabKeyPad.setVisibility(View.GONE);
                    }
                    break;

                case ACTION_NEW_COUNT:
                    String sessionId = (String) msg.obj;
                    setNewCallsCounter(sessionId);
                    break;
            }
            // Returning true marks the message as handled, so the Handler's own handleMessage is
            // not called.
            return true;
        }
    }
}
