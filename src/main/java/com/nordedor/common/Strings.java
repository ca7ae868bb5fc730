/*
 * Static helpers that turn contest, task and flight state into display text and colors, using the
 * window-state codes listed in the class comment. Most string builders call Android resources
 * through a Context, so labels follow the device language. getStatusTextString assembles a
 * round/heat header, the task block from getTaskString (which calls getDurationLong and
 * getScoreModeString) and a pilot list such as PilotMatrixString produces. Several methods share
 * static StringBuilders or working fields that are cleared at the start of each call, and the
 * returned String is taken with toString before returning.
 */
package com.nordedor.common;

import android.content.Context;
import android.graphics.Color;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.Flight;
import com.nordedor.f3k.Task;
import com.nordedor.library.R;
import com.nordedor.network.GPSManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Locale;

// Window states: -1 init, 0 prep, 1 test, 2 window, 3 landing, 4 closed, 5 free
public class Strings {

    /**
     * Shared buffer for getDurationLong, emptied at the start of every call; the method is
     * synchronized because the buffer, the formatter and the seconds field are all static.
     */
    private static StringBuilder sDurationLong = new StringBuilder();

    private static DecimalFormat decimalFormat = null;

    /**
     * Working value for getDurationLong: it holds hundredths, then seconds, and finally only the
     * part below one minute.
     */
    private static double seconds = 0;

    
    /**
     * Formats a millisecond duration as minutes and seconds, where prec picks the resolution:
     * below 100 gives hundredths, 100 to 999 gives tenths, and 1000 or more gives whole seconds,
     * with each coarser mode truncated rather than rounded. Example with prec 1000: 83450 ms gives
     * 8345 hundredths, then 83.45, floored to 83, so 1 minute and "23" with no seconds label.
     * Example with prec 100: 1234 ms gives 123, then 12.3, then 12, then 1.2, which prints as
     * "01.2 seconds".
     */
    public static synchronized String getDurationLong(long msec, int prec, boolean singular, Context c) {

        sDurationLong.setLength(0);
        decimalFormat = new DecimalFormat();
        seconds = 0;

        // Two minimum integer digits make single-digit seconds print with a leading zero, for
        // example "05".
        decimalFormat.setMinimumIntegerDigits(2);

        // The long division by 10 happens before rounding, so anything below one hundredth of a
        // second is dropped.
        seconds = Math.round(msec / 10);

        if (prec < 100) {
            seconds = seconds / 100;
            decimalFormat.setMinimumFractionDigits(2);
            decimalFormat.setMaximumFractionDigits(2);
        } else if (prec < 1000) {
            seconds = seconds / 10;
            seconds = Math.floor(seconds);
            seconds = seconds / 10;
            decimalFormat.setMinimumFractionDigits(1);
            decimalFormat.setMaximumFractionDigits(1);
        } else {
            seconds = seconds / 100;
            seconds = Math.floor(seconds);
        }

        // Negative durations get a "- " prefix and are made positive, so the minute and second
        // split below works on the magnitude.
        if (seconds < 0) {
            seconds = 0 - seconds;
            sDurationLong.append("- ");
        }

        // The cast keeps only whole minutes, and the modulo keeps the fraction: 83.45 gives 1
        // minute and 23.45 seconds.
        int minute = (int) (seconds / 60);
        seconds = seconds % 60;

        // The minute label depends only on the singular flag, not on the count, and a trailing
        // space is always added after it.
        if (minute > 0) {
            if (singular) {
                sDurationLong.append(String.valueOf(minute)).append(" ").append(getsMinute(c)).append(" ");
            } else {
                sDurationLong.append(String.valueOf(minute)).append(" ").append(getsMinutes(c)).append(" ");
            }
        }

        // The seconds unit label is added only when there are no whole minutes, so "1 minute 23"
        // shows no seconds word.
        if (seconds > 0) {
            sDurationLong.append(String.valueOf(decimalFormat.format(seconds)));
            // A value of exactly 1 takes the singular second label; for exactly 1, seconds*10%10
            // is 0, so this path always uses the singular label. Any other nonzero value takes the
            // plural.
            if (seconds == 1) {
                if (prec < 1000 && seconds * 10 % 10 != 0)// msec accuracy
                {
                    if (minute < 1) sDurationLong.append(" ").append(getsSeconds(c));
                } else {
                    if (minute < 1) sDurationLong.append(" ").append(getsSecond(c));
                }
            } else {
                if (minute < 1) sDurationLong.append(" ").append(getsSeconds(c));
            }
        } else {
            // With zero seconds, text is added only when the minutes are also zero, giving "00
            // seconds"; 120000 ms with prec 1000 gives just the minutes part with its trailing
            // space.
            if (minute == 0) {
                sDurationLong.append(String.valueOf(decimalFormat.format(seconds)));
                sDurationLong.append(" ").append(getsSeconds(c));
            }
        }
        return sDurationLong.toString();

    }

