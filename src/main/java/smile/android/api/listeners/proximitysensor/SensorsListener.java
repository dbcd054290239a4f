package smile.android.api.listeners.proximitysensor;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.Connectivity;
import smile.cti.client.LineInfo;

/** Listener for the proximity, accelerometer and magnetic field sensors. */
public class SensorsListener implements SensorEventListener {

  private final String TAG = "tag:SensorsListener";
  private TimerTask switchTimerTask;
  private PowerManager.WakeLock mWakeLock;
  private PowerManager.WakeLock mWakeUpLock;
  private final PowerManager mPowerManager;
  private boolean isScreenON = true;
  private Timer switchOnTimer;

  private final ScreenOffOnReceiver screenOffOnReceiver = new ScreenOffOnReceiver();
  private final IntentFilter filter;
  private final Timer bandwidthQualityTimer;
  private final TimerTask bandwidthQualityTimerTask;

  public SensorsListener() {
    mPowerManager = (PowerManager) ClientSingleton.getClassSingleton().getSystemService(Context.POWER_SERVICE);

    int timerWakeUPDelay = getTimerWakeUPDelay();

    if (Build.VERSION.SDK_INT == 24 || timerWakeUPDelay != -1) {
      ClientSingleton.toLog(TAG, "Create switchTimerTask isScreenON=" + isScreenON);
      switchOnTimer = new Timer();
      switchTimerTask =
          new TimerTask() {
            @Override
            public void run() {
              ClientSingleton.toLog(TAG, "switchTimerTask isScreenON=" + isScreenON);
              if (!isScreenON) {
                repaintScreen();
              }
            }
          };
      long delay = timerWakeUPDelay == -1 ? 20 * 1000 : timerWakeUPDelay;
      long period = timerWakeUPDelay == -1 ? 20 * 1000 : timerWakeUPDelay;
      switchOnTimer.schedule(switchTimerTask, delay, period);
      ClientSingleton.toLog(TAG, "Create switchTimerTask done");
    }
    turnOffScreen();
    filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    bandwidthQualityTimer = new Timer();
    ClientSingleton.toLog(TAG, "init bandwidthQualityTimer");
    bandwidthQualityTimerTask =
        new TimerTask() {
          @Override
          public void run() {
            Connectivity.printConnectionQuality();
          }
        };
    bandwidthQualityTimer.schedule(
        bandwidthQualityTimerTask,
        1000L, // left time for initialization bandwidth quality
        20 * 1000L);
  }

  private void repaintScreen() {
    // check for use from application
    if (ClientSingleton.getClassSingleton() != null) {
      turnOnScreen();
      new Handler(ClientSingleton.getClassSingleton().getMainLooper())
          .post(
              new Runnable() {
                @Override
                public void run() {
                  turnOffScreen();
                }
              });
    }
  }

  private Intent intent;

