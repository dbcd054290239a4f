/*
 * Runnable posted after an account delete request; when run, it asks the shared client singleton
 * to exit the application.
 */
package smile.ringotel.it.settings.settings;

import smile.android.api.mainclasses.ClientSingleton;

class ExitAppRunnable implements Runnable {

    final SettingsFragment fragment;

    ExitAppRunnable(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        ClientSingleton.getClassSingleton().onExit();
    }
}
