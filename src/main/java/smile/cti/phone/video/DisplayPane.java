/*
 * Where decoded or captured video frames are drawn: VideoDevice draws the far end's picture into
 * its window and CaptureChannel the local camera's into the local view.
 */
package smile.cti.phone.video;

public interface DisplayPane
{
    /** Draws a frame of width x height pixels with bytesPerRow bytes a row; flip mirrors it. */
    void drawImage(byte[] data, int width, int height, int bytesPerRow, boolean flip);

    /** The pixel format the pane takes, such as "RGB24". */
    String getPixelFormat();
}
