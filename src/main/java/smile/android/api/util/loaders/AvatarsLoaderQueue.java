/*
 * Loads avatars for contacts and sessions one at a time. An ADD_AVATAR_TO_LOAD broadcast enqueues
 * a ContactInfo or SessionInfo, and getFile takes the head and loads it on a new thread. That
 * thread ends by broadcasting ADD_AVATAR_NEXT, which onReceive routes to transferEnded to take the
 * next item. The list is the shared state and is locked on itself while items are added or
 * removed. Found bitmaps go into the image cache, and an IMAGE_LOAD broadcast announces them.
 */
package smile.android.api.util.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;

import smile.android.api.client.Constants;
import smile.android.api.listeners.ClientListener;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AvatarsLoaderQueue extends BroadcastReceiver {
	/**
	 * Pending items in arrival order, also used as the lock; an item equal to one already queued
	 * is never added.
	 */
	private final ArrayList<Object> fileToLoad = new ArrayList<>();
	private final String TAG = "FileLoader";

	/**
	 * Last item taken from the queue by getFile.
	 */
	private Object object;

	public AvatarsLoaderQueue() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (Constants.ADD_AVATAR_TO_LOAD.equals(action)) {
				addObjectToAvatarLoad(intent.getSerializableExtra("FileInfo"));
		} else if (Constants.ADD_AVATAR_NEXT.equals(action)) {
				transferEnded(intent.getSerializableExtra("FileInfo"));
		}
	}

	/**
	 * An item already queued is ignored. If ClientListener.isInitiatedOk is false when the first
	 * item arrives, nothing starts here and the item waits for a later ADD_AVATAR_NEXT broadcast.
	 */
	public void addObjectToAvatarLoad(Object o) {
		if(fileToLoad.contains(o)) return;
		boolean isFirstRequest = fileToLoad.isEmpty();
		synchronized (fileToLoad) {
			fileToLoad.add(o);
			// start loading only when nothing else is already queued
			if (isFirstRequest && ClientListener.isInitiatedOk) {
				getFile();
			}
		}
	}

	private void getFile() {
		if (fileToLoad.isEmpty()) return;

		try {
			synchronized (fileToLoad) {
				object = fileToLoad.remove(0);
				if (object != null) {
					// Anything that is not a ContactInfo is cast to SessionInfo; if that cast
					// throws, the exception is printed below, no load thread starts and no
					// ADD_AVATAR_NEXT broadcast follows.
					if (object instanceof ContactInfo) {
						loadContactAvatar((ContactInfo) object);
					} else {
						loadSessionAvatar((SessionInfo) object);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs after each finished load and pulls the next queued item, if there is one.
	 */
	public void transferEnded(Object o) {
		if (!fileToLoad.isEmpty()) {
			getFile();
		}
	}

	/**
	 * Checks the cache by session ID first. On a miss it uses the session's own avatar file. For a
	 * one-party session without its own avatar, it uses that party's avatar instead. When no
	 * bitmap comes from the file, it calls loadAvatar.
	 */
	private void loadSessionAvatar(SessionInfo sessionInfo) {
		new Thread(() -> {
			Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(sessionInfo.getSessionId());

			ContactInfo ci = null;

			if (bitmap == null) {
				if (sessionInfo.getParties().size() == 1) {
					ci = sessionInfo.getParties().get(0);
				}
				try {
					if (sessionInfo.hasAvatar()) {
						File f = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(sessionInfo);
						if (f != null && f.exists()) {
							bitmap = ImageCache.extractThumbnail(f);
						}
						if (bitmap == null) {
							ClientSingleton.getClassSingleton().getClientConnector().loadAvatar(sessionInfo);
						}
					} else {
						if (ci != null && ci.hasAvatar()) {
							// The cached contact bitmap is replaced by a fresh thumbnail whenever
							// the contact's avatar file exists.
							bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(ClientSingleton.getClassSingleton().getUserID(ci));
							File f = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(ci);
							if (f != null && f.exists()) {
								bitmap = ImageCache.extractThumbnail(f);
							}
							if (bitmap == null) {
								ClientSingleton.getClassSingleton().getClientConnector().loadAvatar(ci);
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// A found bitmap, cached or new, is stored under the session ID and announced with
			// sessionId.
			if (bitmap != null) {
				ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(sessionInfo.getSessionId(), bitmap);
				Intent i = new Intent(Constants.IMAGE_LOAD);
				i.putExtra("sessionId", sessionInfo.getSessionId());
				ClientSingleton.getApplicationContext().sendBroadcast(i);
			}
			// Sent whether or not a bitmap was found, so the queue advances.
			Intent nextImageLoad = new Intent(Constants.ADD_AVATAR_NEXT);
			nextImageLoad.putExtra("FileInfo", sessionInfo);
			ClientSingleton.getApplicationContext().sendBroadcast(nextImageLoad);
		}).start();
	}

	private void loadContactAvatar(ContactInfo contactInfo) {
		new Thread(() -> {
			try {
				// The cache is keyed by getUserID(contactInfo); a hit skips loading and only
				// advances the queue.
				Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo));
				if (bitmap == null) {
					File f = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
					if (f != null && f.exists()) {
						bitmap = ImageCache.extractThumbnail(f);
					}
					if (bitmap != null) {
						ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo), bitmap);

						// Once a contact avatar is cached, getSessionInfoAvatar is called in
						// parallel for each session that has an ID, a status other than 10, no own
						// avatar and exactly one party.
						ClientSingleton.getClassSingleton().getSessiontInfosStream().parallel()
								.filter(sessionInfo -> sessionInfo.getSessionId() != null &&
										sessionInfo.getStatus() != 10 &&
										!sessionInfo.hasAvatar() &&
										sessionInfo.getParties().size() == 1)
								.forEach(sessionInfo -> ClientSingleton.getClassSingleton().getImageCache().getSessionInfoAvatar(sessionInfo));

						Intent i = new Intent(Constants.IMAGE_LOAD);
						i.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
						ClientSingleton.getApplicationContext().sendBroadcast(i);
					} else {
						ClientSingleton.getClassSingleton().getClientConnector().loadAvatar(contactInfo);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			Intent nextImageLoad = new Intent(Constants.ADD_AVATAR_NEXT);
			nextImageLoad.putExtra("FileInfo", contactInfo);
			ClientSingleton.getApplicationContext().sendBroadcast(nextImageLoad);
		}).start();
	}
}
