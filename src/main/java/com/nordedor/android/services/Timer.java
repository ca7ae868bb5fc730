package com.nordedor.android.services;

import android.os.Handler;

import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;

//==========================================================================================
// Timer
//==========================================================================================
//

public class Timer extends Thread 
{
	/**
	 * Ticks run on handler, which belongs to the thread that built this object, not on this
	 * Thread.
	 */
	private TimerCallback callback;
	private Handler handler = new Handler();
	/**
	 * Step in ms, replaced by startTimer(). The second boundary below is always duration % 1000.
	 */
	private long base = 1000;
	private volatile Boolean isrunning = false;
	private long lastevent = 0;
	private long started = 0; 
	private long tid;
	private StringBuilder msg = new StringBuilder();
	private String _name;
	
	private static boolean debug = false;
	private static final String TAG = "Timer";
	
	Timer(TimerCallback timercallback, String name)
	{
		callback = timercallback;
		tid = this.getId();
		_name = name;
	}
	
    private long tick = 0;
	private long now = 0;
	private long duration = 0;
	private long elapsed = 0;
    /**
     * A negative tick means too early: it reposts after -tick ms without calling back. Otherwise
     * it reposts after tick and reports elapsed, which was measured before getNextTick moved
     * lastevent.
     */
    private Runnable mTimer = new Runnable() 
    {
        public void run() 
        {
        	// A tick that was already running when the timer stopped does not post another.
        	if (!isrunning) return;
        	now = TimeFunctions.getCorrectedSystemTime();
        	duration = now - started;
        	elapsed = now - lastevent;
        	// next tick is in the range 0->1000mS.
        	//	- Just return the difference between each duration and the next 1000mS
        	//		unless we are EXACTLY on a one second duration then we specify that the next tick is in 1000mS.
        	//	- Note: if the delay is negative we can assume that the remainderer was less than the base (ie.e we are still projected to be under the time)
        	if(debug)
        	{
        		msg.setLength(0);
        		msg.append("Thread "+tid+" ("+_name+") ");
        	}
        	tick = getNextTick(now,duration,elapsed);	// calculate the next event time
        	if(tick < 0)	
        	{	
        		if(debug)
        		{
            		// WAIT MODE
	        		msg.append("Duration: "+duration+"");
	        		msg.append(", next tick is "+tick);
	        		msg.append(" << EARLY, delaying by "+(0-tick)+"ms *** ");
        		}
	        	// note: this means we aren't ready to tick yet - we will be around 0 mS...
	        	handler.postDelayed(this, 0-tick);	
	        	if(debug && _name == "Flight") Utils.Loge(TAG, msg.toString());
        	}
        	else
        	{
        		// SEND MODE
        		handler.postDelayed(this, tick);
				callback.time(elapsed, now);
				if(debug)
				{	msg.append("Duration: "+duration+"");
					msg.append(", next tick is "+tick);
				}
				// for debug only - track how accurate the timings are
				if(elapsed > 1000 && elapsed <= 1005)
				{
					if(debug) msg.append(" <<<< OK! ");
					if(debug && _name == "Flight") Utils.Logd(TAG, msg.toString());
				}
				else if (elapsed > 1005)
				{
					if(debug) msg.append(" <<<< LATE ("+elapsed+")");
					if(debug && _name == "Flight") Utils.Loge(TAG, msg.toString());
				}
				else
				{
					// exactly one second
					if(elapsed == 1000)
					{
						if(debug) msg.append(" <<<< PERFECT! ");
						if(debug && _name == "Flight") Utils.Logd(TAG, msg.toString());
					} 
				}
        	}
        }
    };
	
	// CALCULATE THE NEXT TICK TIME TO BE IN SYNC WITH SECONDS
    private long getNextTick(long now, long duration, long elapsed)
    {
    	// calc the next tick...
    	long rem = duration % 1000;
    	long tick = 0;
    	if(rem == 0)
    	{
    		tick = base;	// must be EXACTLY on the second - so we have one second to the next event.
    		// A hit exactly on the boundary becomes the new event, and the next one is a full base
    		// away.
    		lastevent = now;
    	}
        else if (elapsed < base)
        {
        	// we haven't got there yet (approx since by the way our duration (~0->1000 is just the remainderer)
        	tick = 0-((base-rem));
        }
        else
        {
        	// New, correct second
        	// time to calc the next tick as the remainderer until the next second event (the difference between the 1000ms boundary and our current duration)
        	// our absolute time is now - duration
        	// our new lastevent is a second later (ie. 1000ms later
        	long absolute = now - rem;
			tick = base - rem;
			lastevent = absolute;
  		}

  		return tick;
    }
	 
    /**
     * A starttime of 0 means start now. The start actually used is returned so another timer can
     * share it.
     */
    public synchronized long startTimer(long starttime, int interval)
    {
    	// NOTE: each timer can run against an absolute start point or just start now (and set it's own absolute start point)
    	//		absolute start points are useful when the timer is required to run synchronously with other components, for example the flight timer with the window timer
    	if(starttime == 0)
    		started = TimeFunctions.getCorrectedSystemTime();
    	else
    		started = starttime;
    	base = interval;
        // If already running, only started and base change, and the loop picks them up on its next
        // pass without a second post.
        if(!isrunning)
        {
        	if(debug) Utils.Logi(TAG,"Thread "+tid+" startTimer(starttime="+starttime+", interval="+interval+")");
        	isrunning = true;
    		handler.postDelayed(mTimer, 0);
        }
        return started;
    }
 
    public synchronized void stopTimer()
    {
    	if(debug) Utils.Logi(TAG,"Thread "+tid+" stopTimer()");
    	handler.removeCallbacks(mTimer);
    	isrunning = false;
    }
    
    public boolean isRunning()
    {
    	return isrunning;
    }
 
    public synchronized void startThread()
    {
    	super.start();
    }
    
    public synchronized void stopThread()
    {
    	cleanup();
    }
    
    private void cleanup()
    {
    	// Clears every pending post on this handler, not just mTimer, so the timer stops.
    	handler.removeCallbacksAndMessages(null);
    	isrunning = false;
    }
}
