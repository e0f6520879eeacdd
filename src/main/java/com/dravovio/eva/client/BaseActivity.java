/*
 * Gives activities a bound SipService and a proximity-sensor screen lock. onCreate binds to the
 * service and builds the sensor listener. The connection callback stores the service taken from
 * its LocalBinder, and a disconnect or onDestroy clears it again. Between onStart and onStop the
 * listener is registered, so a near reading hides the window content and dims the screen, and a
 * far reading restores both.
 */
package com.dravovio.eva.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class BaseActivity extends Activity {

    /**
     * Null until the connection callback runs, and null again after a disconnect or destroy, so
     * subclasses must check getService() before using it.
     */
    private SipService mService;
    private Handler mHandler;

    protected SipService getService() {
        return mService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, SipService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Must be created here, before onStart reads its sensor fields.
        mHandler = new Handler();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The binding made in onCreate is released whether or not the service is connected, and
        // the reference is cleared afterwards.
        unbindService(mConnection);
        setService(null);
    }

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast requires a SipService.LocalBinder. Any other binder type throws
            // ClassCastException here.
            SipService.LocalBinder binder = (SipService.LocalBinder) service;
            BaseActivity.this.onServiceConnected(binder.service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            BaseActivity.this.onServiceDisconnected();
        }
    };

    /**
     * Subclasses that override this or onServiceDisconnected should call super so that
     * getService() follows the connection state.
     */
    protected void onServiceConnected(SipService service) {

        setService(service);
    }

    protected void onServiceDisconnected() {

        setService(null);
    }

    @Override
    protected void onStart() {

        super.onStart();

        startProximityHandler();
    }

    @Override
    protected void onStop() {

        super.onStop();

        stopProximityHandler();
    }

    private void setService(SipService value) {

        mService = value;
    }

    private class Handler extends ProximitySensorListener {

        /**
         * A negative screenBrightness hands brightness back to the user's setting; 0.1 dims the
         * window to a tenth of full while the sensor reports near.
         */
        private static final float DEFAULT_BRIGHTNESS = -1.0f;
        private static final float LOCKED_BRIGHTNESS = 0.1f;
        private Window mWindow = getWindow();
        private View mView = mWindow.getDecorView();

        public Handler() {

            super(BaseActivity.this);
        }

        @Override
        public void onFar() {
            if (mView != null) {
                mView.setVisibility(View.VISIBLE);
                setBrightness(DEFAULT_BRIGHTNESS);
            }
        }

        @Override
        public void onNear() {
            if (mView != null) {
                mView.setVisibility(View.INVISIBLE);
                setBrightness(LOCKED_BRIGHTNESS);
            }
        }

        private void setBrightness(float value) {
            if (mWindow != null) {
                WindowManager.LayoutParams params = mWindow.getAttributes();
                params.screenBrightness = value;
                mWindow.setAttributes(params);
            }
        }
    }

    protected void startProximityHandler() {

        // Registration happens only when proximitySensor is non-null; unregisterListener then
        // detaches the listener from every sensor it was registered for.
        if (mHandler.proximitySensor != null) mHandler.sensorManager.registerListener(mHandler, mHandler.proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    protected void stopProximityHandler() {

        if (mHandler.proximitySensor != null) mHandler.sensorManager.unregisterListener(mHandler);
    }
}