	/**
	 * Replaced by a new array on every getWindowStateTextColorArray call, and that same array is
	 * returned to the caller.
	 */
	private static int[] sStateRgb = null;

	/**
	 * A task whose window multiplier is 0 is always shown as prep, whatever the contest state.
	 * States -1, 0, 4, 5 and unknown ones return white.
	 */
	public static int getWindowStateColor(Contest contest) {
        int c = Color.WHITE;

        int istate = contest.TheContestState.mstate;

        if (contest.TheTaskList.getCurrentTask()!=null && contest.TheTaskList.getCurrentTask().getWindowMultiplier()==0) istate = 0;

        switch (istate) {
            case -1:
                c = Color.WHITE;
                break;
            case 0:
                c = Color.WHITE;
                break;
            case 1:
            	// Test state uses an orange background.
            	c=Color.rgb(255, 165,0);//orange
                break;
            case 2:
                c = Color.GREEN;
                break;
            case 3:
                c = Color.RED;
                break;
        }

        return c;
    }

    /**
     * Text color to pair with getWindowStateColor: black on the white and green backgrounds, white
     * on the orange and red ones. The same multiplier-0 override applies, and states 4, 5 and
     * unknown codes give black.
     */
    public static int getWindowStateTextColor(Contest contest) {
        int c = Color.BLACK;

        int istate = contest.TheContestState.mstate;

        if (contest.TheTaskList.getCurrentTask()!=null && contest.TheTaskList.getCurrentTask().getWindowMultiplier()==0) istate = 0;

        switch (istate) {
            case -1:
                c = Color.BLACK;
                break;
            case 0:
                c = Color.BLACK;
                break;
            case 1:
                c = Color.WHITE;
                break;
            case 2:
                c = Color.BLACK;
                break;
            case 3:
                c = Color.WHITE;
                break;
        }

        return c;
    }


    /**
     * Returns the state color as three 0–255 RGB parts. Prep is light grey (200,200,200), test
     * orange, window green and landing red; init and any other code give black. A task with window
     * multiplier 0 again counts as prep.
     */
    public static int[] getWindowStateTextColorArray(Contest contest) {

        int istate = contest.TheContestState.mstate;

        if (contest.TheTaskList.getCurrentTask() != null && contest.TheTaskList.getCurrentTask().getWindowMultiplier() == 0)
            istate = 0;

        sStateRgb = new int[3];

        if (istate == -1) {
            sStateRgb[0] = 0;
            sStateRgb[1] = 0;
            sStateRgb[2] = 0;
        } else if (istate == 0) {
            sStateRgb[0] = 200;
            sStateRgb[1] = 200;
            sStateRgb[2] = 200;
        } else if (istate == 1) {
            sStateRgb[0] = 255;
            sStateRgb[1] = 127;
            sStateRgb[2] = 0;
        } else if (istate == 2) {
            sStateRgb[0] = 0;
            sStateRgb[1] = 255;
            sStateRgb[2] = 0;
        } else if (istate == 3) {
            sStateRgb[0] = 255;
            sStateRgb[1] = 0;
            sStateRgb[2] = 0;
        } else {
            sStateRgb[0] = 0;
            sStateRgb[1] = 0;
            sStateRgb[2] = 0;
        }

        return sStateRgb;
    }

