/*
 * Steps one flight window through its phases from the elapsed seconds, writing the phase and
 * countdowns into the shared ContestState. The constructor sets the rest and intro times, resets
 * mstate to -1 and seeds mDerivedSeconds. Update is then called repeatedly: it moves mstate
 * through 0 prep, 1 intro, 2 working window, 3 landing and 4 exceeded, sounds beeps on transitions
 * through InterfaceManager, and returns "PREP", "INTRO" or "LAND" on entering those phases, or an
 * empty builder otherwise.
 */
package com.nordedor.f3k;

import com.nordedor.android.app.InterfaceManager;

public class FlightWindow {

	/**
	 * Counts Update calls made in state 2, up to the tone duration in seconds; with
	 * launch-within-buzzer it lengthens the window by that count.
	 */
	private int buzzerSeconds = 0;
	/**
	 * This builder is reused: it is returned and may be stored in sMessage, so the next Update's
	 * setLength(0) empties both.
	 */
	private StringBuilder sRetUpdate = new StringBuilder();
	private int windowTime = 0;
	private int currentoffset = 0;
	private int totalwindow = 0;

	public FlightWindow(int introtime,
			int resttime,
			final Task currentTask,
			Flight currentFlight,
			ContestState currentContestState) {
		
		if (currentFlight != null) {
			currentTask.defaultTarget();
		}
	
		// a rest time of -1 means no rest period and not the first window
		if (resttime == -1) {
			currentContestState.mCurrentRestTime = 0;
			currentContestState.mIsFirstWindow = false;
		}
		else {
			currentContestState.mCurrentRestTime = resttime;
		}
		
		currentContestState.mstate = -1;
		currentContestState.mFlightWindowIsComplete = false;
		
		// Only the first window uses the given intro time; later windows use the task's time
		// between flights.
		if (currentContestState.mIsFirstWindow) {
			currentContestState.mCurrentIntroTime = introtime;
		}
		else {
			currentContestState.mCurrentIntroTime = currentTask.getTimeBetweenFlights();
		}
	
		// The initial total is window plus intro plus rest, for example 600 + 60 + 0 = 660.
		currentContestState.mDerivedSeconds = currentTask.getWindowTime() + 
			currentContestState.mCurrentIntroTime + 
			currentContestState.mCurrentRestTime;
	}


