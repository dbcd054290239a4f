/*
 * Builds a link preview for a chat message and, for animated images, plays it frame by frame. The
 * constructor starts a background thread that pulls a link out of the message. Short YouTube links
 * go to the YouTube oEmbed endpoint. Other links fall back to scraping the page's title and meta
 * tags with Jsoup, or the link is treated as a GIF image. If an image address results, the thread
 * downloads a bitmap, and for GIFs loadURL decodes a Movie; each success asks the adapter to
 * reload the message's holder. start() runs a loop that draws Movie frames into a shared bitmap
 * for the frame listener until stop() or close() sets the shared down flag.
 */
package smile.ringotel.it.sessions.chat.viewers.movie.linkviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.smile.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ScalingUtilities;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;
import smile.ringotel.it.sessions.chat.viewers.movie.FrameListener;

public class LinkData
{
	final private MessageInfo messageInfo;
	private String linkTitle;
	private String linkDescription;
	private String linkImage;
	private Bitmap linkBitmap;
	/**
	 * Decoded animation; null until loadURL succeeds, and set back to null by close(), which is
	 * what hasMovie checks.
	 */
	private Movie mMovie;
	private int mMovieWidth;
	private int mMovieHeight;
	private long mMovieDuration;
	/**
	 * Stream of the latest loadURL download, kept in a field so close() can close it too.
	 */
	private BufferedInputStream bisStream;
	private FrameListener frameListener;
	/**
	 * Uptime in milliseconds of the first drawn frame; it is never reset, so a later start()
	 * continues from the same time base.
	 */
	private long mMoviestart;
	private Thread thread;
	private Bitmap mGIFBitmap;
	/**
	 * Stop flag shared by the drawing loop and by stop, start and close, which run on different
	 * threads.
	 */
	private boolean down = false;
	final private ChatListViewAdapterR chatListViewAdapter;
	/**
	 * Prefixes used by getLink and setLinkData to recognise shortened links; they are public and
	 * not final, so other code can reassign them.
	 */
	public static String SHORT_YOUTUBE="youtu";
	public static String SHORT_TWITTER="bit.ly";
	public static String SHORT_FACEBOOK="fb.me";
	
	public LinkData(ChatListViewAdapterR chatListViewAdapter,MessageInfo messageInfo)
	{
		this.chatListViewAdapter = chatListViewAdapter;
		this.messageInfo = messageInfo;
		setLinkData();
	}

	public void setFrameListener(FrameListener frameListener){
		this.frameListener = frameListener;
	}
	
	public String getLinkTitle(){
		return linkTitle;
	}
	
	public String getLinkDescription(){
		return linkDescription;
	}
	
	public Bitmap getBitmap(){
		return linkBitmap;
	}

	/**
	 * If no animation exists yet but a bitmap was loaded, this starts a background loadURL, so the
	 * call itself still returns false and a later call may return true after the adapter reloads.
	 */
	public boolean hasMovie(){
		if(mMovie == null){
			if(linkBitmap!=null){
				loadURL();
			}
		}
		return mMovie!=null;
	}

