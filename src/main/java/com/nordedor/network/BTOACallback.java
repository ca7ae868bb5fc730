package com.nordedor.network;

/**
 * Interface to get data ready after asynchronous load<br>
 *
 */
public interface BTOACallback {
	/**
	 * Called with the bytes once a requested fixed-length read completes.
	 */
	public void dataReady(byte[] data);
}
