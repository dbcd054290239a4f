/*
 * Shows the avatar of a contact or a session in an image view and animates it when the avatar file
 * is a GIF. setObjectInfo resolves the avatar file and bitmap from the image cache, shows a
 * default user or group image when nothing is cached, and queues a background download through
 * AvatarImagesPoolLoader. Frames from the movie executor arrive in onFrameComplete, are clipped to
 * a rounded rectangle in a reused output bitmap and go back through setBitmap. Layout and scroll
 * callbacks check the on-screen position so the executor runs only while the view lies inside the
 * screen margins. Detaching stops the executor and drops the pending download.
 */
package smile.android.api.util.threadpool.avatarimages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.File;

import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.viewers.movie.FrameListener;
import smile.android.api.util.viewers.movie.MovieFileExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/**
 * Avatar Image with Gif support
 */
public class AvatarImageViewWithGif extends AvatarImageView implements FrameListener, ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener{

	private final int mHideShowResId = -1;

	public AvatarImageViewWithGif(Context context) {
		super(context);
	}

	public AvatarImageViewWithGif(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AvatarImageViewWithGif(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		
		super.onVisibilityChanged(changedView, visibility);
		
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		
		super.onWindowVisibilityChanged(visibility);
		
	}
	
	@Override
	protected void onAttachedToWindow() {
		
		super.onAttachedToWindow();
		
		// Both listeners are registered here and removed in onDetachedFromWindow, so
		// checkVisibility only runs while the view is attached.
		getViewTreeObserver().addOnScrollChangedListener(this);
		getViewTreeObserver().addOnGlobalLayoutListener(this);
		
		// Re-applies the stored objectInfo, so a view that is attached again reloads its image and
		// can restart its animation.
		onAttached();
	}
	
	public void onAttached() {
		
		try {
			if (objectInfo != null) 
				setObjectInfo(objectInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
			
		// Stops the executor and drops the download before the superclass detaches; the listeners
		// are removed afterwards.
		onDetached();
				
		super.onDetachedFromWindow();
		
		getViewTreeObserver().removeOnGlobalLayoutListener(this);
		getViewTreeObserver().removeOnScrollChangedListener(this);
	}
	
	/**
	 * Clearing the drawable callback keeps the current drawable from invalidating this view once
	 * it is detached.
	 */
	public void onDetached() {
		
		if (file != null) 
			ClientSingleton.getClassSingleton().stopMovieFileExecutor(file,this);
		
		hasBitmap = false;
		
		AvatarImagesPoolLoader.removeDownload(mDownloadThread);
		
		Drawable d = super.getDrawable();  
		if(d != null)
			d.setCallback(null);
	}
	
	@Override
	public void setImageResource(int resId) {
	
		super.setImageResource(resId);
	}
	
	@Override
	public void setImageURI(Uri uri) {
		
		super.setImageURI(uri);
		
	}
	
	/**
	 * Switch gif drawable to run gif
	 * 
	 * @param gifBitmap If null then default image is setup
	 */
	@Override
	public void setBitmap(final Bitmap gifBitmap) {
		
		hasBitmap = gifBitmap != null;
		
		if (gifBitmap != null) {
			
			// post runs setImageBitmap on the UI thread, so setBitmap can be called from the
			// download or frame-producing side.
			post(() -> setImageBitmap(gifBitmap));
			
			// Every animation frame comes back through setBitmap, so the started check keeps each
			// frame from launching another executor for the same file and view.
			if (MovieFileExecutor.checkGifFormat(file)) {
				
				if (!ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file,this))
					ClientSingleton.getClassSingleton().startMovieFileExecutor(file,this);
			}
			
		} else
			post(() -> setImageBitmap(getDefaultAvatar()));
	}
	
	/**
	 * Holds either a ContactInfo or a SessionInfo; any other type fails the casts in the helpers
	 * below.
	 */
	private Object objectInfo;
	/**
	 * The avatar file currently shown; it is compared in setObjectInfo and is the key passed when
	 * the movie executor is started or stopped.
	 */
	private File file;
	/**
	 * @param objectInfo If null then default image is setup
	 */
	@Override
	public void setObjectInfo(Object objectInfo) {
	
		// A null argument shows the default image but keeps the previous objectInfo and file, so
		// getDefaultAvatar still chooses by the previous object.
		if (objectInfo == null) {
			
			setBitmap(null);

		} else {
			
			this.objectInfo = objectInfo;

			if (hasAvatar()) {
				
				File avatarFile = getAvatarFile();
				
				// Same avatar file as before: file is kept, and the cached bitmap is shown or, if
				// the cache is empty, the default image plus a queued download.
				if (file != null && avatarFile != null && file.getAbsoluteFile().equals(avatarFile.getAbsoluteFile())) {
					
					Bitmap bitmap = getAvatar();
					
					if (bitmap != null) {
						
						setBitmap(bitmap);
						
					} else {
						
						setBitmap(getDefaultAvatar());
						
						mDownloadThread = AvatarImagesPoolLoader.startDownload(this);
					}
					
				} else {
					
					// The new file is stored before setBitmap runs, because setBitmap checks this
					// field for the GIF format.
					file = avatarFile;
					
					if (file != null && file.exists()) {
	
						Bitmap bitmap = getAvatar();
						
						if (bitmap != null) {
							
							setBitmap(bitmap);
							
						} else {
							
							setBitmap(getDefaultAvatar());
							
							mDownloadThread = AvatarImagesPoolLoader.startDownload(this);
						}
						
					} else {
						
						// The avatar file is not on disk yet, so the default image is shown until
						// the download completes.
						setBitmap(getDefaultAvatar());
						
						mDownloadThread = AvatarImagesPoolLoader.startDownload(this);
					}
				}
				
			} else {
				
				// With no avatar at all only the default image is set and no download is queued.
				// The previous object's file is dropped, so its GIF frames do not replace it.
				if (file != null)
					ClientSingleton.getClassSingleton().stopMovieFileExecutor(file,this);
				
				file = null;
				
				setBitmap(getDefaultAvatar());
			}
		}
	}
		
	@Override
	public void clearBitmap() {
		
		// Resets to the default image and drops any queued download for this view.
		hasBitmap = false;
		
		setBitmap(null);
		
		AvatarImagesPoolLoader.removeDownload(mDownloadThread);
	}

	private Bitmap getDefaultAvatar() {

		// Contacts and a null object get the user image; a session gets the user image only with
		// exactly one party, so 3 parties or 0 parties give the group image.
		if (objectInfo == null || objectInfo instanceof ContactInfo)
			
			return ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage(); 
		else {
		
			SessionInfo sessionInfo = (SessionInfo) objectInfo;
			
			if (sessionInfo.getParties().size() == 1) 
			
				return ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage(); 
			else 
				return ClientSingleton.getClassSingleton().getImageCache().getDefaultGroupImage(); 
		}
	}

	private ContactInfo contactInfo = null;
	private SessionInfo sessionInfo = null;

	/**
	 * A session's own avatar wins; otherwise a one-party session falls back to that party's
	 * avatar. The contactInfo and sessionInfo fields are overwritten as a side effect.
	 */
	private boolean hasAvatar() {
		
		if (objectInfo instanceof ContactInfo) {
			
			contactInfo = (ContactInfo) objectInfo;
			
			return contactInfo.hasAvatar();
			
		} else {

			sessionInfo = (SessionInfo) objectInfo;
			
			if (sessionInfo.hasAvatar()) 
			
				return true;
			else {
				
				if (sessionInfo.getParties().size() == 1) {
					
					contactInfo = sessionInfo.getParties().get(0);
					
					return contactInfo.hasAvatar();
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Follows the same order as hasAvatar, so the file chosen matches the source that hasAvatar
	 * reported.
	 */
	private File getAvatarFile() {
		
		if (objectInfo instanceof ContactInfo) {
			
			contactInfo = (ContactInfo) objectInfo;
			
			return ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
			
		} else {

			sessionInfo = (SessionInfo) objectInfo;
			
			if (sessionInfo.hasAvatar()) 
			
				return ClientSingleton.getClassSingleton().getClientConnector().getAvatar(sessionInfo);
			else {
				
				if (sessionInfo.getParties().size() == 1) {
					
					contactInfo = sessionInfo.getParties().get(0);
					
					return ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
				}
			}
		}
		
		return null;
	}

	@Override
	public String getObjectId() throws Exception {
		
		return getObjectId(objectInfo);
	}

	/**
	 * Contacts are identified through the singleton's getUserID and sessions by session id; any
	 * other object type throws ClassCastException.
	 */
	@Override
	public String getObjectId(Object objectInfo) throws Exception {
		
		if (objectInfo instanceof ContactInfo)
			
			return ClientSingleton.getClassSingleton().getUserID((ContactInfo)objectInfo);
		else
			return ((SessionInfo)objectInfo).getSessionId();
	}

	@Override
	public Object getObjectInfo() {
	
		return objectInfo;
	}
	
	@Override
	public Bitmap getAvatar() {
	
		if (objectInfo == null)
			
			return null;
		else
			return getAvatar(objectInfo);
	}
		
	/**
	 * Looks in the bitmap cache by session id first, then, for a one-party session, by that
	 * party's user id; null means nothing is cached.
	 */
	private Bitmap getAvatar(Object objectInfo) {
		
		if (objectInfo instanceof ContactInfo)
			
			return ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(((ContactInfo)objectInfo).getUserID());
		else {
			
			SessionInfo sessionInfo = (SessionInfo) objectInfo;
			
			Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(sessionInfo.getSessionId());
			
			if (bitmap == null) {
				
				if (sessionInfo.getParties().size() == 1) {
					
					ContactInfo contactInfo = sessionInfo.getParties().get(0);
					
					bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo));
				}
			}
			
			return bitmap;
		}
	}

	private void removeAvatar(Object objectInfo) throws Exception {
		
		if (objectInfo instanceof ContactInfo)
			
			ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(((ContactInfo)objectInfo).getUserID());
		else {
			
			SessionInfo sessionInfo = (SessionInfo) objectInfo;
			
			if (sessionInfo.hasAvatar()) {
				
				ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(sessionInfo.getSessionId());
				
			} else {
			
				if (sessionInfo.getParties().size() == 1) {
					
					ContactInfo contactInfo = sessionInfo.getParties().get(0);
					
					if (contactInfo.hasAvatar()) 
						
						ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo));
				}
			}
		}
	}
	
	private Bitmap bm;
	/**
	 * Link to reset Avatar Image Load
	 */
	private AvatarImageRunnable mDownloadThread;

	/**
	 * Create Bitmap from icon
	 * 
	 * Load from the bitmap cache, then from phone memory, otherwise request it from the server
	 */
	private void createBitmap() {
		
		if (objectInfo instanceof SessionInfo) {
		
			SessionInfo sessionInfo = (SessionInfo) objectInfo;

			bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(sessionInfo.getSessionId());
			
			if (bm == null) {
				
				try {
					
					if (sessionInfo.hasAvatar()) {
						
						file = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(sessionInfo);
						
						if (file != null && file.exists()) {
							
							bm = ImageCache.extractThumbnail(file);
							
							if (bm != null) 
								
								bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(sessionInfo.getSessionId(), bm);
						}
						
						if (bm == null) { // Load Avatar From server
							
							ClientSingleton.getClassSingleton().getClientConnector().loadAvatar(sessionInfo);
						}
						
					} else { // If is a single, look in the user Avatars' cache
						
						if (sessionInfo.getParties().size() == 1) {
							
							contactInfo = sessionInfo.getParties().get(0);
							
							if (contactInfo.hasAvatar()) { 
							
								bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo));
	
								File avatar = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
								
								if (avatar != null && avatar.exists()) {
	
									bm = ImageCache.extractThumbnail(avatar);
									
									if (bm != null) 
									
										bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo), bm);
								}
				
								if (bm == null) 
								
									ClientSingleton.getClassSingleton().getClientConnector().loadAvatar(contactInfo);
							}
						}
					}
					
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
		
			if (bm != null)
		
				setBitmap(bm);
			else
				setBitmap(null);
		
		} else {
			
			// Contact
			contactInfo = (ContactInfo) objectInfo;
			
			bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo));
			
