/*
 * Displays one received email and starts replies to it. onCreate reads the serialized EmailInfo
 * and SessionInfo extras, fills the header fields and sets up the WebView, and wires the reply,
 * reply-all and forward icons. Those icons, like the delete menu item, run their connector calls
 * on a new worker thread and post UI changes and finishing back through mHandler. Attachment rows
 * are built when setAttachments is called. Tapping a row either opens the local file or starts
 * MyFileLoadAsyncTask. Fields such as emailInfo, wv1, pbcontaner and attachments are inherited
 * from EmailBaseActivity.
 */
package smile.ringotel.it.email;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import smile.MainActivity;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;

/**
 * Activity presents single email chat form  
 *
 */
public class EmailFormActivity extends EmailBaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener{
	/**
	 * Parent for the attachment rows that addAttach builds, one row per file.
	 */
	private LinearLayout llAtachment;
	/**
	 * Session used for deletion, replaced in onCreate by the connector's current copy. While it is
	 * null, deleting removes nothing.
	 */
	private SessionInfo sessionInfo;
	/**
	 * Created together with the activity, so runnables posted from worker threads run on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Assigned only when the intent carries "emailInfo", and the tvDetail branch of onClick uses
	 * it.
	 */
	private TextView tvDetails;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.currentTimeMillis();
		setContentView(R.layout.activity_email_form);

	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		Intent intent= getIntent();
		etEmailMessage = findViewById(R.id.etEmailMessage);
		llAtachment= (LinearLayout)findViewById(R.id.llAttachments);
		pbcontaner=(LinearLayout)findViewById(R.id.pbcontaner);
		// Both view mode and the header block depend only on whether the "view" extra exists, not
		// on its value.
		setViewMode(intent.hasExtra("view"));
		findViewById(R.id.llCMHeader).setVisibility(intent.hasExtra("view")? View.VISIBLE: View.GONE);
		intent.getBooleanExtra("isQueue", false);
	
