/*
 * Shows a number pad above a call-history list that filters as the user types, and sends the
 * chosen number back through the host activity. create wires the views, and text changes in the
 * pad are debounced for 200 ms before being passed to the adapter's collectCalls as the query. The
 * call button goes through the host's permission flow with makeClickCall as the action, and that
 * action hands the number to onAudioCallClick, which sets the activity's result and finishes it.
 * The fragment only works inside CallsActivityWithNumpad: onAttach casts the activity into
 * context, which every action uses. The search subscription is disposed in onDestroyView and the
 * adapter is released in onDestroy.
 */
package smile.android.api.audio.call.fragment_calls.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jakewharton.rxbinding4.widget.RxTextView;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import smile.android.api.R;
import smile.android.api.audio.call.fragment_calls.CallHistoryRecyclerViewAdapter;
import smile.android.api.audio.call.fragment_calls.MyKeyboard;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.cti.client.SessionInfo;

public class CallsNumpadFragment  extends Fragment {

    private MyKeyboard keyboard;
    private LinearLayout llPlus;
    private MyImageView ibAddContact, ivPlus;
    /**
     * Set in onAttach; hosting this fragment in any other activity makes that cast throw.
     */
    private CallsActivityWithNumpad context;
    private CallHistoryRecyclerViewAdapter callHistoryRecyclerViewAdapter;
    private RecyclerView recyclerView;
    private String phoneRequested;
    private FloatingActionButton fabKeyPad;
    /**
     * Kept so onDestroyView can stop the text-change stream.
     */
    private Disposable searchDisposable;

    public static CallsNumpadFragment newInstance() {
        return new CallsNumpadFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.calls_numpad_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        this.getArguments();

        create(view);
    }

    public void updateFragment() {
        // Reloads the adapter with an empty query, the same call a cleared pad produces through
        // the search stream.
        if (callHistoryRecyclerViewAdapter != null) callHistoryRecyclerViewAdapter.collectCalls("");
    }

