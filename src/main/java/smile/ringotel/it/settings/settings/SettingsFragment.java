/*
 * Builds the settings screen shown inside SettingsActivity. onCreateView inflates the layout,
 * hides rows that do not apply to this server, channel mode or Android version, and wires each
 * switch to a local or server-side setting. onAttach must run first, because listeners, the
 * version label and the dialogs use the stored activity. onResume refreshes the
 * default-calling-account row on API levels above 28. The host calls save() to push the media
 * switch to the server and to learn whether the theme choice changed. Log sending and account
 * deletion use dialogs built in code, and deletion schedules an app exit two seconds after the
 * request.
 */
package smile.ringotel.it.settings.settings;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.PhoneAccount;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import smile.R;
import smile.android.api.audio.utils.VoiceUtils;
import smile.android.api.car.AutoConnectionDetector;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.settings.SettingsActivity;

/**
 * Views are looked up by id on mView each time rather than cached, so every helper that touches
 * mView assumes onCreateView has already run.
 */
public class SettingsFragment extends Fragment {

    /**
     * Host activity, cast in onAttach and null before it. Used to start pickers with request
     * codes, switch fragments, ask for storage permission and switch theme.
     */
    private SettingsActivity context;
    /**
     * Root view inflated in onCreateView; save, checkedPhoneAccount and the other helpers throw a
     * NullPointerException if called before it exists.
     */
    private View mView;

    private final boolean isCheckTTS = false;

    /**
     * Holds the most recent account-deletion dialog and is replaced each time deleteAccount runs.
     */
    private AlertDialog alertDialog;