		// Header fields, the details toggle and wv1 are set up only inside this branch.
		if(intent.hasExtra("emailInfo")){
			emailInfo=(EmailInfo)intent.getSerializableExtra("emailInfo");
			Log.e(getClass().getSimpleName(), "emailInfo "+emailInfo.getSenderId());
			tvDetails  = (TextView) findViewById(R.id.tvDetail);
			tvDetails.setPaintFlags(tvDetails.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			// Details start expanded, so the label offers to hide them. onClick compares the label
			// against this exact string to choose the toggle direction.
			tvDetails.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("email_hide_details")));
			tvDetails.setOnClickListener(this);
			// If the time lookup or formatting throws, only the time field is left as laid out and
			// the rest of the form still fills in.
			try{
				((TextView)findViewById(R.id.tvMessageTime)).setText(ClientSingleton.getClassSingleton().getDateTimeString(
						ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(emailInfo.getTime())));
			}catch(Exception e){
				e.printStackTrace();
			}
			if(emailInfo.getCc()!=null &&emailInfo.getCc().length()!=0){
				findViewById(R.id.llCc).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.tvCc)).setText(emailInfo.getCc());
			}
			((TextView)findViewById(R.id.tvEmailTo)).setText(emailInfo.getTo());
			((TextView)findViewById(R.id.tvEmailFrom)).setText(emailInfo.getFrom());
			// A subject that is null, empty or the literal text "null" is shown blank.
			if(emailInfo.getSubject()!=null && emailInfo.getSubject().length()>0
					&& !"null".equals(emailInfo.getSubject())){
				((TextView)findViewById(R.id.tvEmailSubject)).setText(emailInfo.getSubject());
			}else{
				((TextView)findViewById(R.id.tvEmailSubject)).setText("");
			}
			wv1 = (WebView) findViewById(R.id.wvHtml);
			// JavaScript and DOM storage are turned off. Images load automatically and the cache
			// is tried before the network.
			wv1.getSettings().setJavaScriptEnabled(false);
			wv1.getSettings().setLoadsImagesAutomatically(true);
			wv1.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			wv1.getSettings().setDomStorageEnabled(false); 
			wv1.getSettings().setSavePassword(true); 
			wv1.getSettings().setSaveFormData(true); 
			wv1.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH); 
			wv1.setScrollbarFadingEnabled(true); 
			wv1.setVerticalScrollBarEnabled(true); 
			wv1.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			// A wide viewport with overview mode fits the page width to the screen at first. Pinch
			// zoom still works while the on-screen zoom buttons stay hidden.
			wv1.getSettings().setUseWideViewPort(true);
			wv1.getSettings().setLoadWithOverviewMode(true);
			wv1.getSettings().setSupportZoom(true);
			wv1.getSettings().setBuiltInZoomControls(true);
			wv1.getSettings().setDisplayZoomControls(false);
			Log.e(getClass().getSimpleName(), "POINT3");
		}
		sessionInfo=(SessionInfo) intent.getSerializableExtra("sessionInfo");

		// Swaps the serialized copy for the connector's SessionInfo with the same id. If the
		// connector returns null, the field becomes null and deletion does nothing.
		if(sessionInfo!=null){
			sessionInfo=ClientSingleton.getClassSingleton().getClientConnector().getSessionInfo(sessionInfo.getSessionId());
		}

		ClientSingleton.getClassSingleton().setStatusBarColor(this, MainActivity.statusBarColor, true);
		toolbar.setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("email_title")));

		// Each action icon picks its dark or light SVG from the IS_DARK_THEME flag.
		ImageCache cache=MobileApplication.getInstance().getImageCache();
		((MyImageView)findViewById(R.id.ivReply)).setImageBitmap(cache.getSvgBitmap(
				ClientSingleton.IS_DARK_THEME?ClientSingleton.getClassSingleton().getRawResourceId("dark_reply"):
					ClientSingleton.getClassSingleton().getRawResourceId("email_reply_view")));
		findViewById(R.id.ivReply).setOnClickListener(this);

		((MyImageView)findViewById(R.id.ivReplyAll)).setImageBitmap(cache.getSvgBitmap(
				ClientSingleton.IS_DARK_THEME?ClientSingleton.getClassSingleton().getRawResourceId("dark_reply_all"):
					ClientSingleton.getClassSingleton().getRawResourceId("email_reply_all_view")));
		findViewById(R.id.ivReplyAll).setOnClickListener(this);

		((MyImageView)findViewById(R.id.ivForward)).setImageBitmap(cache.getSvgBitmap(
				ClientSingleton.IS_DARK_THEME?ClientSingleton.getClassSingleton().getRawResourceId("dark_forward"):
					ClientSingleton.getClassSingleton().getRawResourceId("email_forward_view")));
		findViewById(R.id.ivForward).setOnClickListener(this);
	}

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		ImageCache cache=MobileApplication.getInstance().getImageCache();
		//Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.email_menu, menu);
		MenuItem item = menu.findItem(R.id.action_replay);
		Bitmap bmOut = cache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("numpad_activity"));
		item.setIcon(new BitmapDrawable(getResources(), bmOut));
		item.setOnMenuItemClickListener(this); 
	
		// Both items are visible only when emailInfo exists and its code is not 32, so a code-32
		// email offers neither profile nor delete.
		item.setVisible(emailInfo!=null?emailInfo.getCode()!=32:false);
		item.setOnMenuItemClickListener(this); 
		item = menu.findItem(R.id.action_delete);
		bmOut = cache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("delete_night"));
		item.setIcon(new BitmapDrawable(getResources(), bmOut));
		item.setOnMenuItemClickListener(this); 
		item.setVisible(emailInfo!=null?emailInfo.getCode()!=32:false);
		return true; 
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
	        // There is no break here: after finishing, control falls into default, so every item
	        // is reported as handled.
	        case android.R.id.home:
	        	setResult(RESULT_CANCELED);
	        	this.finish();
	        default:
	        	return true;
	    }
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Log.e(getClass().getSimpleName(), "onMenuItemClick id="+item.getItemId()+" R.id.action_delete=2131296310");
		switch (item.getItemId()) {
		// Opens the sender's contact profile, handing the contact over through setObjectParsel
		// instead of an intent extra. An unknown sender does nothing.
		case R.id.action_replay:
			// Replay
			ContactInfo contactInfo=ClientSingleton.getClassSingleton().getClientConnector().getContactInfo(emailInfo.getSenderId());
			if(contactInfo!=null){
				MobileApplication.getInstance().setObjectParsel(contactInfo);
				Intent i=new Intent(this, RingoContactProfileViewerActivity.class);
				startActivity(i);
			}

			break;
		case R.id.action_delete:
			try {
					pbcontaner.setVisibility(View.VISIBLE);
				
					// Removal runs on a worker thread, and finishing goes back through mHandler.
					// It happens 500 ms after a successful removal; if removeMessages throws, the
					// progress container is hidden and the form stays open.
					// Without sessionInfo nothing is removed and the progress container stays
					// visible.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							if(sessionInfo!=null){	
								List<MessageInfo> listdroppedmessages=new ArrayList<MessageInfo>();
								listdroppedmessages.add(emailInfo);
								try{
									ClientSingleton.getClassSingleton().getClientConnector().removeMessages(sessionInfo, listdroppedmessages);
								}catch(Exception e){
									e.printStackTrace();
									mHandler.post(() -> pbcontaner.setVisibility(View.GONE));
									return;
								}
								mHandler.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										setResult(1);	
										EmailFormActivity.this.finish();									
									}
								}, 500);				
							}
						}
					}).start();
				
			}catch(Exception e){
				e.printStackTrace();
			}
			// The delete case falls through into this empty default, and both cases end at the
			// return below.
			default:
		}
		// Returns false even for the items handled above.
		return false;
	}


	@Override
	protected void setAttachments() {
		// Rows are built inside a post to mHandler so the views are created on the UI thread,
		// whichever thread calls this.
		mHandler.post(() -> {
				for (File attachment : attachments) {
					addAttach(attachment);
				}
		});
	}
	
	/**
	 * Builds one horizontal row: a 60-pixel-wide arrow icon followed by the file name. Both carry
	 * the file's absolute path as a tag and both call downLoadAttachment with it.
	 * TableRow.LayoutParams is a subclass of LinearLayout.LayoutParams, so the row accepts it.
	 */
	private void addAttach(File attachment) {
		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setClickable(true);
		ll.setFocusable(true);
		
		MyImageView image = new MyImageView(this); 
		image.setBackgroundResource(R.drawable.round_button);
		image.setScaleType(ImageView.ScaleType.CENTER);
		TableRow.LayoutParams imageParams= new TableRow.LayoutParams(60, ViewGroup.LayoutParams.MATCH_PARENT);	
		image.setLayoutParams(imageParams);          
		
		image.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("arrowdown_grey")));
		image.setTag(attachment.getAbsolutePath());
		image.setOnClickListener(view -> downLoadAttachment(view.getTag().toString()));
		ll.addView(image);  
	
		TableRow.LayoutParams textParams= new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT); 
		TextView tView = new TextView(this);	
		tView.setBackgroundColor(Color.TRANSPARENT);   
		tView.setGravity(Gravity.CENTER_VERTICAL);
		tView.setLayoutParams(textParams);
		tView.setTag(attachment.getAbsolutePath());
		tView.setText(attachment.getName());
		tView.setTextColor(ContextCompat.getColor(this, R.color.item_subject));
		tView.setOnClickListener(v -> downLoadAttachment(v.getTag().toString()));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			TypedValue outValue = new TypedValue();
			// Gives the name a ripple or highlight background from the current theme's
			// selectableItemBackground.
			getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
			tView.setBackgroundResource(outValue.resourceId);
		}
		ll.addView(tView);  
		ll.setTag(attachment.getAbsolutePath());
		llAtachment.addView(ll);
	}

	/**
	 * Finds attachments whose absolute path equals the tag. An existing file is opened; a missing
	 * one starts MyFileLoadAsyncTask for a new File with the same path. Each matching entry is
	 * handled, so a duplicated path in the list triggers the action twice.
	 */
	private void downLoadAttachment(String path) {
		Log.e(getClass().getSimpleName(), "downLoadAttachment path="+path);
		Log.e(getClass().getSimpleName(), "downLoadAttachment attachments="+attachments.size());
		for (File file : attachments) {
			Log.e(getClass().getSimpleName(), "downLoadAttachment file="+path);
			if (file.getAbsolutePath().equals(path)) {
				Log.e(getClass().getSimpleName(), "downLoadAttachment file.exists()="+file.exists());
				if (file.exists()) {
					try {
						FileUtils.openFile(this, file);
					} catch (IOException e) {
						// A failure to open the file is only logged and nothing is shown to the
						// user.
						e.printStackTrace();
					}
				}  else {
					MyFileLoadAsyncTask loadAsyncTask = new MyFileLoadAsyncTask();
					loadAsyncTask.execute(new File(path));
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvDetail: {
			// The direction is chosen from the current label. For example, a label showing the
			// hide string hides llDetails and switches the label to the view string; any other
			// label shows llDetails again.
			if(tvDetails.getText().toString().equals(getString(ClientSingleton.getClassSingleton().getStringResourceId("email_hide_details")))){
				findViewById(R.id.llDetails).setVisibility(View.GONE);
				tvDetails.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("email_view_details")));
			}else{
				findViewById(R.id.llDetails).setVisibility(View.VISIBLE);
				tvDetails.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("email_hide_details")));
			}
			break;
		}
		case R.id.ivForward: {
			// Forward is mode 2, which reply() treats as any mode other than 0 or 1.
			reply(2);
			break;
		}
		case R.id.ivReply: {
			reply(0);
			break;
		}
		case R.id.ivReplyAll: {
			reply(1);
			break;
		}
		}
	}
	
	// mode: 0 - reply, 1 - reply all, otherwise forward
	private void reply(int mode){
		// Session resolution runs off the UI thread. A code-32 email goes through
		// acceptChatRequest, and any other email looks up its existing session by message id. If
		// the session is null or an exception is thrown, nothing visible happens and the form
		// stays open.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					Log.e(getClass().getSimpleName(), "emailInfo.getCode()="+emailInfo.getCode() );
					final SessionInfo session=emailInfo.getCode()==32?
					MobileApplication.getInstance().acceptChatRequest(emailInfo):
						ClientSingleton.getClassSingleton().getSessionInfoByMessageId(emailInfo.getId());
					
					Log.e(getClass().getSimpleName(), "session="+session);
					if(session!=null){
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// The resolved session, the email and the chosen reply mode all
								// travel as extras to EmailReplyActivity.
								Intent intent= new Intent(EmailFormActivity.this, EmailReplyActivity.class);
								intent.putExtra("sessionInfo", session);
								intent.putExtra("emailInfo", emailInfo);
								if(mode==0){
									intent.putExtra(EmailBaseActivity.EMAIL_REPLY_MODE, EmailBaseActivity.EMAIL_REPLY);
								}else if(mode==1){
									intent.putExtra(EmailBaseActivity.EMAIL_REPLY_MODE, EmailBaseActivity.EMAIL_REPLY_ALL);
								}else{
									intent.putExtra(EmailBaseActivity.EMAIL_REPLY_MODE, EmailBaseActivity.EMAIL_REPLY_FORWARD);
								}
								startActivity(intent);
								// Finishing after starting the reply removes this form from the
								// back stack, so leaving the reply screen does not return here.
								finish();
							}
						});
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}).start();
	}
}
