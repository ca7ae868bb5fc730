/*
 * Keeps the ordered list of flights and groups consecutive flights into tasks, with one ResultItem
 * per task kept in a PushPullList that pushes to a server. startNewFlight, addFromAttributes and
 * addCancelledFlight append flights; setFlightList then walks Flights, joins a flight to the
 * previous task when its composed key matches and its original task start time is within 5000 of
 * that task's, and records the grouping as "@"/"@@" separated index strings that are split into
 * the tasks and flights arrays. The index strings, mCurrentTaskFlightIndexStartsAt and
 * theresultsindex persist between calls so an incremental pass can resume at the last task.
 * getFlightsXML joins the cached XML of earlier flights with freshly written XML of the last one.
 */
package com.nordedor.f3k;

import com.nordedor.common.PushPullList;
import com.nordedor.common.Utils;
import com.nordedor.f3k.results.ResultItem;
import com.nordedor.f3k.results.ResultList;
import com.nordedor.network.GPSManager;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class FlightList {
	
	private final static String TAG = "FlightList";
	/**
	 * L is false and never assigned in the shown code, so every logging statement it guards is
	 * skipped.
	 */
	private static boolean L = false;
	public ArrayList<Flight> Flights = null;	
	public String[] tasks = null; 
	public String[][] flights = null;
	private PushPullList mTaskResults;
	/**
	 * Index in Flights where the last task found on a full pass begins; an incremental pass
	 * restarts its loop here.
	 */
	private int mCurrentTaskFlightIndexStartsAt;
	/**
	 * Index of the ResultItem for the task being built; it starts at -1 so the first new task
	 * increments it to 0.
	 */
	private int theresultsindex = -1;
	/**
	 * First flight index of each task, joined by "@@".
	 */
	private StringBuilder sTaskIndexes = new StringBuilder();
	/**
	 * Every flight index: "@" between flights of one task, "@@" between tasks.
	 */
	private StringBuilder sFlightIndexes = new StringBuilder();
	private String[] taskFlights = null;
	private Flight f = null;
	private String currentflightkey = "";
	private long currenttaskstarttime = 0;
	private String lastflightkey = null;
	private long previouslandingtime = 0;
	private boolean hasInitialized = false;
	private int mSelectedFlight;
	/**
	 * Index of the last ResultItem touched by setFlightList, or -1 before any pass.
	 */
	private int currentResultItemIndex = -1;
	private int derivedwindowremaining = 0;
	private Flight newflight = null;
	private Flight lastflight = null;
	private StringBuilder sFlightsXML = new StringBuilder();
	/**
	 * Cached XML of every flight except the last, refreshed only by setFlightsXML.
	 */
	private StringBuilder sTheFlightsXML = new StringBuilder();
	private long time;
	private int position;
	private int lastPosition;
	
	public FlightList() {		
		mTaskResults = new PushPullList("TaskResults", "R", 
        PushPullList.Direction.PUSH_TO_SERVER);
		mCurrentTaskFlightIndexStartsAt = 0;
		position = 0;
		lastPosition = 0;
	}
	
	
	public Flight getItem(int index) {
		
		// A missing list or an index at or past the end yields null instead of an exception.
		if ((Flights == null) || (index >= Flights.size())) {
			return null;
		}
		
		return Flights.get(index);
		
	}

	public int getSize() {
		if (Flights == null) {
			return 0;
		}
		else {
			return Flights.size();
		}		
	}

	public ResultItem getResultItem(int index) 
	{
		if ((mTaskResults == null) || (index >= mTaskResults.getSize())) 
		{
			return null;
		}
		return (ResultItem)mTaskResults.getItem(index);		
	}
	
	public int getResultSize() {
		if (mTaskResults == null) {
			return 0;
		}
		return mTaskResults.getSize();
	}

	public ResultItem getCurrentResultItem() {
		// This is null until setFlightList has processed at least one flight.
		if ((currentResultItemIndex < 0) || (mTaskResults.getSize() <= currentResultItemIndex)) {
			return null;
		}
		return (ResultItem)mTaskResults.getItem(currentResultItemIndex);
	}

	/**
	 * On a full pass, setFlightList clears the index strings and results and processes every
	 * flight. Otherwise it rebuilds only the last task's ResultItem, starting at
	 * mCurrentTaskFlightIndexStartsAt. Because currentflightkey is empty on such a pass, neither
	 * grouping branch runs: every flight from that index is added to the ResultItem at
	 * theresultsindex, and the index strings stay as they were.
	 */
	public synchronized void setFlightList(boolean recalculateAll, 
			final ResultList TheResultList, String caller) {
		
		long time = System.currentTimeMillis();
		
		if (L) Utils.Loge(TAG, "----------> setFlightList(recalculateAll = " + recalculateAll + ")" +
				" called from " + caller + " mTaskResults=" + mTaskResults);
		
		// With no flights, tasks becomes the single entry "-1", flights becomes null and the
		// results are emptied.
		if (Flights == null || Flights.size() <= 0) {
			if (L) Utils.Logd(TAG, "tasks = new String[] { -1 }");

			tasks = new String[] { "-1" };
			flights = null;
			mTaskResults.setObjects(null);
			hasInitialized = false; // the next flight starts a full pass
			
			if (L) Utils.Logw(TAG, "setFlightList took " + (System.currentTimeMillis() - time));
			return;
		}
	
		// This per-pass grouping state is reset so that the first flight processed never matches a
		// leftover key.
		taskFlights = null;		
		f = null;
		currentflightkey = "";
		currenttaskstarttime = 0;
		lastflightkey = null;
		previouslandingtime = 0;

		// The first call after construction, or after the list was emptied, is forced into a full
		// pass.
		if (!hasInitialized) {
			recalculateAll= true;
			hasInitialized = true;
		}
		
		if (recalculateAll) {
			setFlightsXML();
			
			sTaskIndexes.setLength(0);
	        sFlightIndexes.setLength(0);
	        mCurrentTaskFlightIndexStartsAt = 0;
	        theresultsindex = -1;
	        
	        if (L) Utils.Logd(TAG, "new ArrayList<Object>()");
	        mTaskResults.setObjects(new ArrayList<Object>());
		}
		else {			
			// This drops the last task's ResultItem so that the loop creates a fresh one and that
			// task's flights are not counted twice.
			mTaskResults.setItem(theresultsindex, null);
		}
		
		if (L) Utils.Logi(TAG, "Starting processing from flight index " + mCurrentTaskFlightIndexStartsAt);
		
		for (int flightindex = mCurrentTaskFlightIndexStartsAt; flightindex < Flights.size(); flightindex++) {
			f = Flights.get(flightindex);
					
			// Two flights share a task only when task UUID, pilot, start date, task name, group
			// index and description all match and their original task start times are within 5000.
			lastflightkey =  f.getTaskUUID() + f.getPilotName() + Utils.getDateFromLong(f.getStartTime()) + f.mTaskName + f.getGroupIndex() + f.mTaskDescription;
			
			if ((lastflightkey.equals(currentflightkey)) && (Utils.IsAprox(f.getOriginalTaskStartTime(),
					currenttaskstarttime, 5000))) {//grab another flight
				
				// join flights of the same task, separated with @
				if (sFlightIndexes.length() == 0) {
					sFlightIndexes.append(flightindex);
				}
				else {
					sFlightIndexes.append("@").append(flightindex);
				}

				// Turnaround is the gap from the previous landing (start plus absolute duration)
				// to this start; for example, a previous start of 10000 with duration 60000 lands
				// at 70000, so a start of 85000 gives 15000.
				f.setTurnaroundTime(f.getStartTime() - previouslandingtime);
				previouslandingtime = f.getDurationAbs() + f.getStartTime();
			}
			else if (recalculateAll) {
				previouslandingtime = f.getDurationAbs() + f.getStartTime();
				currentflightkey = lastflightkey;
				currenttaskstarttime = f.getOriginalTaskStartTime();
				// start a new task, separated with @@
				
				if (sTaskIndexes.length() == 0) {
					sTaskIndexes.append(flightindex);
				}
				else {
					sTaskIndexes.append("@@").append(flightindex);							
				}
				
				if (sFlightIndexes.length() == 0) {
					sFlightIndexes.append(flightindex);
				}
				else {
					sFlightIndexes.append("@@").append(flightindex);
				}
				
				// Remembered so a later incremental pass restarts at this task's first flight.
				mCurrentTaskFlightIndexStartsAt = flightindex;
				theresultsindex++;
			}
			
			if (L) Utils.Logd(TAG, "touch mTaskResults[" + theresultsindex + "]");
			
			// The ResultItem is created lazily from the scoring settings of the flight that first
			// reaches this slot.
			if (mTaskResults.getItem(theresultsindex) == null) {
				mTaskResults.setItem(theresultsindex, 
					new ResultItem(f.mWindowMultiplier,
							f.mMaxFlights,
							f.mScoreMode,
							f.mScoreFlights, f.mDynamicTarget, f.mTaskTargetString));
				if (L) Utils.Logd(TAG, 
					"-------------> New TaskResult  mTaskResults.getItem(" + theresultsindex + ")" +
					" f.mTaskName=" + f.mTaskName + " " + 
					mTaskResults.getItem(theresultsindex)
					);
			}
			
			currentResultItemIndex = theresultsindex;
			
			if (mTaskResults.getItem(theresultsindex) != null) {
				((ResultItem)mTaskResults.
						getItem(theresultsindex)).
						AddFlight(f, f.getWindowIndex());					
				// The same ResultItem is handed to TheResultList once for every flight added to
				// it.
				TheResultList.addResultListItem(
						(ResultItem)mTaskResults.getItem(theresultsindex));
			}
			else if (L) Utils.Loge(TAG, "--------------> !!!! mTaskResults.getItem(theresultsindex) == null");
		}
		
		//split the index lists into tasks and their flights
		
		tasks = sTaskIndexes.toString().split("@@"); 
		
		// For flights 0 and 1 in one task and 2 in the next, sTaskIndexes is "0@@2" and
		// sFlightIndexes is "0@1@@2", so tasks becomes ["0","2"] and flights becomes [["0","1"],["2"]].
		taskFlights = sFlightIndexes.toString().split("@@");
		
		if (L) Utils.Logd(TAG, "flights = new String[" + taskFlights.length + "][]");
		// flights[x] holds the flight indexes of task x, parallel to tasks[x].
		flights = new String[taskFlights.length][];
		for (int x = 0; x < taskFlights.length; x++) {
			flights[x] = taskFlights[x].split("@");
		}
		
		if (L) Utils.Logw(TAG, "setFlightList took " + (System.currentTimeMillis() - time));
	}
	
	public int getSelectedFlight() {
		return mSelectedFlight;
	}

	public void setSelectedFlight(int mSelectedFlight) {
		this.mSelectedFlight = mSelectedFlight;
	}

	public Flight startNewFlight(long starttime, String pilot, String timer,  final Task currentTask, Contest contest) {
			
		if (Flights == null) {
			Flights = new ArrayList<Flight>();
		}
			
		newflight = new Flight(pilot, timer);
			
		newflight.Start(GPSManager.getGPSLastPositionData(),starttime,
				contest.TheContestState.mstate,
				contest.TheTaskList.getCurrentPlayListIndex(),
				contest.TheContestState.mCurrentFlightGroupIndex,
				contest.TheContestState.mCurrentFlightWindowIndex,
				currentTask,
				contest.TheContestState.mCurrentStartTime,
				contest.TheContestState.getOriginalStartTime(),
				contest.TheContestSettings.getFlightGroups());
		
		if (currentTask != null) {
			// Window seconds minus the contest's mDerivedSeconds; for example, 600 minus 590 gives
			// 10.
			derivedwindowremaining = currentTask.getWindowTime()-contest.TheContestState.mDerivedSeconds;
		
			// With launch-within-buzzer, 10 remaining against a 5000 tone duration (5 after
			// dividing by 1000) marks the flight as missing the launch window.
			if ((currentTask.isLaunchWithinBuzzer()) &&
					(derivedwindowremaining >= currentTask.getWindowToneDuration()/1000) ) {
				newflight.setMissedLaunchWindow(true);
			}
		}
		
		if (contest.TheContestState.isPaused()) {
			newflight.setWasPausedOrStopped(true);
		}
				
		// The new flight goes last, which is where getCurrentFlight and setCurrentFlight look; no
		// regrouping happens here.
		Flights.add(newflight);
		
		return newflight;
	}



	public void deleteFlights(ResultList resultlist) {		
		Flights = null;
		// With Flights null, the full pass takes its empty path, leaving tasks as "-1".
		setFlightList(true, resultlist, "DeleteFlights");
		
	}
	
	public synchronized void DeleteFlight(int index, boolean updatepersistant, ResultList resultlist) {
				
		if (Flights != null) {
			Flights.remove(index);
		}
		
		// An emptied list goes back to null so getFlightsXML returns "" and setFlightList takes
		// its empty path.
		if (Flights != null && Flights.size() == 0) {
			Flights = null;
		}
		
		setFlightList(true, resultlist, "DeleteFlight");

	}



	public Flight getLastFlight() {
		return (Flights != null && Flights.size() > 0 ? 
				Flights.get(Flights.size() - 1) : null);
	}
	
	public Flight getCurrentFlight() {
		lastflight = getLastFlight(); 
		// The last flight counts as current only while it is in progress.
		return (lastflight != null && lastflight.InProgress() ? lastflight : null);
	}
	
	/**
	 * The output is the count header, then the cached XML of earlier flights, then the last flight
	 * written now, so a running flight is always serialized with its latest state.
	 */
	public synchronized String getFlightsXML() {
		
		if (Flights == null) {
			return "";
		}
		
		sFlightsXML.setLength(0);
		
		sFlightsXML.append( 
				"<Flights count=\"" + Flights.size() + "\">\n");
			
		if (Flights.size() > 1) {
			sFlightsXML.append(sTheFlightsXML);		
		}
			
		if (Flights.size() > 0) {
			sFlightsXML.append(Flights.get(Flights.size() - 1).writeXML());
		}
			
		sFlightsXML.append("</Flights>\n");
		
		return sFlightsXML.toString();
	}
	
	/**
	 * This caches the XML of all flights but the last; with zero or one flight the cache stays
	 * empty.
	 */
	public void setFlightsXML() {
		
		time = System.currentTimeMillis();
		
		sTheFlightsXML.setLength(0);
		
		if (Flights == null || Flights.size() <= 1) {
			return;
		}
		
		position = 0;
		lastPosition = Flights.size() - 1;
		
		for (Flight f : Flights) {
			if (position < lastPosition) {
				sTheFlightsXML.append(f.writeXML());
			}			
			position++;
		}
		
		if (L) Utils.Logi(TAG, "FlightList.setFlightsXMLNew took " + (System.currentTimeMillis() - time));

	}

	public synchronized void startSAX(int count) {
		if (L) Utils.Logi(TAG, "startSAX - Adding / Updating " + count + " flights");
	}
	
	public void addFromAttributes(boolean isfromreplication,
		 					Attributes att, int index) {
		
		if (Flights == null) {
			Flights = new ArrayList<Flight>();
		}
		
		// An index past the end appends at the end, not at that index; grouping is not recomputed
		// here.
		if (index < Flights.size()) {
			Flights.set(index, new Flight(att, isfromreplication));
		}
		else {
			Flights.add(new Flight(att, isfromreplication));
		}
		
	}
       
	public synchronized void completeSAX() {
		if (L) Utils.Logi(TAG, "completeSAX - Finishing adding / updating flights.");
	}

	public synchronized void startResultSAX(int count,
			boolean fromreplication, boolean isserver,
			ArrayList<Long> clientcrclist) {
		if (L) Utils.Logi(TAG, "startResultSAX - Adding / Updating " + count + " items");
		
		// Result SAX loading delegates in order: startSAX here, setItemSAX per item, then
		// completeSAX.
		mTaskResults.startSAX(count, fromreplication, isserver, clientcrclist);

	}

	public synchronized void setResultSAX(boolean fromreplication, Attributes attr, int index, ArrayList<Long> clientcrclist) {
		mTaskResults.setItemSAX(attr, 
				index, 
				new ResultItem(attr, fromreplication), clientcrclist);
	}	
       
	public synchronized void completeResultSAX(ArrayList<Long> clientcrclist) {
		if (L) Utils.Logi(TAG, "completeResultSAX - Finishing adding / updating items.");
		mTaskResults.completeSAX(clientcrclist);
	}

	public Object getResultsSAXXML(boolean compatability, boolean forreplication,
			boolean isserver, ArrayList<Long> clientcrclist) {
		return mTaskResults.getSAXXML(compatability, forreplication, isserver, clientcrclist);
	}
	
	public void setCurrentFlight(Flight flight) {
		if (Flights != null) {
			// This replaces the last entry, where startNewFlight placed the running flight.
			Flights.set(Flights.size() - 1, flight);
		}		
	}

	public void addCancelledFlight(Flight flight) {
		
		if (Flights == null) {
			Flights = new ArrayList<Flight>();
		}
		
		// The flight is appended without regrouping or refreshing the cached XML.
		Flights.add(flight);		
	}



}