    /**
     * Factory with no arguments; the fragment carries no bundle state.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the container adds the view itself when the fragment
        // transaction commits.
        mView = inflater.inflate(R.layout.settings_settings, container, false);

        // The clear-data button and its divider are hidden as a pair; the check skips the calls
        // when the layout already hides the button.
        if(mView.findViewById(R.id.btClearData).getVisibility()!=View.GONE) {
            mView.findViewById(R.id.btClearData).setVisibility(View.GONE);
            mView.findViewById(R.id.vClearData).setVisibility(View.GONE);

        }

        // The synchronize row and its divider are hidden together in the same way.
        if(mView.findViewById(R.id.llSynchronize).getVisibility()!=View.GONE) {
            mView.findViewById(R.id.llSynchronize).setVisibility(View.GONE);
            mView.findViewById(R.id.vSynchronize).setVisibility(View.GONE);

        }

        // PBX options appear only when the connector permits them. The button opens fragment index
        // 2 in the host activity; otherwise the whole row is removed.
        if(ClientSingleton.getClassSingleton().getClientConnector().canSetPBXOptions())
            mView.findViewById(R.id.btPBXSettings).setOnClickListener(view -> context.setFragment(2));
        else
            mView.findViewById(R.id.llPBXSettings).setVisibility(View.GONE);

        // Email settings appear only when the client works with channels and open fragment index
        // 3; otherwise the row is hidden.
        if(ClientSingleton.getClassSingleton().isWithChannels())
            mView.findViewById(R.id.btEmail).setOnClickListener(view -> context.setFragment(3));
        else
            if(mView.findViewById(R.id.llEmail).getVisibility()!=View.GONE)
                mView.findViewById(R.id.llEmail).setVisibility(View.GONE);

        // The switch shows the stored external-copy flag. Its listener does not write the flag; it
        // only asks for storage permission.
        final boolean externalSave = FileUtils.isSaveFileOnExternalStore(ClientApplication.SHARE_TO_EXTERNAL_STORE);
        ((SwitchCompat)mView.findViewById(R.id.swSaveCopyExternal)).setChecked(externalSave);
        ((SwitchCompat)mView.findViewById(R.id.swSaveCopyExternal)).setOnCheckedChangeListener((compoundButton, checked) -> {
            // The permission request runs only when turning the switch on, with the activity
            // present and WRITE_EXTERNAL_STORAGE not yet granted. Turning it off does nothing
            // here.
            if(checked && context!=null && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
                context.checkWriteExternalPermission();
        });

        // Below Android O (API 26) the Bluetooth call-interface switch is shown. From O onward
        // that row is removed instead.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
            // The stored keyUseCallBluetoothInterface flag defaults to false. When it is true, the
            // warning label and the underline are refreshed at once, so the screen is correct
            // without a toggle.
            boolean b = ClientSettings.getLocalBoolean("keyUseCallBluetoothInterface", false);
            ((SwitchCompat) mView.findViewById(R.id.swBluetoothCallInterface)).setChecked(b);
            if(b) checkedPhoneAccount();
            if(b) makeUnderline(true);
            ((SwitchCompat) mView.findViewById(R.id.swBluetoothCallInterface)).setOnCheckedChangeListener((compoundButton, checked) -> {
                // Turning on runs the calling-account check, which may open the system account
                // screen; turning off hides the warning label. The new value is saved after the UI
                // is updated.
                if(checked) checkPhoneAccount();
                else mView.findViewById(R.id.tvPhoneAccountState).setVisibility(View.GONE);
                makeUnderline(checked);
                ClientSettings.setLocalParameter("keyUseCallBluetoothInterface", checked);
            });

            // The label and the warning text both act as links to the system account screen, but
            // only while the switch is on.
            mView.findViewById(R.id.tvBluetoothCallInterface).setOnClickListener(view -> {
                if (((SwitchCompat) mView.findViewById(R.id.swBluetoothCallInterface)).isChecked())
                    phoneAccountIntent();
            });

            mView.findViewById(R.id.tvPhoneAccountState).setOnClickListener(view -> {
                if (((SwitchCompat) mView.findViewById(R.id.swBluetoothCallInterface)).isChecked())
                    phoneAccountIntent();
            });

            final TextView textView = mView.findViewById(R.id.tvPhoneAccountState);

            mView.findViewById(R.id.llUseForOutgoing).setVisibility(View.GONE);
            mView.findViewById(R.id.vUseForOutgoing).setVisibility(View.GONE);

            mView.findViewById(R.id.llAndroidAuto).setVisibility(View.GONE);
            mView.findViewById(R.id.vAndroidAuto).setVisibility(View.GONE);

            // The warning label is always underlined so it reads as a link, whatever the switch
            // state.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }else {
            mView.findViewById(R.id.llBluetoothCallInterface).setVisibility(View.GONE);
            mView.findViewById(R.id.llUseForOutgoing).setVisibility(View.GONE);
            mView.findViewById(R.id.vUseForOutgoing).setVisibility(View.GONE);

            mView.findViewById(R.id.llAndroidAuto).setVisibility(View.GONE);
            mView.findViewById(R.id.vAndroidAuto).setVisibility(View.GONE);
        }

        if(ClientSettings.getLocalBoolean(VoiceUtils.VOICE_ANNOUNCE_CALLER_NUMBER, false))
            ClientSettings.setLocalParameter(VoiceUtils.VOICE_ANNOUNCE_CALLER_NUMBER, true);
        // The voice announcement row is hidden on every Android version.
        mView.findViewById(R.id.llVoice).setVisibility(View.GONE);

        // The external-browser flag defaults to false, and each toggle writes it straight to local
        // settings.
        boolean openUrl = ClientSettings.getLocalBoolean("keyOpenUrlInExternalBrowser", false);
        ((SwitchCompat) mView.findViewById(R.id.swOpenUrl)).setChecked(openUrl);
        ((SwitchCompat) mView.findViewById(R.id.swOpenUrl)).setOnCheckedChangeListener((compoundButton, checked) -> ClientSettings.setLocalParameter("keyOpenUrlInExternalBrowser", checked));
        mView.findViewById(R.id.vOpenUrlSettings).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.llOpenUrlSettings).setVisibility(View.VISIBLE);

        // These rows are hidden here for every version. On API levels above 28, onResume may show
        // the Android Auto row again.
        mView.findViewById(R.id.llUseForOutgoing).setVisibility(View.GONE);
        mView.findViewById(R.id.vUseForOutgoing).setVisibility(View.GONE);

        mView.findViewById(R.id.llAndroidAuto).setVisibility(View.GONE);
        mView.findViewById(R.id.vAndroidAuto).setVisibility(View.GONE);

        // Media autoload is a server-side property read through the client singleton. Each toggle
        // sends it at once, and a failure is only printed.
        boolean autoLoadMedia = ClientSingleton.getClassSingleton().getBooleanProperty("autoloadmedia");
        ((SwitchCompat) mView.findViewById(R.id.swLoadMedia)).setChecked(autoLoadMedia);

        ((SwitchCompat) mView.findViewById(R.id.swLoadMedia)).setOnCheckedChangeListener((compoundButton, aBoolean) -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().setProperty("autoloadmedia", aBoolean);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        ((SwitchCompat) mView.findViewById(R.id.swChangeTheme)).setChecked(ClientSingleton.IS_DARK_THEME);
        // The hidden theme switch still takes the current theme state. save() reports a theme
        // change only if ClientSingleton.IS_DARK_THEME later differs from the state set here.
        mView.findViewById(R.id.llChangeTheme).setVisibility(View.GONE);

        try {
            // Flags 0 fetch only basic package fields, which is enough for versionName. Any
            // failure leaves the version label as the layout defines it.
            PackageInfo pInfo = ClientSingleton.getClassSingleton().getPackageManager().getPackageInfo(ClientSingleton.getApplicationContext().getPackageName(), 0);
            // The label is the localized prefix, a space, then versionName; for versionName 1.0
            // the label ends in " 1.0".
            String version = context.getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_log_l0")) + " " + pInfo.versionName;
            ((TextView)mView.findViewById(R.id.tvVersion)).setText(version);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mView.findViewById(R.id.btSendLog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Log sending needs a connector, known user info and a user state other than 0;
                // otherwise the tap is silently ignored.
                if(ClientSingleton.getClassSingleton().getClientConnector()==null) return;
                if(ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false)==null||
                        MobileApplication.getUserState()== 0) return;

                sendLog();
            }
        });

        mView.findViewById(R.id.btClearData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion is refused while the user state is 0.
                if(MobileApplication.getUserState()== 0) return;

                deleteAccount();
            }
        });

        // The picker preselects the stored keyNotifyRingtone URI. It falls back first to the
        // device's actual default ringtone, then to the system default ringtone URI. A failed
        // lookup is logged and the next fallback is tried.
        mView.findViewById(R.id.tvRingtone).setOnClickListener(view -> {
            String key = "keyNotifyRingtone";
            String ringtoneUri = ClientSettings.getLocalString(key);
            Uri currentNotify = null;
            if(ringtoneUri!=null) currentNotify = Uri.parse(ringtoneUri);
            if(currentNotify==null)
                try {
                    currentNotify = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
                } catch (Exception e) {
                    ClientSingleton.errorToLog(e);
                }

            if(currentNotify==null)
                try {
                    currentNotify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                } catch (Exception e) {
                    ClientSingleton.errorToLog(e);
                }

            Intent intent = new Intent(android.media.RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            intent.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TITLE, context.getString(ClientSingleton.getClassSingleton().getStringResourceId("ringtone")));
            // The existing-URI extra is added only when some fallback produced a URI; without it
            // the picker opens with no preselection.
            if (currentNotify!=null) intent.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentNotify);
            // Silent is left out of the list and a Default entry is offered.
            intent.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            // The picker is started from the activity with request code 1102, so the chosen URI is
            // delivered to SettingsActivity's onActivityResult, not to this fragment.
            context.startActivityForResult(intent, 1102);
        });

        return mView;
    }

    /**
     * Stores the flag locally, updates the static ClientSingleton.IS_DARK_THEME that save and
     * deleteAccount read, then has the activity switch theme.
     */
    private void applyDarkTheme(CompoundButton compoundButton, boolean checked) {
        ClientSettings.setLocalParameter(Constants.IS_DARK_THEME, checked);
        ClientSingleton.IS_DARK_THEME = checked;
        this.context.switchTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the Android Auto connection state and the SDK level on every resume.
        ClientSingleton.toLog(getClass().getSimpleName(), "AutoConnectionDetector.isAndroidAutoConnected="+ AutoConnectionDetector.isAndroidAutoConnected+" Build.VERSION.SDK_INT = "+Build.VERSION.SDK_INT);
        // Runs only on API 29 and above. Repeating it on each resume refreshes the row and the
        // switch after the user returns from system settings. Exceptions are printed, and the rows
        // keep the state onCreateView gave them.
        if(Build.VERSION.SDK_INT>28)
            try {
                initDefaultPhoneAccount();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * On ChromeOS the Android Auto row stays hidden and nothing else runs. Otherwise the method
     * sets the outgoing-call text and shows the Android Auto row only when the default phone
     * account is missing or disabled. It then syncs the outgoing switch with the stored
     * .useAppForCall flag.
     */
    private void initDefaultPhoneAccount() throws Exception {
        if(ClientSingleton.getClassSingleton().isChromeOS()) {
            mView.findViewById(R.id.llAndroidAuto).setVisibility(View.GONE);
            mView.findViewById(R.id.vAndroidAuto).setVisibility(View.GONE);

            return;
        }

        // The text is two localized pieces with the app name between them, joined by single
        // spaces.
        String text = context.getString(ClientSingleton.getClassSingleton().getStringResourceId("setting_use_for_call1"))+" "+ClientSingleton.getApplicationContext().getString(R.string.app_name)+" "+context.getString(ClientSingleton.getClassSingleton().getStringResourceId("setting_use_for_call2"));
        ((TextView)mView.findViewById(R.id.tvUseForOutgoing)).setText(text);

        PhoneAccount phoneAccount = ClientSingleton.getClassSingleton().getDefaultPhoneAccount();
        ClientSingleton.toLog(getClass().getSimpleName(), "phoneAccount="+phoneAccount);
        if(phoneAccount!=null) {
            mView.findViewById(R.id.llAndroidAuto).setVisibility(phoneAccount.isEnabled()?View.GONE:View.VISIBLE);
            mView.findViewById(R.id.vAndroidAuto).setVisibility(phoneAccount.isEnabled()?View.GONE:View.VISIBLE);
            ClientSingleton.toLog(getClass().getSimpleName(), "phoneAccount.isEnabled()="+phoneAccount.isEnabled());
            // An enabled account forces .useAppForCall to true, so the check below leaves the
            // switch on.
            if(phoneAccount.isEnabled()) ClientSettings.setLocalParameter(".useAppForCall", true);
        }else {
            mView.findViewById(R.id.llAndroidAuto).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.vAndroidAuto).setVisibility(View.VISIBLE);
        }

        // The click handler is set only when tvAndroidAuto itself is visible. A tap asks the
        // singleton to enable the phone account through the activity.
        if(mView.findViewById(R.id.tvAndroidAuto).getVisibility()== View.VISIBLE) {
            mView.findViewById(R.id.tvAndroidAuto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClientSingleton.getClassSingleton().setPhoneAccountEnabled(context, true);
                }
            });
        }

