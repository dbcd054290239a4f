/*
 * Fixed description of a capture format: pixel layout, frame size and rate; toString gives, e.g.,
 * "RGB24 640x480 30.0fps".
 */
package com.lti.civil;

/**
 * Specify the capture format that we want.
 */
public class VideoFormat
{
  public static final int RGB24 = 1;
  public static final int RGB32 = 2;

  private final String type;
  private final int formatType;
  private final int width;
  private final int height;
  private final float fps;

  public VideoFormat(String type, int width, int height, float fps)
  {
    this.type = type;
    this.width = width;
    this.height = height;
    this.fps = fps;
    // This constructor records RGB32 when the type string is "RGB32" and RGB24 otherwise.
    this.formatType = "RGB32".equals(type) ? RGB32 : RGB24;
  }

  public VideoFormat(int formatType, int width, int height, float fps)
  {
    this.formatType = formatType;
    // Any code other than RGB32, even an unknown one, is labelled "RGB24" while formatType keeps
    // the raw value.
    this.type = (formatType == RGB32) ? "RGB32" : "RGB24";
    this.width = width;
    this.height = height;
    this.fps = fps;
  }

  public int getFormatType(){
    return formatType;
  }

  public String getType(){
    return type;
  }

  public int getWidth(){
    return width;
  }

  public int getHeight(){
    return height;
  }

  public float getFPS(){
    return fps;
  }

  @Override
  public String toString()
  {
    return type + " "
         + width + "x" + height
         + " " + fps + "fps";
  }
}
