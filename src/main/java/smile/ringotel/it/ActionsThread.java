package smile.ringotel.it;

import android.content.Intent;

import java.util.concurrent.LinkedBlockingQueue;

import smile.MainActivity;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.fragments.fragment_calls.CallsFragment;
import smile.ringotel.it.fragments.fragment_dial.DialFragment;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;

/**
 * Takes the main screen's broadcasts that it has no branch for, in order, on a thread of its own,
 * and brings the tabs they touch up to date on the UI thread: messages and sessions the sessions
 * list (a message's new status, such as a read report, its row's count too; a session's change, such as a rename, its row's name), call records the calls and dial lists (and the sessions list), contacts the contacts tab
 * and the rows of their chats, a session's avatar its rows, loaded data every list.
 */
public class ActionsThread extends Thread {

    private final MainActivity mainActivity;
    private final LinkedBlockingQueue<Intent> actions = new LinkedBlockingQueue<>();

    public ActionsThread(MainActivity mainActivity) {
        super("ActionsThread");
        this.mainActivity = mainActivity;
        setDaemon(true);
        start();
    }

    public void addAction(String action, Intent intent) {
        actions.add(intent != null ? intent : new Intent(action));
    }

    @Override
    public void run() {
        while (true) {
            try {
                Intent intent = actions.take();
                mainActivity.runOnUiThread(() -> doAction(intent));
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                ClientSingleton.errorToLog(e);
            }
        }
    }

    /** The session's row in the sessions list is drawn again for that payload code (see SessionsFragment.updateHolder). */
    public void updateSessionsHolder(SessionInfo sessionInfo, int flag) {
        if (sessionInfo == null) {
            return;
        }
        mainActivity.runOnUiThread(() -> {
            SessionsFragment sessionsFragment = mainActivity.getSessionLayout();
            if (sessionsFragment != null) {
                sessionsFragment.updateHolder(sessionInfo.getSessionId(), flag);
            }
        });
    }

    private void doAction(Intent intent) {
        String action = intent.getAction();
        String sessionId = intent.getStringExtra("sessionId");
        if (IntentConstants.CALL_MESSAGE_RECEIVED.equals(action) || Constants.CALL_REPORT.equals(action)) {
            updateCalls();
            updateSessions();
        } else if (IntentConstants.MESSAGE_RECEIVED.equals(action) || IntentConstants.UPDATED_MESSAGE.equals(action)
                || IntentConstants.REMOVED_MESSAGE.equals(action) || IntentConstants.MESSAGES_LOADED.equals(action)
                || IntentConstants.SESSION_CREATED.equals(action) || IntentConstants.SESSION_UPDATED.equals(action)
                || IntentConstants.SESSION_REMOVED.equals(action) || IntentConstants.SESSIONS_EVENT.equals(action)
                || Constants.SESSION_CLEARE.equals(action)) {
            updateSessions();
            if (IntentConstants.UPDATED_MESSAGE.equals(action)) {
                updateSessionsHolder(ClientSingleton.getClassSingleton().getSessionInfo(sessionId), 5);
            } else if (IntentConstants.SESSIONS_EVENT.equals(action)) {
                // the rows' snapshots hold no name: a renamed group's row draws its name again
                updateSessionsHolder(ClientSingleton.getClassSingleton().getSessionInfo(sessionId), 7);
            }
        } else if (IntentConstants.CONTACT_STATUS_CHANGED.equals(action) || IntentConstants.CONTACT_STATE_CHANGED.equals(action)
                || IntentConstants.CONTACT_ADDED.equals(action) || IntentConstants.CONTACT_REMOVED.equals(action)
                || Constants.RELOAD_CONTACTS.equals(action)) {
            mainActivity.updateContactsTab();
            String userId = intent.getStringExtra("userId");
            SessionsFragment sessionsFragment = mainActivity.getSessionLayout();
            if (userId != null && sessionsFragment != null) {
                sessionsFragment.updateHolderState(userId);
            }
        } else if (IntentConstants.CONTACT_IMAGE_CHANGED.equals(action) || Constants.IMAGE_LOAD.equals(action)) {
            SessionsFragment sessionsFragment = mainActivity.getSessionLayout();
            if (sessionId != null && sessionsFragment != null) {
                sessionsFragment.updateHolder(sessionId, 0);
            }
            CallsFragment callsFragment = mainActivity.getCallsViewLayout();
            if (sessionId != null && callsFragment != null) {
                callsFragment.updateHolder(sessionId);
            }
        } else if (Constants.DATA_LOADED.equals(action) || Constants.PUSHSTARTED_INIT_OK.equals(action)) {
            mainActivity.updateContactsTab();
            updateCalls();
            updateSessions();
        }
    }

    private void updateCalls() {
        CallsFragment callsFragment = mainActivity.getCallsViewLayout();
        if (callsFragment != null) {
            callsFragment.setCallsItems(mainActivity.getInputTextFromSearchEditText());
        }
        DialFragment dialFragment = mainActivity.getDialViewLayout();
        if (dialFragment != null) {
            dialFragment.setCallIsHistory(true);
        }
    }

    private void updateSessions() {
        SessionsFragment sessionsFragment = mainActivity.getSessionLayout();
        if (sessionsFragment != null) {
            sessionsFragment.updateSessionInfoList(mainActivity.getInputTextFromSearchEditText());
        }
    }
}
