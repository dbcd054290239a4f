package com.lti.civil;

/**
 * One captured frame: its bytes, its format and when it was taken.
 */
public interface Image
{
  public byte[] getBytes();

  public VideoFormat getFormat();

  public long getTimestamp();
}