    /**
     * Flight indicator color; a null flight gives transparent. The order of the checks matters: a
     * valid but disregarded flight is red before the valid-means-green rule is reached. A valid
     * in-progress flight that must make its target and still has target time remaining is also
     * red. An invalid flight is red when it started in window state 2 or later, and white when it
     * started in init, prep or test.
     */
    public static int getColor(Flight flight) {
        int c = Color.RED;

        if (flight == null) return Color.TRANSPARENT;

        if (flight.IsValid() && flight.getDisregard() == true) c = Color.RED;
        else if (flight.InProgress() && flight.IsValid() && flight.mMustMakeTarget && flight.getTargetRemaining() > 0)
            c = Color.RED;
        else if (flight.IsValid()) c = Color.GREEN;
        else if (!flight.IsValid() && flight.StartWindowState == 2) c = Color.RED;
        else if (!flight.IsValid() && flight.StartWindowState < 2) c = Color.WHITE;
        else if (!flight.IsValid() && flight.StartWindowState > 2) c = Color.RED;

        return c;
    }

    public static String getTimerPilotString( boolean bShort, Contest contest) {
        String s = "";

        // Self timing is when the timer name equals the pilot name. The result is "" when no timer
        // is set.
        if (contest.TheContestSettings.getCurrentPilotName() != null && contest.TheContestSettings.getCurrentPilotName().equals(contest.TheContestSettings.getCurrentTimerName())) {//self timing
            // Every non-empty result ends with a newline; bShort switches both names to their
            // short forms.
            if (bShort) s = contest.TheContestSettings.getCurrentPilotShortName() + " self timing" + '\n';
            else s = contest.TheContestSettings.getCurrentPilotName() + " self timing" + '\n';
        } else if (contest.TheContestSettings.getCurrentTimerName() != null) {
            if (bShort)
                s = contest.TheContestSettings.getCurrentPilotShortName() + " with " + contest.TheContestSettings.getCurrentTimerShortName() + '\n';
            else
                s = contest.TheContestSettings.getCurrentPilotName() + " with " + contest.TheContestSettings.getCurrentTimerName() + '\n';
        }

        return s;
    }

    /**
     * Same text as the contest overload, but built from the names stored on the flight. A null
     * flight gives null, while a flight with no timer name (and no self timing) gives "".
     */
    public static String getTimerPilotString(Flight f, boolean bShort) {
        String s = "";

        if (f == null) return null;

        if (f.getPilotName() != null && f.getPilotName().equals(f.getTimerName())) {//self timing
            if (bShort) s = f.getPilotShortName() + " self timing" + '\n';
            else s = f.getPilotName() + " self timing" + '\n';
        } else if (f.getTimerName() != null) {
            if (bShort) s = f.getPilotShortName() + " with " + f.getTimerShortName() + '\n';
            else s = f.getPilotName() + " with " + f.getTimerName() + '\n';
        }

        return s;
    }

    /**
     * Buffer for getScoreModeString, cleared on each call.
     */
    private static StringBuilder sScoreModeString = new StringBuilder();

    /**
     * Score mode 0 lists the top N scored flights only when N is above 1; mode 1 always lists the
     * last N; other modes add no scoring phrase. getQuantityString picks the plural form by the
     * count and inserts the count into the text. A positive flight limit is appended after a
     * space, so with no scoring phrase the result starts with that space.
     */
    public static synchronized String getScoreModeString(Task t, Context c) {
        sScoreModeString.setLength(0);

        if (t.getScoreMode() == 0 && t.getScoreFlights() > 1) {
            sScoreModeString.append(c.getResources().getQuantityString(R.plurals.ScoreTopFlights, t.getScoreFlights(), t.getScoreFlights()));
        } else if (t.getScoreMode() == 1) {
            sScoreModeString.append(c.getResources().getQuantityString(R.plurals.ScoreLastFlights, t.getScoreFlights(), t.getScoreFlights()));
        }

        if (t.getMaxFlights() > 0) {
            sScoreModeString.append(" ").append(c.getResources().getQuantityString(R.plurals.MaximumFlights, t.getMaxFlights(), t.getMaxFlights()));
        }

        return sScoreModeString.toString();
    }