	public synchronized StringBuilder Update(
			long currenttime,
			int durationseconds,
			Flight currentFlight,
			final Task currentTask,
			final Contest contest) {

		sRetUpdate.setLength(0);
		
		if (currentTask == null) {
			return sRetUpdate;
		}
		
		final ContestState currentContestState = contest.TheContestState;
				

		windowTime = currentTask.getWindowTime();

		// Managing the buzzer
		if (currentContestState.mstate == 2 && buzzerSeconds < (currentTask.getWindowToneDuration()/1000)) {
			buzzerSeconds++;
		}

		if (currentTask.isLaunchWithinBuzzer() && currentContestState.mstate >= 2) {
			windowTime = windowTime + buzzerSeconds;
		}

		// For example, with rest 0, intro 60, window 600 and landing 30, the window is complete
		// once 690 seconds have elapsed.
		if (currentContestState.mCurrentRestTime + 
				currentContestState.mCurrentIntroTime + 
				windowTime + 
				currentTask.getLandingWindow() <= durationseconds) {
			currentContestState.mFlightWindowIsComplete = true;
		}
		else {
			currentContestState.mFlightWindowIsComplete = false;
		}
		
		currentoffset = 0;
		totalwindow = currentContestState.mCurrentRestTime + 
				currentContestState.mCurrentIntroTime + 
				windowTime;

		// A negative mstate right after construction forces one prep pass whatever the duration;
		// "PREP" is only emitted when leaving -1.
		if (durationseconds < currentContestState.mCurrentRestTime || currentContestState.mstate < 0) { // PREP
			if (currentContestState.mstate != 0) {
				if (currentContestState.mstate == -1) {
					sRetUpdate.append("PREP");
				}
				currentContestState.mstate = 0;
			}
			currentoffset = currentContestState.mCurrentRestTime;
		}
		else if (durationseconds >= currentContestState.mCurrentRestTime && 
				durationseconds < currentContestState.mCurrentRestTime + 
				currentContestState.mCurrentIntroTime) { // intro
			
			if (currentContestState.mstate != 1) {
				if (currentContestState.mstate == 0) {
					sRetUpdate.append("INTRO");
				}
					
				// The half-length beep on entering intro sounds only on the first window.
				if (currentContestState.mIsFirstWindow && currentContestState.mstate == 0) {
					InterfaceManager.BeepWindow(currentTask.getWindowToneDuration()/2);
				}
					
				currentContestState.mstate = 1;
			}
				
			currentoffset = currentContestState.mCurrentRestTime + 
					currentContestState.mCurrentIntroTime;
		}
		else if (durationseconds >= currentContestState.mCurrentRestTime + 
				currentContestState.mCurrentIntroTime && 
				durationseconds < currentContestState.mCurrentRestTime + 
				currentContestState.mCurrentIntroTime + 
				windowTime) { // window
				
			if (currentContestState.mstate != 2) {
				if (currentContestState.mstate == 1) {
					InterfaceManager.BeepWindow(currentTask.getWindowToneDuration());
				}
					
				currentContestState.mstate = 2;
			}
				
			currentoffset = currentContestState.mCurrentRestTime + 
				currentContestState.mCurrentIntroTime + 
				windowTime;
		}
		else if (durationseconds >= currentContestState.mCurrentRestTime + 
				currentContestState.mCurrentIntroTime + windowTime && 
				durationseconds < currentContestState.mCurrentRestTime + 
				currentContestState.mCurrentIntroTime + 
				windowTime + 
				currentTask.getLandingWindow()) { // landing
				
			if (currentContestState.mstate != 3) {
				if (currentContestState.mstate == 2) {
					sRetUpdate.append("LAND");
				}
					
				if (currentContestState.mstate == 2) {
					InterfaceManager.BeepWindow(currentTask.getWindowToneDuration());
				}
					
				currentContestState.mstate = 3;											
									 
				// On entering landing, a running flight gets an automatic qualifying stop unless
				// the task launches within the buzzer or a stop state is already recorded.
				if ((currentFlight != null) && 
					currentFlight.InProgress() && 
					(!currentTask.isLaunchWithinBuzzer()) &&
					(currentFlight.QualifyingStopWindowState == -1)) {
						currentFlight.QualifyingStop(currenttime, currentContestState.mstate);
				}
			}
				
			currentoffset = currentContestState.mCurrentRestTime + 
				currentContestState.mCurrentIntroTime + 
				windowTime + 
				currentTask.getLandingWindow();												
				
		}																										
		else {    // window exceeded
			// ExceededWindow is set on every call while the flight runs, but the beep sounds only
			// on entry to state 4.
			int previousstate = currentContestState.mstate;
			currentContestState.mstate = 4;
				
			if ((currentFlight != null) && 
					currentFlight.InProgress()) {
					currentFlight.ExceededWindow = true;
			}
			
			if (previousstate != 4) {
				InterfaceManager.BeepWindow(currentTask.getWindowToneDuration()/2);
			}
			
			currentoffset = currentContestState.mCurrentRestTime + 
				currentContestState.mCurrentIntroTime + 
				windowTime + 
				currentTask.getLandingWindow();
		}
		
		// For example, with rest 0, intro 60 and window 600 at 100 seconds, both values are 560;
		// at 30 seconds (intro) they are 630 and 30. Both go negative in the landing and exceeded
		// phases.
		currentContestState.mDerivedSeconds = totalwindow - durationseconds;												
		currentContestState.mDerivedSegmentSeconds = currentoffset - durationseconds;
		if (sRetUpdate.toString().length() > 0) {
			currentContestState.sMessage = sRetUpdate;
		}

		return sRetUpdate;														
	}	

}
