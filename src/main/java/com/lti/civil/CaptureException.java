/*
 * Checked exception for capture failures; when a code is given it is kept and also appended to the
 * message, so ("open failed", 5) reads "open failed: 5".
 */
package com.lti.civil;

public class CaptureException extends Exception
{
  /**
   * Stays 0 when built by the no-arg or cause-only constructors.
   */
  private int errorCode;

  public CaptureException()
  {
    super();
  }

  public CaptureException(String msg, int errorCode, Throwable cause)
  {
     super(msg + ": " + errorCode, cause);
     this.errorCode = errorCode;
  }

  public CaptureException(String msg, int errorCode)
  {
     super(msg + ": " + errorCode);
     this.errorCode = errorCode;
  }

  public CaptureException(Throwable cause)
  {
     super(cause);
  }

  public int getErrorCode()
  {
    return errorCode;
  }

}
