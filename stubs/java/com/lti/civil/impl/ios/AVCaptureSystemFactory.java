/*
 * Stand-in for the iOS AVFoundation camera (a device): the stand-in camera of
 * NativeCaptureSystemFactory.
 */
package com.lti.civil.impl.ios;

import com.lti.civil.impl.jni.NativeCaptureSystemFactory;

public class AVCaptureSystemFactory extends NativeCaptureSystemFactory
{
}