        // The stored flag counts only while the account is enabled now. For example, flag true
        // with a disabled account gives an off switch, while the stored flag stays true.
        boolean useApp = ClientSettings.getLocalBoolean(".useAppForCall", false);
        if(useApp) {
            phoneAccount = ClientSingleton.getClassSingleton().getDefaultPhoneAccount();
            useApp = phoneAccount != null && phoneAccount.isEnabled();
        }
        ((SwitchCompat) mView.findViewById(R.id.swUseForOutgoing)).setOnCheckedChangeListener(null);
        ((SwitchCompat) mView.findViewById(R.id.swUseForOutgoing)).setChecked(useApp);

        ((SwitchCompat) mView.findViewById(R.id.swUseForOutgoing)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // A user toggle saves the flag and enables or disables the account together. The
                // listener was cleared before setChecked above, so restoring the state on resume
                // neither writes the flag nor toggles the account.
                ClientSettings.setLocalParameter(".useAppForCall", checked);
                ClientSingleton.getClassSingleton().setPhoneAccountEnabled(context, checked);
            }
        });
    }

    /**
     * Opens the system screen for enabling calling accounts only when the default call account
     * connection check fails.
     */
    private void checkPhoneAccount(){
        if(!ClientSingleton.getClassSingleton().checkDefaultCallAccountConnection())
            phoneAccountIntent();
    }

    /**
     * Targets the telecom settings activity by explicit component name with CLEAR_TOP. It is
     * started from the host activity with request code 1101, so the result is delivered to
     * SettingsActivity.
     */
    private void phoneAccountIntent(){
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.android.server.telecom", "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivityForResult(intent, 1101);
    }

    /**
     * Public; shows the warning label only while the default call account connection check fails.
     * The check runs twice, once for the log line and once for the visibility.
     */
    public void checkedPhoneAccount(){
        Log.e(getClass().getCanonicalName(), "checkedPhoneAccount checkAccountConnection="+ClientSingleton.getClassSingleton().checkDefaultCallAccountConnection());
        mView.findViewById(R.id.tvPhoneAccountState).setVisibility(ClientSingleton.getClassSingleton().checkDefaultCallAccountConnection()?View.GONE:View.VISIBLE);
    }

    /**
     * OR adds the underline bit and AND with its complement removes it, so other paint flags such
     * as anti-aliasing stay as they were.
     */
    private void makeUnderline(boolean underline){
        TextView textView = mView.findViewById(R.id.tvBluetoothCallInterface);
        if(underline) textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        else textView.setPaintFlags(textView.getPaintFlags() & ~ Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * True below API 23 (M). From M onward, both BLUETOOTH and BLUETOOTH_ADMIN must be reported as
     * granted.
     */
    private boolean isBluetoothPermissionGranted(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Builds a vertical container with a 1-pixel spacer, a multi-line input for the user's note
     * and a second 1-pixel spacer. It shows them in a dialog whose positive button sends the log
     * file with that note.
     */
    private void sendLog(){
        int height = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.send_log_height);
        LinearLayout frameLayout = new LinearLayout(getContext());
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        frameLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout vi = new LinearLayout(getContext());
        vi.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        frameLayout.addView(vi);
        final EditText textView = new EditText(getActivity());

        try {
            MobileApplication.getInstance().setCursorColor(textView, getResources().getColor(R.color.cursorColor));
        }catch (Exception e){e.printStackTrace();}

        // These LinearLayout params replace the plain ones set above: full width, wrapped height
        // and weight 1.
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        textView.setGravity(Gravity.TOP|Gravity.LEFT);
        textView.setPadding(30, 10, 30, 10);
        textView.setMaxLines(10);

        // The input is at least one big-button size tall and at most ten lines.
        int size = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.button_big_size);
        textView.setMaxLines(10);
        textView.setMinHeight(size);
        textView.setTextColor(context.getResources().getColor(R.color.textColor));
        frameLayout.addView(textView);

        LinearLayout vi5 = new LinearLayout(getContext());
        vi5.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        frameLayout.addView(vi5);

        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_log_l1")))
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_log_l2")))
                .setView(frameLayout)
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_log_l3")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // The note is read when the button is pressed, not when the dialog
                            // opens. A failure is logged, and the dialog is dismissed either way.
                            ClientSingleton.sendLogFile(false, textView.getText().toString());
                        } catch (Exception e) {
                            MobileApplication.errorToLog(e);
                        }
                    }
                })
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_log_l4")), null)
                .create();

        // The buttons exist only once the dialog is shown, so the negative button gets its side
        // margins and item_title color in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button btn = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int rightMargin = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                layoutParams.setMargins(rightMargin, 0, rightMargin, 0);
                btn.setLayoutParams(layoutParams);
                btn.setTextColor(ContextCompat.getColor(context, R.color.item_title));
            }
        });

        dialog.show();
    }

    /**
     * Called by the host. Sends autoloadmedia to the server only when the switch differs from the
     * stored property. Returns true only when the theme switch differs from the current theme,
     * after storing the new flag. Connector exceptions propagate to the caller.
     */
    public boolean save() throws Exception {
        boolean autoLoadMedia = ClientSingleton.getClassSingleton().getBooleanProperty("autoloadmedia");
        boolean autoloadSwitchState = ((SwitchCompat) mView.findViewById(R.id.swLoadMedia)).isChecked();
        // Written-out boolean inequality: true/false or false/true triggers the write, and equal
        // values send nothing.
        if(autoLoadMedia&&!autoloadSwitchState || !autoLoadMedia&&autoloadSwitchState)
            ClientSingleton.getClassSingleton().getClientConnector().setProperty("autoloadmedia", autoloadSwitchState);

        boolean checkState = ((SwitchCompat)mView.findViewById(R.id.swChangeTheme)).isChecked();
        // Only the local flag is stored here. The static ClientSingleton.IS_DARK_THEME stays
        // unchanged, so a true result means a theme change is still to be applied.
        if(ClientSingleton.IS_DARK_THEME && !checkState || !ClientSingleton.IS_DARK_THEME && checkState) {
            Log.e(getClass().getSimpleName(), "Constants.IS_DARK_THEME checked="+checkState);
            ClientSettings.setLocalParameter(Constants.IS_DARK_THEME, checkState);
            return true;
        }

        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the fragment is attached to any activity other than
        // SettingsActivity.
        this.context = (SettingsActivity)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Builds the warning with its first line in red and the rest in a muted color: hex colors for
     * the dark theme, named colors for the light one. Then it offers cancel or delete.
     */
    private void deleteAccount(){
        String message;
        if(!ClientSingleton.IS_DARK_THEME)
            message = "<font color=\"red\">"+getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data1_"))+"<br/><br/></font><font color=\"black\">"+
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data2_"))+"<br/><br/>"+
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data3_"))+"<br/>"+
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data4_"))+"<br/>"+
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data5_"))+"</font>";
        else
            message =  "<font color=\"#E65D5D\">"+getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data1_"))+"<br/><br/></font><font color=\"#A5A8B8\">"+
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data2_"))+"<br/><br/>"+
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data3_"))+"<br/>"+
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data4_"))+"<br/>"+
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data5_"))+"</font>";

        // Html.fromHtml renders the font tags and line breaks. The negative button does nothing
        // beyond dismissing the dialog.
        alertDialog = new AlertDialog.Builder(context,  R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_warning")))
                .setMessage(Html.fromHtml(message))
                .setNegativeButton(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button"), (dialog, which) -> {
                })
                .setPositiveButton(ClientSingleton.getClassSingleton().getStringResourceId("email_delete"), (dialog, which) -> {
                    try {
                        // Local stores are cleared first, and a failure here does not stop the
                        // server delete request.
                        FileUtils.clearStoreDirectories();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        SendRequest.deleteUser(context);

                        // exit the app shortly after the delete request is sent
                        Handler mCurrentCallTimer = new Handler(getContext().getMainLooper());
                        // The exit is scheduled only when deleteUser returns without throwing, and
                        // it runs on the main looper 2000 ms later.
                        ExitAppRunnable mCurrentCallTimerRunable = new ExitAppRunnable(this);
                        mCurrentCallTimer.postDelayed(mCurrentCallTimerRunable, 2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                })
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // The negative button gets the same styling as in the log dialog, using the
                // activity's resources for the margin.
                Button btn = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int rightMargin = context.getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                layoutParams.setMargins(rightMargin, 0, rightMargin, 0);
                btn.setLayoutParams(layoutParams);
                btn.setTextColor(ContextCompat.getColor(context, R.color.item_title));

            }
        });
        // Any exception from show is swallowed, and no dialog appears.
        try {
            alertDialog.show();
        }catch (Exception e){}
    }
}
