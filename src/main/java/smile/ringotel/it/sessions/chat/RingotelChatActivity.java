/*
 * Builds the chat screen around one SessionInfo and a ChatListViewAdapterR that mirrors its
 * message list. Between onResume and onPause a broadcast receiver listens for message, session and
 * file events; each one for this chat, or without a session id, refreshes the list and the typing
 * label and reports new messages read. typingSent is shared by the typing watcher and onPause, so
 * a stop indication goes out whenever one was started. Results for the starter are given through
 * close.
 */
package smile.ringotel.it.sessions.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import smile.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.editgroup.PRGroupSessionInfoActivity;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

/**
 * The chat screen. The session comes by its id ("sessionId"), else it is the object handed over
 * through the singleton; "messageInfo" or "messageId" names a message to show. While the screen is
 * in front, new messages are reported read; the history before the oldest message loads when the
 * list is scrolled to its top; typing goes out at most every 5 s and stops when the field empties.
 * A file picked with the attach button is sent into the chat; the location button opens the map
 * screen that sends one's location into it. The call buttons and a tap on a
 * one-to-one chat's name close the screen with the result its starter acts on.
 */
public class RingotelChatActivity extends PermissionRequestActivity {

    /**
     * In milliseconds: typing at 0 ms sends a typing indication, at 3000 ms nothing, at 5200 ms
     * another.
     */
    private static final long TYPING_INTERVAL = 5000;
    /**
     * Request code matched in onActivityResult to take the picked file.
     */
    private static final int FILE_CHOOSER = 1;
    /** The results MainActivity acts on (its codes of the same names). */
    public static final int ACTION_MAKE_VIDEO_CALL = 21;
    public static final int ACTION_MAKE_AUDIO_CALL = 22;
    public static final int ACTION_CLOSE_CHAT_AND_CREATE_EDITOR = 29;