  @Override
  public void onSensorChanged(SensorEvent event) {
    // check for use from application
    if (ClientSingleton.getClassSingleton() == null) {
      return;
    }
    final LineInfo activeLine = ClientSingleton.getClassSingleton().getActiveLine();
    if (activeLine == null) {
      return;
    }
    if (ClientSingleton.getClassSingleton().isVideoCall(activeLine)) {
      return;
    }
    if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
      try {
        if (event.values[0] != 0) {
          if (isScreenON) {
            return;
          }
          turnOnScreen();
          if (intent != null && Foreground.currentResumedActivity == null) {
            ClientSingleton.getApplicationContext().startActivity(intent);
          }
          isScreenON = true;
        } else {
          if (!isScreenON) {
            return;
          }
          if (intent == null
              && Foreground.currentResumedActivity != null
              && Foreground.currentResumedActivity
                  .getClass()
                  .getSimpleName()
                  .equals("RingotelCallActivity")) {
            intent = Foreground.currentResumedActivity.getIntent();
          }
          turnOffScreen();
          isScreenON = false;
        }
      } catch (Exception e) {
        ClientApplication.errorToLog(e);
      }
    }
    if (activeLine.getState() == 2) {
      if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        mGravity = event.values;
      }
      if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
        mGeomagnetic = event.values;
      }
      if (mGravity != null
          && mGeomagnetic != null
          && !ClientSingleton.getClassSingleton().isHaveFirstLineCall()
          && !isScreenON) {
        float R[] = new float[9];
        float I[] = new float[9];
        boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
        if (success) {
          float orientation[] = new float[3];
          SensorManager.getOrientation(R, orientation);
          // at this point, orientation contains the azimuth(direction), pitch and roll values.
          averagePitch =
              addValue(
                  orientation[1],
                  pitches);
          averageRoll = addValue(orientation[2], rolls);
          if (averagePitch < -20f && !ClientSingleton.getClassSingleton().isShortDistance()) {
            ClientSingleton.getClassSingleton().setShortDistance(true);
            ClientSingleton.toLog(
                TAG,
                "SensorEvent averagePitch="
                    + averagePitch
                    + " ClientSingleton.getClassSingleton().isShortDistance()="
                    + ClientSingleton.getClassSingleton().isShortDistance());
          }
        }
      }
    }
  }

  private float[] mGravity;
  private float[] mGeomagnetic;

  @SuppressLint("InvalidWakeLockTag")
  private synchronized void turnOnScreen() {
    ClientSingleton.toLog(TAG, "turnOnScreen");
    release(); // release before create
    mWakeLock =
        mPowerManager.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
    mWakeLock.acquire();
  }

  @SuppressLint("InvalidWakeLockTag")
  private synchronized void turnOffScreen() {
    ClientSingleton.toLog(
        TAG,
        "turnOffScreen getAudioRoute=" + ClientSingleton.getClassSingleton().getAudioRoute());
    release();
    mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
    mWakeLock.acquire();
  }

  private final int smoothness = 1;
  private float averagePitch = 0;
  private float averageRoll = 0;
  private final float[] pitches = new float[smoothness];
  private final float[] rolls = new float[smoothness];

  private float addValue(float value, float[] array) {
    float sum = 0;
    array[0] = Math.round(Math.toDegrees(value));
    for (float item : array) {
      sum += item;
    }
    return sum / array.length;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  /** Release all timers, receivers and wake locks */
  public void releaseSensorListener() {
    // unregister screen on listener
    ClientSingleton.getClassSingleton().unregisterMyReceiver(filter);
    release();
    if (switchOnTimer != null) {
      switchOnTimer.cancel();
      switchOnTimer.purge();
    }
    if (bandwidthQualityTimerTask != null) {
      bandwidthQualityTimerTask.cancel();
    }
    if (bandwidthQualityTimer != null) {
      bandwidthQualityTimer.cancel();
      bandwidthQualityTimer.purge();
    }
    ClientSingleton.toLog(TAG, "releaseAll");
  }

  /** Release wake lock */
  public synchronized void release() {
    if (mWakeLock != null) {
      try {
        mWakeLock.release();
      } catch (Exception ignored) {
      }
      mWakeLock = null;
    }
  }

  public boolean isScreenIsOn() {
    return isScreenON;
  }

  public void registerScreenOffOnReceiver(boolean mode) {
    if (mode) {
      // register screen off on
      ClientSingleton.getClassSingleton().registerAppReceiver(screenOffOnReceiver, filter);
    } else {
      // unregister screen off on listener
      ClientSingleton.getClassSingleton().unregisterMyReceiver(filter);
    }
  }

  private class ScreenOffOnReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      ClientSingleton.toLog(TAG, "onSensorChanged eintent.getAction()=" + intent.getAction());
      // check for use from application
      if (ClientSingleton.getClassSingleton() == null) {
        return;
      }
      final LineInfo activeLine = ClientSingleton.getClassSingleton().getActiveLine();
      if (activeLine == null) {
        return;
      }

      if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

      } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
        if (isScreenON) {
          // screen turned on, restore the proximity wake lock
          turnOffScreen();
        }
      }
    }
  }

  /**
   * Delay of the periodic screen wake-up timer for devices that need it.
   *
   * @return delay in milliseconds, or -1 if not needed
   */
  private int getTimerWakeUPDelay() {
    // device that needs a periodic wake-up
    String defaultMODEL = "OPPO CPH2145";
    int wakeUPDelay = 7 * 1000;
    String manufacturer = android.os.Build.MANUFACTURER;
    String model = android.os.Build.MODEL;
    if (!model.startsWith(manufacturer)) {
      model = manufacturer + " " + model;
    }
    return defaultMODEL.equalsIgnoreCase(model) ? wakeUPDelay : -1;
  }
}
