/*
 * Runs a contest task as a sequence of flight groups, keeping the current group and window
 * positions in the shared ContestState. The constructor fills only the starting slot of the group
 * array. Update forwards each tick to the current group. Once that group's window is marked
 * complete and a later group exists, Update advances the index, gives the manager a fresh random
 * UUID, builds the next group starting at the tick's time, and raises the static task-list flag.
 */
package com.nordedor.f3k;

import com.nordedor.android.app.TaskListInterface;

import java.util.UUID;

public class TaskManager {

	private UUID mUUID = null;
	private FlightGroup[] mFlightGroups = null;

	private StringBuilder sRetUpdate = new StringBuilder();
	
	public TaskManager(){
		
	}
	public TaskManager(	long currentstarttime, long originalstarttime, long pausedtime, 
						long pausedduration, int flightgroups, 
						int startwithtimebetweengroups, int startwithresttime, 
						int startwithintrotime, int startwithgroup, 
						int startwithwindow, Task currentTask, Flight currentFlight, 
						ContestState currentContestState){
		
		// An out-of-range start group falls back to the first one: with 3 groups, startwithgroup 3
		// starts at group 0.
		if (startwithgroup > (flightgroups - 1)) startwithgroup = 0;
		
		// A zero window multiplier means a single group, so positions reset to group 0 and window
		// 0, and the group starts with no rest or intro time.
		if (currentTask.getWindowMultiplier() == 0){
			
			currentContestState.mCurrentFlightGroupIndex = 0;
			currentContestState.mCurrentFlightWindowIndex = 0;
			
			mFlightGroups = new FlightGroup[1];
			mFlightGroups[0] = new FlightGroup(currentstarttime, originalstarttime, pausedtime, pausedduration, 
					0, 0, 0, currentTask, currentFlight, currentContestState);			
		} 
		else {
			currentContestState.mCurrentFlightGroupIndex = startwithgroup;
			currentContestState.mCurrentFlightWindowIndex = startwithwindow;
			
			// Only the starting slot is filled here; the other slots stay null until Update builds
			// them on advance, and Update skips a null current slot.
			mFlightGroups = new FlightGroup[flightgroups];
			mFlightGroups[startwithgroup] = new FlightGroup(	currentstarttime, originalstarttime, pausedtime, pausedduration,
																startwithwindow, startwithresttime, startwithintrotime, 
																currentTask, currentFlight, currentContestState);
			
		}
	}
	public UUID getUUID(){
		return mUUID;
	}
	public FlightGroup[] getFlightGroups(){
		return mFlightGroups;
	}
	/**
	 * Returns null when no groups exist, and also when the current slot has not been built yet.
	 */
	public FlightGroup getCurrentFlightGroup(ContestState currentContestState){
		if (mFlightGroups == null){
			return null;
		}else{
			return mFlightGroups[currentContestState.mCurrentFlightGroupIndex];
		}
	}
	public void clearUUID(){
		mUUID = null;
	}
	private void setUUID(UUID UUID){
		if (UUID == null){
			mUUID = java.util.UUID.randomUUID();
		} else {
			mUUID = UUID;	
		}
	}
	/**
	 * Advances Task State, currently flights process, rests, and introtimers
	 * @param currenttime System.currentTimeMillis
	 * @param currentflight The Currently selected Pilot's Current Flight
	 * @param currentTask The CurrentTask
	 * @param contest  The Current Contest
	 * @return A StringBuilder denoting what happened during the update.  This can be blank in many cases
	 */
	public synchronized StringBuilder Update(	long currenttime, Flight currentflight,
			Task currentTask, Contest contest){

		sRetUpdate.setLength(0);
		ContestState currentContestState = contest.TheContestState;
		// Nothing to drive when no groups exist or the stored index is past the array.
		if (mFlightGroups == null || currentContestState.mCurrentFlightGroupIndex >= mFlightGroups.length) {
			return sRetUpdate;
		}
		if (!currentContestState.mFlightWindowIsComplete) {
			if (mFlightGroups[currentContestState.mCurrentFlightGroupIndex] != null) {
				sRetUpdate = mFlightGroups[currentContestState.mCurrentFlightGroupIndex].Update(
																			currenttime, 
																			currentflight,
																			currentTask, 
																			contest);
			}
		}
		// Advance only when another group follows; on the last group the complete flag stays set,
		// so later calls return without driving any group.
		if (currentContestState.mFlightWindowIsComplete && currentContestState.mCurrentFlightGroupIndex < mFlightGroups.length - 1) {

			currentContestState.mCurrentFlightGroupIndex++;
			currentContestState.mIsFirstWindow = true;
			currentContestState.mCurrentFlightWindowIndex = 0; // reset window
			setUUID(null);
			
			// The next group starts now with no pause at window 0, using the contest's time
			// between tasks and intro time as its rest and intro periods.
			mFlightGroups[currentContestState.mCurrentFlightGroupIndex] = new FlightGroup(
									currenttime, 
									currenttime,
									0, 
									0, 
									0,
									contest.TheContestSettings.getTimeBetweenTasks(),
									contest.TheContestSettings.getIntroTime(),
									currentTask,
									currentflight,
									currentContestState);
			
			TaskListInterface.bTaskListUpdated = true;
		}

		return sRetUpdate;
	}

}
