package com.nordedor.f3k.results;

import com.nordedor.common.StringArrayComparator;
import com.nordedor.common.Utils;
import com.nordedor.f3k.Flight;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds the flights of one scoring window and decides, through setDisregard, which of them count.
 */
public class ResultWindow {

	/*
	Variablen / Properties
	 */

    public ArrayList<Flight> mFlights = new ArrayList<Flight>(); //flight table for group
    private int mMaxFlights = 0;
    private int mScoreMode = -1; //score mode (0 = top n, 1 = last n)
    private int mScoreFlights = 0;
    


    public int mQualifyingFlightCount;
    
    private StringBuilder mFlightlistArrayString = new StringBuilder();
    private int index = 0;
    private Flight currentFlight = null;
    private String[] mTaskFlights  = null;
    private String[][] mValidTaskFlights  = null;
    private int mIndex = 0;
    private int[] targetValues = null;
    private boolean mDynamicTarget;
    private String[] mTargets;
    
    /*
    Constructor
    Parameter:
    MaxFlights          set the maximum amount of flights which count. 0 = no maximum.
    ScoreMode           set the score mode.
     */
    public ResultWindow(int MaxFlights, int ScoreMode, int ScoreFlights, boolean dynamictarget, String targets){
        // MaxFlights 0 means no window limit. ScoreFlights 0 makes RateFlights change nothing.
        mMaxFlights = MaxFlights;
        mScoreMode = ScoreMode;
        mScoreFlights = ScoreFlights;

        mDynamicTarget = dynamictarget;
        mTargets = getTargetArray(targets);
    }
    
    /*
    Transfer a string with various targets to an string array
    Parameter:
    TargetString    the targets separated by ,
    Return:
    target string array
     */
    public String[] getTargetArray(String TargetString) {
        String[] returnarray = null;

        if (TargetString != "") {
            // Spaces are stripped only from comma lists, so "60, 90" becomes {"60","90"}. A single
            // target is kept exactly as given.
            if (TargetString.indexOf(",") >= 0) {
                TargetString = TargetString.replace(" ", "");
                returnarray = TargetString.split(",");
            } else {
                returnarray = new String[]{TargetString};
            }
        } else {
            returnarray = new String[]{TargetString};
        }//if TargetString

        return returnarray;

    }

    /*
    Add a new flight
    Parameter:
    flight      Flight entity
     */
    public synchronized void AddFlight(Flight flight) {
        // After each add, every flight at position mMaxFlights or later is disregarded. With a
        // maximum of 5, the sixth flight and later ones never count. Flights before that position
        // are not reset here.
        mFlights.add(flight);

        //mark flights not within window not valid
        for (int ii = 0; ii < mFlights.size(); ii++) {
            if ((mMaxFlights > 0) && (ii > (mMaxFlights - 1))) {
                mFlights.get(ii).setDisregard(true);
            }
        }
    }

    /*
    rate the flights from this round according to rules
     */
    public void RateFlights() {
        if (mFlights != null) {
            // Only mode 1 or mode 0 with a positive ScoreFlights rates anything. Any other
            // combination leaves the disregard flags as they are.
            if ((mScoreMode == 1) && (mScoreFlights > 0))
                ProcessLastN();
            else if ((mScoreMode == 0) && (mScoreFlights > 0))
                ProcessTopN();
        }
    }

