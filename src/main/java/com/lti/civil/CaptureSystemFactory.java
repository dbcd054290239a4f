package com.lti.civil;

/**
 * Creates the CaptureSystem of one platform.
 */
public interface CaptureSystemFactory
{
  public CaptureSystem createCaptureSystem() throws CaptureException;
}
