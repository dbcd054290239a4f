package com.lti.civil;

/**
 * Interface to be implemented by users of a <CODE>CaptureStream</CODE>.
 * Note that CaptureSystem and CaptureStream implementations are not
 * required to check for thread synchronization.
 */
public interface CaptureObserver 
{
  /**
   * Notifies the observer that a new frame has been captured.  The
   * image byte array is only guaranteed to be valid for the duration
   * of this method.
   *
   * @param stream      capture stream that produced the image
   * @param videoFrame  the captured frame
   */
  public void onNewImage(CaptureStream stream, byte[] videoFrame);

  /**
   * Notifies the observer of a new raw frame together with its dimensions
   * and bits per pixel.
   */
  public void onNewImage(byte[] videoFrame, int width, int height, int pixelbit);

  /**
   * Notifies the observer that an error has occured
   *
   * @param stream      capture stream that produced the error
   * @param e           exception object
   */
  public void onError(CaptureStream stream, CaptureException e);
}
