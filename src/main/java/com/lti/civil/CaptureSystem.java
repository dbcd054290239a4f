/*
 * Capture backend covering setup, listing devices, opening a CaptureStream for a chosen
 * CaptureDeviceInfo, and teardown.
 */
package com.lti.civil;

import java.util.List;

/**
 * Multimedia capture system.  Retrieve list of CaptureDeviceInfo,
 * open the desired device into CaptureStream for actual media stream
 * capture capability
 */
public interface CaptureSystem
{
  public void init() throws CaptureException;

  /**
   * The list is untyped.
   */
  public List getCaptureDeviceInfoList() throws CaptureException;

  public CaptureStream openCaptureStream(CaptureDeviceInfo cdi) throws CaptureException;

  public void dispose() throws CaptureException;
}
