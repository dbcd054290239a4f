/*
 * Abstracts a sound device with named capture and playback lines. AudioDevice opens lines chosen
 * from the enumerations and starts playback from an InputStream and capture into an OutputStream.
 * It also sets levels, gain control, echo cancellation, voice detection and mute through this
 * interface.
 */
package smile.cti.phone.audio;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import smile.cti.phone.DeviceListener;

public interface AudioSystem
{
	public void openCaptureLine(String lineName) throws Exception;
	public void openPlaybackLine(String lineName) throws Exception;
	public Enumeration<String> getCaptureLines();
	public Enumeration<String> getPlaybackLines();
	public void setCaptureAGC(boolean state);
	public void setPlaybackAGC(boolean state);
	/**
	 * AudioDevice passes -1 to turn echo cancellation off.
	 */
	public void setAEC(int options);
	public void setCaptureLevel(float level);
	public void setPlaybackLevel(float level);
	public void setVAD(boolean state);
	public void setMute(boolean state);
	public void setDeviceListener(DeviceListener listener);
	public void setState(boolean active);
	public float getCaptureLevel();
	public float getPlaybackLevel();
	public int getCaptureStreamLevel();
	public int getPlaybackStreamLevel();
	public boolean getMute();
	public void startCapture(OutputStream out);
	public void stopCapture();
	public void closeCaptureLine();
	/**
	 * AudioDevice may pass null here when sending a short burst for a tone request.
	 */
	public void startPlayback(InputStream in);
	public void stopPlayback();
	public void closePlaybackLine();
}
