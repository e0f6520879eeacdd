/*
 * Drives one AdMob banner view through attach, request, pause, resume, hide and destroy. setAdView
 * attaches the view hidden. loadAd builds one request with test device ids read from an asset file
 * plus a fixed id, then shows and loads the view; hideAd hides it again so loadAd can run once
 * more. pause and resume only flip the active flag, and refreshAdState, reached from all four,
 * resumes the view only when a request is out and the controller is active.
 */
package com.dravovio.eva.client;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class AdBannerController {

	/**
	 * Null before setAdView and after destroy; every public method checks it, so calls made then
	 * do nothing.
	 */
	AdView adView;

	/**
	 * Stays false until resume is called with a view attached, because pause and resume skip the
	 * flag when adView is null.
	 */
	private boolean active;
	/**
	 * Set by loadAd and cleared by hideAd; while true it blocks a second request.
	 */
	private boolean testDevicesLoaded;

	/**
	 * Calls resume() only when an ad was requested and the controller is active; otherwise it calls
	 * pause().
	 */
	private synchronized void refreshAdState() {
		if (adView != null) {
			if (testDevicesLoaded && active) {
				adView.resume();
			} else {
				adView.pause();
			}
		}
	} // refreshAdState

	public final void destroy() {
		if (adView != null) {
			adView.setVisibility(View.GONE);
			adView.destroy();
			adView = null;
		}
	} // destroy

	public final void setAdView(AdView adView) {
		this.adView = adView;
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}
	} // setAdView

	public final void pause() {
		if (adView != null) {
			active = false;
			refreshAdState();
		}
	} // pause

	public final void resume() {
		if (adView != null) {
			active = true;
			refreshAdState();
		}
	} // resume

	public final synchronized void loadAd() {
		if (!testDevicesLoaded && adView != null) {
			final AdRequest.Builder builder = new AdRequest.Builder();
			try {
		    	// If the asset cannot be opened, the outer catch drops the error and the request
		    	// goes out with no test devices, not even the fixed one.
		    	final InputStream inputStream = adView.getContext().getAssets().open("ad_mob_test_devices.txt");
		    	try {
		            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		            for (String item = reader.readLine(); item != null; item = reader.readLine()) {
		            	// Blank lines are skipped; each other line is taken as one id.
		            	if (item.length() > 0) {
			            	Log.v("AdMob", String.format("Add test device %s", item));
			            	builder.addTestDevice(item);
		            	}
					}
					Log.v("AdMob", String.format("Add test device %s", "B3EEABB8EE11C2BE770B684D95219ECB"));
					builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
					reader.close();
		    	}
		    	catch(Exception ex) {
		    		Log.e("AdMob", "Loading a list of test devices failed", ex);
		    	}
			}
			catch(Exception ex) {
			}
	        final AdRequest adRequest = builder.build();
			adView.setVisibility(View.VISIBLE);
			adView.loadAd(adRequest);
			testDevicesLoaded = true;
			refreshAdState();
		}
	} // loadAd

	public final synchronized void hideAd() {
		if (testDevicesLoaded && adView != null) {
			adView.setVisibility(View.GONE);
			testDevicesLoaded = false;
			refreshAdState();
		}
	} // hideAd
} // class AdBannerController