    /**
     * Buffer for getStatusTextString, cleared on each call.
     */
    private static StringBuilder sStatusTextString = new StringBuilder();

    /**
     * Builds a task block of the form name and description, the window length, an optional window
     * count, and the score mode. The window time is in seconds and is passed as milliseconds with
     * whole-second precision and the singular minute label. With a multiplier of 3 and windowIndex
     * 0, the count line reads "1 of 3 windows"; a negative windowIndex leaves out the "1 of" part.
     */
    public static String getTaskString(Task t, Context c, int windowIndex) {
        StringBuilder sString = new StringBuilder();

        sString.append(t.getName()).append(": ").append(t.getDescription()).append(".\n");
        sString.append(getDurationLong(t.getWindowTime() * 1000, 1000, true, c)).append(" ").append(c.getString(R.string.window)).append(".");

        if (t.getWindowMultiplier() > 1) {
            sString.append("\n");
            if (windowIndex >= 0) {
                sString.append(windowIndex + 1).append(" ").append(c.getString(R.string.of)).append(" ");
            }
            sString.append(t.getWindowMultiplier()).append(" ").append(c.getString(R.string.windows));
        }

        sString.append("\n");

        sString.append(getScoreModeString(t, c));

        return sString.toString();
    }

    public static synchronized String getStatusTextString(String descriptiveStatusString, String pilotMatrixString, Context c, Contest contest) {
        sStatusTextString.setLength(0);

        // A missing task list gives null. Any exception below gives "" instead, because
        // statusString keeps its start value.
        if (contest.TheTaskList == null) return null;

        String statusString = "";
        try {
 
            // The INTRO and PREP statuses are blanked, so in those phases only the header, task
            // and pilot lines show.
            if ("INTRO".equals(descriptiveStatusString)) {
                descriptiveStatusString = "";
            }

            if ("PREP".equals(descriptiveStatusString)) {
                descriptiveStatusString = "";
            }

            // The round number appears only when there is more than one task; the zero-based index
            // is shown one-based.
            if (contest.TheTaskList.getTasks().size() > 1) {
                sStatusTextString.append(c.getString(R.string.round)).append(" ").append(contest.TheTaskList.getCurrentTaskIndex() + 1).append(", ");
            }

            // The heat is shown as a letter, from group index 0 as A through 8 as I; other indexes
            // give an empty letter.
            if (contest.TheContestSettings.getFlightGroups() > 1) {
                sStatusTextString.append(c.getString(R.string.heat)).append(" ").append(Strings.getCharFromInt(contest.TheContestState.mCurrentFlightGroupIndex)).append(".");
            }

            sStatusTextString.append("\n");
            sStatusTextString.append(getTaskString(contest.TheTaskList.getCurrentTask(), c, contest.TheContestState.mCurrentFlightWindowIndex));
            sStatusTextString.append("\n");

            // A pilot matrix string that turns into non-empty text is set off with newlines; an
            // empty string adds nothing.
            if (String.valueOf(pilotMatrixString).length() > 0) sStatusTextString.append("\n").append(pilotMatrixString).append("\n");

            sStatusTextString.append("\n").append(descriptiveStatusString);

            statusString = sStatusTextString.toString();

        } catch (Exception e) {

        }


        return statusString;
    }

    /**
     * These fields and the two buffers below are working state for getFlightDescription and are
     * reset inside it.
     */
    private static DateFormat dateFormat = null;

    private static long turnaroundTime = 0;
    private static String dateString = null;

    private static StringBuilder sFlightDescription = new StringBuilder();

