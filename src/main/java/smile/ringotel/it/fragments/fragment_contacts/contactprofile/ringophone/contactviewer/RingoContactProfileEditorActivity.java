/*
 * Lets the user edit a contact's profile, or their own profile, and save it back through the
 * client connector. The contact comes from the application's parcel holder; setInfo fills the name
 * and tags and groups the contact's details into the contacts and jobs tables, and setDatCombobox
 * turns them into editable rows. Every row built by addContactLine is registered in the views
 * table. Rows can also be added from a menu or removed with their icon, while the avatar is
 * replaced through the camera or a file picker, and each of those paths stores the chosen file in
 * pictureImagePath. On save, update rebuilds the details from the views table, then sends the
 * avatar, tags and name. Whether the contact is the signed-in user decides throughout whether user
 * or custom details and tags are read and written.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import smile.R;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.contactdetails.TypeConstantsRT;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.ProfileConstants;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.ProfileDetailAdapter;

/**
 * Handles clicks on the fab, back arrow, add-details row and save button itself. It registers
 * itself with setPermissionRequestCallback so that openCamera and openGallery are reachable.
 */
public class RingoContactProfileEditorActivity extends ServicesContact implements View.OnClickListener, PermissionRequestCallback {

	/**
	 * Banner shown while MobileApplication.getUserState() returns 0; set in initComponents and
	 * refreshed by StateBroadcastReceiver.
	 */
	private TextView tvConnectionLost;
	private MyImageView imageViewAvatar;

	/**
	 * Kept current by the layout listener on llBackground; softKeyDwon asks the input manager to
	 * hide the keyboard only when this is true.
	 */
	private boolean showKeyBoard;

	/**
	 * Holds whichever menu was opened last, the avatar menu or the add-detail menu; each
	 * make...Dialog call replaces it with a new dialog.
	 */
	private AlertDialog menuAlertDialog;

	private LinearLayout llContacts;
	private LinearLayout llOtherContacts;

	private StateBroadcastReceiver stateBroadcastReceiver;

	/**
	 * Tag text in the form "#a #b"; update() splits it back into tags on '#'.
	 */
	private EditText etTags;
	/**
	 * Built by initPopup only after CollectTags has finished, so it stays null until then.
	 */
	private AlertDialog tagsPopup;

	private AppBarLayout appBarLayout;
	
	private final ImageCache imageCache = MobileApplication.getInstance().getImageCache();

	/**
	 * Request codes that onActivityResult switches on; DIALOG_DATE is the id that onCreateDialog
	 * answers with a date picker.
	 */
	private final int FILE_SELECT_CODE = 40;
	private final int PHOTO_SELECT_CODE = 41;
	private final int DIALOG_DATE = 41;
	
	private final SimpleDateFormat S1FMT = new SimpleDateFormat("dd.MM.yyyy");

	private final boolean namePoolDown = false;

	private final Handler mHandler = new Handler();

	/**
	 * Set when a menu item starts the camera or the file chooser and cleared when onActivityResult
	 * gets the matching result.
	 */
	private boolean takePhotoPressed = false, takeFilePressed = false;

	/**
	 * Size of the app bar, -1 until ogl has run; SetCurrentAvatar, SetPhotoAvatar and SetUriAvatar
	 * decode the avatar to this size.
	 */
	private int appWidth = -1, appHeight = -1;

	/**
	 * Avatar file that update() hands to setAvatar; it is null after the user removes the image.
	 */
	private File pictureImagePath = null;
	
	/**
	 * Runs after the app bar's first layout so its real size is known before the avatar is
	 * decoded, then unregisters itself so it fires once.
	 */
	private final ViewTreeObserver.OnGlobalLayoutListener ogl = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
        	
        	appWidth = appBarLayout.getWidth();
        	appHeight = appBarLayout.getHeight();

            new SetCurrentAvatar().execute();

