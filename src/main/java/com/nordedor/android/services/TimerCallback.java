/*
 * Receives each timer tick as an elapsed duration and a current timestamp.
 */
package com.nordedor.android.services;

public interface TimerCallback 
{
	void time(long duration, long timestamp);
}
