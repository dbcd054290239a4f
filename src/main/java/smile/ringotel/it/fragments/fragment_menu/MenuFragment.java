/*
 * Builds the app's menu tab. It inflates a static layout, picks light or dark icons, and wires
 * each row's tap to open settings, profile, SIP accounts, password, policy and exit screens. After
 * a delay it also inserts server-supplied custom pages. The header shows the signed-in user's
 * avatar, name and presence; updateFragment refreshes these by reading user info on a background
 * executor and posting the view changes to the UI thread. A second RxJava chain runs on a client
 * scheduler and decides whether the presence row may open a state popup, whose items send the
 * chosen state to the server. The host must be a MainActivity, captured in onAttach and used from
 * onResume on; the subscription container is torn down on pause and rebuilt lazily.
 */
package smile.ringotel.it.fragments.fragment_menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.MainActivity;
import smile.R;
import smile.android.api.activity.webview.WebviewActivity;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyAction;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.ContactBookImportActivity;
import smile.ringotel.it.settings.SettingsActivity;
import smile.ringotel.it.settings.sipaccounts.SipAccountsActivity;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;
import smile.ringotel.it.settings.sipaccounts.registration_it_old_number.RegistrationOldNumberActivity;

/**
 * Serves as the click listener for the static menu rows registered in create, and for the presence
 * row once updateStateChanged allows it; custom page rows use their own lambdas instead.
 */
