/*
 * Actions on the phone's own contacts and dialer, run once their permission is granted.
 */
package smile.android.api.activity;

public interface PermissionExtRequestCallback {
    void addExternalContact();

    void loadContactBook();

    void makeExternalCall();
}
