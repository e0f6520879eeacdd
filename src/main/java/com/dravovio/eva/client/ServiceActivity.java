/*
 * Binds SipService for the activity's whole life and dims the screen on proximity. onCreate binds
 * with BIND_AUTO_CREATE. When the connection arrives, setService stores the service, and
 * subclasses override setService to react; a disconnect clears the field. ScreenDimmer listens to
 * the proximity sensor between onStart and onStop, on devices that have one.
 */
package com.dravovio.eva.client;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base class for activities binding with {@link SipService}
 */
public class ServiceActivity extends AppCompatActivity {
    SipService service;
    private ScreenDimmer proximity;

    /**
     * Service connection that keeps the bound {@link SipService}.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            // The binder is cast to the local binder type, so the service must run in this
            // process.
            setService(((SipService.LocalBinder)boundService).service);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the field directly skips setService, so overriding hooks see only
            // connections.
            ServiceActivity.this.service = null;
        }
    };

    protected void setService(SipService service) {
        this.service = service;
    }

    protected void registerSensor() {
        ProximitySensorListener proximity = this.proximity;
        // Devices without a proximity sensor get no listener.
        if (proximity.proximitySensor != null)
            proximity.sensorManager.registerListener(proximity, proximity.proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, SipService.class), this.connection, BIND_AUTO_CREATE);
        // Created after super.onCreate because its fields read the window.
        this.proximity = new ScreenDimmer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The binding made in onCreate is released whether or not a connection was delivered.
        unbindService(this.connection);
        this.service = null;

    }

    @Override
    public void onStart() {
        super.onStart();
        registerSensor();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors registerSensor, so the listener is active only while the activity is started.
        ProximitySensorListener proximity = this.proximity;
        if (proximity.proximitySensor != null)
            proximity.sensorManager.unregisterListener(proximity);
    }

    final class ScreenDimmer extends ProximitySensorListener {
        private View decorView = getWindow().getDecorView();
        private Window window = ServiceActivity.this.getWindow();

        public ScreenDimmer() {
            super(ServiceActivity.this);
        }

        private void setScreenBrightness(float value) {
            if (this.window != null) {
                WindowManager.LayoutParams attributes = this.window.getAttributes();
                attributes.screenBrightness = value;
                this.window.setAttributes(attributes);
            }
        }

        /**
         * Near hides the window content and dims it to 0.1; far shows the content again and hands
         * brightness back to the system setting.
         */
        @Override
        public final void onFar() {
            if (decorView != null) {
                decorView.setVisibility(View.VISIBLE);
                setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
            }
        }

        @Override
        public final void onNear() {
            if (decorView != null) {
                decorView.setVisibility(View.INVISIBLE);
                setScreenBrightness(0.1f);
            }
        }
    }

}
