/*
 * Declares one callback that receives an action string, a data string and a long time value.
 */
package com.nordedor.common;

public interface GPSCallback {
	public abstract void gpsEvent(String action, String data, long Systemtime);
}
