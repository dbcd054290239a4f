/*
 * Base screen for contact profile activities that sends contact changes to the client connector
 * and handles the results of the screens it starts. setContactInfo and deleteContactInfo call the
 * connector directly. When the connector throws RedirectionException, a web view is opened on the
 * returned location. When the web view returns, onActivityResult closes the screen or reopens the
 * editor, and on RESULT_OK it repeats the change as a service-contact call on a pool thread. The
 * editor and merge screens get the contact through the singleton's parcel slot and report back
 * through the same onActivityResult. The contactInfo field is state shared by these paths, which
 * read, replace or clear it.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.List;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.webview.WebviewActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.mergecontact.MergeContactActivity;
import smile.util.RedirectionException;

public abstract class ServicesContact extends PermissionRequestActivity {

    /**
     * Optional overlay supplied by subclasses through setProgressBar; while it is null,
     * setProgressBarVisibility does nothing.
     */
    private RelativeLayout progressBar;

    protected ContactInfo contactInfo;

    /**
     * Request codes for the web view: 2020 follows a redirected change and 2021 a redirected
     * delete, and onActivityResult maps them back to the matching service-contact call.
     */
    private final int SERVICE_CONTACT_CODE = 2020;
    private final int SERVICE_CONTACT_DEL_CODE = 2021;

    /**
     * Request codes for the editor and merge screens, protected so subclasses can compare against
     * them.
     */
    protected final int UPDATE_CONTACT_INFO = 10110;
    protected final int MERGE_CONTACT_INFO = 10120;

    /**
     * Set by setContactInfo(true) and consumed by close, which clears it and reopens the editor
     * instead of finishing.
     */
    private boolean isRequestEditor = false;

    /**
     * Once set through setWithNotClose, close neither finishes nor reopens the editor; nothing
     * here clears it again.
     */
    private boolean withNotClose = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MobileApplication.toLog(getClass().getSimpleName(), "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        switch (requestCode) {
            case SERVICE_CONTACT_CODE:
                // close runs for every result code, so a cancelled web view still finishes the
                // screen or reopens the editor.
                close();
                if (resultCode == RESULT_OK && contactInfo != null) {
                    // The lambda reads the field when the task runs, not when it is queued. The
                    // field is set to null only after the call succeeds.
                    ThreadPoolManager.getInstance().execute(() -> {
                        try {
                            ClientSingleton.getClassSingleton()
                                    .getClientConnector().setServiceContact(contactInfo);
                            contactInfo = null;
                        } catch (Exception e) {
                            showError(e);
                        }
                    });
                }
                break;
            case SERVICE_CONTACT_DEL_CODE:
                close();
                if (resultCode == RESULT_OK && contactInfo != null) {
                    ThreadPoolManager.getInstance().execute(() -> {
                        try {
                            ClientSingleton.getClassSingleton()
                                    .getClientConnector().deleteServiceContact(contactInfo);
                            contactInfo = null;
                        } catch (Exception e) {
                            showError(e);
                        }
                    });
                }
                break;
            case UPDATE_CONTACT_INFO:
                // Called whatever the result code is; the base version is empty and subclasses
                // override it.
                updateProfile();
                break;
            case MERGE_CONTACT_INFO:
                if (resultCode == RESULT_OK) {
                    final List<ContactInfo> parsel =
                            ClientSingleton.getClassSingleton().getParsel();
                    // The merge screen leaves its chosen contacts in the singleton's parcel; only
                    // the first is merged with this contact.
                    if (parsel == null || parsel.isEmpty()) break;
                    setProgressBarVisibility(View.VISIBLE);
                    try {
                        // The merge runs on the thread that delivers onActivityResult, which
                        // Android makes the main thread.
                        contactInfo = ClientSingleton.getClassSingleton()
                                .getClientConnector().mergeContacts(parsel.get(0), contactInfo);
                    } catch (Exception e) {
                        // If the merge fails, contactInfo keeps its old value and the screen stays
                        // open without returning a result.
                        e.printStackTrace();
                        setProgressBarVisibility(View.GONE);
                        break;
                    }
                    setProgressBarVisibility(View.GONE);
                    ClientSingleton.getClassSingleton().setParsel(null);
                    final Intent intent = new Intent();
                    intent.putExtra("contactId", parsel.get(0).getUserID());
                    // Result code 29 carries the user ID of the first chosen contact back to the
                    // caller before the screen finishes.
                    setResult(29, intent);
                    finish();
                }
                break;
        }
        // The superclass is called last, after any finish() above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** A failed change or delete of the service contact, shown to the user. */
    private void showError(Exception e) {
        e.printStackTrace();
        // Errors arrive on a pool thread, so the toast is posted to the main looper;
        // String.valueOf turns a null message into the text "null".
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(),
                String.valueOf(e.getLocalizedMessage()), Toast.LENGTH_LONG).show());
    }

    private void close() {
        // withNotClose takes priority over the editor flag; otherwise finishing is posted with a
        // 100 ms delay.
        if (withNotClose) return;
        if (isRequestEditor) {
            isRequestEditor = false;
            requestEditor();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(() -> ServicesContact.this
                    .finish(), 100);
        }
    }

    public void setUserInfo() {
        // Runs on a pool thread and reads contactInfo only when the task runs; failures are only
        // printed, and the caller gets no result.
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector()
                        .setUserInfo(contactInfo, contactInfo.hasAvatar());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public boolean setContactInfo() {
        return setContactInfo(false);
    }

    /**
     * Runs on the caller's thread. The flag is stored before the call, so close can reopen the
     * editor after a redirect's web view returns. Returns true only if the connector call does not
     * throw; after a redirect it opens the web view and returns false.
     */
    public boolean setContactInfo(boolean isRequestEditor) {
        try {
            this.isRequestEditor = isRequestEditor;
            ClientSingleton.getClassSingleton().getClientConnector()
                    .setContactInfo(contactInfo, contactInfo.hasAvatar());
            return true;
        } catch (RedirectionException e) {
            e.printStackTrace();
            requestWebView(e.getLocation(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean deleteContactInfo() {
        return deleteContactInfo(null);
    }

    /**
     * A non-null argument replaces the field first, so a later service-contact delete under
     * request code 2021 acts on the same contact.
     */
    public boolean deleteContactInfo(ContactInfo contactInfo) {
        try {
            if (contactInfo != null)
                this.contactInfo = contactInfo;

            ClientSingleton.getClassSingleton().getClientConnector()
                    .deleteContact(this.contactInfo);
            return true;
        } catch (RedirectionException e) {
            e.printStackTrace();
            requestWebView(e.getLocation(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void requestEditor() {
        requestEditor(null);
    }

    public void requestEditor(ContactInfo contactInfo) {
        if (contactInfo != null)
            this.contactInfo = contactInfo;
        // Captured in a local so the posted task hands over the contact chosen now, even if the
        // field changes before the task runs.
        final ContactInfo editorContact = this.contactInfo;
        new Handler(Looper.getMainLooper()).post(() -> {
            ClientSingleton.getClassSingleton().setObjectParsel(editorContact);
            startActivityForResult(new Intent(this, RingoContactProfileEditorActivity.class), UPDATE_CONTACT_INFO);
            setProgressBarVisibility(View.GONE);
        });
    }

    public void requestContactsList() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Unlike requestEditor, this reads the field only when the posted task runs.
            ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
            startActivityForResult(new Intent(this, MergeContactActivity.class), MERGE_CONTACT_INFO);
        });
    }

    public void updateProfile() {}

    private void requestWebView(String url, boolean isDel) {
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_info")));
        // isDel selects which service-contact call onActivityResult makes once the web view
        // returns OK.
        startActivityForResult(intent, (!isDel) ? SERVICE_CONTACT_CODE : SERVICE_CONTACT_DEL_CODE);
    }

    public void setInfo() {}

    public void setWithNotClose() {
        this.withNotClose = true;
    }

    public void setMainProgressBarVisible(int visible) {}

    public void setProgressBar(RelativeLayout progressBar) {
        this.progressBar = progressBar;
    }

    public void setProgressBarVisibility(int visible) {
        if (progressBar != null) {
            progressBar.setVisibility(visible);
        }
    }

}
