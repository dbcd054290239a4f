/*
 * Shows an avatar for either a ContactInfo or a SessionInfo. When the shared image cache holds a
 * bitmap for the object's id, that bitmap is shown; otherwise onDraw paints up to two uppercase
 * initials centred in the view. setObjectInfo binds the object and looks up the cache, and
 * onAttachedToWindow repeats the lookup, dropping cached bitmaps that have been recycled. The
 * hasBitmap flag is shared by these paths and decides whether the initials are drawn. A session
 * with no avatar of its own falls back to its party's avatar when it has exactly one party.
 */
package smile.android.api.util.threadpool.avatarimages;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.StringTokenizer;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AvatarImageView_new extends AppCompatImageView {
    /**
     * Resource id read from the hideShowSibling styled attribute, or -1 when the attribute is
     * absent or the single-argument constructor was used.
     */
    private int mHideShowResId = -1;
    /**
     * Scratch rect reused on every draw: drawCenter first fills it with the canvas clip bounds,
     * then overwrites it with the text bounds.
     */
    private final Rect bounds = new Rect();
    private Object objectInfo;
    private Paint paint;
    /**
     * True while an avatar bitmap is shown; when false and an object is bound, onDraw paints
     * initials instead.
     */
    private boolean hasBitmap;
    private File file;
    String ret = "";
    StringTokenizer tokenizer;
    private ContactInfo contactInfo = null;
    private Bitmap bm;
    Bitmap bitmap;

    public AvatarImageView_new(Context context) {
        super(context);
    }

    public AvatarImageView_new(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttributes(attrs);
    }

    public AvatarImageView_new(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getAttributes(attrs);
    }

    private void getAttributes(AttributeSet attrs) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.ImageDownloaderView);
        mHideShowResId = a.getResourceId(R.styleable.ImageDownloaderView_hideShowSibling, -1);
        // The TypedArray is shared by the framework and must be recycled once the value has been
        // read.
        a.recycle();
    }

    public void clearImage() {
        // The flag is reset first so that the next onDraw falls back to initials while an object
        // is still bound. Both setters are called so that neither a bitmap nor a drawable remains.
        hasBitmap = false;
        setImageBitmap(null);
        setImageDrawable(null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // The cache is read again on attach because the bitmap may have been recycled while
            // the view was detached.
            if ((objectInfo != null)&&(hasAvatar(objectInfo))) {
                final Bitmap bitmap = getAvatar(objectInfo);
                if (bitmap != null) {
                    // A recycled bitmap cannot be drawn, so its cache entry is removed and the
                    // view falls back to initials.
                    if (bitmap.isRecycled()) {
                        removeAvatar(objectInfo);
                        hasBitmap = false;
                    } else {
                        setImageBitmap(bitmap);
                        hasBitmap = true;
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from the cache lookup or from removeAvatar are only logged, so attaching
            // always completes.
            e.printStackTrace();
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        // onRecycled clears the image, but setObjectInfo(null) leaves objectInfo unchanged, which
        // lets a later onAttachedToWindow look up the same object's avatar again.
        onRecycled();
        super.onDetachedFromWindow();
    }

    public void onRecycled() {
        clearImage();
        setObjectInfo(null);
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            drawable.setCallback(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Initials are painted before super.onDraw, so any image drawn by the superclass lands on
        // top of them. They are painted only when hasBitmap is false.
        if (objectInfo != null) {
            if (!hasBitmap) {
                String text = getContactChars();
                drawCenter(canvas, text);
            }
        }
        try {
            // A RuntimeException from drawing the current drawable, such as the one Canvas throws
            // for a recycled bitmap, is swallowed so the frame still completes.
            super.onDraw(canvas);
        } catch (RuntimeException ignored) {

        }
    }

    private void drawCenter(Canvas canvas, String text) {
        // A new Paint is built on every call, with its colour and text size taken from the
        // application's resources.
        paint = new Paint();
        paint.setColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(),R.color.avatar_text)); // Text Color
        paint.setTextSize(ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.item_title)); // Text Size
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        canvas.getClipBounds(bounds);
        int cHeight = bounds.height();
        int cWidth = bounds.width();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(text, 0, text.length(), bounds);
        // This centres the text's glyph box rather than its advance. Example: with a 100x100 clip
        // and text bounds left=2, width=40, top=-30 and bottom=0, x = 50-20-2 = 28 and y = 50+15-0
        // = 65, so the glyphs span y 35..65.
        float x = cWidth/2f - bounds.width()/2f - bounds.left;
        float y = cHeight/2f + bounds.height()/2f - bounds.bottom;
        canvas.drawText(text, x, y, paint);
    }

    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }

    public void setImageDrawable(Drawable imageDrawable) {
        super.setImageDrawable(imageDrawable);
    }

    public void setImageResource(int resId) {
        super.setImageResource(resId);
    }

    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
    }

    public void setBitmap(final Bitmap mBitmap) {
        // The flag changes at once, but the image is applied later through post on the view's UI
        // thread, so this can be called from another thread. A null argument only clears the flag
        // and leaves the current image in place.
        hasBitmap = (mBitmap != null);
            if (mBitmap != null) {
                this.post(new Runnable() {
                    public void run() {
                        AvatarImageView_new.this.setImageBitmap(mBitmap);
                    }
                });
            }
    }

    public void setObjectInfo(Object info) {
        // Binding always makes the view visible, even when null is passed.
        if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
        if (info == null) {
            setImageBitmap(null);
            return;
        }
        objectInfo = info;
        if (hasAvatar(info)) {
           // The result can be null even when hasAvatar is true, because the bitmap may not be
           // cached yet. In that case hasBitmap stays false and initials are drawn.
           bitmap = getAvatar(info);
           this.hasBitmap = (bitmap!=null);
           setImageBitmap(bitmap);
        }
        else {
            this.hasBitmap = false;
            this.bitmap = null;
            // Any stale cache entry for the object's id is dropped, and the null bitmap clears the
            // view.
            ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(getObjectId());
            setImageBitmap(bitmap);
        }
    }

    // initials from the first two words of the object's text
    private String getContactChars(){
        // Example: a toString() of "john paul smith" gives "JP", a single word gives one letter,
        // and a blank string gives "". StringTokenizer skips repeated spaces, so every token has
        // at least one character.
        ret = "";
        tokenizer = new StringTokenizer(objectInfo.toString(), " ");
        int ind = 1;
        while (tokenizer.hasMoreTokens() && ind<=2) {
            try {
                String s = tokenizer.nextToken();
                if (s != null) {
                    s = (s.substring(0, 1));
                    ret += s.toUpperCase();
                }
            } catch (Exception ignored){}
            ind++;
        }
        return ret;
    }

    public String getObjectId() {
       return  getObjectId(objectInfo);
    }

    public String getObjectId(Object info) {
        // Anything that is not a ContactInfo is cast to SessionInfo.
        if (info instanceof ContactInfo) {
            return ((ContactInfo)info).getUserID();
        } else {
            return ((SessionInfo) info).getSessionId();
        }
    }

    public Bitmap getAvatar() {
       if (objectInfo == null) return null;
        else return getAvatar(objectInfo);
    }

    private boolean hasAvatar(Object info) {
        if (info instanceof ContactInfo) {
        return ((ContactInfo)info).hasAvatar();
        }
        else {
            SessionInfo sessionInfo = (SessionInfo) info;
            // A session without its own avatar counts as having one only when it has exactly one
            // party and that party's ContactInfo has an avatar.
            if (sessionInfo.hasAvatar()) return true;
            else {
                if (sessionInfo.getParties().size() == 1) {
                  ContactInfo _info = sessionInfo.getParties().get(0);
                  return _info.hasAvatar();
                }
                else return false;
            }
        }
    }

    private Bitmap getAvatar(Object info) {
        if (info instanceof ContactInfo) {
            return ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(((ContactInfo)info).getUserID());
        }
        else {
            SessionInfo sessionInfo = (SessionInfo) info;
            // The lookup uses the same order as hasAvatar: first the session id, then the single
            // party's user id as returned by ClientSingleton.getUserID.
            Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(sessionInfo.getSessionId());
            if (bitmap == null) {
                if (sessionInfo.getParties().size() == 1) {
                    ContactInfo _info = sessionInfo.getParties().get(0);
                    bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(ClientSingleton.getClassSingleton().getUserID(_info));
                }
            }
            return bitmap;
        }
    }
    /**
     * Removes only the entry that getAvatar finds: the session's own cached entry, or else the
     * single party's entry.
     */
    private void removeAvatar(Object info) throws Exception {
        if (info instanceof ContactInfo) {
           ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(((ContactInfo)info).getUserID());
        } else {
            SessionInfo sessionInfo = (SessionInfo) info;
            if (ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(sessionInfo.getSessionId()) != null) ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(sessionInfo.getSessionId());
            else {
                if (sessionInfo.getParties().size() == 1) {
                    ContactInfo _info = sessionInfo.getParties().get(0);
                    if (_info.hasAvatar())
                    ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(ClientSingleton.getClassSingleton().getUserID(_info));
                }
            }
        }
    }

    /**
     * Resolves a bitmap in a fixed order: image cache, then a thumbnail of the locally stored
     * avatar file, which is stored in the cache, then a request to the server. The outcome is
     * handed to setBitmap.
     */
    private void createBitmap() {
        if (objectInfo  instanceof SessionInfo) {
            SessionInfo session = (SessionInfo) objectInfo;
            this.bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(session.getSessionId());
            if (this.bm == null) {
                if (session.hasAvatar()) {
                    file = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(session);
                    if (file != null && file.exists()) {
                        this.bm = ImageCache.extractThumbnail(file);
                        if (bm != null) {
                            // The view keeps whatever putAvatarBitmap returns in place of the
                            // thumbnail it was given.
                            this.bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(session.getSessionId(), bm);
                        }
                    }
                    if (this.bm == null) {
                        // попросим сервер прислать аватар
                        ClientSingleton.getClassSingleton().getClientConnector().loadAvatar(session);
                    }
                } else {
                    if (session.getParties().size() == 1) {
                        contactInfo = session.getParties().get(0);
                        if (contactInfo.hasAvatar()) {
                            this.bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                                // In the single-party branch the local file is read even after a
                                // cache hit, and a thumbnail taken from it replaces the cached
                                // bitmap.
                                File avatarFile = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
                                if (avatarFile != null && avatarFile.exists()) {
                                    this.bm = ImageCache.extractThumbnail(avatarFile);
                                    if (bm != null) {
                                        this.bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo), bm);
                                    }
                                }
                            if (this.bm == null) {
                                // попросим сервер прислать аватар
                                ClientSingleton.getClassSingleton().getClientConnector().loadAvatar(contactInfo);
                            }
                        }
                    }
                }
            }
            // setBitmap(null) only resets hasBitmap, so the previous image stays until something
            // else clears it.
            if (this.bm != null) {
                setBitmap(this.bm);
            } else setBitmap(null);
        } else {
            // Every object that is not a SessionInfo is cast to ContactInfo here.
            contactInfo = (ContactInfo) objectInfo;
           this.bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo));
           if (this.bm == null) {
               File avatarFile = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
               if (avatarFile != null && avatarFile.exists()) {
                   this.bm = ImageCache.extractThumbnail(avatarFile);
                   if (bm != null) {
                       this.bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo), bm);
                   }
               }
               if (this.bm == null) {
                   // попросим сервер прислать аватар
                   ClientSingleton.getClassSingleton().getClientConnector().loadAvatar(contactInfo);
               }
           }
            if (this.bm != null) {
                setBitmap(this.bm);
            } else setBitmap(null);
        }
    }


}
