/*
 * Holds the live timer state of a running contest: playlist position, flight group and window
 * indexes, rest and intro times, and the start and pause timestamps. Pausing stores when the pause
 * began, and resuming takes over a total paused duration. getPausedDuration adds any pause still
 * open to that total. Update checks the current flight and task each tick and may trigger a
 * qualifying stop. setOriginalStartTime starts or stops the window timer through InterfaceManager,
 * and setIsRunning(false) resets the counters and indexes. getContestTimerStateString writes the
 * state as "@"-separated values, either for replication or for local use.
 */
package com.nordedor.f3k;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.common.TimeFunctions;

public class ContestState {

	private static final boolean DEBUG = false;
	private static final String TAG = "ContestState";

	public int mCurrentRestTime = 0;
	public long mPausedTime = 0;
	public long mPausedDuration = 0;
	public long mCurrentStartTime = 0;
	
	private long mOriginalStartTime = 0;
	

	
	public int		mstate = -1;								
	public int	    mCurrentFlightGroupIndex = 0;				
	public int		mCurrentFlightWindowIndex = 0;	
	public int		mSelectedTask = -1;							
	public int		mSelectedGroup = -1;						

	
	public boolean	mFlightWindowIsComplete = false;	
	public boolean  mIsFirstWindow = true; 

	
	public int		mCurrentIntroTime = 0;
	public int		mDerivedSeconds;
	public int		mDerivedSegmentSeconds;
	public StringBuilder sMessage = new StringBuilder();

	
	
	// pause
	public boolean mIsPaused = false;
	
	
	
	// running?
	private boolean					mIsRunning = false;
	public boolean isRunning() {
		return mIsRunning;
	}
	/**
	 * Setting running to false calls ResetState, which also stops the window timer; setting it to
	 * true changes nothing else.
	 */
	public void setIsRunning(boolean running) {
		mIsRunning = running;
		if (!running) {
			ResetState();
		}
	}
	
	
	
	private long 					mGPSStartTime = 0;
	public long getGPSStartTime() {
		return mGPSStartTime;
	}
	public void setGPSStartTime(long starttime) {
		mGPSStartTime = starttime;
	}
	
	
	


	private Flight					currentFlight = null;
	private Task					currentTask   = null;

	/**
	 * A qualifying stop fires only while the flight is in progress and the task launches within
	 * the buzzer. No qualifying stop state may be recorded yet (-1), and the segment seconds must
	 * reach minus the tone duration in seconds; with a 3000 ms tone it fires at -3 or below.
	 */
	public void Update(long currenttime, Contest theContest) {
		
		// set globals
		currentFlight = theContest.TheFlightList.getCurrentFlight();
		currentTask   = theContest.TheTaskList.getCurrentTask();
		
		// check qualification simulation
		if (currentFlight != null && 
			currentTask != null &&
			currentFlight.InProgress() &&
			currentTask.isLaunchWithinBuzzer() &&
			currentFlight.QualifyingStopWindowState==-1 && 
			mDerivedSegmentSeconds <= (0 - currentTask.getWindowToneDuration() / 1000)) {
			currentFlight.QualifyingStop(currenttime, mstate);
		}
	}
	
	
	
	
	public void ResetState() {
		
		mCurrentRestTime = 0;
		mPausedTime = 0;
		mPausedDuration = 0;
		mCurrentStartTime = 0;
		
		// also stops the window timer
		setOriginalStartTime(0);
		
		mstate = -1;	
		mCurrentFlightGroupIndex = 0;			
		mCurrentFlightWindowIndex = 0;
		mSelectedTask = -1;							
		mSelectedGroup = -1;
		
		mFlightWindowIsComplete = false;
		mIsFirstWindow = true;

		mCurrentIntroTime = 0;
		mDerivedSeconds = 0;
		mDerivedSegmentSeconds = 0;
		
		// force thread to stop
		InterfaceManager.stopWindowTimer();
	}
	
	
	
	
	
	
	public void NetworkUnPause( long duration ) {
		// take over the total paused duration and clear the pause start
		mPausedDuration = duration;
		mPausedTime = 0;
	}
	
	
	
	
	/**
	 * Example: 5000 ms already accumulated, a pause opened at 10000 and now 12000 gives 5000 +
	 * 2000 = 7000.
	 */
	public long getPausedDuration(long currenttime) {
		
		// calculate the the paused duration, add the last pause if necessary
		if (mPausedTime != 0) {
			return mPausedDuration + (currenttime - mPausedTime);
		} else {
			return mPausedDuration;
		}
	}
	
	
	
	
	
