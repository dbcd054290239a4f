/*
 * The base of the app's screens opened over the main screen: the permission requests and status
 * bar of PermissionRequestActivity, and the screen in front is kept as the application's child
 * activity (the screens clear it when they close).
 */
package smile.ringotel.it;

import smile.android.api.activity.PermissionRequestActivity;

public class BaseActivity extends PermissionRequestActivity {

    @Override
    protected void onResume() {
        super.onResume();
        MobileApplication.setChildActivity(this);
    }
}
