package com.lti.civil;

/**
 * Identifies one capture device of a CaptureSystem: its id and a readable description.
 */
public class CaptureDeviceInfo
{
  private final String deviceID;
  private final String description;

  public CaptureDeviceInfo(String deviceID, String description)
  {
    this.deviceID = deviceID;
    this.description = description;
  }

  public String getDeviceID()
  {
    return deviceID;
  }

  public String getDescription()
  {
    return description;
  }
}