    /*
    Process Top N flight rule. Check all flights depending on maximum TopN Flights for the best durations and score them.
     */
    private void ProcessTopN() {
        if (mFlights != null) {

            //count all flights
            mFlightlistArrayString.setLength(0);
            index = mFlights.size();

            if (mMaxFlights < index)
                index = mMaxFlights;

            //add all valid flights into a list including their time and index in order to sort later from longest to shortest
            currentFlight = null;
            // This builds "duration,position;duration,position" from the valid flights inside the
            // window. Invalid flights are skipped, and their flags are not touched.
            for (int x = 0; x < mFlights.size(); x++) {
                currentFlight = mFlights.get(x);
                if (currentFlight.IsValid()) {
                    //only watch the defined count of flights
                    if ((mMaxFlights > 0) && (x >= mMaxFlights)) {
                        currentFlight.setDisregard(true);
                    } else {
                        if (mFlightlistArrayString.length() == 0)
                            mFlightlistArrayString.append(currentFlight.getManualQDuration()).append(",").append(x);
                        else
                            mFlightlistArrayString.append(";").append(currentFlight.getManualQDuration()).append(",").append(x);
                    }
                }
            }

            //build an array from list within Array List
            if (mFlightlistArrayString.length() > 1) {
                mTaskFlights = mFlightlistArrayString.toString().split(";");
                int[] dims = new int[]{mTaskFlights.length, 2};
                mValidTaskFlights = (String[][]) Array.newInstance(String.class, dims);

                for (int xy = 0; xy < mTaskFlights.length; xy++) {
                    // Each row keeps the flight's position beside its duration, so the sorted rows
                    // still map back to mFlights.
                    mValidTaskFlights[xy] = mTaskFlights[xy].split(",");
                }

                //sort the array by time descending
                Arrays.sort(mValidTaskFlights, new StringArrayComparator(0, false));

                //Assign score flights
                for (int xx = 0; xx < (mValidTaskFlights.length); xx++) {
                    mIndex = Integer.parseInt(mValidTaskFlights[xx][1]);

                    //first validate score Mode
                    if (xx > (mScoreFlights - 1)) {
                        mFlights.get(mIndex).setDisregard(true);
                    } else {
                        mFlights.get(mIndex).setDisregard(false);

                        //if a dynamic target is defined, get the target for the respective running flight
                        if (mDynamicTarget) {
                            targetValues = null;

                            try {
                                // The targets are parsed again for each scored flight. A parse
                                // failure leaves targetValues null, so no cap is applied.
                                targetValues = Utils.convertStringArraytoIntArray(mTargets);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (targetValues != null) {
                                //turn sequence
                                Arrays.sort(targetValues);
                                for (int ii = 0; ii < targetValues.length / 2; ii++) {
                                    int t = targetValues[ii];
                                    targetValues[ii] = targetValues[targetValues.length - (ii + 1)];
                                    targetValues[targetValues.length - (ii + 1)] = t;
                                }

                                // Rank xx is capped at the xx-th largest target. An auto duration
                                // of 130000 ms against a target of 120 gives a QDuration of
                                // 120000. Ranks past the last target are not capped.
                                if (xx < targetValues.length && mFlights.get(mIndex).getAutoQDuration() > (targetValues[xx]*1000)) { //flight time is higher than target; reduce flight to target
                                    mFlights.get(mIndex).setQDuration(targetValues[xx]*1000); //targets are in seconds, durations in milliseconds
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /*
    Process Last N flight rule. Check all flights depending on height of list for the latest count of flights for duration and score them.
     */
    private void ProcessLastN() {
        if (mFlights != null) {
            // Validity is not checked here. With 7 flights and 3 score flights, positions 4 to 6
            // count and 0 to 3 are disregarded; with a maximum of 5 flights, positions 2 to 4
            // count, and those past the maximum, which AddFlight disregards, stay disregarded.
            int counted = (mMaxFlights > 0 && mMaxFlights < mFlights.size()) ? mMaxFlights : mFlights.size();
            for (int x = (mFlights.size() - 1); x >= 0; x--) {
                if (x < (counted-mScoreFlights) || x >= counted) { //discard all other flights
                    mFlights.get(x).setDisregard(true);
                } else {
                    mFlights.get(x).setDisregard(false);
                }
            }

        }
    }

    /*
    Get the flight times of valid flights seperated with ,
    Return:
    String with flights
     */
    public String getValidFlightsString() {
        // Newest first, and each duration is truncated to whole seconds, for example "60, 45".
        String vf = "";

        if (mFlights == null)
            vf = "";
        else {
            vf = "";
            if (mFlights != null) {
                for (int x = (mFlights.size() - 1); x >= 0; x--) {
                    if ((mFlights.get(x) != null) && (mFlights.get(x).IsValid()) && (!mFlights.get(x).getDisregard())) {
                        if (vf.length() == 0)
                            vf = vf + (int) (mFlights.get(x).getManualQDuration() / 1000);
                        else
                            vf = vf + ", " + (int) (mFlights.get(x).getManualQDuration() / 1000);
                    }
                }
            }
        }

        return vf;
    }
    
    /*
    get the highest max target in the flightwindow
    Return:
    highest target time
     */
    public int getMaxTargetTime() {
        // Disregarded and invalid flights are included. Returns 0 when there are no flights.
        int mtt = 0;

        if (mFlights == null)
            mtt = 0;
        else {
            if (mFlights != null) {
                for (int x = (mFlights.size() - 1); x >= 0; x--) {
                    if (mFlights.get(x).getTotalTargetTime() > mtt) {
                        mtt =  mFlights.get(x).getTotalTargetTime();
                    }
                }
            }
        }

        return mtt;
    }

    /*
    Sum of the durations which count into the total score, in seconds.
    Return:
    Total scored duration of all valid, not disregarded flights.
     */
    public int ScoredDuration() {
        // Each duration is truncated before summing, so two flights of 1900 ms give 2, not 3.
        int total = 0;

        if (mFlights == null)
            total = 0;
        else {
            if (mFlights != null) {
                for (int x = (mFlights.size() - 1); x >= 0; x--) {
                    if ((mFlights.get(x) != null) && (mFlights.get(x).IsValid()) && (!mFlights.get(x).getDisregard()))
                        total += (int) (mFlights.get(x).getManualQDuration() / 1000);
                }
            }
        }

        return total;

    }

    /*
    Sum of the rounded durations of all flights, in seconds.
    Return:
    Total duration of all flights.
     */
    public int TotalDuration() {
        // Invalid and disregarded flights are included here.
        int total = 0;

        if (mFlights == null)
            total = 0;
        else {
            if (mFlights != null) {
                for (int x = (mFlights.size() - 1); x >= 0; x--) {
                    total += (int) (mFlights.get(x).getDurationRounded() / 1000);
                }
            }
        }

        return total;

    }

}
