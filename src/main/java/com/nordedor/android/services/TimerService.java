/*
 * Bound service running two independent Timers, window and flight, each built with its thread
 * started in onCreate. The binder starts, stops and queries them and registers one remote
 * listener. Each tick is forwarded to that listener as windowUpdated or flightUpdated. onDestroy
 * drops the listener and clears the pending posts of both timers.
 */
package com.nordedor.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class TimerService extends Service
{
	/**
	 * Only one listener is held; null until a client calls addListener.
	 */
	private ITimerServiceCallback callback = null;
	private windowTimer mWindowTimer;
	private flightTimer mFlightTimer;
	private static final String TAG = "TimerService";
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		Log.d(TAG,"onCreate()");
		// Construct the timers
		mWindowTimer = new windowTimer();
		mFlightTimer = new flightTimer();
	}
	
	@Override
	public void onDestroy()
	{
		// shut down the service() and its timers
		callback = null;
		// Listener is cleared first, so no tick is forwarded while the timers are shut down.
		mWindowTimer.shutdown();
		mFlightTimer.shutdown();
		super.onDestroy();
		Log.d(TAG,"onDestroy()");
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		// A new Stub for each bind, but every Stub shares the same two timers and listener field.
		return new ITimerService.Stub() 
		{	
			@Override
			public long startWindowTimer(long started, int interval) throws RemoteException
			{
				// started 0 means start now. The returned absolute start can be passed to the
				// other timer so both tick in step.
				return mWindowTimer.timer.startTimer(started,interval);
			}

			@Override
			public void stopWindowTimer() throws RemoteException
			{
				mWindowTimer.timer.stopTimer();
			}

			@Override
			public boolean isWindowRunning() throws RemoteException
			{
				return mWindowTimer.timer.isRunning();
			}
			
			@Override
			public long startFlightTimer(long started, int interval) throws RemoteException
			{
				return mFlightTimer.timer.startTimer(started,interval);
			}

			@Override
			public void stopFlightTimer() throws RemoteException
			{
				mFlightTimer.timer.stopTimer();
			}

			@Override
			public boolean isFlightRunning() throws RemoteException
			{
				return mFlightTimer.timer.isRunning();
			}
			
			public void addListener(ITimerServiceCallback newListener) throws RemoteException
			{
				// Replaces any previous listener instead of adding a second one.
				callback = newListener;
			}
			
			public void shutdown() throws RemoteException
			{
				mWindowTimer.shutdown();
				mFlightTimer.shutdown();
			}
		};
	}
	
	class windowTimer implements TimerCallback
	{
		public Timer timer;
		
		windowTimer()
		{
			timer = new Timer(this,"Window");
			// Ticks run through the Timer's handler, bound to the thread that built the Timer,
			// here the one calling onCreate.
			timer.start();	// start the thread 
		}
		
		public void time(long duration, long timestamp)
		{
			try 
			{
				// No listener exists before addListener or after onDestroy, so ticks are then
				// dropped.
				if(callback != null)
					callback.windowUpdated(duration, timestamp);
			} 
			catch (RemoteException e) 
			{
				// A failed remote call is only logged; the timer keeps ticking.
				e.printStackTrace();
			}
		}
		
		public void shutdown()
		{
			timer.stopThread();
		}	
	}
	
	class flightTimer implements TimerCallback
	{
		public Timer timer;
		
		flightTimer()
		{
			timer = new Timer(this,"Flight");	// stopped initially...
			timer.start();	// start the thread 
		}
		
		public void time(long duration, long timestamp)
		{
			try 
			{
				if(callback != null)
					callback.flightUpdated(duration, timestamp);
			} 
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}
		
		public void shutdown()
		{
			timer.stopThread();
		}
	}
}
