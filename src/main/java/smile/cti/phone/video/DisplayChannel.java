/*
 * Declares the controls for a video display: start on a frame buffer, stop, running and active
 * flags, local picture and capture channel link.
 */
package smile.cti.phone.video;

import com.smile.telephony.video.FrameBuffer;

public interface DisplayChannel {
    void setLocalPicture(boolean isOn);

    void stop();

    void start(FrameBuffer paramFrameBuffer);

    boolean isRunning();

    boolean isActive();

    void setCaptureChannel(CaptureChannel channel);

    void setActive(boolean on);
}