	public boolean isPaused() {
		return mIsPaused;
	}
	
	
	/**
	 * On resume the now argument is read as a paused duration, not a timestamp; on pause it marks
	 * the given flight as paused or stopped.
	 */
	public void setPaused(boolean paused, long now, Flight currentFlight) {
		
		if (paused) {
			
			mIsPaused	= true;
			mPausedTime = now;
			if (currentFlight != null) {
				currentFlight.setWasPausedOrStopped(true);
			}
			
		} else {
			
			if (now != 0) {
				// a non-zero value is taken as the paused duration
				NetworkUnPause(now);
			}
			
			mIsPaused = false;
		}
	}


	
	
	
	// build the timer state string
	private StringBuilder 	sStateXML = new StringBuilder();
	private long			pausedDurationNow = 0;
	/**
	 * The shared sStateXML buffer is cleared and refilled on each call, so the method is
	 * synchronized to keep concurrent callers from mixing their output. A running state has nine
	 * fields (playlist index, group, window, rest, intro, start, paused duration, pause start,
	 * original start), while the off state has seven.
	 */
	public synchronized String getContestTimerStateString(boolean forreplication, TaskList tasklist) {

		sStateXML.setLength(0);
		
		if (isRunning() && tasklist != null) {
			
			// The paused duration counts any pause still open up to the corrected system time.
			pausedDurationNow = getPausedDuration(TimeFunctions.getCorrectedSystemTime());
			
			sStateXML.append(tasklist.getCurrentPlayListIndex());
			sStateXML.append("@").append(mCurrentFlightGroupIndex);
			sStateXML.append("@").append(mCurrentFlightWindowIndex);	
			sStateXML.append("@").append(mCurrentRestTime);	 					                                      	// 3
			sStateXML.append("@").append(mCurrentIntroTime);
			
			if (forreplication) {
				// For replication the timestamps are converted to contest server time, but the
				// paused duration stays as is because it is a length of time.
				sStateXML.append("@").append(TimeFunctions.toContestServerTime(mCurrentStartTime));	              	// 5
				sStateXML.append("@").append(pausedDurationNow);									              	// 6
				
				// convert the pause start to server time
				if (mPausedTime > 0) {
					sStateXML.append("@").append(TimeFunctions.toContestServerTime(mPausedTime));	
				} else {
					sStateXML.append("@0");
				}
				sStateXML.append("@").append(TimeFunctions.toContestServerTime(getOriginalStartTime()));			   	// 8
			} else {
				sStateXML.append("@").append(mCurrentStartTime);	             									// 5
				sStateXML.append("@").append(pausedDurationNow);								             			// 6
				sStateXML.append("@").append(mPausedTime); 	    													// 7
				sStateXML.append("@").append(getOriginalStartTime()); 		   										// 8
			}
			

		} else {
			
			// -1 followed by zeros means OFF..
			sStateXML.append("-1"); 
			sStateXML.append("@0");
			sStateXML.append("@0");
			sStateXML.append("@0");
			sStateXML.append("@0");
			sStateXML.append("@0");
			sStateXML.append("@0");
		}

		return sStateXML.toString();
	}

	
	
	

	public long getOriginalStartTime() {
		return mOriginalStartTime;
	}

	
	
	
	
	// starts the window timer, or stops it when the start time is 0
	public void setOriginalStartTime(long mOriginalStartTime) {
		// A non-zero value starts the window timer from this start time.
		this.mOriginalStartTime = mOriginalStartTime;
		if (mOriginalStartTime == 0) {
			InterfaceManager.stopWindowTimer();
			
		} else {
			InterfaceManager.startWindowTimer( mOriginalStartTime );
		}
	}
	
	

}