    private SessionInfo sessionInfo;
    private ChatListViewAdapterR chatListViewAdapter;
    private RecyclerView rvChat;
    private EditText etChatMessage;
    private TextView tvTyping;
    /**
     * Time the last typing indication was sent; 0 means none is outstanding, so no stop indication
     * is due.
     */
    private long typingSent;
    /**
     * True only between onResume and onPause; markRead reports nothing while the screen is not in
     * front.
     */
    private boolean resumed;
    private ChatBroadcastReceiver chatBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionInfo = findSession(getIntent());
        // Without a session the screen closes before any view or listener is set up.
        if (sessionInfo == null) {
            finish();
            return;
        }
        setContentView(R.layout.chat_activity);
        systemBarBackgroundsColor = ClientSingleton.getClassSingleton().getColorResourceId("chatColorAccent");
        setStatusBarColor(true);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.tvUserName)).setText(sessionInfo.toString());
        tvTyping = findViewById(R.id.tvTyping);
        initCallButton(R.id.ivAudioCall, "nav_audiocall", ACTION_MAKE_AUDIO_CALL);
        initCallButton(R.id.ivVideoCall, "profile_video_call", ACTION_MAKE_VIDEO_CALL);
        findViewById(R.id.tvUserName).setOnClickListener(v -> {
            // A one-to-one chat returns the other party's user id to the starter; a group opens
            // its info screen; any other session does nothing.
            if (!sessionInfo.isGroup() && sessionInfo.getParties().size() == 1) {
                close(ACTION_CLOSE_CHAT_AND_CREATE_EDITOR, new Intent().putExtra("contactId", sessionInfo.getParties().get(0).getUserID()));
            } else if (sessionInfo.isGroup()) {
                startActivity(new Intent(this, PRGroupSessionInfoActivity.class).putExtra("sessionId", sessionInfo.getSessionId()));
            }
        });

        chatListViewAdapter = new ChatListViewAdapterR(sessionInfo);
        rvChat = findViewById(R.id.rvChat);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Rows fill from the bottom, so a short chat sits next to the input field.
        layoutManager.setStackFromEnd(true);
        rvChat.setLayoutManager(layoutManager);
        rvChat.setAdapter(chatListViewAdapter);
        rvChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // An upward scroll that cannot go further means the top is reached, so older
                // history is requested; this repeats on each such scroll at the top.
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) {
                    loadPreviousMessages();
                }
            }
        });

        etChatMessage = findViewById(R.id.etChatMessage);
        etChatMessage.addTextChangedListener(new TypingWatcher());
        MyImageView ivSendButton = findViewById(R.id.ivSendButton);
        MobileApplication.setSvgToView(ivSendButton, ClientSingleton.getClassSingleton()
                .getRawResourceId(ClientSingleton.IS_DARK_THEME ? "chat_send_night" : "chat_send"));
        ivSendButton.setOnClickListener(v -> sendMessage());
        MyImageView ivAttach = findViewById(R.id.ivAttach);
        MobileApplication.setSvgToView(ivAttach, ClientSingleton.getClassSingleton().getRawResourceId("ic_plus_white"));
        // Any MIME type may be picked, as long as it can be opened as a stream; the choice comes
        // back in onActivityResult.
        ivAttach.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), FILE_CHOOSER));
        MyImageView ivLocation = findViewById(R.id.ivLocation);
        MobileApplication.setSvgToView(ivLocation, ClientSingleton.getClassSingleton().getRawResourceId("fab_geo"));
        ivLocation.setOnClickListener(v -> startActivity(new Intent(this, smile.android.api.location.googlemap.GoogleMapActivity.class)
                .putExtra("sessionId", sessionInfo.getSessionId())));

        // When the session has nothing to show yet, its latest history is requested at once.
        if (chatListViewAdapter.getItemCount() == 0) {
            SendRequest.loadPreviousMessages(this, sessionInfo);
        }
        int position = chatListViewAdapter.getPosition(getShownMessageId(getIntent()));
        // A named message is scrolled to; otherwise the last row, or row 0 when the list is empty.
        rvChat.scrollToPosition(position >= 0 ? position : Math.max(chatListViewAdapter.getItemCount() - 1, 0));
    }

    private void initCallButton(int id, String icon, int result) {
        MyImageView button = findViewById(id);
        MobileApplication.setSvgToView(button, ClientSingleton.getClassSingleton().getRawResourceId(icon));
        button.setOnClickListener(v -> close(result, new Intent().putExtra("sessionId", sessionInfo.getSessionId())));
    }

    /**
     * The starter reads the result code and the extras in data.
     */
    private void close(int result, Intent data) {
        setResult(result, data);
        finish();
    }

    private static SessionInfo findSession(Intent intent) {
        String sessionId = intent.getStringExtra("sessionId");
        // With an id only the session lookup is used; the object in the singleton is consulted
        // only without one.
        if (sessionId != null) {
            return ClientSingleton.getClassSingleton().getSessionInfo(sessionId);
        }
        Object object = ClientSingleton.getClassSingleton().getObjectParsel();
        return object instanceof SessionInfo ? (SessionInfo) object : null;
    }

    private static String getShownMessageId(Intent intent) {
        Object messageInfo = intent.getSerializableExtra("messageInfo");
        // A MessageInfo extra wins over a plain message id.
        return messageInfo instanceof MessageInfo ? ((MessageInfo) messageInfo).getId() : intent.getStringExtra("messageId");
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /** Loads the messages before the oldest one shown, or the latest when none is. */
    private void loadPreviousMessages() {
        MessageInfo oldest = chatListViewAdapter.getFirstMessage();
        if (oldest == null) {
            SendRequest.loadPreviousMessages(this, sessionInfo);
        } else {
            SendRequest.loadPreviousMessages(this, sessionInfo, oldest);
        }
    }

    private void sendMessage() {
        String text = etChatMessage.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        SendRequest.sendMessage(this, text, sessionInfo);
        // Clearing the field runs TypingWatcher with empty text, which sends the stop indication.
        etChatMessage.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER && resultCode == RESULT_OK && data != null && data.getData() != null) {
            FileUtils.sendFile(data.getData(), sessionInfo, 2);
        }
    }

    /** Reports the session's new messages read while the screen is in front. */
    private void markRead() {
        // Nothing is reported while the screen is paused or when no message is new.
        if (resumed && sessionInfo.getNewMessagesCount() > 0) {
            SendRequest.sendDeliveryReport(sessionInfo);
        }
    }

    private void refresh() {
        // Read before update: the list follows new messages only when it was already at its end,
        // so a user reading older messages is not pulled down.
        boolean atEnd = !rvChat.canScrollVertically(1);
        chatListViewAdapter.update();
        boolean typing = false;
        // Same lock as the adapter's update, so the list is not changed while it is walked.
        synchronized (sessionInfo.getMessages()) {
            for (MessageInfo message : sessionInfo.getMessages()) {
                // Type 14 marks a typing indication; the label shows while any such message is in
                // the session.
                typing |= message.getType() == 14;
            }
        }
        tvTyping.setVisibility(typing ? View.VISIBLE : View.GONE);
        if (atEnd && chatListViewAdapter.getItemCount() > 0) {
            rvChat.scrollToPosition(chatListViewAdapter.getItemCount() - 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sessionInfo == null) {
            // Skips registering when onCreate found no session.
            return;
        }
        resumed = true;
        // A new receiver for each resume, unregistered in onPause, so events only arrive while the
        // screen is in front.
        chatBroadcastReceiver = new ChatBroadcastReceiver();
        IntentFilter filter = new IntentFilter(IntentConstants.MESSAGE_RECEIVED);
        filter.addAction(IntentConstants.UPDATED_MESSAGE);
        filter.addAction(IntentConstants.REMOVED_MESSAGE);
        filter.addAction(IntentConstants.MESSAGES_LOADED);
        filter.addAction(IntentConstants.SESSIONS_EVENT);
        filter.addAction(IntentConstants.FILE_TRANSFER_ENDED);
        // From Android 13 registerReceiver takes an export flag; this receiver is registered as
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(chatBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(chatBroadcastReceiver, filter);
        }
        // Catches up on changes made while paused, when the receiver was not registered.
        refresh();
        markRead();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        if (chatBroadcastReceiver != null) {
            unregisterReceiver(chatBroadcastReceiver);
            chatBroadcastReceiver = null;
        }
        if (typingSent != 0) {
            // Reset so the first keystroke after resuming sends a typing indication at once.
            typingSent = 0;
            SendRequest.sendTypingIndication(this, sessionInfo, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class TypingWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            long now = System.currentTimeMillis();
            // Sends again only after TYPING_INTERVAL since the last one, so steady typing sends
            // one indication every 5 s or more.
            if (s.length() > 0 && now - typingSent >= TYPING_INTERVAL) {
                typingSent = now;
                SendRequest.sendTypingIndication(RingotelChatActivity.this, sessionInfo, true);
            } else if (s.length() == 0 && typingSent != 0) {
                typingSent = 0;
                SendRequest.sendTypingIndication(RingotelChatActivity.this, sessionInfo, false);
            }
        }
    }

    class ChatBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sessionId = intent.getStringExtra("sessionId");
            // Events for another session are dropped; events without a session id are treated as
            // being for this chat.
            if (sessionId != null && !sessionId.equals(sessionInfo.getSessionId())) {
                return;
            }
            if (IntentConstants.SESSIONS_EVENT.equals(intent.getAction())) {
                ((TextView) findViewById(R.id.tvUserName)).setText(sessionInfo.toString());
            }
            refresh();
            markRead();
        }
    }
}