    private static StringBuilder sErr = new StringBuilder();

    /**
     * Describes a flight: its start time in the default locale's time format, then a turnaround
     * line when the turnaround time is positive, then any warnings gathered in sErr. The
     * target-remaining line appears only for a finished flight that started in window state 2. Of
     * the three validity messages at most one is added, in priority order: exceeded landing
     * window, launched out of window, invalid flight. The last two apply only when the flight has
     * a task index above -1.
     */
    public static synchronized String getFlightDescription(Flight flight, Context mContext) {
        dateFormat = DateFormat.getTimeInstance();

        turnaroundTime = 0;
        if (flight == null) return null;

        dateString = dateFormat.format(flight.getStartTime());

        sFlightDescription.setLength(0);
        sErr.setLength(0);

        sFlightDescription.append(dateString);

        turnaroundTime = flight.getTurnaroundTime();
        if (turnaroundTime > 0) sFlightDescription.append("\nTurnaround: ").append(TimeFunctions.getSecondsShort(turnaroundTime, 100)).append(" sec");

        if (!flight.InProgress() && flight.StartWindowState == 2) {
            sErr.append('\n').append(mContext.getString(R.string._target)).append(" ").append(TimeFunctions.getDurationShort(flight.getTargetRemaining(), 10));
        }

        if (flight.getWasPausedOrStopped() == true) {
            sErr.append('\n').append(mContext.getString(R.string.window_changed_while_flying));
        }

        if (flight.getMissedLaunchWindow()) {
            sErr.append('\n').append(mContext.getString(R.string.missed_the_launch_window_tone));
        }

        if (flight.getLandedOut()) {
            sErr.append('\n').append(mContext.getString(R.string.landed_out));
        }

        if (flight.ExceededWindow) {
            sErr.append('\n').append(mContext.getString(R.string.exceeded_landing_window));
        } else if (flight.StartWindowState!=2 && !flight.IsValid() && flight.getTaskIndex() >- 1) {
            sErr.append('\n').append(mContext.getString(R.string.launched_out_of_window));
        } else if ((flight.StopWindowState!=2 && flight.StopWindowState!=3) && !flight.IsValid() && flight.getTaskIndex()>-1) {
            // Reached only when the stop state is neither window (2) nor landing (3).
            sErr.append('\n').append(mContext.getString(R.string.invalid_flight));
        }

        // A positive penalty is shown with its amount and reason.
        if (flight.getPenalty() > 0) {
            sErr.append('\n').append(mContext.getString(R.string.penalty_))
                    .append(" ").append(flight.getPenalty()).append(" ").append(flight.getPenaltyReason());
        }


        sFlightDescription.append(sErr.toString());

        return sFlightDescription.toString();
    }


    /**
     * Maps window-state codes -1 to 5 to localized labels; any other code returns the literal text
     * "Unknown".
     */
    public static String WindowStateString(int ws, Context c) {
        String s = "Unknown";

        if (ws == -1) {
            s = c.getString(R.string.window_state_init);
        } else if (ws == 0) {
            s = c.getString(R.string.window_state_prep);
        } else if (ws == 1) {
            s = c.getString(R.string.window_state_test);
        } else if (ws == 2) {
            s = c.getString(R.string.window_state_window);
        } else if (ws == 3) {
            s = c.getString(R.string.window_state_landing);
        } else if (ws == 4) {
            s = c.getString(R.string.window_state_closed);
        } else if (ws == 5) {
            s = c.getString(R.string.window_state_free);
        }

        return s;

    }

    /**
     * Buffer for PilotMatrixString, cleared on each call.
     */
    private static StringBuilder sPilotMatrixString = new StringBuilder();

    private static String assignedgroup = null;

