/*
 * Holds the flight windows of one group and moves a shared ContestState through them. The
 * constructor writes the start time, pause data and window index into the state and creates only
 * the current window. Update folds a finished pause into the paused duration, passes the window's
 * elapsed whole seconds to the current FlightWindow, and once the state marks that window complete
 * creates the next one, flagging a flight still in progress as having exceeded its window. Windows
 * past the current one stay null until reached.
 */
package com.nordedor.f3k;

import com.nordedor.android.app.TaskListInterface;

public class FlightGroup{

	/**
	 * Length is the task's window multiplier, at least 1; null when there is no task, which makes
	 * Update and getCurrentWindow return early.
	 */
	private FlightWindow mWindows[];
	/**
	 * Cleared at the start of each Update and may be replaced by the builder the window returns.
	 */
	private StringBuilder sRetUpdate = new StringBuilder();

	public FlightGroup(long	currentstarttime, 
			long	originalstarttime,
			long	pausedtime,	
			long	pausedduration,
			int currentflightwindowindex,
			int resttime,
			int introtime,
			Task currentTask, Flight currentflight, ContestState currentState) {

		currentState.mCurrentFlightWindowIndex = currentflightwindowindex;
		currentState.mCurrentStartTime    = currentstarttime;
		currentState.setOriginalStartTime(originalstarttime);

		currentState.mPausedTime       = pausedtime;
		currentState.mPausedDuration   = pausedduration;

		if (currentTask != null) {
			// A multiplier of zero still gets one window
			if (currentTask.getWindowMultiplier() == 0) {
				mWindows = new FlightWindow[1];
			} else {
				mWindows = new FlightWindow[currentTask.getWindowMultiplier()];
			}
			// An out-of-range stored index restarts at the first window.
			if (currentState.mCurrentFlightWindowIndex >= mWindows.length)
				currentState.mCurrentFlightWindowIndex = 0;

			// Can start mid-contest
			if (currentState.mCurrentFlightWindowIndex > 0) {
				// No intro time, no rest time
				mWindows[currentState.mCurrentFlightWindowIndex] = new FlightWindow(0, -1,
				currentTask, currentflight, currentState);
			} else {
				mWindows[currentState.mCurrentFlightWindowIndex] = new FlightWindow(introtime, resttime,
						currentTask, currentflight, currentState);
			}
		}
	}

	public synchronized StringBuilder Update(long currenttime, 
			Flight currentflight, Task currentTask, Contest contest) {
		long	flightduration;

		sRetUpdate.setLength(0);

		if (mWindows == null)
			return sRetUpdate;

		ContestState currentContestState = contest.TheContestState;

		// Don't go beyond our window index for that group
		if (currentContestState.mCurrentFlightWindowIndex >= mWindows.length)
			return sRetUpdate;

		if (mWindows[currentContestState.mCurrentFlightWindowIndex] == null)
			return sRetUpdate;

		// After a resume, add the paused time to the paused duration
		if (currentContestState.mPausedTime != 0) {
			// Example: paused at 50000 and resumed on the tick at 62000 adds 12000 ms.
			currentContestState.mPausedDuration += (currenttime-currentContestState.mPausedTime);
			currentContestState.mPausedTime = 0;
		}

		if (!currentContestState.mFlightWindowIsComplete) {
			// Window time elapsed minus the paused duration, then rounded to the nearest second:
			// 12499 ms gives 12, 12500 gives 13.
			flightduration = currenttime-(currentContestState.mCurrentStartTime+
					(currentContestState.getPausedDuration(currenttime))); // WINDOW DURATION
			sRetUpdate = mWindows[currentContestState.mCurrentFlightWindowIndex].Update(
					currenttime,  // For paused
					(int)Math.round(flightduration/1000.0),
					currentflight,
					currentTask,
					contest);
		}

		// -------------------------------------------
		// Time to start the next window
		// -------------------------------------------
		// Can only go to the maximum groups
		if (currentContestState.mFlightWindowIsComplete &&
				( currentContestState.mCurrentFlightWindowIndex < 
				                      mWindows.length-1)) {

			// Are we in a pending flight?
			if (currentflight != null) {
				if (currentflight.InProgress()) {
					currentflight.ExceededWindow = true;
				}
			}

			currentContestState.mCurrentStartTime = currenttime;
			currentContestState.mPausedDuration = 0;
			currentContestState.mPausedTime = 0;
			
			
			currentContestState.mCurrentFlightWindowIndex++;
			// Next window: no intro time, no rest time
			mWindows[currentContestState.mCurrentFlightWindowIndex] = 
					new FlightWindow(0, -1,
							currentTask, currentflight, currentContestState);

			TaskListInterface.bTaskListUpdated = true;
		} 
		
		return sRetUpdate;
	}

	public FlightWindow[] getWindows() {
		return mWindows;
	}

	/**
	 * Returns null for a window not yet created; an index at or past the array length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public FlightWindow getCurrentWindow(
			ContestState currentContestState) {
		if (mWindows == null)
			return null;

		return mWindows[currentContestState.mCurrentFlightWindowIndex];
	}

}