    private void create(@NonNull View view) {
        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        Bitmap bmpCall = imageCache.getSvgBitmap(R.raw.nav_audiocall, false);
        keyboard = view.findViewById(R.id.keyboard);
        fabKeyPad = view.findViewById(R.id.fabKeyPad);
        Bitmap keypadBitmap = imageCache.getSvgBitmap(R.raw.ic_keypad);
        fabKeyPad.setImageBitmap(keypadBitmap);
        fabKeyPad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialer();
            }
        });

        MyImageView ibCall = view.findViewById(R.id.ibCall);
        ibCall.setImageBitmap(bmpCall);
        ibCall.setOnClickListener(v -> {
            // With an empty pad the button does nothing and no permission prompt appears.
            if (keyboard.getEditText().getText().toString().length() > 0){
                // makeClickCall is handed to the host as the action its permission flow runs,
                // instead of calling right away.
                context.showIncomingCallPermission(this::makeClickCall);
            }
        });

        MyImageView btBack = view.findViewById(R.id.ivBackArrow);
        Bitmap backspase = imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? R.raw.numpad_backspase : R.raw.numpad_backspase_night, false);
        btBack.setImageBitmap(backspase);


        recyclerView = view.findViewById(R.id.list);

        // Search the call history as the number is typed
        keyboard = view.findViewById(R.id.keyboard);
        // Key presses less than 200 ms apart give one search with the final text, so quickly
        // typing "123" searches once for "123". An error is logged, and it also ends the
        // subscription, which stops further searches.
        searchDisposable = RxTextView.textChanges(keyboard.getEditText())
                .debounce(200, TimeUnit.MILLISECONDS)
                .subscribe(text ->
                        searchCall(text.toString())
                        , e -> Log.e("ERROR", "ERROR LISTENING: " + e.getMessage())
                );

        llPlus = view.findViewById(R.id.llPlus);
        ibAddContact = view.findViewById(R.id.ibAddContact);

        ivPlus = view.findViewById(R.id.ivPlus);

        // INVISIBLE hides the plus row but keeps its space in the layout.
        llPlus.setVisibility(View.INVISIBLE);
        ibAddContact.setVisibility(View.VISIBLE);

        MyImageView ibHider = view.findViewById(R.id.ibHideKeyboard);
        ibHider.setImageBitmap(imageCache.getSvgBitmap(R.raw.combobox_arrow_night));
        ibHider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text also feeds an empty query to the debounced search, so the list
                // resets when the pad is hidden.
                if(keyboard.getEditText().getText().length() != 0) {
                    keyboard.getEditText().setText("");
                }

                hideDialer();
            }
        });

        // init must run before updateFragment, because updateFragment does nothing while the
        // adapter is still null.
        init();
        updateFragment();

        // Errors while setting up the phone-book button are printed and swallowed, so the rest of
        // the view keeps working.
        try {
            initContactsRequest();
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    public void initContactsRequest() throws Exception {
        // With no client connector, the phone-book button stays visible but gets no image and no
        // click listener.
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return;
        }

        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();

        Bitmap bmpPhoneBook = imageCache.getSvgBitmap(R.raw.ic_call_phone_book);
        ibAddContact.setImageBitmap(bmpPhoneBook);

        ibAddContact.setOnClickListener(view -> {
            // The picker starts only when the host reports permission. It is started from the
            // activity, so the pick returns to the activity's onActivityResult, not to this
            // fragment.
            if (context.checkCallExternalContactPermission()) {
                Intent intent=new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                context.startActivityForResult(intent, CallsActivityWithNumpad.PICK_CONTACT_REQUEST);
            }
        });
    }

    public void makeClickCall() {
        String number = keyboard.getEditText().getText().toString();
        if (number.isEmpty()) return;
        // onAudioCallClick sets the result and finishes the activity; the pad is cleared
        // afterwards.
        context.onAudioCallClick(number);
        keyboard.getEditText().setText("");
    }

    public MyKeyboard getKeyboard() {
        return keyboard;
    }

    public  RecyclerView getRecyclerView(){
        return this.recyclerView;
    }

    private void init() {
        recyclerView.setLayoutManager(new MyLinearLayoutManager(recyclerView));
        recyclerView.setHasFixedSize(true);
        // Keeps up to 50 off-screen rows bound before they go back to the shared recycle pool.
        recyclerView.setItemViewCacheSize(50);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        callHistoryRecyclerViewAdapter = new CallHistoryRecyclerViewAdapter(context, recyclerView);
        recyclerView.setAdapter(callHistoryRecyclerViewAdapter);
    }

    private void searchCall(String query) {
        if (callHistoryRecyclerViewAdapter == null) return;

        callHistoryRecyclerViewAdapter.collectCalls(query);
    }

    /**
     * Lower-cases the edited text and runs the same adapter search after each change.
     */
    class SearchTextWatcher implements TextWatcher {

        String number;

        public SearchTextWatcher() {
            number = "";
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            number = charSequence.toString().toLowerCase();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String number = editable.toString().toLowerCase();

            searchCall(number);
        }

    }

    private void hideDialer() {
        keyboard.setVisibility(View.GONE);
        // The button is shown on a later pass of the UI queue, after the keyboard has already been
        // hidden.
        fabKeyPad.post(() -> {
            fabKeyPad.setVisibility(View.VISIBLE);
        });
    }

    private void showDialer() {
        keyboard.setVisibility(View.VISIBLE);
        fabKeyPad.post(() -> {
            fabKeyPad.setVisibility(View.GONE);
        });
    }

    /**
     * Broadcasts OPEN_SESSION with the session id and then finishes the host 50 ms later on the
     * main thread.
     */
    public void createSession(SessionInfo sessionInfo) {
        Intent intent = new Intent(Constants.OPEN_SESSION);
        intent.putExtra("sessionId", sessionInfo.getSessionId());
        context.sendBroadcast(intent);
        new Handler(Looper.getMainLooper()).postDelayed(() -> context.finish(), 50);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Reads the host from getActivity() rather than the parameter; both give the hosting
        // activity at this point.
        this.context = ((CallsActivityWithNumpad) getActivity());
    }

    @Override
    public void onDestroyView() {
        // Disposing stops the debounced search so it cannot reach the adapter after the views are
        // gone.
        if (searchDisposable != null) searchDisposable.dispose();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is released after the fragment's own teardown; it is null if create never
        // ran.
        if (callHistoryRecyclerViewAdapter != null) callHistoryRecyclerViewAdapter.onDestroy();
    }
}