    /**
     * Each matrix row has the pilot name at namecolindex and, for each task, the group letter at
     * column taskindex + 1 + namecolindex. Rows too short to reach that column are skipped, and
     * the list is built only when there is more than one flight group. Matching names are joined
     * with spaces, and each ends with a period. Example: with namecolindex 0 and taskindex 2, the
     * group is read from column 3, so the row {"Ann","","","b"} matches group 1 ("B") and gives
     * "Ann.".
     */
    public static synchronized String PilotMatrixString(String[][] matrix, int taskindex, int currentflightgroup, int namecolindex, int startrowindex, boolean useshortnames, int flightgroups) {
        sPilotMatrixString.setLength(0);

        if (matrix != null) {
            assignedgroup = null;
            for (String[] strings : matrix) {
                if (strings.length > taskindex + 1 + namecolindex)
                {
                    try {
                        if (flightgroups > 1) {
                            // The cell is upper-cased and trimmed before comparing, so " b "
                            // matches group B.
                            assignedgroup = strings[taskindex + 1 + namecolindex].toUpperCase(Locale.getDefault()).trim();
                            if (getCharFromInt(currentflightgroup).equals(assignedgroup)) {
                                if (sPilotMatrixString.length() > 0) sPilotMatrixString.append(" ");
                                if (useshortnames) sPilotMatrixString.append(Utils.Shorten(strings[namecolindex].trim()));
                                else sPilotMatrixString.append(strings[namecolindex].trim());
                                sPilotMatrixString.append(".");
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        return sPilotMatrixString.toString();

    }

    /**
     * Convenience overload that reads the matrix, current task, current group, name column, start
     * row and group count from the contest.
     */
    public static synchronized String PilotMatrixString(boolean shorten, Contest theContest) {

        return PilotMatrixString(theContest.TheContestSettings.mPilotMatrixArray,
                theContest.TheTaskList.getCurrentTaskIndex(), theContest.TheContestState.mCurrentFlightGroupIndex, theContest.TheContestSettings.iNameCol, theContest.TheContestSettings.iStartAtRow,
                shorten, theContest.TheContestSettings.getFlightGroups());
    }

    /**
     * Inverse of getCharFromInt for A to I, ignoring case and surrounding spaces; any other text
     * gives 0, the same result as A.
     */
    public static int getIntFromChar(String txt) {
        int i = 0;

        String s = txt.toUpperCase(Locale.getDefault()).trim();

        if (s.equals("A")) i = 0;
        else if (s.equals("B")) i = 1;
        else if (s.equals("C")) i = 2;
        else if (s.equals("D")) i = 3;
        else if (s.equals("E")) i = 4;
        else if (s.equals("F")) i = 5;
        else if (s.equals("G")) i = 6;
        else if (s.equals("H")) i = 7;
        else if (s.equals("I")) i = 8;

        return i;
    }

    /**
     * Phonetic group name for indexes 0 to 8; other values give an empty string.
     */
    public static String getPhoeneticFromInt(int g) {
        String s = "";
        if (g == 0) s = "Alpha";
        else if (g == 1) s = "Bravo";
        else if (g == 2) s = "Charlie";
        else if (g == 3) s = "Delta";
        else if (g == 4) s = "Echo";
        else if (g == 5) s = "Foxtrot";
        else if (g == 6) s = "Golf";
        else if (g == 7) s = "Hotel";
        else if (g == 8) s = "India";
        return s;
    }

    /**
     * Group letter for indexes 0 to 8; other values give an empty string, which matches no
     * upper-cased group cell except an empty one.
     */
    public static String getCharFromInt(int g) {
        String s = "";
        if (g == 0) s = "A";
        else if (g == 1) s = "B";
        else if (g == 2) s = "C";
        else if (g == 3) s = "D";
        else if (g == 4) s = "E";
        else if (g == 5) s = "F";
        else if (g == 6) s = "G";
        else if (g == 7) s = "H";
        else if (g == 8) s = "I";

        return s;
    }

    /**
     * Public static field that both contest-settings string methods overwrite with the CD name.
     */
    public static String cdn = null;

    /**
     * Returns the same text as getContestSettingsString.
     */
    public static String xgetContestSettingsString(boolean hosting, boolean wifipilotconnected, String ip, Contest contest) {
        cdn = contest.TheContestSettings.getCDName();

        if (cdn != null && cdn.length() > 0) return "Contest Director: " + cdn;

        return "";
    }

    /**
     * A non-empty CD name gives "Contest Director: " followed by the name; a null or empty name
     * gives "".
     */
    public static String getContestSettingsString(Contest contest) {
        cdn = contest.TheContestSettings.getCDName();

        if (cdn != null && cdn.length() > 0) return "Contest Director: " + cdn;
        else return "";
    }

    private static StringBuilder sContestDebugString = new StringBuilder();

    /**
     * Server offset and round-trip lines appear only when a local IP is given and networking is
     * enabled; the GPS lines depend only on GPS being enabled. Each line begins with a newline, so
     * any non-empty result starts with one.
     */
    public static synchronized String getContestDebugString(String localip) {

        sContestDebugString.setLength(0);

        if (localip != null && InterfaceManager.isNetworkEnabled()) {
            sContestDebugString.append("\nServer Offset: ").append(TimeFunctions.getDurationShort(TimeFunctions.getServerOffset(),1) );
            sContestDebugString.append("\nServer RTT: ").append(TimeFunctions.getServerOffsetRTT());
        }

        if (GPSManager.isGPSEnabled()) {
            sContestDebugString.append("\nGPS Accuracy: ").append(TimeFunctions.getGPSAccuracy());
            sContestDebugString.append("\nGPS Correction: ").append(TimeFunctions.getDurationShort(TimeFunctions.getCurrentCorrection(),1));
            sContestDebugString.append("\nGPS Altitude: ").append(GPSManager.getAlt());
        }

        return sContestDebugString.toString();
    }

    public static String xGetContestAddTaskString(boolean hosting, boolean wifipilotconnected, String ip) {
        return "";
    }

    /**
     * Example: 30 gives the localized must-land text, then 30, then the localized word for
     * seconds.
     */
    public static String getLandingString(int windowlength, Context c) {
        String s = c.getString(R.string.all_aircraft_must_land_within) + " " + windowlength + " " + c.getString(R.string.seconds);
        return s;
    }

    private static StringBuilder sRet = new StringBuilder();

    /**
     * One-line summary of the task name and its window and landing lengths. Both lengths are
     * stored in seconds and are converted to milliseconds for formatting at whole-second
     * precision. A null task gives "".
     */
    public static String getFullTaskDescription(Task task, int indx) {

        if (task==null) return "";

        sRet.setLength(0);

        sRet.append("").append(task.getName());
        sRet.append(", Window: ").append(TimeFunctions.getDurationShort(task.getWindowTime() * 1000, 1000));
        sRet.append(", Landing: ").append(TimeFunctions.getDurationShort(task.getLandingWindow() * 1000, 1000));

        return sRet.toString();
    }

    /**
     * Public getters for localized labels that are used by code outside this class.
     */
    public static String getsIn(Context c) {
        return c.getString(R.string.in);
    }

    public static String getsTarget(Context c) {
        return c.getString(R.string._target);
    }

    public static String getstarget(Context c) {
        return c.getString(R.string.target);
    }

    public static String getsUnreachable(Context c) {
        return c.getString(R.string.unreachable);
    }

    public static String getsWindow(Context context) {
        return context.getString(R.string.window);
    }

    public static String getsLandingWindow(Context c) {
        return c.getString(R.string.landing_window);
    }

    public static String getsPrep(Context c) {
        return c.getString(R.string._preparation);
    }

    public static String getsToWindow(Context c) {
        return c.getString(R.string.to_window);
    }

    /**
     * These four private getters supply the unit words used by getDurationLong.
     */
    private static String getsMinute(Context context) {
        return context.getString(R.string.minute);
    }

    private static String getsMinutes(Context context) {
        return context.getString(R.string.minutes);
    }

    private static String getsSecond(Context context) {
        return context.getString(R.string.second);
    }

    private static String getsSeconds(Context context) {
        return context.getString(R.string.seconds);
    }


}
