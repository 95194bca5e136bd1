/*
 * Converts accelerometer and magnetometer readings into a heading in degrees for native code.
 * startCompass registers both sensors at the fastest rate, and onSensorChanged keeps the latest
 * reading of each and reports once both exist. stopCompass, also run on app pause, unregisters
 * them.
 */
package com.belnovik.gaturro;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class CompassReader implements SensorEventListener
{
  float[] _gravity = null;
  float[] _geomagnetic = null;
  SensorManager _sensorManager;

  CompassReader(SensorManager sensorManager)
  {
    _sensorManager = sensorManager;
  }

  public void onAppPause()
  {
    stopCompass();
  }

  public void onAppResume()
  {
  }

  public boolean isAvailable()
  {
    Sensor magnetic = _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    Sensor accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    return magnetic != null && accelerometer != null;
  }

  public boolean startCompass()
  {
    Sensor magnetic = _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    Sensor accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if (magnetic != null && accelerometer != null)
    {
      _sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_FASTEST);
      _sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
      return true;
    }
    return false;
  }

  public void stopCompass()
  {
      _sensorManager.unregisterListener(this);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
  }

  @Override
  public void onSensorChanged(SensorEvent event)
  {
    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
    {
      // Values are cloned because the framework may reuse the event's array. The cached readings
      // survive stopCompass, so after a restart the first event can be paired with an old reading.
      _gravity = event.values.clone();
    }

    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
    {
      _geomagnetic = event.values.clone();
    }

    if (_gravity != null && _geomagnetic != null)
    {
      float r[] = new float[9];
      float i[] = new float[9];

      // getRotationMatrix returns false when the readings give no valid rotation, for example in
      // free fall, and then no update is sent.
      boolean success = SensorManager.getRotationMatrix(r, i, _gravity, _geomagnetic);

      if (success)
      {
        float orientation[] = new float[3];
        SensorManager.getOrientation(r, orientation);
        float azimut = orientation[0];
        // Azimuth arrives in radians in -pi..pi, so 0 rad becomes 90 degrees and the result spans
        // -90..270.
        azimut = (float) Math.toDegrees(azimut) + 90.0f;
        nativeOnCompassUpdate(azimut);
      }
    }
  }

  native void nativeOnCompassUpdate(float grados);
}