			if (bm == null) {
	
				File avatar = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
				
				if (avatar != null && avatar.exists()) {
	
					bm = ImageCache.extractThumbnail(avatar);
					
					if (bm != null) 
					
						bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo), bm);
				}

				if (bm == null) 
				
					ClientSingleton.getClassSingleton().getClientConnector().loadAvatar(contactInfo);
	
				if (bm != null)
					
					bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo), bm);
			}
			
			if (bm != null)
		
				setBitmap(bm);
			else
				setBitmap(null);
		}
	}
	
	/**
	 * Set the rounded gif frame
	 * 
	 * @param frame
	 */
	@Override
	public void onFrameComplete(Bitmap frame) {
		
		// The view size in pixels is divided by ImageCache.density; a 96 px wide view at density 2
		// gives a target width of 48.
		int targetWidth = (int)(getWidth()/ImageCache.density);
		int targetHeight = (int)(getHeight()/ImageCache.density);
		
		if (targetWidth <= 0 || targetHeight <= 0)
			return;
		
		frame = getRoundedBitmap(targetWidth, targetHeight, frame);
		
		setBitmap(frame);
	}
	
	private Bitmap output;
	private Canvas canvas;
	private PorterDuffXfermode porterDuff;
	private Paint paint;
	private Rect rect;
	private RectF rectF;
	/**
	 * Get rounded Bitmap
	 * 
	 * @param bitmap
	 */
	public Bitmap getRoundedBitmap(int newWidth, int newheight, Bitmap bitmap) {
		
		// The ratio makes the shorter source side equal the shorter target side: a 96x192 frame
		// for a 48x48 target gives ratio 2 and a 48x96 bitmap, and drawing with rect keeps its top
		// 48x48 area.
		if (bitmap.getWidth() != newWidth || bitmap.getHeight() != newheight) {
			
			float ratioHorizontalScale = Math.min(bitmap.getWidth(), bitmap.getHeight()) / (float)Math.min(newWidth, newheight);
			
			bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() / ratioHorizontalScale), (int)(bitmap.getHeight() / ratioHorizontalScale), false);
		}
		
		// output is reused across frames and reallocated only when the target size changes, so
		// each call overwrites the previous result.
		if (output == null || output.getWidth() != newWidth || output.getHeight() != newheight) {
		
			output = Bitmap.createBitmap(newWidth, newheight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(output);
			rect = new Rect(0, 0, newWidth, newheight);
			rectF = new RectF(rect);
			paint = null;
		}
		
		if (canvas == null) 
		
			canvas = new Canvas(output);
		
		if (rect == null) {
			
			rect = new Rect(0, 0, newWidth, newheight);
			rectF = new RectF(rect); 
		}
		
        if (porterDuff == null)
        	
        	porterDuff = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		
		// The rounded mask is drawn into each new output only once, when paint is created. With
		// SRC_IN the result keeps the destination alpha for opaque frames, so later frames remain
		// clipped to the rounded corners without the mask being redrawn.
		if (paint == null) {
			
			paint = new Paint();
			
	        paint.setAntiAlias(true);
	        
	        paint.setFilterBitmap(true);
	        
	        paint.setDither(false);
	        
			canvas.drawARGB(0, 0, 0, 0);
			canvas.drawRoundRect(rectF, ImageCache.SMALL_RADIUS, ImageCache.SMALL_RADIUS, paint);
			paint.setXfermode(porterDuff);
		}
		
		canvas.drawBitmap(bitmap, rect, rect, paint);
		
		// The bitmap drawn is recycled here, so a frame passed in at the target size must not be
		// used by the caller afterwards.
		bitmap.recycle();
		
		// A copy of the shared output is returned, so the bitmap being shown is not written by
		// the next frame.
		return output.copy(Bitmap.Config.ARGB_8888, false);
	}

	@Override
	public void onGlobalLayout() {

		checkVisibility();
	}

	@Override
	public void onScrollChanged() {

		checkVisibility();
	}
	
	private boolean hasBitmap;
		
	/**
	 * A view counts as visible when the x of its top-left corner is between 5 and SCREEN_WIDTH -
	 * 50 and the y is between 50 and SCREEN_HEIGHT - 50. On a 1080x1920 screen, a view at (40, 30)
	 * fails the y test, so its executor is stopped. Nothing happens while no file is set, and the
	 * executor is started only for GIF files.
	 */
	private void checkVisibility() {
		
		int[] location = new int[2];
		
		getLocationOnScreen(location);
		
		boolean visibleX = location[0] > 5 && location[0] < ClientApplication.SCREEN_WIDTH - 50;
		boolean visibleY = location[1] > 50 && location[1] < ClientApplication.SCREEN_HEIGHT - 50;
        
		if (file != null) { 
			
			if (visibleX && visibleY) { // padding to free resource
				
				if (MovieFileExecutor.checkGifFormat(file)) {
					
					if (!ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file,this))
						ClientSingleton.getClassSingleton().startMovieFileExecutor(file,this);
				}
				
			} else { // is not visible, release mov
				
				if (ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file,this))
					ClientSingleton.getClassSingleton().stopMovieFileExecutor(file,this);
			}
		}
	}
}