public class MenuFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Holds the state-check subscription. onPause sets it to null and onResume or
     * updateStateChanged recreate it, so every use must null-check first.
     */
    private CompositeDisposable disposable;
    /**
     * Set in onAttach by casting the attaching context; onResume reads it to hide the activity's
     * progress bar.
     */
    private MainActivity mActivity;

    /**
     * Root view from onCreateView. setState, updateStateChanged and reloadView find their rows
     * through it, so they rely on the view having been created.
     */
    private View mView;
    /**
     * Stays null until create runs; updateFragment and updateAvatar return early while it is null.
     */
    private AvatarImageView avatarImageView;
    private PublishSubject<Pair<MyAction, MyAction>> publishSubject;

    public static MenuFragment newInstance() {
        MenuFragment fragment = new MenuFragment();
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_tab_menu, container, false);
        return mView;
    }

    /**
     * Creates the subscription container up front, so the first updateFragment call from create
     * has one even though onResume has not run yet.
     */
    public MenuFragment() {
        disposable = new CompositeDisposable();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        getArguments();
        // Wires the rows and triggers the first data refresh; mView is already set by onCreateView
        // at this point.
        create(view);

    }

    @Override
    public void onResume() {
        // Uses mActivity, which onAttach assigned before any resume, to hide the host's progress
        // bar.
        mActivity.setProgressBarVisible(0, View.GONE);
        // Rebuilds the container that onPause discarded, so a later updateStateChanged adds to a
        // live container.
        if (disposable == null) {
            disposable = new CompositeDisposable();
        }
        View v = mView.findViewById(R.id.llMainView);
        // Undoes reloadView, which hides this layout; every resume shows it again.
        if (v != null && v.getVisibility() != View.VISIBLE) v.setVisibility(View.VISIBLE);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Disposing cancels any pending state check, so its main-thread subscriber cannot touch
        // views after pause. Nulling the field is the signal the other methods use to create a
        // fresh container.
        if (disposable != null) {
            disposable.dispose();
            disposable.clear();
            disposable = null;
        }
        super.onPause();
    }

    private void create(View view) {
        avatarImageView = view.findViewById(R.id.ivAvatar);

        view.findViewById(R.id.llMenuShare).setVisibility(View.GONE);
        // Adds the server's custom pages to the top of the menu after a short delay
        TimerExecutor.getInstance().setMyAction(() -> {
            try {
                List<HashMap> customPages = ClientSingleton.getClassSingleton().getClientConnector().getCustomPages();
                Log.e(getClass().getSimpleName(), "getCustomPages()=" + customPages);
                if (customPages != null) {
                    // Each page is inserted at index i rather than appended, so pages keep server
                    // order and sit above the static rows. With two pages they land at positions 0
                    // and 1, and the row that was first moves to position 2.
                    for (int i = 0; i < customPages.size(); i++) {
                        HashMap hashtable = customPages.get(i);
                        ((LinearLayout) view.findViewById(R.id.llContentLayout)).addView(getCustomPage(hashtable), i);
                    }
                }
            } catch (Exception e) {
                // Any failure, for example a null connector, is only printed, and the menu stays
                // without custom pages.
                e.printStackTrace();
            }
        }).startWithDelayInGUIThread(3000);

        view.findViewById(R.id.llITNumbers).setVisibility(View.GONE);

        MyImageView mivIcon = view.findViewById(R.id.ivMenuSettings);
        int iconId;
        // IS_DARK_THEME picks the "_night" variant for icons that have one. The import, exit and
        // password icons below use one resource for both themes.
        if (!ClientSingleton.IS_DARK_THEME) {
            iconId = ClientSingleton.getClassSingleton().getRawResourceId("menu_setting");
        } else {
            iconId = ClientSingleton.getClassSingleton().getRawResourceId("menu_setting_night");
        }
        MobileApplication.setSvgToView(mivIcon, iconId);

        mivIcon = view.findViewById(R.id.ivMenuPrivatePolicy);
        if (!ClientSingleton.IS_DARK_THEME) {
            iconId = ClientSingleton.getClassSingleton().getRawResourceId("menu_info");
        } else {
            iconId = ClientSingleton.getClassSingleton().getRawResourceId("menu_info_night");
        }
        MobileApplication.setSvgToView(mivIcon, iconId);

        mivIcon = view.findViewById(R.id.ivMenuProfile);
        if (!ClientSingleton.IS_DARK_THEME) {
            iconId = ClientSingleton.getClassSingleton().getRawResourceId("menu_profile");
        } else {
            iconId = ClientSingleton.getClassSingleton().getRawResourceId("menu_profile_night");
        }
        MobileApplication.setSvgToView(mivIcon, iconId);

        mivIcon = view.findViewById(R.id.ivMenuImportContacts);
        iconId = ClientSingleton.getClassSingleton().getRawResourceId("menu_phone_contacts");
        MobileApplication.setSvgToView(mivIcon, iconId);

        view.findViewById(R.id.llMenuShare).setVisibility(View.GONE);

        mivIcon = view.findViewById(R.id.ivMenuExit);
        iconId = ClientSingleton.getClassSingleton().getRawResourceId("menu_exit");
        MobileApplication.setSvgToView(mivIcon, iconId);
        // Only rows given this fragment as listener react to taps; the share row stays hidden and
        // gets no listener here.
        view.findViewById(R.id.llMenuExit).setOnClickListener(this);

        mivIcon = view.findViewById(R.id.ivMenuChangePassword);
        iconId = ClientSingleton.getClassSingleton().getRawResourceId("menu_password");
        MobileApplication.setSvgToView(mivIcon, iconId);
        view.findViewById(R.id.llChangePassword).setOnClickListener(this);

        mivIcon = view.findViewById(R.id.ivMenuDown);
        if (!ClientSingleton.IS_DARK_THEME) {
            iconId = ClientSingleton.getClassSingleton().getRawResourceId("menu_down");
        } else {
            iconId = ClientSingleton.getClassSingleton().getRawResourceId("combobox_arrow_night");
        }

        MobileApplication.setSvgToView(mivIcon, iconId);

        mivIcon = view.findViewById(R.id.ivMenuOnlineScore);
        if (!ClientSingleton.IS_DARK_THEME) {
            iconId = ClientSingleton.getClassSingleton().getRawResourceId("menu_topup");
        } else {
            iconId = ClientSingleton.getClassSingleton().getRawResourceId("menu_topup_night");
        }
        MobileApplication.setSvgToView(mivIcon, iconId);
        MobileApplication.toLog(getClass().getSimpleName(), "stop init");
        view.findViewById(R.id.llMenuOnlineScore).setOnClickListener(this);

        view.findViewById(R.id.llMenuProfile).setOnClickListener(this);

        view.findViewById(R.id.llMenuSettings).setOnClickListener(this);

        view.findViewById(R.id.llMenuSip).setOnClickListener(this);

        view.findViewById(R.id.llMenuOldSip).setOnClickListener(this);

        view.findViewById(R.id.llMenuNewSip).setOnClickListener(this);

        view.findViewById(R.id.llMenuPrivatePolicy).setOnClickListener(this);

        // Fills the header once the rows exist; avatarImageView was just assigned, so
        // updateFragment does not return early here.
        updateFragment();
    }

    @Override
    public void clearCachedValues() {

    }

    @Override
    public boolean isItemsListEmpty() {
        // Always reports that items exist, whatever the content.
        return false;
    }

    @Override
    public void updateFragment() {
        // setState runs before the avatar guard, so name and presence still refresh when
        // avatarImageView is null. The guard also skips updateStateChanged in that case.
        setState();
        if (avatarImageView == null) {
            return;
        }
        // User info and the cached avatar are read on the executor's worker thread; only the view
        // calls go back through runOnUiThread. A cached bitmap is shown directly; without one, the
        // view receives the whole ContactInfo to render from. Null user info leaves the avatar as
        // it was.
        TimerExecutor.getInstance().start(() -> {
            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
            if (contactInfo != null) {
                Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(contactInfo.getUserID());
                if (bitmap != null) {
                    TimerExecutor.getInstance().runOnUiThread(() -> avatarImageView.setBitmap(bitmap));
                } else {
                    TimerExecutor.getInstance().runOnUiThread(() -> avatarImageView.setObjectInfo(contactInfo));
                }
                Log.e(getClass().getSimpleName(), "contactInfo=" + contactInfo + " contactInfo.hasAvatar()=" + contactInfo.hasAvatar() + " avatarImageView=" + avatarImageView.getVisibility());
            }
        });
        updateStateChanged();
    }

    /**
     * Decides whether tapping the presence row may open the state popup.
     */
    private void updateStateChanged() {
        // With no connector nothing is scheduled, and the row keeps the clickability it already
        // has.
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return;
        }
        if (disposable == null) {
            disposable = new CompositeDisposable();
        }
        // The check runs on the client's own scheduler; only its boolean result is delivered on
        // the main thread for the view updates.
        disposable.add(Observable.just(true).observeOn(ClientSingleton.getClassSingleton().getMyScheduler()).doOnError(e -> {
            e.printStackTrace();
        }).flatMap((Function<Boolean, Observable<Boolean>>) flag -> {
            boolean canChangeState = false;
            try {
                if (ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false) == null) {
                    // Without user info the stream completes empty, so the subscriber never runs
                    // and the row keeps whatever setup it had.
                    return Observable.empty();
                }
                canChangeState = ClientSingleton.getClassSingleton().getClientConnector().canChangeState();
            } catch (Exception e) {
                e.printStackTrace();
                // A failing check counts as allowed, so the row stays tappable. onClick's own
                // guards still block the popup in the cases they test.
                canChangeState = true;
            }
            Log.e(getClass().getSimpleName(), "canChangeState =" + canChangeState);

            return Observable.just(canChangeState);
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(canChangeState -> {
            // When allowed, this fragment becomes the row's listener and the down arrow appears.
            // Otherwise the row is made non-clickable and non-focusable, and the arrow is hidden
            // with its foreground cleared.
            if (canChangeState) {
                mView.findViewById(R.id.llMenuState).setOnClickListener(this);
                mView.findViewById(R.id.llMenuState).setFocusable(true);
                mView.findViewById(R.id.ivMenuDown).setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.llMenuState).setClickable(false);
                mView.findViewById(R.id.llMenuState).setFocusable(false);
                mView.findViewById(R.id.ivMenuDown).setVisibility(View.GONE);
                mView.findViewById(R.id.ivMenuDown).setForeground(null);
            }
        }));
    }

    /**
     * Reads user info on the calling thread and posts only the view update. Unlike updateFragment,
     * it never uses the cached bitmap and always renders from ContactInfo.
     */
    public void updateAvatar() {
        if (avatarImageView != null) {
            final ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);

            TimerExecutor.getInstance().runOnUiThread(() -> avatarImageView.setObjectInfo(contactInfo));
        }
    }

    /**
     * Refreshes the header name and presence. It reads user info on a worker thread, then updates
     * the views on the UI thread; null user info changes nothing.
     */
    public void setState() {
        if (mView == null) {
            return;
        }
        TimerExecutor.getInstance().start(() -> {
            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
            if (contactInfo != null) {
                TimerExecutor.getInstance().runOnUiThread(() -> {
                    // Two sources decide what is shown. MobileApplication.getUserState separates
                    // offline (0) from everything else, while the icon and label for the other
                    // case come from contactInfo.getState. So with user state 0 the offline icon
                    // and label show even if contactInfo reports state 3.
                    int userState = MobileApplication.getUserState();
                    if (userState == 0) {
                        int iconId = !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("it_status_offline") : ClientSingleton.getClassSingleton().getRawResourceId("it_status_offline_night");
                        MobileApplication.setSvgToView((MyImageView) mView.findViewById(R.id.ivMenuState), iconId);
                        String text = MobileApplication.getResourceStateString(0);
                        ((TextView) mView.findViewById(R.id.tvMenuUserState)).setText(text);
                    } else {
                        // States 3, 6, 7 and 8 are shown with the busy icon
                        boolean openType = contactInfo.getState() == 6 || contactInfo.getState() == 7 || contactInfo.getState() == 8 || contactInfo.getState() == 3;
                        int iconId;
                        if (openType) {
                            iconId = !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("it_status_busy") : ClientSingleton.getClassSingleton().getRawResourceId("it_status_busy_night");
                        }  else if (contactInfo.getState() == 4) {
                            // State 4 uses a single icon for both themes.
                            iconId = ClientSingleton.getClassSingleton().getRawResourceId("ic_eq_online");
                        } else {
                            // Any other state, for example 1, gets the online icon in the current
                            // theme's variant.
                            iconId = !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("it_status_online") : ClientSingleton.getClassSingleton().getRawResourceId("ic_status_online_nb");
                        }
                        MobileApplication.setSvgToView((MyImageView) mView.findViewById(R.id.ivMenuState), iconId);
                        String text = MobileApplication.getResourceStateString(contactInfo.getState());
                        ((TextView) mView.findViewById(R.id.tvMenuUserState)).setText(text);
                    }

                    ((TextView) mView.findViewById(R.id.tvContactName)).setText(contactInfo.toString());
                });
            }
        });
    }

    /**
     * Builds the presence popup, anchored to the state row, with three entries. Each entry's title
     * and icon come from the same state numbers (1, 3 and 4) that its click sends, so label, icon
     * and request stay in step.
     */
    private void setStates() {
        final MainActivity mainActivity = getMainActivity();
        // The wrapper applies the PopupMenu style to this popup only, leaving the activity theme
        // unchanged.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(mainActivity, R.style.PopupMenu);
        final PopupMenu popup = new PopupMenu(wrapper, mView.findViewById(R.id.llMenuState));
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.state_menu, popup.getMenu());

        popup.getMenu().findItem(R.id.action_state_online).setTitle(MobileApplication.getResourceStateString(1));
        Bitmap bitmap = MobileApplication.getImageCache().getResourceStateBitmap(1);
        BitmapDrawable bmd = new BitmapDrawable(mainActivity.getResources(), bitmap);
        popup.getMenu().findItem(R.id.action_state_online).setIcon(bmd);

        popup.getMenu().findItem(R.id.action_state_busy).setTitle(MobileApplication.getResourceStateString(3));
        bitmap = MobileApplication.getImageCache().getResourceStateBitmap(3);
        bmd = new BitmapDrawable(mainActivity.getResources(), bitmap);
        popup.getMenu().findItem(R.id.action_state_busy).setIcon(bmd);

        popup.getMenu().findItem(R.id.action_state_away).setTitle(MobileApplication.getResourceStateString(4));
        bitmap = MobileApplication.getImageCache().getResourceStateBitmap(4);
        bmd = new BitmapDrawable(mainActivity.getResources(), bitmap);
        popup.getMenu().findItem(R.id.action_state_away).setIcon(bmd);

        // Each handled item sends its state with an empty string argument and dismisses the popup.
        // Returning true marks every click consumed, unknown ids included.
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_state_online:
                    SendRequest.setState(mainActivity, 1, "");
                    popup.dismiss();
                    break;
                case R.id.action_state_busy:
                    SendRequest.setState(mainActivity, 3, "");
                    popup.dismiss();
                    break;
                case R.id.action_state_away:
                    SendRequest.setState(mainActivity, 4, "");
                    popup.dismiss();
                    break;
                default:
                    break;
            }
            return true;
        });

        popup.show();
    }

    @Override
    public void onClick(View view) {
        // Screens are started from the host activity, so any startActivityForResult result arrives
        // in MainActivity with the request code given here.
        final MainActivity mainActivity = getMainActivity();
        switch (view.getId()) {
            case R.id.ivMenuDown:
                // Loads the light-theme arrow resource and sets it on the view with this id found
                // in the activity's hierarchy; a null bitmap leaves the view unchanged.
                Bitmap bitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("menu_down"), false);
                if (bitmap != null) {
                    ((MyImageView) mainActivity.findViewById(R.id.ivMenuDown)).setImageBitmap(bitmap);
                }
                break;
            case R.id.llMenuExit:
                try {
                    // Exceptions from the exit dialog are printed and swallowed, so a failing
                    // dialog does not crash the menu.
                    mainActivity.onExitDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.llMenuOldSip:
                connectPhoneNumber();
                break;
            case R.id.llMenuNewSip:
                Intent intent = new Intent(mainActivity, SipAccountsActivity.class);
                // Opens the same SIP accounts screen as llMenuSip, but with CurrentSIPEditMode set
                // to 2.
                intent.putExtra("CurrentSIPEditMode", 2);
                mainActivity.startActivity(intent);
                break;
            case R.id.llMenuSettings:
                intent = new Intent(mainActivity, SettingsActivity.class);
                // Passes isLoginSetting as false; the result comes back to MainActivity under
                // SETTING_ACTIVITY_REQUEST.
                intent.putExtra("isLoginSetting", false);
                mainActivity.startActivityForResult(intent, MainActivity.SETTING_ACTIVITY_REQUEST);
                break;
            case R.id.llChangePassword:
                intent = new Intent(mainActivity, ChangePasswordActivity.class);
                mainActivity.startActivity(intent);
                break;
            case R.id.llMenuProfile:
                // The profile screen gets the user's ContactInfo through the application's shared
                // parcel slot, filled before the intent starts, rather than as an intent extra.
                // isMyProfile is passed as true.
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);

                MobileApplication.getInstance().setObjectParsel(contactInfo);

                intent = new Intent(mainActivity, RingoContactProfileViewerActivity.class);
                intent.putExtra("isMyProfile", true);
                mainActivity.startActivityForResult(intent, MainActivity.PROFILE_SCROLLING_ACTIVITY);
                break;
            case R.id.llMenuSip:
                intent = new Intent(mainActivity, SipAccountsActivity.class);
                mainActivity.startActivity(intent);
                break;
            case R.id.llMenuPrivatePolicy:
                // The policy address comes from a string resource looked up by name. It opens
                // through ACTION_VIEW when it ends in ".pdf" in any letter case, or when the local
                // setting keyOpenUrlInExternalBrowser is on; otherwise WebviewActivity opens with
                // the policy flag. For example, "Policy.PDF" goes to ACTION_VIEW even with the
                // setting off.
                String url = mainActivity.getString(ClientSingleton.getClassSingleton().getStringResourceId("url_privacy"));

                if ((url != null && !url.isEmpty() && url.toLowerCase().endsWith(".pdf")) || ClientSettings.getLocalBoolean("keyOpenUrlInExternalBrowser")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mainActivity.startActivity(intent);
                } else {
                    intent = new Intent(mainActivity, WebviewActivity.class);
                    intent.putExtra("policy", true);
                    mainActivity.startActivity(intent);
                }
                break;
            case R.id.llMenuShare:
                onShareClick("https://share.example/download");
                break;
            case R.id.llMenuState:
                // Three guards keep the popup closed: no user info, user state 0, or a non-null
                // active line. Any of them ends the handler with no feedback to the user.
                if (ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false) == null) {
                    return;
                }
                if (MobileApplication.getUserState() == 0) {
                    return;
                }
                if (ClientSingleton.getClassSingleton().getActiveLine() != null) {
                    return;
                }
                setStates();
                break;
            default:
                break;
        }
    }

    /**
     * Walks the server's provider list and, for each entry whose parsed id equals the fixed string
     * below, starts old-number registration with that ProviderHeader as an extra. A null list or a
     * malformed entry throws inside the try and is only printed.
     */
    private void connectPhoneNumber() {
        try {
            List providers = ClientSingleton.getClassSingleton().getClientConnector().getProviders();
            MobileApplication.toLog(getClass().getSimpleName(), "connectPhoneNUmber =" + providers);
            for (int i = 0; i < providers.size(); i++) {
                Map provider = (Map) providers.get(i);
                ProviderHeader providerHeader = new ProviderHeader(provider);
                if (providerHeader.id.equals("intertelecom")) {
                    Intent intent = new Intent(getContext(), RegistrationOldNumberActivity.class);
                    intent.putExtra("providerHeader", providerHeader);
                    getMainActivity().startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a share chooser for the given url from every activity that accepts a text/plain send.
     * Packages whose name contains "android.email" are not added to the list; instead the email
     * intent is pointed at that package and given the subject and url. If several packages match,
     * the last one wins.
     */
    public void onShareClick(String url) {
        final MainActivity mainActivity = getMainActivity();
        Resources resources = mainActivity.getResources();

        final Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        PackageManager pm = mainActivity.getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        Intent openInChooser = Intent.createChooser(sendIntent, resources.getString(R.string.app_name));

        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List intentList = new ArrayList<>();

        for (int i = 0; i < resInfo.size(); i++) {
            // Repackage each non-email target in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            Log.e(getClass().getSimpleName(), "ri.activityInfo.name=" + ri.activityInfo.packageName);
            String packageName = ri.activityInfo.packageName;
            if (packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_share_link")));
                emailIntent.putExtra(Intent.EXTRA_TEXT, url);
            } else {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Packages containing "android.gm" get the subject and url as separate extras. All
                // others get one text made of the share label, a colon, a newline and the url.
                if (packageName.contains("android.gm")) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_share_link")));
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, resources.getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_share_link")) + ":\n" + url);
                }
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }

        // convert intentList to array
        LabeledIntent[] extraIntents = (LabeledIntent[]) intentList.toArray(new LabeledIntent[intentList.size()]);

        // When an email package was found, it replaces the chooser's target intent with the
        // message/rfc822 email intent. The chooser then computes its own matches from that intent
        // rather than the plain-text one.
        if (emailIntent.getPackage() != null) {
            openInChooser.putExtra(Intent.EXTRA_INTENT, emailIntent);
        }
        // EXTRA_INITIAL_INTENTS lists these labelled targets in the chooser ahead of its own
        // matches for the base intent.
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        mainActivity.startActivity(openInChooser);
    }

    /**
     * Builds one menu row for a server custom page from its map. The link comes from "url" when
     * that key exists, else from "serviceid"; the title comes from "title", else from "name". For
     * example, a map holding only serviceid X and name Y becomes a row titled Y that opens X in
     * the in-app screen.
     */
    private LinearLayout getCustomPage(HashMap<String, String> hashtable) {
        String linkValue = null;
        String titleValue = null;
        if (hashtable.containsKey("url")) {
            linkValue = hashtable.get("url");
        } else {
            linkValue = hashtable.get("serviceid");
        }
        if (!hashtable.containsKey("title")) {
            titleValue = hashtable.get("name");
        } else {
            titleValue = hashtable.get("title");
        }
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout row = new LinearLayout(getContext());
        row.setTag(linkValue);
        // getDimension returns pixels as a float, and the cast truncates, so 47.9 becomes 47.
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.item_line_height)));
        row.setClickable(true);
        row.setFocusable(true);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable-item background and sets it as the foreground, so taps
        // show the theme's touch feedback over the row content.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        row.setForeground(ContextCompat.getDrawable(getContext(), outValue.resourceId));
        LinearLayout llRightCont = new LinearLayout(getContext());
        llRightCont.setLayoutParams(new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.image_menu_width), ViewGroup.LayoutParams.MATCH_PARENT));
        llRightCont.setGravity(Gravity.CENTER);
        MyImageView leftImage = new MyImageView(getContext());
        leftImage.setLayoutParams(new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.avatar_image_size), (int) getResources().getDimension(R.dimen.avatar_image_size)));
        int iconId;
        // The icon follows the same key test as the link: url entries get the web view icon, and
        // service entries get the contacts icon.
        if (hashtable.containsKey("url")) {
            iconId = ClientSingleton.getClassSingleton().getRawResourceId("custom_webview");
        } else {
            iconId = ClientSingleton.getClassSingleton().getRawResourceId("menu_phone_contacts");
        }
        MobileApplication.setSvgToView(leftImage, iconId);

        TextView tvContactName = new TextView(getContext());
        tvContactName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tvContactName.setTextColor(ContextCompat.getColor(getContext(), ClientSingleton.getClassSingleton().getColorResourceId("item_title")));
        // The float overload of setTextSize takes scaled pixels, so 16 means 16 sp.
        tvContactName.setTextSize(16);
        tvContactName.setGravity(Gravity.CENTER_VERTICAL);
        tvContactName.setText(titleValue);

        llRightCont.addView(leftImage);
        row.addView(llRightCont);
        row.addView(tvContactName);

        layout.addView(row);
        LinearLayout ldivider = new LinearLayout(getContext());
        // The divider is 5 raw pixels tall rather than dp, so its thickness changes with screen
        // density.
        ldivider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5, 1f));
        ldivider.setBackgroundColor(ContextCompat.getColor(getContext(), ClientSingleton.getClassSingleton().getColorResourceId("dividerColor")));
        layout.addView(ldivider);
        final String finalLinkValue = linkValue;
        final String finalTitleValue = titleValue;
        // Entries without "url" always open the in-app screen with the service id. Url entries
        // first try MobileApplication.openUrl and fall back to the in-app screen with the url if
        // that throws.
        row.setOnClickListener(v -> {
            if (!hashtable.containsKey("url")) {
                openInWebView(finalLinkValue, finalTitleValue);
            } else {
                try {
                    MobileApplication.openUrl(finalLinkValue);
                } catch (Exception e) {
                    openInWebView(finalLinkValue, finalTitleValue);
                }
            }
        });
        return layout;
    }

    /**
     * Launches ContactBookImportActivity with withDownLoad set to true and the link and title as
     * serviceId and title. The result goes to MainActivity under request code 10014.
     */
    private void openInWebView(final String finalLinkValue, final String finalTitleValue) {
        final MainActivity mainActivity = getMainActivity();
        Intent intent = new Intent(mainActivity, ContactBookImportActivity.class);
        intent.putExtra("withDownLoad", true);
        intent.putExtra("serviceId", finalLinkValue);
        intent.putExtra("title", finalTitleValue);
        mainActivity.startActivityForResult(intent, 10014);
    }

    /**
     * Multiplies a dimension, which getDimension already returns in pixels, by the display's
     * scaledDensity. For a 10 px dimension at scaledDensity 2 it returns 20.
     */
    private float getInSp(int res) {
        return (getResources().getDimension(res) * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException for any other host, so the fragment must be attached
        // to a MainActivity.
        mActivity = (MainActivity) context;
    }

    /**
     * Hides the main layout without removing it; onResume makes it visible again.
     */
    @Override
    public void reloadView() {
        View v = null;
        if (mView != null) {
            v = mView.findViewById(R.id.llMainView);
        }
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }
}