	private void setLinkData(){
		new Thread(new Runnable() {
			@Override
			public void run(){
				try {
					boolean ok= false;
					// getLink returns the text from the first recognised link marker onward, or
					// the whole message when none is found.
					String link = getLink(messageInfo.getContent());
					if (link.startsWith(SHORT_YOUTUBE))
						ok = getYoutubeData(link);
					if(!ok) {
						if (link.startsWith(SHORT_FACEBOOK) || link.startsWith(SHORT_TWITTER)) {
							ok = getTitles(link);
						} else {
							String url = getUrl(link);
							ok = getTitles(url);
						}
					} if (!ok) {
						// Reached only when both lookups failed; a link that FileUtils reports as
						// a GIF becomes the preview image itself, with no title or description.
						if (FileUtils.isGif(link)) {
							linkTitle = null;
							linkDescription = null;
							linkImage = link;
							ok = true;
						}
					} if(ok){
						// With an image address, the holder reloads only once the bitmap has
						// downloaded; without one, it reloads at once to show only the text.
						if (linkImage!=null && linkImage.length()!=0) {
							Bitmap bitmap = getImageBitmap(linkImage);
							if (bitmap != null) {
								linkBitmap = bitmap;
								if (FileUtils.isGif(linkImage))
									loadURL();
								if (chatListViewAdapter != null) {
									chatListViewAdapter.reloadHolder(messageInfo);
								}
							}
						} else  {
							if (chatListViewAdapter != null) {
								chatListViewAdapter.reloadHolder(messageInfo);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	private String getUrl(String content) {
		int pos = content.indexOf("http://");
		if (pos ==-1) {
			pos = content.indexOf("https://");
			if (pos == -1) {
				pos = content.indexOf("www.");
				if (pos == -1)
					return null;
			}
		}
		String substring = content;
		int pos1=content.indexOf(" ");
		if (pos!=0 || pos1!=-1) {
			if (pos1!=-1) {
				if (pos < pos1) {
					substring = content.substring(pos, pos1);
				} else {
					substring = content.substring(pos1);
				}
			} else {
				substring = "";
			}
		}
		if (substring.trim().startsWith("www.")) {
			substring = "http://" + substring.trim();
		}
		return substring.trim();
	}
	
	/**
	 * Fills the title, the author name as description, and the thumbnail address from the oEmbed
	 * JSON. Any error, including a missing key, returns false, and the connection manager is shut
	 * down on both paths.
	 */
	private boolean getYoutubeData(String url){
		String youtubeURL = "http://www.youtube.com/oembed?url=" + url + "&format=json";
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
	    HttpGet get = new HttpGet(youtubeURL);
	    try {
	    	HttpResponse responce = client.execute(get);
	        HttpEntity result = responce.getEntity();
	        String content = EntityUtils.toString(result);
	        JSONObject json = new JSONObject(content);
	        linkTitle = json.getString("title");
	        linkDescription = json.getString("author_name");
	        linkImage = json.getString("thumbnail_url");
	    } catch (Exception e) {
			if (client.getConnectionManager() != null)
				client.getConnectionManager().shutdown();
			return false;
		}
		client.getConnectionManager().shutdown();
	    return true;
	}
	
	private boolean getTitles(String url) {
		try {
			String descr = null;
			String image = null;
    		Document document = Jsoup.connect(url).get();
			Elements links = document.head().getElementsByAttribute("property");
			linkTitle = document.title();
			Element element;
			String content;
			int pos;
			for (Iterator<Element> iterator = links.iterator(); iterator.hasNext();) {
				element = iterator.next();
				content = element.getElementsByAttribute("property").toString();
				if ((pos = content.indexOf("og:description")) != -1) {
					descr =  element.attr("content");
				} else if (content.indexOf("og:image") != -1) {
					if (image==null) {
						content = content.substring(
								0, content.length() - 2);
						pos = content.lastIndexOf("\"");
						image = content.substring(pos + 1);
					}
				}
			}
			if (descr!=null)
				linkDescription = descr;
			else {
				// Fallback: the last meta tag whose name contains "description" wins, possibly
				// leaving the description null.
				for (Element e : document.select("meta")) {
					if ((pos = e.attr("name").indexOf("description")) != -1) {
						descr =  e.attr("content");
					}
				}
				linkDescription = descr;
			}
			if (image!=null) {
				linkImage = image;
			} else {
				// Fallback: the last meta tag whose name contains "image" wins.
				for (Element e : document.select("meta")) {
					if ((pos = e.attr("name").indexOf("image")) != -1) {
						image =  e.attr("content");
					}
				}
				if (image!=null)
					linkImage = image;
			}
		} catch (Exception e) {
			MobileApplication.toLog(toString(), "url="+url);
			e.printStackTrace();
			// Returning false lets setLinkData try the GIF fallback.
			return false;
		}
		return true;
	}

	/**
	 * Non-GIF images smaller than the ScalingUtilities maximum in both dimensions are scaled up to
	 * it with crop logic. Any failure is printed and the method returns what was decoded so far;
	 * an undecodable image gives null.
	 */
	private Bitmap getImageBitmap(String image){
		Bitmap linkBitmap = null;
		try {
            URL imageUrl = new URL(image);
            URLConnection ucon = imageUrl.openConnection();
            ucon.connect();
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            linkBitmap = BitmapFactory.decodeStream(bis, null, null);
    		bis.close();
            is.close();
    		if (!FileUtils.isGif(image) && linkBitmap.getWidth()<ScalingUtilities.MAX_WIDTH && linkBitmap.getHeight()<ScalingUtilities.MAX_HEIGHT) {
    			linkBitmap = ScalingUtilities.createScaledBitmap(linkBitmap, ScalingUtilities.MAX_WIDTH, ScalingUtilities.MAX_HEIGHT, ScalingUtilities.ScalingLogic.CROP);
    		}
        } catch (Exception e) {
        	e.printStackTrace();
        }
		return linkBitmap;
	}

	/**
	 * Downloads linkImage again on a new thread and decodes it as a Movie. A null result or a zero
	 * duration closes playback. The frame size is taken from linkBitmap, so the bitmap must
	 * already be loaded.
	 */
	public void loadURL(){
		try {
			new Thread(new Runnable() {
				@Override
				public void run(){
					try
					{
						if(linkImage==null)
							return;
						URL url = new URL(linkImage);
						URLConnection conn = url.openConnection();
						InputStream in = conn.getInputStream();
						bisStream = new BufferedInputStream(in);
						// Marks the stream over the reported length so the decoder can reset
						// within it.
						bisStream.mark(conn.getContentLength());
						mMovie = Movie.decodeStream(bisStream);
						try{ bisStream.close(); }catch(Exception e){}
						if(mMovie==null||mMovie.duration()==0){
							close();
							return;
						}
						mMovieWidth = linkBitmap.getWidth();
						mMovieHeight = linkBitmap.getHeight();
						mGIFBitmap = Bitmap.createBitmap(mMovieWidth,mMovieHeight,Bitmap.Config.ARGB_8888);
						mMovieDuration = mMovie.duration();
						if (chatListViewAdapter != null) {
							chatListViewAdapter.reloadHolder(messageInfo);
						}
					}catch(Throwable ex){
						close();
						ex.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop(){
		down = true;
	}
	/**
	 * Any earlier loop is told to stop and given 100 ms before it is replaced. Each frame is drawn
	 * at elapsed time modulo duration; e.g. 2500 ms into a 1000 ms movie draws at 500 ms. The
	 * frame goes to the listener, then the loop sleeps 30 ms. Without a listener the loop stops
	 * itself, and any error ends it silently, e.g. when mMovie is null.
	 */
	public void start(){
		if(thread!=null){
			down = true;
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}
		down = false;
		thread = new Thread(new Runnable() {
			@Override
			public void run(){
				try{
					while(!down){
						final long now = SystemClock.uptimeMillis();
						if(mMoviestart==0L)
							mMoviestart = now;
						final int relTime = (int)((now - mMoviestart) % mMovie.duration());
						mMovie.setTime(relTime);
						final Canvas canvas = new Canvas(mGIFBitmap);
						if (down) return;
						mMovie.draw(canvas, 0, 0);
						if(frameListener!=null && !down) {
							frameListener.onFrameComplete(mGIFBitmap);
							try {
								thread.sleep(30L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							down = true;
							return;
						}
					}
				}catch(Exception ex){}
			}
		});
		thread.start();
	}

	/**
	 * Runs on its own thread: sets down, closes the download stream, and waits 100 ms for the
	 * drawing loop to notice. It then drops the thread and movie so that hasMovie reports false.
	 */
	public void close(){
		new Thread(new Runnable() {
			@Override
			public void run(){
				down = true;
				if(bisStream!=null)
					try{ bisStream.close(); }catch(Exception e){}
				try {
					thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				thread = null;
				mMovie = null;
			}
		}).start();
	}

	public static String getLink(String message) {
		int pos;
		String link = message;
		pos = message.indexOf("http://");
		int pos1 = 0;
		if (pos==-1 && (pos1 = message.indexOf("https://"))!=-1) {
			pos = pos1;
		} else if (pos==-1 && (pos1 = message.indexOf("www."))!=-1) {
			pos = pos1;
		} else if (pos==-1 && (pos1 = message.indexOf(SHORT_YOUTUBE))!=-1) {
			pos = pos1;
		} else if (pos==-1 && (pos1 = message.indexOf(SHORT_TWITTER))!=-1) {
			pos = pos1;
		} else if (pos==-1 && (pos1 = message.indexOf(SHORT_FACEBOOK))!=-1) {
			pos = pos1;
		} 
		if (pos!=-1) {
			if (pos!=0) {
				link = message.substring(pos);
			}
		}
		return link;
	}

}
