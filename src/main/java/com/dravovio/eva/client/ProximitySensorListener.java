/*
 * Turns readings of the default proximity sensor into onNear and onFar calls for a subclass, and
 * drops the first reading each instance receives. Registering with sensorManager is left to
 * callers.
 */
package com.dravovio.eva.client;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public abstract class ProximitySensorListener implements SensorEventListener {
	
	final Sensor proximitySensor;
    final SensorManager sensorManager;
    
	private final float threshold = 5f;

	private boolean ignoreFirstEvent = true;
	
	public ProximitySensorListener(final Context context) {
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        // Null when the device has no proximity sensor.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}
	
	public abstract void onNear();

	public abstract void onFar();

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

    @Override
    public void onSensorChanged(final SensorEvent event) {
    	if (ignoreFirstEvent) {
    		ignoreFirstEvent = false;
    		return;
    	}
    	
        final float value = event.values[0];
        // Near needs a reading from 0 up to but not including 5, and also below the sensor's
        // maximum: with a maximum of 1.0, a reading of 0 is near and 1.0 is far.
        if (value >= 0 && value < threshold && value < event.sensor.getMaximumRange()) {
        	onNear();
        } 
        else {
        	onFar();
        }
    }
}
