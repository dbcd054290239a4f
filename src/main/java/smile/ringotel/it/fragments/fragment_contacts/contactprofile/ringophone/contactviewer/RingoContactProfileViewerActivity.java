/*
 * Shows one contact's profile screen: name, extension, tags, detail lists, call and activity
 * history, and an avatar sized to the app bar. The contact arrives through the application's
 * shared object parcel; a null parcel cancels the screen at once. Most user actions, like calls,
 * messages, favourite toggling and back navigation, end the activity with a result code and a
 * "contactId" extra for the caller to act on. New or imported contacts get a floating button that
 * adds, creates or sends the contact. Background work goes through the client scheduler, a thread
 * pool or short-lived Timers, and all Rx subscriptions share one CompositeDisposable that
 * onDestroy disposes.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.emoji2.widget.EmojiTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;

import smile.R;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.contactdetails.DetailValue;
import smile.android.api.util.contactdetails.TypeConstantsRT;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.menu.MyMenuItem;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.email.EmailReplyActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.CallInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.ProfileDetailAdapter;
import smile.ringotel.it.fragments.fragment_contacts.sendcontact.SendContactActivity;
import smile.ringotel.it.utils.RoundedBackgroundColorSpan;

public class RingoContactProfileViewerActivity extends ServicesContact implements View.OnClickListener,
        CallInterface,
        PermissionRequestCallback
{
    /**
     * Handles the image load and change actions registered in onCreate, refreshing the avatar for
     * this contact; its status-changed branch opens the editor once and then stops listening.
     */
    class StatusBroadcastReceiver		extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if(IntentConstants.CONTACT_STATUS_CHANGED.equals(action))
            {
                String contactId = intent.getStringExtra("contactId");
                // Unregisters first and nulls the field so this branch runs at most once, and so
                // onDestroy does not unregister the same receiver twice, which Android rejects
                // with an IllegalArgumentException. The editor starts 200 ms later, after the
                // contact is placed back into the shared parcel that the editor reads.
                if(contactId != null && contactInfo.getUserID().equals(contactId))
                {
                    unregisterReceiver(statusBroadcastReceiver);
                    statusBroadcastReceiver = null;
                    new Handler().postDelayed(() -> {
						ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
						Intent intentEditor = new Intent(RingoContactProfileViewerActivity.this, RingoContactProfileEditorActivity.class);
						startActivityForResult(intentEditor, 10110);
					}, 200);
                }
            }
            else if(IntentConstants.CONTACT_IMAGE_LOAD.equals(action)
					|| IntentConstants.CONTACT_IMAGE_CHANGED.equals(action))
            {
                String contactId = intent.getStringExtra("contactId");
                // The id is taken through the singleton's getUserID rather than the contact's own
                // getter, matching how onCreate identifies the contact.
                if(contactId != null && (ClientSingleton.getClassSingleton().getUserID(contactInfo)).equals(contactId))
                {
                    loadAvatar();
                }
            }
        }
    }

    private MyMenu addContact;
    private CompositeDisposable disposable;
    private StatusBroadcastReceiver statusBroadcastReceiver;
    private ImageCache imageCache;
    private boolean  isMyProfile, withDownLoad;
    private Menu currentMenu;
    private FloatingActionButton fab;
    private ProfileDetailAdapter profileDataAdapter;
    private PublishSubject<Boolean > publishSubject;
    private MyImageView imageViewAvatar;
    private AppBarLayout appBarLayout;
    /**
     * Both stay -1 until the global layout listener measures the app bar; the avatar request is
     * first fired from that listener, so the first image is decoded at the real size.
     */
    private int appWidth=-1;
    private int appHeight=-1;
    public Hashtable<String, List> contacts=new Hashtable<>();
    public Hashtable<String, List> addresses=new Hashtable<>();
    private boolean isImportViewMode = false;

    /**
     * Order matters: the toolbar is set up before the contact is read, so the action bar exists
     * even when a null contact finishes the activity. The receiver is registered before init,
     * initFab and setInfo run, so avatar broadcasts arriving during setup are not lost. On Android
     * 13 and later the receiver must be registered with an explicit export flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_viewer_contactinfo_activity);
        isImportViewMode = getIntent().getBooleanExtra("isImportViewMode", false);
        withDownLoad = getIntent().getBooleanExtra("withDownLoad", true);

        inflateMenu();

        // The contact is handed over through the application's shared parcel, not the Intent, so
        // the caller must set it before starting this activity.
        contactInfo = (ContactInfo) MobileApplication.getInstance().getObjectParsel();

        if (contactInfo != null)
        {
            systemBarBackgroundsColor= ClientSingleton.getClassSingleton().getColorResourceId("profileTabColor");
            super.setStatusBarColor(true);
            imageCache=MobileApplication.getInstance().getImageCache();
            imageViewAvatar=(MyImageView)findViewById(R.id.ivProfileAvatar);
            appBarLayout=(AppBarLayout)findViewById(R.id.app_bar);
            appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(ogl);
            String myId = ClientSingleton.getClassSingleton().getClientConnector().getUserId();
            // Own profile means the contact's user id equals the connected client's user id; this
            // flag hides favourite, delete, share and history below.
            isMyProfile = (ClientSingleton.getClassSingleton().getUserID(contactInfo)).equals(myId);
            IntentFilter filter = new IntentFilter(IntentConstants.CONTACT_IMAGE_LOAD);
            filter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);
            statusBroadcastReceiver = new StatusBroadcastReceiver();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				registerReceiver(statusBroadcastReceiver, filter, RECEIVER_EXPORTED);
			}
			else
			{
				registerReceiver(statusBroadcastReceiver, filter);
			}
            ClientSingleton.toLog(getClass().getSimpleName(), "contactInfo "+ contactInfo.toString() + " isMyProfile="+
                    isMyProfile+"\n"+"contactInfo.getUserID= "+ClientSingleton.getClassSingleton().getUserID(contactInfo)+"\n"+
                    "contactInfo.getName= "+ contactInfo.getName() +"\n" +
                    "contactInfo.hasAvatar= "+ contactInfo.hasAvatar()+"\n"+
                    "contactInfo.hashCode()="+contactInfo.hashCode() + "  state="+
                    contactInfo.getState()+" status="+MobileApplication.getContactStatus(contactInfo)+"\n"+
                    "isMemberOfList="+ClientSingleton.getClassSingleton().isMemberOfList(contactInfo)+ "\n"+
                    "contactInfo.getNumber()=" +contactInfo.getNumber()+"\n"+
                    "contactInfo.getPhoneNumbers()="+contactInfo.getPhoneNumbers()+"\n"+
                    "contactInfo.canReceiveCalls()="+contactInfo.canReceiveCalls()+"\n"+
                    "contactInfo.getPrimaryPhoneNumber()="+contactInfo.getPrimaryPhoneNumber()+"\n"+
                    "contactInfo.isAdmin()="+contactInfo.isAdmin()+"\n"+
                    "contactInfo.getGlobalId()="+contactInfo.getGlobalId()+" "+"contactInfo.getLocalId()="+contactInfo.getLocalId()+"\n " +
                    "isImportViewMode=" + isImportViewMode);
            init();
            initFab();
            setInfo();
            setPermissionRequestCallback(this);
        }
        else
        {
            ClientSingleton.toLog(getClass().getSimpleName(), "contactInfo "+ contactInfo);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Called from onCreate and again from updateProfile after an edit, so every branch sets
     * visibility both ways instead of only hiding. An empty name hides the tag row, the same test
     * isNewContact uses.
     */
    public void setInfo()
    {
        if("".equals(contactInfo.getName()))
        {
            findViewById(R.id.llTags).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.llTags).setVisibility(View.VISIBLE);
            if(findViewById(R.id.llUserName).getVisibility() != View.VISIBLE)
            {
                findViewById(R.id.llUserName).setVisibility(View.VISIBLE);
            }
            setTags();
        }
        ((TextView)findViewById(R.id.tvUserName)).setText(contactInfo.toString());

        // The extension comes from the "extension" property, falling back to "ext"; when both are
        // null the whole extension row is hidden.
        Optional<String> extension=Optional.ofNullable(((String)contactInfo.getProperty("extension")) != null ?
                ((String)contactInfo.getProperty("extension")) : ((String)contactInfo.getProperty("ext")));
        if(extension.isPresent())
        {
            ((TextView)findViewById(R.id.tvExtension)).setText(extension.get());
        }
        else
        {
            findViewById(R.id.llExtension).setVisibility(View.GONE);
        }

        List<DetailValue > detailValues=TypeConstantsRT.getDetails(contactInfo.getUserDetails(), contactInfo);
        List links = ClientSingleton.getClassSingleton().getClientConnector().getContactLinks(contactInfo);

        // When the connector returns no links but the contact has a "page" property, one link is
        // made from it, titled with the "serviceid" property.
        if (links.isEmpty() && contactInfo.getProperty("page") != null)
        {
        	Map link = new HashMap<>();
        	link.put("title", contactInfo.getProperty("serviceid"));
        	link.put("url", contactInfo.getProperty("page"));
        	links.add(link);
        }

        // Each link is inserted at index 0, so links end up ahead of the ordinary details in
        // reverse order: links [A, B] give [B, A, detail1, ...]. The detail type -10 marks these
        // rows for the adapter.
        for (int i = 0; i < links.size(); i++)
        {
        	Map link = (Map) links.get(i);
            DetailValue linkDetail = new DetailValue((String) link.get("title"));
            linkDetail.setValue((String) link.get("url"));
            linkDetail.setDetailType(-10);

        	if (detailValues == null)
        	{
        		detailValues = new ArrayList<>();
        	}
        	detailValues.add(0, linkDetail);
        }

        RecyclerView recyclerView=(RecyclerView)findViewById(R.id.listUserDetail);

        if(detailValues.isEmpty())
        {
            recyclerView.setVisibility(View.GONE);
        }
        else
        {
            recyclerView.setVisibility(View.VISIBLE);
            ProfileDetailAdapter profileDetailAdapter=new ProfileDetailAdapter(this, detailValues, contactInfo);
            LinearLayoutManager manager=new LinearLayoutManager(this);
            recyclerView.setLayoutManager(manager);
            recyclerView.setAdapter(profileDetailAdapter);
        }

        // Custom details get their own list and adapter; this adapter is kept in a field so
        // onResume can refresh it.
        List<DetailValue > customDetails=TypeConstantsRT.getDetails(contactInfo.getCustomDetails(), contactInfo);
        RecyclerView customListRecyclerView=(RecyclerView)findViewById(R.id.detailList);

        if(customDetails.isEmpty())
        {
            customListRecyclerView.setVisibility(View.GONE);
        }
        else
        {
            customListRecyclerView.setVisibility(View.VISIBLE);
            profileDataAdapter=new ProfileDetailAdapter(this, customDetails, contactInfo);
            LinearLayoutManager manager=new LinearLayoutManager(this);
            customListRecyclerView.setLayoutManager(manager);
            customListRecyclerView.setAdapter(profileDataAdapter);
        }
    }

    /**
     * Runs from onCreate and again from initFab and the favourite action. The overflow icon is
     * tinted with the toolbar title colour so it matches the title.
     */
    private void inflateMenu()
    {
        final Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.getOverflowIcon().setColorFilter(ContextCompat.getColor(this, R.color.toolbarTitleColor), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * New contacts and import mode get an empty menu. Otherwise favourite is hidden for your own
     * profile or a non-custom speed dial entry. Edit is hidden for list members other than
     * yourself. Share is shown only for other contacts outside the list. Delete shows under the
     * opposite of the favourite test at 312, so both appear together.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        currentMenu = menu;
        Bitmap result;

        if (!isNewContact() && !isImportViewMode)
        {
            getMenuInflater().inflate(R.menu.profile_menu, currentMenu);
            MenuItem item = currentMenu.findItem(R.id.action_favorite);

            // && binds tighter than ||, so this reads: own profile, or a speed dial entry that is
            // not a custom one.
            if (isMyProfile || contactInfo.isSpeedDial() && !contactInfo.isCustomSpeedDial())
            {
                item.setVisible(false);
            }
            if(!isMyProfile && ClientSingleton.getClassSingleton().isMemberOfList(contactInfo))
            {
                currentMenu.findItem(R.id.action_edit).setVisible(false);
            }

            item=currentMenu.findItem(R.id.action_share);
            if(!isMyProfile && !ClientSingleton.getClassSingleton().isMemberOfList(contactInfo))
            {
                result=imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("share_grey"));
                item.setIcon(new BitmapDrawable(getResources(), result));
            }
            else
            {
                item.setVisible(false);
            }

            if (!isMyProfile && (!contactInfo.isSpeedDial() || contactInfo.isCustomSpeedDial()))
            {
                setFavoriteItemBitmap();
            }
            else
            {
                currentMenu.findItem(R.id.action_delete).setVisible(false);
            }
        }
        else
        {
            getMenuInflater().inflate(R.menu.empty_menu, currentMenu);
        }
        return true;
    }

    /**
     * The star icon follows the contact's current favourite flag and is drawn from an SVG
     * resource.
     */
    private void setFavoriteItemBitmap()
    {
        MenuItem item = currentMenu.findItem(R.id.action_favorite);
        Bitmap result = imageCache.getSvgBitmap(contactInfo.isFavorite() ?
                ClientSingleton.getClassSingleton().getRawResourceId("profile_star_blue"):
                ClientSingleton.getClassSingleton().getRawResourceId("profile_star_off"), false);
        item.setIcon(new BitmapDrawable(getResources(), result));
    }

    /**
     * Refreshes the custom detail list on return from another screen, such as the editor, so
     * changed values show up.
     */
    @Override
    public void onResume()
    {
        if(profileDataAdapter != null)
        {
            profileDataAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    /**
     * Each handled item either opens another screen or finishes with a result, and super is still
     * called for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
				makeAction(19);
				break;
            }
            case R.id.action_edit:
            {
                if(isNewContact())
                {
                    createOrAddContactMenu();
                }
                else
                {
                    requestEditor();
                }
                break;
            }
            case R.id.action_share:
            	ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
                startActivity(new Intent(this, SendContactActivity.class));
                break;

            // The flag is flipped locally, the server is sent the status update with the contact's
            // current status, and the screen closes with result 19 so the caller can refresh this
            // contact.
            case R.id.action_favorite:
                contactInfo.setFavorite(!contactInfo.isFavorite());
                inflateMenu();
                SendRequest.updateContactStatus(contactInfo, contactInfo.getStatus());
                makeAction(19);
                break;

            // On "yes" a progress bar shows and the delete runs 200 ms later on the Timer's own
            // thread, off the UI thread. The Timer cancels itself inside its task so its thread
            // ends after one run. finish is posted to the main looper only when deleteContactInfo
            // reports success; otherwise the screen stays open.
            case R.id.action_delete:
                new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                        .setTitle(ClientSingleton.APPLICATION_NAME)
                        .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("removeContactWarning")))
                        .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        })
                        .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                setProgressBarVisibility(View.VISIBLE);

								Timer timer = new Timer();

								timer.schedule(new TimerTask()
								{
									@Override
									public void run()
									{
										timer.cancel();
										timer.purge();

										if (deleteContactInfo())
										{
											Handler handler = new Handler(Looper.getMainLooper());
											handler.post(()->finish());
										}
									}
								}, 200);
                            }
                        }).create().show();

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every exit through here carries the contact's user id under "contactId", so the caller knows
     * which contact the result code refers to.
     */
    private void makeAction(int resultAction)
	{
		Intent intent = new Intent();
		intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
		setResult(resultAction, intent);
		finish();
	}

    /**
     * Here the id passed in is returned, not this contact's id; result 25 is the same code
     * makeAudioCall uses.
     */
    public void onContactCall(String from)
    {
            Intent i = new Intent();
            i.putExtra("contactId", from);
            setResult(25, i);
            finish();
    }

    public void onContactVideoCall(String from)
    {
            Intent i = new Intent();
            i.putExtra("contactId", from);
            setResult(21, i);
            finish();
    }

    public void makeVideoCall(Object number)
    {
    }

    /**
     * The number goes back under the "contactId" key together with the long-click flag and a
     * display title; the caller places the call after this activity finishes.
     */
    public void makeAudioCall(String number, boolean clickTel, String username)
    {
        Intent i = new Intent();
        i.putExtra("contactId", number);
        i.putExtra("isLongClick", clickTel);
        i.putExtra("title", username);
        setResult(25, i);
        finish();
    }


    public void makeCall(String number)
    {
    }

    public void makeAudioCall(Object number)
    {
    }

	/**
	 * With channels enabled the address opens the app's own email reply screen; otherwise a mailto
	 * Intent with the address URI-encoded is offered through the system chooser.
	 */
	public void onSendEmail(String number)
	{
		if(ClientSingleton.getClassSingleton().isWithChannels())
		{
			Intent intent = new Intent(this, EmailReplyActivity.class);
			intent.putExtra("emailAddress", number);
			startActivity(intent);
		}
		else
		{
			Intent i = new Intent(Intent.ACTION_SENDTO);
			i.setData(Uri.parse("mailto:" + Uri.encode(number)));
			startActivity(Intent.createChooser(i, getString(ClientSingleton.getClassSingleton().getStringResourceId("send_email_via"))));
		}
	}

	/**
	 * The argument is resolved first as a user id or extension, then by name, and each lookup's
	 * exceptions are swallowed so a failed lookup falls through. A found contact is returned by
	 * user id; otherwise the raw string is returned with "createSession" set. The activity
	 * finishes even if building the result throws.
	 */
	public void onSendSms(String sms)
	{
		try
		{
			Intent intent = new Intent();
			Optional<ContactInfo >contactInf=Optional.empty();
			ContactInfo info = null;
			try
			{
				contactInf = ClientSingleton.getClassSingleton().getContactInfoByUserIdOrExt(sms);
				if(contactInf.isPresent())
				{
					info = contactInf.get();
				}
			}
			catch(Exception e)
			{
			}
			try
			{
				if(!contactInf.isPresent())
				{
					info = ClientSingleton.getClassSingleton().getContactByName(sms);
				}
			}
			catch(Exception e)
			{
			}

			if(info != null)
			{
				intent.putExtra("contactId", info.getUserID());
			}
			else
			{
				intent.putExtra("contactId", sms);
				intent.putExtra("createSession", true);
			}
			setResult(24, intent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finish();
	}

    /**
     * The button is hidden for an existing contact outside import mode, or whenever "withDownLoad"
     * is false. The icon then follows the mode: a queue icon for import, a plus for a new contact,
     * and an edit pencil otherwise.
     */
    private void initFab()
    {
        inflateMenu();
        fab = (FloatingActionButton)findViewById(R.id.fab);
        if ((!isNewContact() && !isImportViewMode) || !withDownLoad)
        {
            findViewById(R.id.fab).setVisibility(View.GONE);
        }
        else
        {
        	Bitmap bitmap;
        	if (isImportViewMode)
        	{
        		bitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_queue"));
        	}
        	else if (isNewContact())
        	{
				bitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_plus_white"));
			}
			else
        	{
				bitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_fab_edit"));
			}
            fab.setImageBitmap(bitmap);
            fab.setOnClickListener(this);
            fab.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d(getClass().getName(), "back button pressed keyCode=" + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps the soft keyboard hidden. Activity history loads only for other people's profiles
     * outside import mode; otherwise the history section is hidden, and your own profile gets the
     * "my profile" title.
     */
    private void init()
    {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setProgressBar((RelativeLayout) findViewById(R.id.progressBar));
        if (!isMyProfile && !isImportViewMode)
        {
            loadActivities();
        }
        else
        {
            findViewById(R.id.llHistoryList).setVisibility(View.GONE);
            if (!isImportViewMode)
            {
				((TextView) findViewById(R.id.tvTitle)).setText(ClientSingleton.getClassSingleton().getStringResourceId("my_profile"));
			}
        }
    }

    /**
     * One emission drives the chain: getActivities runs on the client scheduler and any error is
     * ignored, then the history adapter is built on the main thread. The adapter is therefore
     * attached even when the fetch fails. The disposable is created on first use because
     * loadActivities and initAvatarObserver can each be the first to run.
     */
    private void loadActivities()
    {
        if(disposable==null)
        {
            disposable=new CompositeDisposable();
        }
        Disposable d=Observable.just(true).observeOn(ClientSingleton.getClassSingleton().getMyScheduler())
                .doOnNext(value-> {

                    try
                    {
                        ClientSingleton.getClassSingleton().getClientConnector().getActivities(contactInfo);
                    }
                    catch (Exception ex)
                    {
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result->{
                    CallHistoryWithActivityItemAdapter historyItemAdapter=new CallHistoryWithActivityItemAdapter(
                            contactInfo);
                    RecyclerView  recyclerView=(RecyclerView)findViewById(R.id.historyList);
                    // Nested scrolling is off so the list scrolls with the enclosing layout rather
                    // than on its own.
                    recyclerView.setItemViewCacheSize(40);
                    recyclerView.setNestedScrollingEnabled(false);
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    recyclerView.setAdapter(historyItemAdapter);
                });
        disposable.add(d);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The floating button's action follows the same mode order as its icon in initFab. Import mode
     * sends this one contact and finishes after 200 ms.
     */
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.fab:
				if (isImportViewMode)
				{
					List<ContactInfo> contacts = new ArrayList<>();
					contacts.add(contactInfo);
					SendRequest.sendContacts(this, contacts);
					new Handler().postDelayed(() -> finish(), 200);
				}
				else if(isNewContact())
                {
                    createOrAddContactMenu();
                }
                else
                {
                    requestEditor();
                }
                break;
        }
    }

    /**
     * The chooser's first item creates a contact from this entry; any other item calls
     * requestContactsList. Both run on the thread pool, so they must not touch views directly, and
     * the menu is dismissed at once without waiting. A failure to show the menu is ignored.
     */
    private void createOrAddContactMenu()
    {
        String title= getString(ClientSingleton.getClassSingleton().getStringResourceId("phone_number"));
        String content=contactInfo.toString();
        List<MenuItemValue> titleList= Arrays.asList(new MenuItemValue(getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_info_create"))),
                new MenuItemValue(getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_info_add"))));
        addContact=MyMenu.getInstance(this).setMenuTitleLabel(new MenuItemValue(title, content)).setItemTitles(titleList)
                .setItemType(MyMenuItem.MENU_ITEM_WITHOUT_BORDER).setOnItemClickListener(view-> {
                    MenuItemValue  menuItemValue = (MenuItemValue) view.getTag();
                    ThreadPoolManager.getInstance().execute(() -> {
                        if (menuItemValue.getIndex() == 0)
                        {
                            createContactInfo();
                        }
                        else
                        {
                            requestContactsList();
                        }
                    });
                    addContact.dismiss();
                }).build(true);
        try
        {
            addContact.show();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Re-reads the contact from the shared parcel, which the editor is expected to have updated,
     * then redraws the details, avatar and button icon. Unlike initFab it does not consider import
     * mode when picking the icon.
     */
    public void updateProfile()
    {
        contactInfo=(ContactInfo) MobileApplication.getInstance().getObjectParsel();
        MobileApplication.toLog(getClass().getSimpleName(), "onActivityResult updateProfile contactInfo ="+contactInfo);
        setInfo();
        loadAvatar();
        Bitmap bitmap;
        if(isNewContact())
        {
            bitmap=imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_plus_white"));
        }
        else
        {
            bitmap=imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_fab_edit"));
        }
        fab.setImageBitmap(bitmap);
    }

    /**
     * Each onNext on the subject asks for an avatar reload. The 500 ms debounce merges bursts,
     * such as the first layout plus an image broadcast, into one load on the client scheduler. A
     * contact with an avatar is decoded at the app bar size; on failure or no avatar the default
     * profile SVG is used. The result is set on the main thread.
     */
    private void initAvatarObserver()
    {
        if(disposable==null)
        {
            disposable=new CompositeDisposable();
        }
        publishSubject=PublishSubject.create();

        Disposable d=publishSubject.debounce(500, TimeUnit.MILLISECONDS,
                ClientSingleton.getClassSingleton().getMyScheduler()).flatMap(result->{
            Bitmap bitmap=null;
            MobileApplication.toLog(getClass().getSimpleName(), "SetCurrentAvatar contactInfo.hasAvatar()="+contactInfo.hasAvatar());
            if(contactInfo.hasAvatar())
            {
                try
                {
                    File pictureImagePath=ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
                    MobileApplication.toLog(getClass().getSimpleName(), "SetCurrentAvatar pictureImagePath="+pictureImagePath);
                    bitmap=MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            MobileApplication.toLog(getClass().getSimpleName(), "SetCurrentAvatar bitmap 1="+bitmap);
            if(bitmap==null)
            {
                bitmap=MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
            }
            MobileApplication.toLog(getClass().getSimpleName(), "SetCurrentAvatar bitmap 2="+bitmap);
            // When even the default image cannot be produced, the view is cleared here and an
            // empty Observable means the subscriber is never called.
            if(bitmap==null)
            {
                imageViewAvatar.setImageBitmap(null);
                return Observable.empty();
            }
            return Observable.just(bitmap);

        }).observeOn(AndroidSchedulers.mainThread()).subscribe(result->{
            imageViewAvatar.setImageBitmap(result);
            imageViewAvatar.invalidate();
        });
        disposable.add(d);
    }

    /**
     * The observer is created lazily on the first request, so the layout listener and broadcasts
     * can call this in any order.
     */
    private void loadAvatar()
    {
        if(publishSubject==null)
        {
            initAvatarObserver();
        }
        MobileApplication.toLog(getClass().getSimpleName(), "loadAvatar contactInfo.hasAvatar() ="+contactInfo.hasAvatar());
        publishSubject.onNext(true);
    }

    /**
     * Builds one row per localized user detail into the container, each with a large centered
     * label and the value beside it. Values that look like links become tappable spans. A null
     * detail list hides the container.
     */
    private void initLabels()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                int itemHeight;
                int divHeight;
                itemHeight=getResources().getDimensionPixelSize(R.dimen.profile_line_height);
                divHeight=getResources().getDimensionPixelSize(R.dimen.reg1_black_line);

                // The details are requested in the language named by the "device_lang" string
                // resource.
                List<ContactInfo.Detail> detailList=contactInfo.getUserInfoDetails(
                        getString(ClientSingleton.getClassSingleton().getStringResourceId("device_lang")));
                if(detailList!=null)
                {
                    for (int i = 0; i < detailList.size(); i++)
                    {
                        ContactInfo.Detail detail=detailList.get(i);

                        String title=detail.getLabel();
                        String value=detail.getValue().toString();

                        LinearLayout item = new LinearLayout(RingoContactProfileViewerActivity.this);

                        item.setMinimumHeight(divHeight);
                        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0,0,15,5);
                        item.setLayoutParams(params);
                        item.setOrientation(LinearLayout.HORIZONTAL);

                        EmojiTextView view=new EmojiTextView(RingoContactProfileViewerActivity.this);

                        TableRow.LayoutParams params1 = new TableRow.LayoutParams(itemHeight, TableRow.LayoutParams.MATCH_PARENT);
                        view.setLayoutParams(params1);
                        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        view.setGravity(Gravity.CENTER);

                        // Labels of the form "U+XXXX" are shown as the Unicode character they name
                        if(title.startsWith("U+"))
                        {
                            title=title.replace("U+", "");
                            // A four-digit hex code is one UTF-16 unit and unescapes directly.
                            // Longer codes lie beyond the basic plane and are split into a
                            // surrogate pair first.
                            if(title.length()==4)
                            {
                                String unicodeJava=StringEscapeUtils.unescapeJava("\\u" + title);
                                view.setText(unicodeJava);
                            }
                            else
                            {
                                String s=getSurrogatePair(title);
                                view.setText(s);
                            }
                        }
                        else
						{
							view.setText(title);
                        }

                        item.addView(view);

                        TableRow.LayoutParams labelRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT, 1f);

                        TextView valueView = new TextView(RingoContactProfileViewerActivity.this);
                        valueView.setPadding(0,0, 30,0);
                        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        valueView.setLayoutParams(labelRowParams);
                        valueView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        valueView.setSingleLine(false);
                        if (isLink(value))
                        {
                            setTextViewHTML(valueView, value);
                        }
                        else
                        {
                            valueView.setText(value);
                        }
                        item.addView(valueView);
                        item.setClickable(true);
                        item.setFocusable(true);
                        item.setTag(value);

                        ((LinearLayout)findViewById(R.id.container)).addView(item);
                    }
                }
                else
                {
                    findViewById(R.id.container).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Uses the standard UTF-16 split: subtract 0x10000, then the upper 10 bits plus 0xD800 give
     * the high surrogate and the lower 10 bits plus 0xDC00 give the low one. For "1F600": 0xF600 /
     * 0x400 = 0x3D gives 0xD83D, and 0xF600 % 0x400 = 0x200 gives 0xDE00. Invalid hex is logged
     * and returns an empty string.
     */
    private String getSurrogatePair(String s)
    {
        String highSurrogate="";
        String lowSurrogate="";
        String result="";

        s=s.trim();
        try
        {
            long h = (long) Math.floor((Long.parseLong(s,16) - 0x10000L) / 0x400L) + 0xD800L;
            long l =  (Long.parseLong(s, 16) - 0x10000L) % 0x400L + 0xDC00L;
            highSurrogate = Long.toHexString((int)h).toUpperCase();
            lowSurrogate = Long.toHexString((int)l).toUpperCase();
            result=StringEscapeUtils.unescapeJava("\\u"+highSurrogate)+
                    StringEscapeUtils.unescapeJava("\\u"+lowSurrogate);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }


    private boolean isLink(String text)
    {
        if (text.startsWith(ClientSingleton.LOCATION_PREFIX))
        {
            return false;
        }
        else
        {
           if (text.indexOf("http://") != -1 || text.indexOf("https://") != -1 || text.indexOf("www.") != -1)
		   {
			   return true;
		   }
        }

        return false;
    }

    protected void setTextViewHTML(TextView text, String html)
    {
        String highlightedText = "<a href='" + html.replace ("www.", "http://") + "'>" + "<u>" + html + "</u>" + "</a>";
        CharSequence sequence = Html.fromHtml(highlightedText);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        int length = sequence.length();
        URLSpan[] urls = strBuilder.getSpans(0, length, URLSpan.class);
        for(URLSpan span : urls)
        {
            MobileApplication.toLog(toString(), "span="+span);
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A ClickableSpan is laid over exactly the URLSpan's range with the same flags. The URLSpan
     * itself stays on the text, and this span only logs the tap.
     */
    protected void makeLinkClickable(final SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan()
        {
            public void onClick(View view)
            {
                MobileApplication.toLog(toString(), "cklick");
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
    }


    /**
     * User tags come before custom tags, and each is rendered as " #tag " with a rounded
     * background. Pairs record each tag's range before the extra separator space is appended, so
     * the backgrounds do not touch: tags ["a", "bc"] give ranges (0,4) and (5,10) in a buffer of
     * length 11.
     */
    private void setTags()
    {
        List<String> tags=new ArrayList<>();
        if(contactInfo.getUserTags()!=null)
        {
            tags.addAll(contactInfo.getUserTags());
        }

        if(contactInfo.getCustomTags()!=null)
        {
            tags.addAll(contactInfo.getCustomTags());
        }

        if(tags.isEmpty())
        {
            findViewById(R.id.llTags).setVisibility(View.GONE);
        }
        else
		{
			StringBuffer buff = new StringBuffer();
            List startEndPairList = new ArrayList();

            Iterator<String > iterator=tags.iterator();
            while (iterator.hasNext())
            {
                String tag=" #"+iterator.next()+" ";
                startEndPairList.add(new Pair(buff.length(), buff.length() + tag.length()));
                buff.append(tag).append(" ");
            }

            if(buff.length() > 0)
            {
                Spannable spanText = new SpannableString(buff);
                Iterator it = startEndPairList.iterator();
                while (it.hasNext())
                {
                    Pair startEndPair = (Pair) it.next();

                    spanText.setSpan(new RoundedBackgroundColorSpan(), (Integer) startEndPair.first,
                            (Integer) startEndPair.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ((TextView)findViewById(R.id.tvTags)).setText(spanText, TextView.BufferType.SPANNABLE);
                if(findViewById(R.id.tvTags).getVisibility()!=View.VISIBLE)
                {
                    findViewById(R.id.tvTags).setVisibility(View.VISIBLE);
                }
            }
            else
            {
                 findViewById(R.id.llTags).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on a thread pool thread from the create/add menu, so the progress bar is posted to the
     * UI thread. The display string becomes the stored name, and status 0 is moved to 4, so
     * isNewContact stops treating the contact as new. After 200 ms on a self-cancelling Timer,
     * setContactInfo(true) saves it, and the editor opens only if the save succeeded.
     */
    private void createContactInfo()
	{
		runOnUiThread(() -> setProgressBarVisibility(View.VISIBLE));
		contactInfo.setName(contactInfo.toString());

		if(contactInfo.getStatus() == 0)
		{
			contactInfo.setStatus(4);
		}

		Timer timer = new Timer();

		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				timer.cancel();
				timer.purge();

				if (setContactInfo(true))
				{
					requestEditor();
				}
			}
		}, 200);
	}

    /**
     * A contact counts as new when its name is empty or its status is 0; this one test drives the
     * menu, the floating button and the edit action.
     */
    private boolean isNewContact()
    {
        Log.e(getClass().getSimpleName(), "isNewContact()="+("".equals(contactInfo.getName()) ||
                contactInfo.getStatus()== 0));
        return "".equals(contactInfo.getName()) ||
                contactInfo.getStatus() == 0;
    }

    /**
     * The receiver is unregistered only if the status branch has not already done so. Disposing
     * stops the avatar and history pipelines, so their main-thread callbacks do not touch views of
     * a destroyed activity.
     */
    public void onDestroy()
    {
        if(statusBroadcastReceiver!=null) unregisterReceiver(statusBroadcastReceiver);
        if(disposable!=null)
        {
            disposable.dispose();
            disposable.clear();
        }
        disposable=null;
        publishSubject=null;
        super.onDestroy();
    }


    public void openGallery()
    {
    }


    /**
     * Runs once: it records the measured app bar size and removes itself before requesting the
     * avatar, so later layout passes do not trigger more loads.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener ogl=new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            appWidth=appBarLayout.getWidth();
            appHeight=appBarLayout.getHeight();
            appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            loadAvatar();
        }
    };

    public void getMobileCallLog()
    {
    }


    public void openCamera()
    {
    }


    public void openFileChooser()
    {
    }


    public void sendLocation()
    {
    }


    public void openMessageRecorder()
    {
    }

	public void sendSms(String number)
	{
	}

}
