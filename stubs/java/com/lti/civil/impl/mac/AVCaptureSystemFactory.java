/*
 * Stand-in for the macOS AVFoundation camera (a device): the stand-in camera of
 * NativeCaptureSystemFactory.
 */
package com.lti.civil.impl.mac;

import com.lti.civil.impl.jni.NativeCaptureSystemFactory;

public class AVCaptureSystemFactory extends NativeCaptureSystemFactory
{
}
