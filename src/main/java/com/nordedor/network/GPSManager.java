/*
 * Keeps the last GPS fix in static fields, fed either by the location listener or by
 * setFromAttributes when a saved GPSState element is read back. The listener also passes each
 * fix's time on to TimeFunctions. registerListeners starts the updates, and deregisterListeners or
 * Cleanup stops them. The coordinate writes and the readers that combine the coordinates are
 * synchronized, so one result never mixes two fixes.
 */
package com.nordedor.network;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.nordedor.common.SharedPreferenceManager;
import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;

import org.xml.sax.Attributes;

/**
 * Owns the GPS location listener, keeps the last fix and feeds each fix's time to
 * TimeFunctions.setGPSTimeCorrection.
 */
public class GPSManager {
	private static final String TAG = "GPSManager";

	private static volatile boolean bEnableGPS = false;
	private static LocationManager mLocationManager = null;

	private static volatile boolean bHasFix = false;
	private static volatile double mLat = 0;
	private static volatile double mLon = 0;
	private static volatile double mAlt = 0;

	private static final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			setPosition(location.getLatitude(), location.getLongitude(), location.getAltitude());
			// Passes the fix time, its accuracy and the device clock at the moment the fix is
			// handled.
			TimeFunctions.setGPSTimeCorrection(location.getTime(), location.getAccuracy(), System.currentTimeMillis(), false);
		}
	};

	public static boolean isGPSEnabled() {
		return bEnableGPS;
	}

	public static void setGPSEnabled(boolean enabled) {
		bEnableGPS = enabled;
	}

	public static void setPrefs(Context context) {
		// The current flag is the default when the preference is unset.
		bEnableGPS = (Boolean) SharedPreferenceManager.getValue("bEnableGPS", isGPSEnabled(), context);
	}

	public static void registerListeners(Context context) {
		// Removing the earlier registration first means repeated calls leave a single
		// registration.
		deregisterListeners();
		mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			// At most one update per 1000 ms, with no minimum distance; the catch covers, for
			// example, a SecurityException when location permission is missing.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
		} catch (Exception e) {
			Utils.Loge(TAG, "registerListeners: " + e.getMessage());
		}
	}

	public static void deregisterListeners() {
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager = null;
		}
	}

	public static void Cleanup() {
		deregisterListeners();
	}

	private static synchronized void setPosition(double lat, double lon, double alt) {
		mLat = lat;
		mLon = lon;
		mAlt = alt;
		bHasFix = true;
	}

	/**
	 * "lat,lon,alt" of the last fix, or "" when there is none.
	 */
	public static synchronized String getGPSLastPositionData() {
		// For example, a fix at 52.5, 4.25, 12.0 gives "52.5,4.25,12.0".
		return bHasFix ? mLat + "," + mLon + "," + mAlt : "";
	}

	/**
	 * Not synchronized; 0 until the first fix.
	 */
	public static double getAlt() {
		return mAlt;
	}

	/**
	 * The GPSState element read back by XMLHandler; without a fix it has no attributes.
	 */
	public static synchronized String writeXML() {
		if (!bHasFix)
			return "<GPSState/>";
		return "<GPSState lat=\"" + mLat + "\" lon=\"" + mLon + "\" alt=\"" + mAlt + "\"/>";
	}

	public static synchronized void setFromAttributes(Attributes attributes) {
		// Without lat and lon nothing changes; a missing alt falls back to 0.
		if (Utils.checkForNull(attributes.getValue("lat")) || Utils.checkForNull(attributes.getValue("lon")))
			return;
		String alt = attributes.getValue("alt");
		setPosition(Double.parseDouble(attributes.getValue("lat")), Double.parseDouble(attributes.getValue("lon")),
				Utils.checkForNull(alt) ? 0 : Double.parseDouble(alt));
	}
}
