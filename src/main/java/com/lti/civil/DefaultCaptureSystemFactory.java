/*
 * Picks one CaptureSystemFactory from the lowercased os.name and os.arch properties and caches it,
 * so later calls return the same object.
 */
package com.lti.civil;

import com.lti.civil.impl.jni.NativeCaptureSystemFactory;
import com.lti.civil.impl.mac.AVCaptureSystemFactory;

/**
 * Provides access to a default capture system factory, chosen by
 * operating system.
 */
public class DefaultCaptureSystemFactory 
{
  /**
   * Set lazily by instance(); it stays null when no branch matches, so those platforms repeat
   * detection on every call.
   */
  private static CaptureSystemFactory instance;

  /**
   * Provides access to the default capture system factory, chosen from the
   * os.name and os.arch system properties.  Returns null on platforms
   * without a matching factory.
   */
  public static CaptureSystemFactory instance()
  {
    // cache the factory
    if( instance != null )
      return instance;

    final String osName = System.getProperty("os.name").toLowerCase();
    final String osArch = System.getProperty("os.arch").toLowerCase();
    if (osName.indexOf("linux") != -1)
    {
      try
      {
        // On Linux a reflectively loaded factory is tried first; any Throwable, including a
        // missing class, falls back to the native factory.
        instance = (CaptureSystemFactory)Class.forName("smile.android.api.video.AVCaptureSystemFactory").newInstance();
      }catch( Throwable e ){
        instance = new NativeCaptureSystemFactory();
      }
    }
    else if (osName.indexOf("windows") != -1)
    {
      instance = new NativeCaptureSystemFactory();
    }
    else if (osName.indexOf("mac os x") != -1)
    {
      // Mac gets a factory only when os.arch equals "x86_64"; any other arch leaves instance null.
      if ("x86_64".equals(osArch))  // 64位CPU
        instance = new AVCaptureSystemFactory();
    }
    else if (osName.indexOf("ios") != -1)
    {
      instance = new com.lti.civil.impl.ios.AVCaptureSystemFactory();
    }

    // Can be null, for example on Mac OS X with os.arch "aarch64", so callers must check.
    return instance;
  }

}
