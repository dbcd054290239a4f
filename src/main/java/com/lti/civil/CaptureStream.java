package com.lti.civil;

import java.util.List;

/**
 * A capture stream handles capture from a particular VideoDevice.
 */
public interface CaptureStream
{
  /**
   * Enumerate available video formats for this capture device.
   */
  public List<VideoFormat> enumVideoFormats() throws CaptureException;

  /**
   * Sets the video format for this capture device.
   *
   * @param videoFormat     video format from enumVideoFormats()
   */
  public void setVideoFormat(VideoFormat videoFormat) throws CaptureException;

  /**
   * Retrieves the video format for this capture device.
   */
  public VideoFormat getVideoFormat() throws CaptureException;

  /**
   * Register an observer.  Note start() must be called.
   *
   * @param observer        observer to receive video frames
   */
  public void setObserver(CaptureObserver observer);

  /**
   * Start the capture.
   */
  public void start() throws CaptureException;

  /**
   * Stop capture.
   */
  public void stop() throws CaptureException;

  /**
   * Release the capture device back to the system.
   */
  public void dispose() throws CaptureException;
}
