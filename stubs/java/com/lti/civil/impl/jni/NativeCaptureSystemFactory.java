/*
 * Stand-in for the native camera capture library (a device): one camera, "stand-in camera",
 * whose stream delivers RGB24 frames of a solid colour that changes with every frame, at the
 * frame rate of the chosen format, to the CaptureObserver.
 */
package com.lti.civil.impl.jni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lti.civil.CaptureDeviceInfo;
import com.lti.civil.CaptureException;
import com.lti.civil.CaptureObserver;
import com.lti.civil.CaptureStream;
import com.lti.civil.CaptureSystem;
import com.lti.civil.CaptureSystemFactory;
import com.lti.civil.VideoFormat;

public class NativeCaptureSystemFactory implements CaptureSystemFactory
{
  public CaptureSystem createCaptureSystem() throws CaptureException
  {
    return new CaptureSystem()
    {
      public void init()
      {
      }

      public List getCaptureDeviceInfoList()
      {
        List list = new ArrayList();
        // One fixed device with id "0"; the library's native system lists the cameras its native
        // code finds.
        list.add(new CaptureDeviceInfo("0", "stand-in camera"));
        return list;
      }

      public CaptureStream openCaptureStream(CaptureDeviceInfo cdi) throws CaptureException
      {
        if (!"0".equals(cdi.getDeviceID()))
          throw new CaptureException("no device " + cdi.getDeviceID(), 0);
        return new Stream();
      }

      public void dispose()
      {
      }
    };
  }

  static class Stream implements CaptureStream, Runnable
  {
    private final List<VideoFormat> formats = Arrays.asList(
        new VideoFormat(VideoFormat.RGB24, 320, 240, 15f), new VideoFormat(VideoFormat.RGB24, 640, 480, 15f));
    private VideoFormat format = formats.get(0);
    private CaptureObserver observer;
    private Thread thread;

    public List<VideoFormat> enumVideoFormats()
    {
      return formats;
    }

    public void setVideoFormat(VideoFormat videoFormat)
    {
      format = videoFormat;
    }

    public VideoFormat getVideoFormat()
    {
      return format;
    }

    public void setObserver(CaptureObserver observer)
    {
      this.observer = observer;
    }

    public synchronized void start()
    {
      if (thread == null)
      {
        thread = new Thread(this, "stand-in camera");
        thread.start();
      }
    }

    public synchronized void stop()
    {
      thread = null;
    }

    public void dispose()
    {
      stop();
    }

    public void run()
    {
      int n = 0;
      while (thread == Thread.currentThread())
      {
        VideoFormat f = format;
        byte[] frame = new byte[f.getWidth() * f.getHeight() * 3];
        // Frames are made up, not captured: every byte is the frame counter times 16, cast to a
        // byte, so frame 0 is all 0 and frame 1 all 16.
        Arrays.fill(frame, (byte)(n++ * 16));
        CaptureObserver o = observer;
        if (o != null)
          o.onNewImage(this, frame);
        try
        {
          Thread.sleep((long)(1000 / f.getFPS()));
        }
        catch (InterruptedException e)
        {
          return;
        }
      }
    }
  }
}
