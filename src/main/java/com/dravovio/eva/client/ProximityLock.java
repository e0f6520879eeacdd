/*
 * Checks once, by reflection at class load, whether PowerManager offers the proximity screen-off
 * wake lock level, and gives each instance such a wake lock only when it does. The level constant
 * and a release flag are read as static fields by name, and the release(int) method is looked up.
 * Support is then asked of PowerManager in a way that depends on the SDK level. Any lookup or call
 * that fails is logged and leaves support false, so wakeLock stays null.
 */
package com.dravovio.eva.client;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.dravovio.eva.sipphone.R;

import java.lang.reflect.Method;

public final class ProximityLock {

	/**
	 * Declared before the static block, so it is already set when the block tests it.
	 */
	private static final Integer proximityScreenOffFlag = getStaticIntField(PowerManager.class, "PROXIMITY_SCREEN_OFF_WAKE_LOCK");
	static final Integer releaseFlag;
	static final Method releaseMethod;
	private static final boolean wakeLockSupported;
	
	static {
		releaseMethod = getDeclaredMethodOrNull(PowerManager.WakeLock.class, "release", int.class);
		// The release flag has a different field name from LOLLIPOP on.
		String releaseFlagName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY" : "WAIT_FOR_PROXIMITY_NEGATIVE";
		releaseFlag = getStaticIntField(PowerManager.class, releaseFlagName);
		
		
		boolean isSupported = false;
	
		if ((proximityScreenOffFlag != null) && (releaseFlag != null) && (releaseMethod != null)) {
			// Needs SipApplication.getAppContext() to return a context at the moment this class is
			// first loaded.
			PowerManager powerManager = (PowerManager)SipApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				try {
	                Method method = PowerManager.class.getDeclaredMethod("isWakeLockLevelSupported", int.class);
	                isSupported = (Boolean)method.invoke(powerManager, proximityScreenOffFlag);
	            }	
				catch (Exception ex) {
					Log.e("ProximityLock", String.format("Failed to invoke %s.%s()", PowerManager.class.getSimpleName(), "isWakeLockLevelSupported"), ex);
				}
			} 
			else {
				try {
					Method method = PowerManager.class.getDeclaredMethod("getSupportedWakeLockFlags");
					int supportedFlags = (Integer)method.invoke(powerManager);
					// Older releases report a bit mask: if the mask has the level's bit set, the
					// AND is nonzero and the lock counts as supported.
					isSupported = (supportedFlags & proximityScreenOffFlag) != 0x0;
				}
				catch (Exception ex) {
					Log.e("ProximityLock", String.format("Failed to invoke %s.%s()", PowerManager.class.getSimpleName(), "getSupportedWakeLockFlags"), ex);
				}
			}
		}
		wakeLockSupported = isSupported;
	}
	
    /**
     * Returns null on any failure, such as a missing field or a value that is not an Integer, so
     * callers test for null.
     */
    private static Integer getStaticIntField(final Class<?> clazz, final String fieldName) {
        try {
            return (Integer) clazz.getDeclaredField(fieldName).get(null);
        } 
        catch (final Exception ex) {
        	Log.e("ProximityLock", String.format("Failed to get value of %s.%s", clazz.getSimpleName(), fieldName), ex);
        }
        return null;
    }

    /**
     * Only a missing method is caught; other reflection errors propagate to the caller.
     */
    private static Method getDeclaredMethodOrNull(final Class<?> clazz, final String methodName, 
    			final Class<?>... parameterTypes) {
        try {
            return clazz.getDeclaredMethod(methodName, parameterTypes);
        } 
        catch (NoSuchMethodException ex) {
        	Log.e("ProximityLock", String.format("No such method %s.%s()", clazz.getSimpleName(), methodName));
        }
        return null;
    }
    
    /**
     * Null when the level is unsupported; users must check before acquiring or releasing it.
     */
    PowerManager.WakeLock wakeLock;

    public ProximityLock(final Context context) {
        if (wakeLockSupported) {
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // The tag reads "<app_name>:ProximityLock".
            wakeLock = powerManager.newWakeLock(proximityScreenOffFlag, String.format("%s:%s", 
            		context.getString(R.string.app_name),"ProximityLock"));
        }
    }
}
