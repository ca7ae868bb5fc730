/*
 * Checks the contest's scoring rules end to end. Each test builds a task from a '>'-separated
 * definition, starts it, and flies timed flights by tapping the timer button while the Robolectric
 * clock runs. It then reads the pilot's ResultItem or the results tables. The score helper first
 * stops any running contest and deletes all flights, so each call scores only its own flights,
 * while results kept from earlier calls stay until ClearResults.
 */
package com.nordedor.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.fentevio.android.DLGSelfTimer.R;
import com.nordedor.common.TimeFunctions;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.results.ResultItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The scoring rules, each through a task in the add-task form, started as the task list's START
 * row starts it, and flights timed with the timer tab's button.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoringTest {
	private Screen screen;
	private Contest contest;

	@Before
	public void start() {
		screen = new Screen(Devices.startContestDirector().get());
		contest = InterfaceManager.getContest();
	}

	/** Flies the flights (seconds each) in the window of the task and returns the pilot's result. */
	private ResultItem score(String definition, int... flights) {
		// A contest left running by an earlier score call is stopped before the task list is
		// changed and started again.
		if (contest.TheContestState.isRunning())
			contest.TheContestControls.StopContest("", false, false, contest);
		InterfaceManager.deleteAllFlights();
		// Inserted at position 0 so that StartContest runs this task and no task left from an
		// earlier call.
		contest.TheTaskList.addTask(0, new String[] { definition });
		long now = TimeFunctions.getCorrectedSystemTime();
		contest.TheContestControls.StartContest("CD", now, now, now, 0L, 0L, 0, 10, 0, 0, 0, true, false, true, contest);
		// Lets the started contest run 11 seconds before the first launch.
		Screen.idle(11);
		// Each flight is one tap to launch, its seconds on the clock, and a tap to land. The extra
		// second keeps the next launch apart from this landing.
		for (int seconds : flights) {
			screen.timerTap();
			Screen.idle(seconds);
			screen.timerTap();
			Screen.idle(1);
		}
		// Rebuilds the result list from the flights just flown.
		contest.TheFlightList.setFlightList(true, contest.TheResultList, "ScoringTest");
		// A result matches on its task name followed by '>', so 'Max' does not pick up the result
		// of 'MaxSomething'.
		for (Object item : contest.TheResultList.getItems())
			if (definition.startsWith(((ResultItem) item).TaskName + ">"))
				return (ResultItem) item;
		throw new AssertionError("no result for " + definition);
	}

	// name>description>targets>window>-(unused)>landing>launch within buzzer>score flights>score mode>
	// tone>windows>time between flights>max flights>sequential>must make>dynamic

	@Test
	public void topLastAndMaximumFlights() {
		// Top 3 of 45, 60, 30, 90 and 50 is 90 + 60 + 50 = 200. Below, last 2 of 45, 60 and 30 is
		// 60 + 30 = 90.
		assertEquals(200, score("Top>d>0>600>0>30>0>3>0>3000>1>0>0>0>0>0", 45, 60, 30, 90, 50).ScoredDuration);
		assertEquals(90, score("Last>d>0>600>0>30>0>2>1>3000>1>0>0>0>0>0", 45, 60, 30).ScoredDuration);
		// With at most 5 flights the sixth, 120, is ignored, so the best two are 90 + 60 = 150.
		// With at most 3, last two of 45, 60 and 30 gives 90.
		assertEquals(150, score("Max>d>0>600>0>30>0>2>0>3000>1>0>5>0>0>0", 45, 60, 30, 90, 50, 120).ScoredDuration);
		assertEquals(90, score("LastMax>d>0>600>0>30>0>2>1>3000>1>0>3>0>0>0", 45, 60, 30, 90).ScoredDuration);
	}

	@Test
	public void targetsCapEachFlight() {
		// Each 150-second flight is capped at its 100-second target, so the total is 3 × 100 =
		// 300, the same as the maximum.
		ResultItem capped = score("Cap>d>100,100,100>600>0>30>0>3>0>3000>1>0>0>0>0>0", 150, 150, 150);
		assertEquals(300, capped.ScoredDuration);
		assertEquals(300, capped.MaxTargetTime);
	}

	@Test
	public void mustMakeAndSequentialTargets() {
		// Sequential pairs targets with flights in order: 30 + 40 + 47 = 117. Must make expects 45
		// + 30 = 75, that is, the targets that 47 and 40 reach.
		assertEquals(75, score("Must>d>30,45,60>600>0>30>0>3>0>3000>1>0>0>0>1>0", 50, 40, 47).ScoredDuration);
		assertEquals(117, score("Seq>d>30,45,60>600>0>30>0>3>0>3000>1>0>0>1>0>0", 50, 40, 47).ScoredDuration);
	}

	@Test
	public void dynamicTargetsCapByRankAlsoWithMoreScoredFlightsThanTargets() {
		// By rank, 70 is capped at 60, 50 at 45 and 20 stays 20, which gives 125.
		assertEquals(125, score("Dyn>d>60,45,30>600>0>30>0>3>0>3000>1>0>0>0>0>1", 70, 50, 20).ScoredDuration);
		// the third rank has no target of its own; the total is capped at the targets' sum
		assertEquals(105, score("Dyn2>d>60,45>600>0>30>0>3>0>3000>1>0>0>0>0>1", 70, 50, 20).ScoredDuration);
	}

	private TableRow resultsHeader() {
		screen.tab(4);
		Screen.idle(2);
		// The results tab hosts its own activity under the id TAB_CUP, and resulttable's first row
		// is the header.
		ResultsActivity results = (ResultsActivity) screen.cd.getLocalActivityManager().getActivity("TAB_CUP");
		return (TableRow) ((TableLayout) results.findViewById(R.id.resulttable)).getChildAt(0);
	}

	@Test
	public void resultsTablesLoseTheColumnsAndRowsThatGo() {
		for (String task : new String[] { "One", "Two", "Three" }) {
			// Ann flies tasks One and Three and Bob flies Two, so there are two pilots and three
			// tasks.
			contest.TheContestSettings.setCurrentPilotName("Two".equals(task) ? "Bob" : "Ann");
			score(task + ">d>0>600>0>30>0>1>0>3000>1>0>0>0>0>0", 20);
		}
		// Two fixed columns plus one per task. Below, one header row plus one row per pilot.
		assertEquals(2 + 3, resultsHeader().getChildCount());
		// The table is held from before ClearResults, so the later counts show that this same
		// table is rebuilt in place.
		TableLayout points = (TableLayout) resultsHeader().getParent();
		assertEquals(1 + 2, points.getChildCount());
		contest.ClearResults();
		// The pilot is still Ann from the last loop pass, so one pilot and one task remain.
		score("Four>d>0>600>0>30>0>1>0>3000>1>0>0>0>0>0", 20);
		assertEquals(2 + 1, resultsHeader().getChildCount());
		assertEquals(1 + 1, points.getChildCount());
		assertEquals(2 + 1, ((TableRow) points.getChildAt(1)).getChildCount());
		ResultsActivity results = (ResultsActivity) screen.cd.getLocalActivityManager().getActivity("TAB_CUP");
		assertEquals(1 + 1, ((TableLayout) results.findViewById(R.id.positiontable)).getChildCount());
	}

	@Test
	public void perfectScoreModeNormalisesToTheTargetsNotTheBest() {
		contest.TheContestSettings.setCurrentPilotName("Ann");
		// Ann scores 100 (the capped 150) + 60 = 160. As the only pilot she is normalised to 1000.
		score("Cap>d>100,100,100>600>0>30>0>3>0>3000>1>0>0>0>0>0", 150, 60);
		TableRow header = resultsHeader();
		TableLayout points = (TableLayout) header.getParent();
		assertEquals("1000", Screen.cell(points, 1, 0));
		contest.TheContestSettings.setPerfectScoreMode(true);
		Screen.idle(2);
		// Against the targets' sum of 300, 160 / 300 × 1000 = 533.
		assertEquals("533", Screen.cell(points, 1, 0));
		// Bob, who flew only a later task, moves to the first row, where Ann's score stood
		contest.TheContestSettings.setCurrentPilotName("Bob");
		score("Two>d>100>600>0>30>0>1>0>3000>1>0>0>0>0>0", 90);
		Screen.idle(2);
		// Bob's 90 against a 100-second target gives 900.
		assertEquals("900", Screen.cell(points, 1, 0));
		assertEquals("-", Screen.cell(points, 1, 2));
	}

	@Test
	public void aHostingDeviceReloadsItsResults() throws Exception {
		// Flies one flight so that one result is saved.
		score("Top>d>0>600>0>30>0>3>0>3000>1>0>0>0>0>0", 45);
		InterfaceManager.deleteAllFlights(); // the contest results stay, as a client's results do
		// Waits for the saved file to hold the one result before hosting is switched on.
		screen.saved(contest.TheContestSettings.getName(), "<ContestResults count=\"1\"");
		resultsHeader();
		Spinner mode = (Spinner) screen.cd.getLocalActivityManager().getActivity("TAB_CUP").findViewById(R.id.selectserver_spinner);
		// The last spinner entry hosts a local contest.
		mode.setSelection(mode.getCount() - 1); // host a local contest
		Screen.idle(2);
		assertTrue(InterfaceManager.isServerListening());
		screen.saved(contest.TheContestSettings.getName(), "<ContestResults count=\"1\"");
		// Only the saved file can now restore the result, so the reload must read it back.
		contest.TheResultList.Clear();
		screen.menu(R.id.MenuReloadContestFile);
		assertEquals(1, contest.TheResultList.getItems().size());
		// Returns the mode spinner to its first entry before the test ends.
		mode.setSelection(0);
		Screen.idle(2);
	}
}
