package smile.android.api.listeners.proximitysensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;

public class ProximitySensorManager {

  private final String TAG = getClass().getSimpleName();
  private SensorsListener sensorListener;

  public void sensorsListenerRegistration(boolean mode) {
    ClientSingleton.toLog(TAG, "sensorsListenerRegistration mode=" + mode + " sensorListener=" + sensorListener);
    try {
      SensorManager sensorManager =
          (SensorManager)
              ClientSingleton.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
      if (!mode && sensorListener != null) {
        try {
          sensorListener.releaseSensorListener();
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Unregister listener
        sensorManager.unregisterListener(
            sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));
        sensorManager.unregisterListener(
            sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        sensorManager.unregisterListener(
            sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        // Unregister sensorEventListener
        sensorManager.unregisterListener(sensorListener);
        try {
          sensorListener.registerScreenOffOnReceiver(false);
        } catch (Exception ignored) {
        }
        sensorListener = null;
      } else if (mode) {
        if (sensorListener == null) {
          if (sensorListener == null) {
            sensorListener = new SensorsListener();
          }
          sensorListener.registerScreenOffOnReceiver(true);
          sensorManager.registerListener(
              sensorListener,
              sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
              SensorManager.SENSOR_DELAY_UI);
          sensorManager.registerListener(
              sensorListener,
              sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
              SensorManager.SENSOR_DELAY_UI);
          sensorManager.registerListener(
              sensorListener,
              sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
              SensorManager.SENSOR_DELAY_UI);
        }
      }
      ClientSingleton.toLog(
          TAG, "sensorsListenerRegistration mode=" + mode + " sensorListener=" + sensorListener + " done");
    } catch (Exception e) {
      ClientApplication.errorToLog(e);
    }
  }

  /** Returns false when no sensor listener is registered. */
  public boolean isScreenIsOn() {
    if (sensorListener == null) {
      return false;
    }
    return sensorListener.isScreenIsOn();
  }
}
