/*
 * Static entry points that turn UI requests into calls on the client connector held by
 * ClientSingleton, covering account, contact, session, message, file, call-history and location
 * operations. Nearly every method wraps its connector call in a task for ThreadPoolManager and
 * returns void; sendInviteContact is the one that calls the connector in the caller's thread and
 * returns its int result or -1. When a task fails, most methods broadcast an Intent with action
 * Constants.ALERT_MESSAGE and the exception text under "alertMessage", while a few only print the
 * stack trace, drop the error or rethrow it. Deleting file messages also clears the cached bitmap,
 * the stored local path setting and the file itself through the private deleteFile helper.
 * Deleting a session, in most paths, also removes its "<sessionId>.keySessMessagesLifeTime"
 * setting.
 */
package smile.android.api.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import smile.android.api.R;
import smile.android.api.listeners.NewMessagesControl;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.secure.securedelete.Gutmann;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ContactException;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class SendRequest {

    private static final List<MessageInfo> newMessages = new ArrayList<>();

    /**
     * Passes the platform string unchanged to the connector. On failure, the exception text goes
     * out as the "alertMessage" extra of an ALERT_MESSAGE broadcast sent through the given
     * context. That text can be null, so receivers must handle a missing message. Most methods
     * below handle errors the same way.
     */
    public static void deleteDevice(Context context, String clientPlatform) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().deleteDevice(clientPlatform);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Takes no user argument; the connector's deleteUser() decides which account is removed.
     */
    public static void deleteUser(Context context) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().deleteUser();
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * The raw Map reaches the connector unchanged, so its keys and value types must match what
     * updateUserInfo expects; nothing is checked here.
     */
    public static void updateUserInfo(Context context, Map userData) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().updateUserInfo(userData);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Same shape as updateUserInfo: the map is forwarded as is, and errors become an alert
     * broadcast.
     */
    public static void updateUserContact(Context context, Map userDataMap) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().updateUserContact(userDataMap);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Adds a contact from an unchecked map; any connector failure is reported only through the
     * alert broadcast.
     */
    public static void addUserContact(Context context, Map userDataMap) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().addUserContact(userDataMap);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Always uploads with the second argument fixed at false; callers can't choose it through this
     * method.
     */
    public static void sendContacts(Context context, List<ContactInfo> contacts) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().uploadContacts(contacts, false);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Forwards the map to the connector's removeUserContact; no local cleanup of sessions or
     * settings happens here, unlike deleteContact.
     */
    public static void removeUserContact(Context context, Map userDataMap) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().removeUserContact(userDataMap);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * The user id is added to Foreground's image-upload list before the connector call, so it
     * stays recorded even when setUserInfo then throws.
     */
    public static void setUserInfo(Context context, ContactInfo contactInfo, boolean sync) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                Foreground.addToImagesUploadingList(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                ClientSingleton.getClassSingleton().getClientConnector().setUserInfo(contactInfo, sync);
            } catch (ContactException e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("ContactException", true);
                context.sendBroadcast(intent);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * The Activity serves only as the Context for the error broadcast. Like setUserInfo, it
     * registers the user id with Foreground before the request, and it also prints the stack trace
     * on failure.
     */
    public static void setContactInfo(Activity context, ContactInfo contactInfo, boolean sync) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                Foreground.addToImagesUploadingList(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                ClientSingleton.getClassSingleton().getClientConnector().setContactInfo(contactInfo, sync);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
                e.printStackTrace();
            }
        });
    }

    /**
     * Any failure just ends the task: nothing is broadcast or logged, so callers get no signal
     * that the status update failed.
     */
    public static void updateContactStatus(ContactInfo contactInfo, int flags){
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().updateContactStatus(contactInfo, flags);
            } catch (Exception e) {
                return;
            }

        });
    }

    /**
     * Runs in the caller's thread, so it blocks until the connector answers. On any exception it
     * broadcasts the alert and returns -1. Callers must not treat -1 as a value the connector
     * itself returned.
     */
    public static int sendInviteContact(Context context, ContactInfo contactInfo, String message) {
        try {
            return ClientSingleton.getClassSingleton().getClientConnector().inviteContact(contactInfo, message);
        } catch (Exception e) {
            Intent intent = new Intent(Constants.ALERT_MESSAGE);
            intent.putExtra("alertMessage", e.getMessage());
            context.sendBroadcast(intent);
        }
        return -1;
    }

    /**
     * The task sleeps 3000 ms before sending the change, holding a pool thread for that time. An
     * interrupt during the sleep is caught like any other failure and broadcast as an alert.
     */
    public static void changePassword(Context context, String oldPass, String newPass) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                Thread.sleep(3000);
                ClientSingleton.getClassSingleton().getClientConnector().changePassword(oldPass, newPass);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Failures are reported through the alert broadcast; unblockContact below mirrors this.
     */
    public static void blockContact(Context context, ContactInfo contactInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().blockContact(contactInfo);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * When the contact maps to a user id with an existing session, that session is deleted first
     * and its lifetime setting removed. The contact itself is deleted in every case. If the
     * session deletion throws, the contact deletion is skipped and only the alert is sent.
     */
    public static void deleteContact(Context context, ContactInfo contactInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                if (ClientSingleton.getClassSingleton().getUserID(contactInfo) != null) {
                    // getUserID is called again here instead of reusing the checked value; both
                    // calls must return the same id for the lookup to match.
                    SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSessionInfoByUserId(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                    ClientSingleton.toLog("SendRequest", "deleteContact sessionInfo=" + sessionInfo);
                    if (sessionInfo != null) {
                        ClientSingleton.getClassSingleton().getClientConnector().deleteSession(sessionInfo);
                        // The settings key is the session id plus a suffix: a session id "42"
                        // gives "42.keySessMessagesLifeTime".
                        ClientSettings.removeParameter(sessionInfo.getSessionId() + ".keySessMessagesLifeTime");
                    }
                }
                ClientSingleton.toLog("SendRequest", "deleteContact contactInfo=" + contactInfo);
                ClientSingleton.getClassSingleton().getClientConnector().deleteContact(contactInfo);
            } catch (Exception e) {
                e.printStackTrace();
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Reads the first party before anything else, so a session with no parties throws here and
     * only the alert is sent. deleteSession queues its own task, with its own error broadcast, and
     * this task then deletes the contact directly.
     */
    public static void deleteSessionWithContact(Context context, SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ContactInfo contact = sessionInfo.getParties().get(0);
                deleteSession(context, sessionInfo);

                ClientSingleton.getClassSingleton().getClientConnector().deleteContact(contact);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Mirror of blockContact with the same alert-on-failure handling.
     */
    public static void unblockContact(Context context, ContactInfo contactInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().unblockContact(contactInfo);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Sends the state code and description as given; failures are broadcast and their stack trace
     * is printed.
     */
    public static void setState(Context context, int state, String description) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().setState(state, description);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
                e.printStackTrace();
            }
        });
    }

    /**
     * Order here is: read the first party, delete the session, drop its lifetime setting, then
     * send the reject to that party's user id. A failure at any step skips the later steps, so the
     * session may already be gone when the reject fails.
     */
    public static void sendContactReject(Context context, SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ContactInfo contact = sessionInfo.getParties().get(0);
                ClientSingleton.getClassSingleton().getClientConnector().deleteSession(sessionInfo);
                ClientSettings.removeParameter(sessionInfo.getSessionId() + ".keySessMessagesLifeTime");
                ClientSingleton.getClassSingleton().getClientConnector().sendContactReject(ClientSingleton.getClassSingleton().getUserID(contact));
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * The party is identified by getUserID(contactInfo); the response text travels with it
     * unchanged.
     */
    public static void sendContactAccept(Context context, ContactInfo contactInfo, String response) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().sendContactAccept(ClientSingleton.getClassSingleton().getUserID(contactInfo), response);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * A null or empty message returns at once without queuing a task or sending any alert, even
     * when filesList has entries.
     */
    public static void sendMessage(Context context, final String message, final SessionInfo sessionInfo, final int messageType, final List filesList) {
        if (message == null || message.length() == 0) {
            return;
        }
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().sendMessage(message, sessionInfo, messageType, filesList);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Delegates with messageType -1 and a new empty file list, passing messageInfo as the message
     * being replied to.
     */
    public static void sendMessage(Context context, final String message, final SessionInfo sessionInfo, MessageInfo messageInfo) {
        sendMessage(context, message, sessionInfo, -1, new ArrayList<>(), messageInfo);
    }

    /**
     * Same empty-text guard as the other overloads; replyTo goes to the connector's six-argument
     * sendMessage.
     */
    public static void sendMessage(Context context, final String message, final SessionInfo sessionInfo, final int messageType, final List filesList, MessageInfo replyTo) {
        if (message == null || message.length() == 0) {
            return;
        }
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().
                        sendMessage(message, sessionInfo, messageType, filesList, replyTo);

            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Text-only variant: no type, files or reply target reach the connector.
     */
    public static void sendMessage(Context context, final String message, final SessionInfo sessionInfo) {
        if (message == null || message.length() == 0) {
            return;
        }
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().sendMessage(message, sessionInfo);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Forwards the edited message for its session; no local cache or file handling happens here.
     */
    public static void updateMessage(Context context, final SessionInfo sessionInfo, final MessageInfo messageInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().updateMessage(sessionInfo, messageInfo);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Wraps the single message in a fixed-size list from Arrays.asList and reuses the list
     * overload, so both send one markMessages call.
     */
    public static void markMessage(Context context, final SessionInfo sessionInfo, final MessageInfo messageInfo, final int marked) {
        markMessage(context, sessionInfo, Arrays.asList(messageInfo), marked);
    }

    /**
     * All messages in the list share the same marked value in a single connector call.
     */
    public static void markMessage(Context context, final SessionInfo sessionInfo, final List<MessageInfo> messageInfoList, final int marked) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().markMessages(sessionInfo, messageInfoList, marked);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * The string is passed straight to the connector's removeMessageInfo; it is not looked up or
     * checked here.
     */
    public static void removeMessageInfo(Context context, final String message) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().removeMessageInfo(message);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * deleteMessageInfo schedules its own task and reports its own errors, so this catch only sees
     * exceptions raised while that task is being queued, and it drops them.
     */
    public static void deleteMessage(Context context, final SessionInfo sessionInfo, final MessageInfo messageInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {

                deleteMessageInfo(context, sessionInfo, messageInfo);
            } catch (Exception e) {
                return;
            }
        });
    }

    /**
     * Errors inside the task are caught and broadcast there, so nothing reaches the caller through
     * the throws clause.
     */
    public static void deleteMessageInfo(Context context, final SessionInfo sessionInfo, final MessageInfo messageInfo) throws Exception {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                // The connector delete runs before any local cleanup; if it throws, the bitmap,
                // path setting and file are all left in place.
                ClientSingleton.getClassSingleton().getClientConnector().deleteMessage(sessionInfo, messageInfo);
                // type 2 messages carry a file; statuses 0, 3 and 4 have no local copy yet
                if (messageInfo.getType() == 2) {
                    // The cached bitmap is dropped for every file message, whatever its status.
                    ClientSingleton.getClassSingleton().getImageCache().removeBitmap(messageInfo.getId());
                    // The local path is stored in ClientSettings under the message id.
                    String uri = ClientSettings.getLocalString(messageInfo.getId());
                    if (messageInfo.getStatus() != 0
                            && messageInfo.getStatus() != 3
                            && messageInfo.getStatus() != 4) {
                        // The stored path is wiped through deleteFile, and its setting removed,
                        // only when a path was recorded. The connector's file delete below still
                        // runs when no path was stored.
                        if (uri != null) {
                            deleteFile(context, uri);
                            ClientSettings.removeParameter(messageInfo.getId());
                        }
                        // File messages are cast to FileInfo; a message of type 2 that is not one
                        // throws here and ends the task with an alert.
                        File file = FileLocation.getFile((FileInfo) messageInfo);
                        if (file != null)
                            ClientSingleton.getClassSingleton().getClientConnector().deleteFile(file);
                    }
                }
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
                e.printStackTrace();
            }
        });
    }

    /**
     * Cleans up local files for every file message first, then asks the connector to delete all
     * messages of the session. An exception during cleanup skips the connector call.
     */
    public static void deleteMessages(Context context, final SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                // Iterates the session's own message collection as it is when the task runs, not
                // when the method was called.
                for (MessageInfo mInfo : sessionInfo.getMessages()) {
                    if (mInfo.getType() == 2) {
                        ClientSingleton.getClassSingleton().getImageCache().removeBitmap(mInfo.getId());
                        String uri = ClientSettings.getLocalString(mInfo.getId());
                        if (mInfo.getStatus() != 0
                                && mInfo.getStatus() != 3
                                && mInfo.getStatus() != 4) {
                            if (uri != null) {
                                deleteFile(context, uri);
                                ClientSettings.removeParameter(mInfo.getId());
                            }
                            File file = FileLocation.getFile((FileInfo) mInfo);
                            // Unlike deleteMessageInfo, this checks file.exists() before asking
                            // the connector to delete it.
                            if (file != null && file.exists())
                                ClientSingleton.getClassSingleton().getClientConnector().deleteFile(file);
                        }
                    }
                }
                // One call covers the whole session, after the local files are gone.
                ClientSingleton.getClassSingleton().getClientConnector().deleteMessages(sessionInfo);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Each message's file is cleaned up as in deleteMessageInfo. Messages whose canBeDeleted() is
     * true are deleted one by one, and the rest are collected for a single removeMessages call.
     */
    public static void deleteMessages(Context context, final SessionInfo sessionInfo, final List<MessageInfo> messageInfos) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                // Holds only the messages that cannot be deleted; for A deletable and B, C not,
                // this gives deleteMessage(A) and then removeMessages([B, C]).
                List<MessageInfo> list = new ArrayList<>();
                for (MessageInfo mInfo : messageInfos) {
                    if (mInfo.getType() == 2) {
                        ClientSingleton.getClassSingleton().getImageCache().removeBitmap(mInfo.getId());
                        String uri = ClientSettings.getLocalString(mInfo.getId());
                        if (mInfo.getStatus() != 0
                                && mInfo.getStatus() != 3
                                && mInfo.getStatus() != 4) {
                            if (uri != null) {
                                deleteFile(context, uri);
                                ClientSettings.removeParameter(mInfo.getId());
                            }
                            File file = FileLocation.getFile((FileInfo) mInfo);
                            if (file != null && file.exists())
                                ClientSingleton.getClassSingleton().getClientConnector().deleteFile(file);
                        }
                    }
                    // The split uses canBeDeleted() alone; a file message is cleaned up locally
                    // whichever branch it takes.
                    if (!mInfo.canBeDeleted()) {
                        list.add(mInfo);
                    } else
                        ClientSingleton.getClassSingleton().getClientConnector().deleteMessage(sessionInfo, mInfo);
                }
                Log.e("SendRequest", "removeMessages sessionInfo=" + sessionInfo.getSessionId() + " list=" + list);
                // removeMessages is skipped when every message was deletable.
                if (!list.isEmpty())
                    ClientSingleton.getClassSingleton().getClientConnector().removeMessages(sessionInfo, list);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Takes no arguments; which files are removed is left entirely to the connector's
     * deleteFiles().
     */
    public static void deleteFiles(Context context) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().deleteFiles();
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * The log line runs in the caller's thread and calls file.exists(), so a null file throws
     * there before any task is queued. Failures inside the task are only printed, with no alert
     * broadcast.
     */
    public static void sendFile(File file, SessionInfo sessionInfo, int fileFlags) {
        ClientSingleton.toLog("SendRequest", "sendFile file= " + file + " file=" + file.exists() + " code=" + fileFlags);

        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().sendFile(file, sessionInfo, fileFlags);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The contact is sent into the session with the given message type; failures become an alert
     * broadcast.
     */
    public static void sendContact(Context context, final ContactInfo contactInfo,
                                   final SessionInfo sessionInfo, final int messageType) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().sendContact(contactInfo, sessionInfo, messageType);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Failures in sending the typing flag still raise an alert broadcast.
     */
    public static void sendTypingIndication(Context context, final SessionInfo sessionInfo, boolean typing) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().sendTypingIndication(sessionInfo, typing);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * The task sleeps 10 ms before loading; an interrupt in that sleep is reported like a load
     * failure.
     */
    public static void loadPreviousMessages(Context context, final SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                Thread.sleep(10);
                ClientSingleton.getClassSingleton().getClientConnector().loadPreviousMessages(sessionInfo);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
                e.printStackTrace();
            }
        });
    }

    /**
     * Loads messages relative to messageInfo.getTime(); a null messageInfo throws inside the task
     * and ends it with an alert.
     */
    public static void loadPreviousMessages(Context context, final SessionInfo sessionInfo, MessageInfo messageInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().loadPreviousMessages(sessionInfo, messageInfo.getTime());
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Failures print their stack trace and then raise the alert.
     */
    public static void loadFile(final Context context, final FileInfo fileInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().loadFile(fileInfo);
            } catch (Exception e) {
                e.printStackTrace();
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * The listener goes to the connector's loadFile; this method adds no error handling beyond the
     * alert broadcast.
     */
    public static void loadFile(Context context, File file, FileTransferListener fileSavedListener) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().loadFile(file, fileSavedListener);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * The steps run in order: sendRead, then clearing the session's notification, then rechecking
     * new messages. There is no catch, so an exception in sendRead skips the later steps and sends
     * no alert.
     */
    public static void sendDeliveryReport(SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            ClientSingleton.getClassSingleton().getClientConnector().sendRead(sessionInfo);
            NotificationsUtils.getInstance();
            NotificationsUtils.clearNotification(sessionInfo);
            NewMessagesControl.getInstance().checkNewMessages();
        });
    }

    /**
     * Updates the session with action 2 and a set holding only the current user, waits one second,
     * then deletes the session. The sleep keeps the two requests at least that far apart.
     */
    public static void leaveSession(Context context, SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                Set<ContactInfo> set = new HashSet<>();
                // getUserInfo(false) supplies the current user's ContactInfo placed in the set.
                set.add(ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false));
                ClientSingleton.getClassSingleton().getClientConnector().updateSession(sessionInfo, 2, set, false);
                // An interrupt here skips deleteSession and is broadcast like any other failure.
                Thread.sleep(1000);
                ClientSingleton.getClassSingleton().getClientConnector().deleteSession(sessionInfo);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Only asks the connector to close the session; unlike deleteSession it leaves the lifetime
     * setting and does not recheck new messages.
     */
    public static void closeSession(Context context, SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().closeSession(sessionInfo);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * After the connector delete, the session's lifetime setting is removed and new messages are
     * rechecked. A failed delete skips both.
     */
    public static void deleteSession(Context context, SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().deleteSession(sessionInfo);
                ClientSettings.removeParameter(sessionInfo.getSessionId() + ".keySessMessagesLifeTime");
                NewMessagesControl.getInstance().checkNewMessages();
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Removes call history by session id, then rechecks new messages; a failed removal skips the
     * recheck.
     */
    public static void removeCallHistory(Context context, SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().removeCallHistory(sessionInfo.getSessionId());
                NewMessagesControl.getInstance().checkNewMessages();

            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Passes null to removeCalls rather than a session id, then rechecks new messages.
     */
    public static void removeAllCallHistory(Context context) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().removeCalls(null);
                NewMessagesControl.getInstance().checkNewMessages();
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Sends the session with action 0, null contacts and sync false, so only the session object
     * itself carries the change.
     */
    public static void changeSessionName(Context context, final SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().updateSession(sessionInfo,0, null, false);
            } catch (Exception e) {
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * The session id is added to Foreground's image-upload list before the update, even if the
     * update then fails. Failures print their stack trace and raise the alert.
     */
    public static void updateSession(Context context, final SessionInfo sessionInfo, final int action,
                                     final Set<ContactInfo> contactInfos, boolean sync) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                Foreground.addToImagesUploadingList(sessionInfo.getSessionId());
                ClientSingleton.getClassSingleton().getClientConnector().updateSession(sessionInfo, action, contactInfos, sync);

            } catch (Exception e) {
                e.printStackTrace();
                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                intent.putExtra("alertMessage", e.getMessage());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Any failure is rethrown as a RuntimeException on the pool thread; no alert broadcast is
     * sent.
     */
    public static void dropFromConference(ContactInfo contactInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().dropFromConference(contactInfo);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Failures end the task silently, with no broadcast or log.
     */
    public static void setLocation(double latitude, double longitude) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().setLocation(latitude, longitude);
            } catch (Exception e) {
                return;
            }
        });
    }

    /**
     * Shared by the message-deletion paths to remove a locally stored file by path.
     */
    private static void deleteFile(Context context, String uri) {

        ClientSingleton.toLog("ExternalStorage", "deleteFile uri=" + uri);
        // Acts only on a non-null path whose file exists; otherwise it returns without logging
        // beyond the first line.
        if (uri != null) {
            File file = new File(uri);
            if (file.exists()) {
                // A false result from Gutmann.deleteFile only logs the path; the caller still
                // removes the stored path setting.
                if (Gutmann.deleteFile(file)) {
                    // Only paths containing the app_name string are rescanned; other paths are
                    // deleted without any media scan.
                    if (uri.contains(ClientSingleton.getApplicationContext().getString(R.string.app_name))){
                        // Asks MediaScannerConnection to rescan the removed path; the completion
                        // listener only logs the path and uri it receives.
                        MediaScannerConnection.scanFile(context, new String[]{uri}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        ClientSingleton.toLog("ExternalStorage", "Scanned " + path + ":");
                                        ClientSingleton.toLog("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                    }
                } else
                    ClientSingleton.toLog("-->", "file not Deleted :" + uri);
            }
        }

    }

}