            // removeOnGlobalLayoutListener exists from API 16 on; older systems only have
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT > 15) {
            	appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            else {
            	appBarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };

	/**
	 * Server tag list shown by the tag popup; RecyclerViewAdapter reads it directly, so it must be
	 * filled before the popup is shown.
	 */
	private List<String> tags = new ArrayList<String>();
	
	/**
	 * Detail values grouped by label, filled by setPhone and setJob in setInfo and read by
	 * setDatCombobox to build the first rows; editing a row does not change these tables.
	 */
	private final Hashtable<String, List> contacts = new Hashtable<String, List>();
	private final Hashtable<String, List> jobs = new Hashtable<String, List>();
	/**
	 * Every row built by addContactLine, keyed by its tag; updateDetails saves exactly the rows
	 * listed here, so a row removed from this table is not saved.
	 */
	private final Hashtable<String, View> views = new Hashtable<String, View>();
	/**
	 * Only ever increments, so every row tag is unique even after rows are removed.
	 */
	private int lineSequence = 0;
	/**
	 * Avatar file from before a camera capture, put back into pictureImagePath when the capture is
	 * cancelled or cannot start.
	 */
	private File previousImagePath = null;

	/**
	 * Selects which table and panel setDatCombobox works on: contacts into llContacts, or jobs
	 * into llOtherContacts.
	 */
	private final int CONTACT_MODE = 0;
	private final int JOB_MODE = 1;

	/**
	 * The contact comes from MobileApplication.getObjectParsel rather than from the intent;
	 * without one the screen closes at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_edit_contactinfo_activity);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		contactInfo = (ContactInfo) MobileApplication.getInstance().getObjectParsel();
		if(contactInfo != null) {
			Log.e(getClass().getSimpleName(), "start");
			initComponents();
			Log.e(getClass().getSimpleName(), "done");
		}
		else finish();
	}

	/**
	 * The ogl listener is attached before the first layout, and setInfo runs last because it needs
	 * llContacts, llOtherContacts and etTags to be found first.
	 */
	private void initComponents() {
		appBarLayout = (AppBarLayout)findViewById(R.id.app_bar);
		imageViewAvatar = (MyImageView)findViewById(R.id.ivProfileAvatar);
		appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(ogl);
		setProgressBar((RelativeLayout)findViewById(R.id.progressBar));
		MobileApplication.toLog(getClass().getSimpleName(), " contactInfo.toString() " + contactInfo.toString()+" name="+contactInfo.getName()+
				" userid="+ ClientSingleton.getClassSingleton().getUserID(contactInfo)+" state="+contactInfo.getState()+" status="+ MobileApplication.getContactStatus(contactInfo)
				+ "\ngetCustomDetails=="+contactInfo.getCustomDetails()+" getUserDetailList="+contactInfo.getUserDetails()+" contactInfo.hasAvatar()="+contactInfo.hasAvatar());

		for(ContactInfo.Detail detail : contactInfo.getCustomDetails()) {
			MobileApplication.toLog(getClass().getSimpleName(), "getCustomDetails detail.getLabel()="+ detail.getLabel()
					+ " detail.getValue()=" + detail.getValue()
			); 
		}
		for(ContactInfo.Detail detail : contactInfo.getUserDetails()) {
			MobileApplication.toLog(getClass().getSimpleName(), "getUserDetails detail.getLabel()="+ detail.getLabel()
					+ " detail.getValue()=" + detail.getValue()
			); 
		}

     final ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
		
		// The title changes to "my profile" when the contact's user id matches the connector's own
		// user id.
		if(ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(clientConnector.getUserId()))
            ((TextView)findViewById(R.id.tvTitle)).setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("my_profile")));
		
     	// With the isUserProfile extra the avatar fab is hidden and the display name cannot be
     	// edited.
     	final boolean isUserProfile = getIntent().getBooleanExtra("isUserProfile", false);
     	Log.e(getClass().getSimpleName(), "isUserProfile "+isUserProfile);
		final MyImageView ivBack = (MyImageView) findViewById(R.id.ivProfileHome);
		// The back arrow icon follows ClientSingleton.IS_DARK_THEME.
		ivBack.setImageBitmap(imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_back")
				: ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
		ivBack.setOnClickListener(RingoContactProfileEditorActivity.this);
		
		setPermissionRequestCallback(this);
		
        if(isUserProfile)  {
            final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setVisibility(View.GONE);
            findViewById(R.id.etDisplayName).setEnabled(false);
        }
        else {
            final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(this);

            fab.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("fab_photo"), false));
            fab.show();
        }
        
        Log.e(getClass().getSimpleName(), "show ");
        // Example: root height 2000 px with a visible bottom at 1200 px gives a difference of 800,
        // which is above 300 (15%), so showKeyBoard becomes true.
        findViewById(R.id.llBackground).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				//r will be populated with the coordinates of your view that area still visible.
				Rect r = new Rect();
				findViewById(R.id.llBackground).getWindowVisibleDisplayFrame(r);

				// the keyboard counts as shown when it hides more than 15% of the root view
				int heightDiff = findViewById(R.id.llBackground).getRootView().getHeight() - r.bottom;
				if (heightDiff > findViewById(R.id.llBackground).getRootView().getHeight() * 0.15)
					showKeyBoard = true;
				else
					showKeyBoard = false;
			}
		});

		tvConnectionLost = (TextView) findViewById(R.id.tvConnectionLost);
		// Initial state of the banner; later changes arrive through StateBroadcastReceiver once
		// onResume has registered it.
		tvConnectionLost.setVisibility(MobileApplication.getUserState() == 0 ? View.VISIBLE : View.GONE);
        
    Log.e(getClass().getSimpleName(), "v1 ");
		llContacts = (LinearLayout) findViewById(R.id.llContacts);
		llOtherContacts = (LinearLayout) findViewById(R.id.llOtherContacts);

		etTags = (EditText) findViewById(R.id.etTags);
		
		findViewById(R.id.llAddDetails).setOnClickListener(this);
		findViewById(R.id.tvSave).setOnClickListener(this);
		MobileApplication.getInstance().setCursorColor(etTags, getResources().getColor(R.color.cursorColor));

        Log.e(getClass().getSimpleName(), "v2 ");
		findViewById(R.id.ivProfileHome).setOnClickListener(this);
        
      Bitmap bp = MobileApplication.getInstance().getImageCache().getSvgBitmap(!ClientSingleton.IS_DARK_THEME ?
		      ClientSingleton.getClassSingleton().getRawResourceId("combobox_arrow") : ClientSingleton.getClassSingleton().getRawResourceId("combobox_arrow_night"), false);
		((MyImageView)findViewById(R.id.ivArrowDown)).setImageBitmap(bp);
		
		Log.e(getClass().getSimpleName(), "v3 ");
		bp = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_plus_white"), false);
		((MyImageView)findViewById(R.id.ivPlus)).setImageBitmap(bp);
        
		// Tags are fetched in the background; the arrow next to the tag field only gets a click
		// listener once they arrive.
		new CollectTags().execute();
		
		Log.e(getClass().getSimpleName(), "set ");
		
		setInfo();

       // The base class reads systemBarBackgroundsColor, so it is set before setStatusBarColor is
       // called.
       systemBarBackgroundsColor =  ClientSingleton.getClassSingleton().getColorResourceId("chatAppBarColor");
        super.setStatusBarColor(true);
    }
    
	/**
	 * A file-chooser result passes its Uri to SetUriAvatar. A camera result only needs the file
	 * that openFrontCamera already put in pictureImagePath, so SetPhotoAvatar takes no arguments.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
			case FILE_SELECT_CODE:
				takeFilePressed = false;
				if (resultCode == RESULT_OK) {
					// Get the Uri of the selected file
					Uri uri = data.getData();
					new SetUriAvatar().execute(uri);
				}
				break;
			case PHOTO_SELECT_CODE:
				takePhotoPressed = false;
				if (resultCode == RESULT_OK) {
					new SetPhotoAvatar().execute();
				}
				else pictureImagePath = previousImagePath;
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * All work is posted to the UI thread. Details are split by label into contacts and jobs
	 * before setDatCombobox builds rows from those tables, so that order must be kept.
	 */
	@Override
	public void setInfo() {
		runOnUiThread(() -> {
			((EditText)findViewById(R.id.etDisplayName)).setText(contactInfo.toString());
			
			// For another contact only, its user details are listed read-only through
			// ProfileDetailAdapter, and the section is hidden when there are none.
			if(!ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) {
				List detailValues = TypeConstantsRT.getDetails(contactInfo.getUserDetails(), contactInfo);
				
				Log.e(getClass().getSimpleName(), "detailValues1="+detailValues);
				
				final RecyclerView detailList = (RecyclerView) findViewById(R.id.listUserDetail);
				if (detailValues.isEmpty()) {
					findViewById(R.id.llUserDetailList).setVisibility(View.GONE);
					detailList.setVisibility(View.GONE);
				}
				else {
					findViewById(R.id.llUserDetailList).setVisibility(View.VISIBLE);
					detailList.setVisibility(View.VISIBLE);

					final ProfileDetailAdapter detailAdapter = new ProfileDetailAdapter(RingoContactProfileEditorActivity.this, detailValues, contactInfo);
					
					detailList.setLayoutManager(new LinearLayoutManager(RingoContactProfileEditorActivity.this));
					detailList.setAdapter(detailAdapter);
				}
			}
			// Example: custom tags ["work", "vip"] give "#work #vip " and, after trim, "#work
			// #vip"; a null or empty list leaves the field empty.
			String tags = "";
			final List<String> contactTags = contactInfo.getCustomTags();
			if(contactTags != null && !contactTags.isEmpty()) {
				for(String val : contactTags) {
					tags += "#"+val + " ";
				}
				tags = tags.trim();
			}
			etTags.setText(tags);
			// A detail whose label is in ProfileConstants.CONTACT_TYPES goes to contacts, and
			// every other detail goes to jobs.
			final List<ContactInfo.Detail> details = getDetails();
			if (!details.isEmpty()) {
				final List contact_types = Arrays.asList(ProfileConstants.CONTACT_TYPES);
					for (ContactInfo.Detail detail : details) {
						if (contact_types.contains(detail.getLabel()))
							setPhone(detail.getLabel(), detail.getValue().toString());
						else setJob(detail.getLabel(), detail.getValue().toString());
					}
				}

			setDatCombobox(CONTACT_MODE);
			setDatCombobox(JOB_MODE);
		});
	}
    /**
     * Walks ProfileConstants.CONTACT_CONTACT_TYPES in order, so rows appear in that order rather
     * than in Hashtable order, and labels not in that list get no row. Each stored value becomes
     * one row; the row's EditText gets the value and its other TextViews get the type's display
     * string.
     */
    private void setDatCombobox(final int mode) {

	    final Hashtable<String, List> data;
	    final LinearLayout fromPanel;
	    if(mode == CONTACT_MODE) {
			data = contacts;
			fromPanel = llContacts;
	    }
	    else {
		    data = jobs;
		    fromPanel = llOtherContacts;
	    }
    	if(!data.isEmpty()){
			for(Pair pair : ProfileConstants.CONTACT_CONTACT_TYPES) {
				final String key = ((String)pair.first);
				if(data.containsKey(key)) {
					final List svalues = data.get(key);
					if(svalues != null) {
						final String t = getString((Integer)pair.second);
						Log.e(getClass().getSimpleName(), "pair="+pair+" type="+t
								+" values="+svalues + " "+contactInfo.getSpeedDialNumber());
						// One row per value, so a type with three numbers gets three rows.
						for(String v: (List<String>)svalues) {
							// the speed dial number gets no editable line
							if(contactInfo.isSpeedDial() && contactInfo.getSpeedDialNumber() != null && v.equals(contactInfo.getSpeedDialNumber())) {
								continue;
							}
							View view = addContactLine(pair, fromPanel.getChildCount(), false);
							fromPanel.addView(view);
							
							final ArrayList<View> views = MobileApplication.getInstance().getAllChildren(view);
							for(int i=0; i<views.size(); i++) {
								View v1 = views.get(i);
								// EditText is tested first because an EditText is also a TextView
								// and would otherwise receive the type name.
								if(v1 instanceof EditText) {
									((EditText) v1).setText(v);
								} else if(v1 instanceof TextView) {
									((TextView) v1).setText(t);
								}
							}

						}
						
					}
				}
			}
		}
        	// The panel becomes visible whenever its table has entries, even if every value was
        	// skipped.
        	if(data.size() > 0 && fromPanel.getVisibility() == View.GONE) {
			fromPanel.setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Builds one editable row: a remove icon, then a vertical block holding the type label above a
	 * single-line EditText with a divider. The row is registered in views and returned for the
	 * caller to add to a panel. With isFocus the new field takes focus and opens the keyboard.
	 */
	private View addContactLine(final Pair pair, final int index, final boolean isFocus) {
		// hh becomes the width of the remove icon.
		final int hh = getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
		getResources().getDimensionPixelSize(R.dimen.horizontal_margin_end);
		getResources().getDimensionPixelSize(R.dimen.con_item_first_line);
		// Height of the label line; the edit area gets this height plus 3 px.
		final int con_item_s1 = getResources().getDimensionPixelSize(R.dimen.con_item_second_line_);

		// The row and its remove icon share this tag, the type key plus a sequence number that is
		// never reused, for example "<type>.3". removeDataView and the views table both look rows up
		// by it.
		final String tag = pair.first+"."+(lineSequence++);

		LinearLayout up = new LinearLayout(RingoContactProfileEditorActivity.this);
		up.setTag(tag);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		params.setMargins(0, 5, 0, 10);
		up.setLayoutParams(params);

		up.setOrientation(LinearLayout.HORIZONTAL);

		MyImageView iv = new MyImageView(this);
		
		iv.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_remove_detail")));
		iv.setBackgroundColor(getResources().getColor(R.color.tabColor));
		
		LinearLayout.LayoutParams ivParam = new LinearLayout.LayoutParams(
				hh,
				LinearLayout.LayoutParams.MATCH_PARENT);
		iv.setLayoutParams(ivParam);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setPadding(10, 0, 0, 0);
        iv.setTag(tag);
        iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeDataView((String)v.getTag());
			}
		});
		up.addView(iv);

		final LinearLayout vertDown = new LinearLayout(RingoContactProfileEditorActivity.this);
		vertDown.setOrientation(LinearLayout.VERTICAL);

		up.addView(vertDown);
		final LinearLayout down1 = new LinearLayout(RingoContactProfileEditorActivity.this);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, con_item_s1);
		params1.setMargins(10, 0, 0, 0);
		down1.setLayoutParams(params1);
		down1.setOrientation(LinearLayout.HORIZONTAL);

		final TextView tv = new TextView(RingoContactProfileEditorActivity.this);// сюда тип номера, телефон, работа итп
		tv.setTextColor(ResourcesCompat.getColor(getResources(), R.color.item_subject, null));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		tv.setText(getString((Integer)pair.second));
		// updateDetails reads this tag as the detail label, so a saved detail carries the type key
		// and not the translated text shown here.
		tv.setTag(pair.first);

		tv.setGravity(Gravity.BOTTOM);

		down1.setBackgroundColor(getResources().getColor(R.color.tabColor));

		down1.addView(tv);
		vertDown.addView(down1);

		final LinearLayout down2 = new LinearLayout(RingoContactProfileEditorActivity.this);
		final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, con_item_s1+3);
		params2.setMargins(10, 0, 0, 0);
		down2.setLayoutParams(params2);
		down2.setOrientation(LinearLayout.VERTICAL);

		final EditText et = new EditText(RingoContactProfileEditorActivity.this);
		et.setHintTextColor(getResources().getColor(R.color.hint));
		et.setTextColor(ResourcesCompat.getColor(getResources(), R.color.item_title, null));
		et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		et.setSingleLine();
		et.setGravity(Gravity.TOP);
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		et.setLayoutParams(params3);
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		et.setRawInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);

		et.setBackgroundColor(getResources().getColor(R.color.tabColor));
		et.setIncludeFontPadding(false);
		down2.addView(et);

		final View v = new View(RingoContactProfileEditorActivity.this);
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		v.setBackgroundColor(getResources().getColor(R.color.dividerListColor));
		down2.addView(v);
		vertDown.addView(down2);

		// Focus is posted so it runs once the row is attached, and the keyboard is requested 100
		// ms after that.
		if(isFocus)
			et.post(() -> {
				et.requestFocus();
				new Handler().postDelayed(() -> ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(et, 0), 100);
			});

		// Without this entry updateDetails would not save the row.
		views.put(tag, up);

		return up;
	}
	
	/**
	 * Looks in both panels for the view whose tag matches and removes it, then drops the key from
	 * views so the next save leaves that value out.
	 */
	private void removeDataView(final String keyTag) {
		// Rows can sit in either panel, so both llContacts and llOtherContacts are searched.
		for(int i=0; i<=1; i++) {
			final LinearLayout fromPanel = i==0 ? llContacts : llOtherContacts;
			final ArrayList<View> views = MobileApplication.getInstance().getAllChildren(fromPanel);
			for(int k=0; k<views.size(); k++) {
				final View view = views.get(k);
				if(keyTag.equals(view.getTag())) {
					fromPanel.removeView(view);
					this.views.remove(keyTag);
					break;
				}
			}
		}
	}

	
	/**
	 * New values for a known label go to the front, and a value already present is not added
	 * again. Example: values a, b, a for one label give [b, a].
	 */
	private void setPhone(final String type, final String value) {
		final List sdata = contacts.get(type);
		if(sdata != null) {
			if(!sdata.contains(value)) {
				sdata.add(0, value);
			}
		}
		else {
			final List svalues = new ArrayList<String>();
			svalues.add(value);
			contacts.put(type, svalues);
		}
	}
	
	/**
	 * Same rule as setPhone, applied to the jobs table.
	 */
	private void setJob(final String type, final String value) {
		final List sdata = jobs.get(type);
		if(sdata != null) {
			if(!sdata.contains(value)) {
				sdata.add(0, value);
			}
		}
		else {
			List svalues = new ArrayList<String>();
			svalues.add(value);
			jobs.put(type, svalues);
		}
	}
	
	
	/**
	 * Builds the tag picker as a square dialog with sides of ImageCache.maxImageSize, listing the
	 * tags field through RecyclerViewAdapter.
	 */
	private void initPopup() {
		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final View popupView = layoutInflater.inflate(R.layout.tags_list, null);
		popupView.setLayoutParams(new LinearLayout.LayoutParams(ImageCache.maxImageSize, ImageCache.maxImageSize));

		final RecyclerView detailList = (RecyclerView) popupView.findViewById(R.id.detailList);
		detailList.setLayoutManager(new MyLinearLayoutManager(RingoContactProfileEditorActivity.this));
    	detailList.getLayoutParams().width = ImageCache.maxImageSize;
    	detailList.getLayoutParams().height = ImageCache.maxImageSize;

		detailList.setAdapter(new RecyclerViewAdapter());

		tagsPopup = new AlertDialog.Builder(this, R.style.RoundedAlertDialogStyle).setView(popupView).create();
	}

	/**
	 * Shows one row per entry in tags, in list order, each row prefixed with '#'.
	 */
	class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.EVHolder>{

		class EVHolder extends RecyclerView.ViewHolder{

			TextView title;

			public EVHolder(final View itemView){
				super(itemView);
				title = (TextView) itemView.findViewById(R.id.tvMentionsItem);
			}

			/**
			 * Tapping a tag appends it to etTags and closes the popup. Example: "#a" becomes "#a
			 * #vip ", while a field holding at most one character, such as "#", is replaced and
			 * becomes "#vip ".
			 */
			public void bind(final String tag){
				title.setText("#"+tag);

				title.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						final String _s = etTags.getText().toString();						
						etTags.setText((_s.length()<=1 ? "" : _s+" ")+title.getText().toString()+" ");
						
						// Moves the cursor to the end so further typing continues after the
						// inserted tag.
						etTags.setSelection(etTags.getText().length());
						tagsPopup.dismiss();
					}
				});
			}
		}

		@Override
		public void onBindViewHolder(final EVHolder holder, final int position){
			holder.bind(tags.get(position));
		}

		@Override
		public EVHolder onCreateViewHolder(final ViewGroup parent, final int viewType){
			final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mentions_item, parent, false);
			return new EVHolder(view);
		}

		@Override
		public int getItemCount(){
			return tags.size();
		}
	}
	
	/**
	 * Fetches the server's tag list off the UI thread. On the UI thread afterwards it either fills
	 * tags and wires the arrow, or hides the arrow. initPopup runs in both cases, so tagsPopup
	 * exists once this task ends.
	 */
	class CollectTags extends AsyncTask<Void, Void, List<String>> {

		@Override
		protected List<String> doInBackground(Void... params) {
			return ClientSingleton.getClassSingleton().getClientConnector().getTags();
		}

		@Override
		protected void onPostExecute(List<String> result) {
			if(result != null && !result.isEmpty()) {
				tags.addAll(result);
				findViewById(R.id.ivArrowDown).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The window size is applied after show(); the dialog is then resized to a
						// square with sides of maxImageSize.
						if(!tagsPopup.isShowing()) {
							tagsPopup.show();
							
		                	WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		                	params.copyFrom(tagsPopup.getWindow().getAttributes());
		                	params.width = ImageCache.maxImageSize;
		                	params.height = ImageCache.maxImageSize;
		                	tagsPopup.getWindow().setAttributes(params);
						}
					}
				});
			}
			else {
				tags = new ArrayList<String>();
				findViewById(R.id.ivArrowDown).setVisibility(View.GONE);
			}
			initPopup();
			
		}
		
	}
	
	/**
	 * Only CLIENT_STATE_CHANGED is acted on; it repeats the banner rule from initComponents.
	 */
	class StateBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if(IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
				tvConnectionLost.setVisibility(MobileApplication.getUserState() == 0 ? View.VISIBLE : View.GONE);
			}
		}
	}
	/**
	 * These overrides are empty: this editor starts no calls, messages, location sharing,
	 * recordings or call-log reads.
	 */
	@Override
	public void makeCall(String number) {

	}

	@Override
	public void makeAudioCall(Object object) {

	}

	@Override
	public void makeVideoCall(Object object) {

	}

	@Override
	public void sendSms(String phoneNumber) {

	}

	@Override
	public void sendLocation() {

	}

	@Override
	public void openMessageRecorder() {

	}

	@Override
	public void openFileChooser() {

	}

	@Override
	public void getMobileCallLog() {

	}

	/**
	 * Unregisters only when onResume has registered a receiver.
	 */
	@Override
	public void onDestroy() {
		if(stateBroadcastReceiver != null)unregisterReceiver(stateBroadcastReceiver);
		super.onDestroy();
	}
	
	/**
	 * Registers the receiver once; it stays registered through pauses until onDestroy.
	 */
	@Override
	public void onResume() {
		initReceiver();
		
		super.onResume();
	}
	
	private void initReceiver() {
        if(stateBroadcastReceiver == null) {
            final IntentFilter stateIntentFilter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
            stateBroadcastReceiver = new StateBroadcastReceiver();
            // From API 33 the overload with flags is used, and the receiver is registered as
            // exported.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(stateBroadcastReceiver, stateIntentFilter, Context.RECEIVER_EXPORTED);
            } else registerReceiver(stateBroadcastReceiver, stateIntentFilter);
        }
	}

	/**
	 * The keyboard is hidden before the normal back handling closes the screen.
	 */
	@Override
	public void onBackPressed() {
		softKeyDwon();
		super.onBackPressed();
	}

	/**
	 * The back arrow reports RESULT_OK and closes without saving; only tvSave runs update().
	 */
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {

			case R.id.fab:
				makeAvatarDialog();
				break;

			case R.id.ivProfileHome:
				softKeyDwon();
				setResult(RESULT_OK);
				// finish is posted 50 ms later rather than called directly.
				new android.os.Handler().postDelayed(new Runnable() {
					public void run() {
						finish();
					}
				}, 50);
				break;

			case R.id.llAddDetails:
				makeDataDialog();
				break;

			case R.id.tvSave:
				update();
				break;

			default:
				break;
		}
	}

	/**
	 * Seeds the picker from the etBirthday text in "dd.MM.yyyy" form. Example: "05.03.1990" gives
	 * d=5, m=2 and y=1990, because the picker counts months from 0; missing parts fall back to 0,
	 * and a non-numeric part throws NumberFormatException.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_DATE) {
			
			final String dd = ((TextView) findViewById(R.id.etBirthday)).getText().toString();
			
			final StringTokenizer st = new StringTokenizer(dd, ".");
			final int d = st.hasMoreElements() ? Integer.parseInt(st.nextToken()) : 0;
			final int m = st.hasMoreElements() ? Integer.parseInt((String) st.nextElement()) - 1 : 0;
			final int y = st.hasMoreElements() ? Integer.parseInt((String) st.nextElement()) : 0;

			DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// The picker month is converted back to 1-based and day and month are
					// zero-padded. Example: year 1990, month 2, day 5 gives "05.03.1990".
					final int mo = monthOfYear + 1;
					final String m = String.valueOf(mo);
					final String month = m.length() == 1 ? "0" + m : m;
					final String day = String.valueOf(dayOfMonth).length() == 1 ? "0" + dayOfMonth : String.valueOf(dayOfMonth); 
					((TextView)findViewById(R.id.etBirthday)).setText(day+"."+month+"."+year);
				}
			};
			return new DatePickerDialog(this, myCallBack, y, m, d);
		}

		return super.onCreateDialog(id);
	}
	

	/**
	 * Asks for any openable image through a chooser; the result comes back to onActivityResult
	 * under FILE_SELECT_CODE, and a toast appears when no app can handle the request.
	 */
	private void showFileChooser() {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			startActivityForResult(Intent.createChooser(intent, getString(ClientSingleton.getClassSingleton().getStringResourceId("chooseafile"))), FILE_SELECT_CODE);
		} 
		catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Shows the progress bar, then writes the edited details, avatar, tags and name into the
	 * contact and saves it. A contact that is not saved keeps the screen open, the bar hidden again.
	 */
	public void update() {
		// The progress bar is shown first. The saving work then runs once on a Timer thread 500 ms
		// later.
		setProgressBarVisibility(View.VISIBLE);
    	final Timer timer = new Timer();
    	timer.schedule(new TimerTask() {
			@Override
			public void run() {
		    	// Cancelling inside the task ends the Timer's thread after this single run.
		    	timer.cancel();
		    	timer.purge();
            	// Details are rebuilt before the contact is saved, so the save below sends the
            	// edited rows.
            	updateDetails();
            	final ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        		try {
        			// A failure here is only printed, so tags, name and the save still go ahead.
        			clientConnector.setAvatar(contactInfo, pictureImagePath);
        		}
        		catch(Exception e) {
        			e.printStackTrace();
        		}

        		// Example: "#work #vip " splits on '#' into "", "work " and "vip ", giving [work,
        		// vip]. Text without '#' such as "a b" becomes the single tag "a b", and an empty
        		// field gives an empty list.
        		List<String> tags = new ArrayList<String>();
        		if(!etTags.getText().toString().isEmpty()) {
            		final String[] _tags = etTags.getText().toString().split("#");
            		for(int i=0; i<_tags.length; i++) {
            			final String val = _tags[i].trim();
        				if(val.length() > 0)tags.add(val);
            		}
            	}
        		
        		// The user's own profile stores user tags; any other contact stores custom tags.
        		if(ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(clientConnector.getUserId())) {
        			contactInfo.setUserTags(tags);
        		}
        		else {
        			contactInfo.setCustomTags(tags);
        		}
            	
            	final String dname = ((EditText)findViewById(R.id.etDisplayName)).getText().toString();
            	contactInfo.setName(dname);

        		// The own profile closes after setUserInfo whatever happens. Another contact
        		// closes only when setContactInfo returns true.
        		if(ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(clientConnector.getUserId())) {
    				RingoContactProfileEditorActivity.this.setUserInfo();
					setResult(RESULT_OK);
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						public void run() {
							finish();
						}
					}, 50);
        		}
        		else if(RingoContactProfileEditorActivity.this.setContactInfo()) {
					setResult(RESULT_OK);
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						public void run() {
							finish();
						}
					}, 50);
		        }
		        else {
					// A failed save keeps the screen open, and the bar is hidden on the UI thread
					// because this code runs on the Timer thread.
					runOnUiThread(() -> setProgressBarVisibility(View.GONE));
		        }
			}
    	}, 500);
	}
	
	/**
	 * Removes the contact's current details, then adds one detail per registered row. Label and
	 * value are read from the row's views. Hashtable enumeration has no fixed order, so details
	 * are added in no particular order.
	 */
	private void updateDetails() {
		// The loop runs over a copy, so it is unaffected by what removeDetail does to the
		// contact's own list.
		final List<ContactInfo.Detail> details = new ArrayList<ContactInfo.Detail>(getDetails());
		for(ContactInfo.Detail detail : details) {
			Log.e(getClass().getSimpleName(), "detailValues detail="+ detail.getLabel()+" "+ detail.getValue());
			// Details labelled "phone-sc" are left in place; every other detail is removed here
			// and only comes back if a row holds it.
			if("phone-sc".equals(detail.getLabel()))continue;
			removeDetail(detail);
		}
		final Enumeration<View> vw = views.elements();
		while(vw.hasMoreElements()) {
			final ArrayList<View> views = MobileApplication.getInstance().getAllChildren(vw.nextElement());
			String label = "";
			String value = "";
			// In a row built by addContactLine the plain TextView's tag gives the label and the
			// EditText gives the value. Example: label tag "<type>" with text "123" adds detail
			// (<type>, 123).
			for(int i=0; i<views.size(); i++) {
				final View view = views.get(i);
				if(view instanceof EditText) {
					value = ((EditText) view).getText().toString();
				} else if(view instanceof TextView) {
					label = (String) view.getTag();
				}
			}
			// A row with an empty field is skipped, so clearing a field deletes that detail on
			// save.
			if(!value.isEmpty() && label != null && label.length() != 0)addDetail(label, value);
			
		}
	}
	
	/**
	 * Uses the llBackground window token, so the keyboard is hidden for whichever field has focus.
	 */
	private void softKeyDwon() {
		if(showKeyBoard) {
			InputMethodManager inputMan = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMan.hideSoftInputFromWindow(findViewById(R.id.llBackground).getWindowToken(), 0);
		} 
	}

	/**
	 * Offers take photo, choose image and, only when the contact has an avatar, remove image. The
	 * first two set their flag and, 100 ms later, go through the matching permission check before
	 * openFrontCamera or showFileChooser runs.
	 */
	private void makeAvatarDialog() {

		final View customView = getLayoutInflater().inflate(R.layout.menu_avatar, (ViewGroup)findViewById(R.id.llMenuAvatar));

		customView.findViewById(R.id.tvMenuTakePhoto).setOnClickListener(v -> {
			takePhotoPressed = true;
			mHandler.postDelayed(() -> showPhotoPermission(RingoContactProfileEditorActivity.this::openFrontCamera, null), 100);
			if(menuAlertDialog != null || menuAlertDialog.isShowing()) {
				menuAlertDialog.dismiss();
			}
		});

		customView.findViewById(R.id.tvMenuChooseImage).setOnClickListener(v -> {
			takeFilePressed = true;
			mHandler.postDelayed(() -> showImageForAvatarPermission(RingoContactProfileEditorActivity.this::showFileChooser), 100);
			if(menuAlertDialog != null || menuAlertDialog.isShowing()) {
				menuAlertDialog.dismiss();
			}
		});

		// The remove option is hidden when there is no contact or no avatar.
		final boolean removeImage = contactInfo != null && contactInfo.hasAvatar();
		if(!removeImage)customView.findViewById(R.id.tvMenuRemoveImage).setVisibility(View.GONE);
		else customView.findViewById(R.id.tvMenuRemoveImage).setOnClickListener(v -> {
			// Shows the placeholder and clears pictureImagePath; a later update() then passes null
			// to setAvatar.
			removeUserIcon();
			if(menuAlertDialog != null || menuAlertDialog.isShowing()) {
				menuAlertDialog.hide();
			}
		});

		// The menu is rebuilt on every call and sized to maxImageSize wide with content height.
		menuAlertDialog = new AlertDialog.Builder(RingoContactProfileEditorActivity.this, R.style.RoundedAlertDialogStyle)
				.setView(customView)
				.create();

		menuAlertDialog.show();

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(menuAlertDialog.getWindow().getAttributes());
		params.width = ImageCache.maxImageSize;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;

		menuAlertDialog.getWindow().setAttributes(params);
	}

	/**
	 * Creates an empty temp file named "IMG_" plus a yyyyMMdd_HHmmss stamp and a random suffix
	 * from createTempFile. The camera is asked to write there and result code PHOTO_SELECT_CODE is
	 * expected. When no file can be created, or the camera cannot be started, the earlier avatar
	 * file is put back.
	 */
	public void openFrontCamera() {

		final String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		final String imageFileName = "IMG_" + timestamp;
		previousImagePath = pictureImagePath;
		pictureImagePath = null;
		// From Android Q the app's own pictures directory is used, and before that the external
		// storage root; the cache directory is the fallback for both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			try {
				pictureImagePath = File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
				Log.e(getClass().getSimpleName(), "showPhotoCapture openBackCamera 0= " + pictureImagePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				pictureImagePath = File.createTempFile(imageFileName, ".jpg", Environment.getExternalStorageDirectory());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (pictureImagePath == null) {
			try {
				pictureImagePath = File.createTempFile(imageFileName, ".jpg", FileLocation.getCacheDirectory());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (pictureImagePath == null) {
			pictureImagePath = previousImagePath;
			return;
		}

		Log.e(getClass().getSimpleName(), "openBackCamera pictureImagePath " + pictureImagePath);
		Log.e(getClass().getSimpleName(), "openBackCamera pictureImagePath.exists() " + pictureImagePath.exists());
		try {
			// The camera receives a Uri built by getUriFromFile, not a raw path, through
			// EXTRA_OUTPUT.
			final Uri imageUri = ClientSingleton.getClassSingleton().getUriFromFile(pictureImagePath);
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Several extras ask for the front camera; camera apps may honour or ignore them.
			cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
			cameraIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 0);
			cameraIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

			startActivityForResult(cameraIntent, PHOTO_SELECT_CODE);
		} catch (Exception e) {
			e.printStackTrace();
			pictureImagePath = previousImagePath;
		}
	}

	/**
	 * Both overrides route to the same flows as the avatar menu.
	 */
	@Override
	public void openCamera() {
		openFrontCamera();
	}

	@Override
	public void openGallery() {
		showFileChooser();
	}
	
	/**
	 * Loads the contact's stored avatar at app bar size and falls back to the profile_ava
	 * placeholder. It also stores the fetched file in pictureImagePath, so update() passes that
	 * file to setAvatar when no new image is picked.
	 */
	class SetCurrentAvatar extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap pic = null;
			if(contactInfo.hasAvatar()) {
				try {
					pictureImagePath = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
					pic = MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			if(pic == null) {
				Bitmap bp = MobileApplication.getInstance().getImageCache().getSvgBitmap(
						ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
				return bp;
			}
			
			return pic;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if(result != null)
				imageViewAvatar.setImageBitmap(result);
			
		}
		
	}
	
	/**
	 * The placeholder and the cleared path are applied on the main thread through mHandler.
	 */
	private void removeUserIcon() {
		new Thread(() -> {
			mHandler.post(() -> {
				final Bitmap bp = MobileApplication.getInstance().getImageCache()
						.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
				imageViewAvatar.setImageBitmap(bp);
				pictureImagePath = null;
			});
			pictureImagePath = null;
		}).start();
	}

	/**
	 * Each menu entry's view tag is a type key; getPairByTag maps it to its CONTACT_CONTACT_TYPES
	 * pair, and a new focused row for that type is appended. An unknown tag adds nothing, but the
	 * menu still closes.
	 */
	private void makeDataDialog() {

		final View customView = getLayoutInflater().inflate(R.layout.menu_add_contact_data, (ViewGroup)findViewById(R.id.llMenuAvatar));

		customView.findViewById(R.id.tvMenuAddPhone).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Pair pair = getPairByTag((String)v.getTag());
				if(pair != null) {
					final View view = addContactLine(pair, llContacts.getChildCount(), true);
					llContacts.addView(view);
					if(llContacts.getVisibility() == View.GONE) {
						llContacts.setVisibility(View.VISIBLE);
					}
				}
				menuAlertDialog.dismiss();
			}
		});
		customView.findViewById(R.id.tvMenuAddMobile).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Pair pair = getPairByTag((String)v.getTag());
				Log.d(getClass().getSimpleName(), "llAddDetails (String)v.getTag()="+v.getTag()+" pair="+pair);
				if(pair != null) {
					final View view = addContactLine(pair, llContacts.getChildCount(), true);
					llContacts.addView(view);
					Log.d(getClass().getSimpleName(), "llAddDetails llContacts="+llContacts.getChildCount()+" llContacts.getVisibility()="+llContacts.getVisibility());
					if(llContacts.getVisibility() == View.GONE) {
						llContacts.setVisibility(View.VISIBLE);
					}
				}
				menuAlertDialog.dismiss();
			}
		});

		customView.findViewById(R.id.tvMenuAddSIP).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Pair pair = getPairByTag((String)v.getTag());
				if(pair != null) {
					final View view = addContactLine(pair, llContacts.getChildCount(), true);
					llContacts.addView(view);
					if(llContacts.getVisibility() == View.GONE) {
						llContacts.setVisibility(View.VISIBLE);
					}
				}
				menuAlertDialog.dismiss();
			}
		});
		customView.findViewById(R.id.tvMenuAddBusiness).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Pair pair = getPairByTag((String)v.getTag());
				if(pair != null) {
					final View view = addContactLine(pair, llContacts.getChildCount(), true);
					llContacts.addView(view);
					if(llContacts.getVisibility() == View.GONE) {
						llContacts.setVisibility(View.VISIBLE);
					}
				}
				menuAlertDialog.dismiss();
			}
		});
		customView.findViewById(R.id.tvMenuAddEmail).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Pair pair = getPairByTag((String)v.getTag());
				if(pair != null) {
					final View view = addContactLine(pair, llContacts.getChildCount(), true);
					llContacts.addView(view);
					if(llContacts.getVisibility() == View.GONE) {
						llContacts.setVisibility(View.VISIBLE);
					}
				}
				menuAlertDialog.dismiss();
			}
		});
		customView.findViewById(R.id.tvMenuAddCompany).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Pair pair = getPairByTag((String)v.getTag());
				if(pair != null) {
					final View view = addContactLine(pair, llOtherContacts.getChildCount(), true);
					llContacts.addView(view);
					if(llContacts.getVisibility() == View.GONE) {
						llContacts.setVisibility(View.VISIBLE);
					}
				}
				menuAlertDialog.dismiss();
			}
		});
		customView.findViewById(R.id.tvMenuAddJob).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Pair pair = getPairByTag((String)v.getTag());
				if(pair != null) {
					final View view = addContactLine(pair, llContacts.getChildCount(), true);
					llContacts.addView(view);
					if(llContacts.getVisibility() == View.GONE) {
						llContacts.setVisibility(View.VISIBLE);
					}
				}
				menuAlertDialog.dismiss();
			}
		});

        menuAlertDialog = new AlertDialog.Builder(RingoContactProfileEditorActivity.this, R.style.RoundedAlertDialogStyle)
				.setView(customView)
				.create();

        menuAlertDialog.show();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(menuAlertDialog.getWindow().getAttributes());
        params.width = ImageCache.maxImageSize;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        menuAlertDialog.getWindow().setAttributes(params);
    }
	
	/**
	 * Decodes the photo the camera wrote into pictureImagePath. rotatePhoto returns the file used
	 * from then on, which becomes the avatar file. OutOfMemoryError is caught along with
	 * exceptions, and the placeholder is shown when decoding yields nothing.
	 */
	class SetPhotoAvatar extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap pic = null;
			if (pictureImagePath != null && pictureImagePath.exists()) {
				try {
					pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);
					pic = MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);
				} catch (OutOfMemoryError | Exception e) {
					try {
						e.printStackTrace();
					}
					catch(Exception ex) {
						ClientApplication.errorToLog(ex);
					}
				}
			}
			if(pic == null) {
				Bitmap bp = MobileApplication.getInstance().getImageCache().getSvgBitmap(
						ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
				return bp;
			}
			
			return pic;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if(result != null)
				imageViewAvatar.setImageBitmap(result);
			
		}
		
	}
	/**
	 * Turns the picked Uri into a file for pictureImagePath and a thumbnail at app bar size. It
	 * then rotates the file, falls back to the placeholder bitmap, and asks the image cache to
	 * remove the contact's avatar.
	 */
	class SetUriAvatar extends AsyncTask<Uri, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(Uri... params) {
			Uri uri = params[0];

			Bitmap pic = null;

			String file = null;

			// For these two content authorities the thumbnail is read from the Uri itself and the
			// file is made by copying the provider's stream.
			if (uri.toString().startsWith("content://com.google.android.apps.photos.content") || uri.toString().startsWith("content://com.google.android.apps.docs.storage")) {
				pic = ScalingUtilities.extractThumbnail(uri, appWidth, appHeight);
				try {
					InputStream input = getContentResolver().openInputStream(uri);
					pictureImagePath = FileUtils.getFileFromInputStream(input);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {

				// Other content Uris are queried for their DATA column and file Uris give their
				// path directly; any query failure just leaves file null.
				if ("content".equalsIgnoreCase(uri.getScheme())) {
					try {
						String[] projection = {
								MediaStore.Files.FileColumns.DATA
						};
						Cursor cursor = RingoContactProfileEditorActivity.this.getContentResolver().query(uri, projection, null, null, null);
						int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						// getColumnIndex returns -1 when the column is missing, and then no path
						// is read.
						if (column_index >= 0 && cursor.moveToFirst()) {
							file = cursor.getString(column_index);
						}
						try {
							cursor.close();
						} catch (Exception e) {
						}
					} catch (Exception e) {
					}
				} else if ("file".equalsIgnoreCase(uri.getScheme())) {
					file = uri.getPath();
				}

				// When neither route produced a path, FileUtils.getPath gets one more try.
				if (file == null) {
					try {
						file = FileUtils.getPath(RingoContactProfileEditorActivity.this, uri);
					} catch (Exception e) {
						ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. file: " + file + "\nex: " + ClientApplication.errorToString(e));
					}
				}
				if (file != null) {
					try {
						pic = ScalingUtilities.extractThumbnail(file, appWidth, appHeight);
						pictureImagePath = new File(file);
					}
					catch(Exception e) {
						ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. file: " + file + "\nex: " + ClientApplication.errorToString(e));
					}
				}
			}

			try {
				if(pictureImagePath != null)pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);
			}catch (Exception e) {
				e.printStackTrace();
			}

			if(pic == null) {
				final Bitmap bp = MobileApplication.getInstance().getImageCache().getSvgBitmap(
						ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
				pic = bp;
			}
			try {
				ClientSingleton.getClassSingleton().getImageCache().removeAvatar(contactInfo);
			}
			catch(Exception e) {
				throw new RuntimeException(e);
			}
			return pic;
			
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if(result != null) {
				imageViewAvatar.setImageBitmap(result);
			}
		}
		
	}
	
	/**
	 * Linear search of CONTACT_CONTACT_TYPES by key; it returns null when nothing matches, and a
	 * null tag throws.
	 */
	private Pair getPairByTag(final String tag) {
		for(Pair pair : ProfileConstants.CONTACT_CONTACT_TYPES) {
			if(tag.equals(pair.first))return pair;
		}
		return null;
	}
	
	/**
	 * Own profile gets a user detail; any other contact gets a custom detail, using the same
	 * user-id test as getDetails and removeDetail.
	 */
	private void addDetail(final String label, final String value) {
		if(ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) {
			contactInfo.addUserDetail(label, value);
		}
		else {
			contactInfo.addCustomDetail(label, value);
		}
	}
	
	/**
	 * The list that setInfo displays and updateDetails replaces: user details for the own profile,
	 * custom details otherwise.
	 */
	private List<ContactInfo.Detail> getDetails() {
		if(ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) {
			return contactInfo.getUserDetails();
		}
		else {
			return contactInfo.getCustomDetails();
		}
	}
	
	/**
	 * Removes from the same list that getDetails returns for this contact.
	 */
	private void removeDetail(final ContactInfo.Detail detail) {
		if(ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) {
			contactInfo.removeUserDetail(detail);
		}
		else {
			contactInfo.removeCustomDetail(detail);
		}
	}
}
