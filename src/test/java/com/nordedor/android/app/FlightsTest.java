/*
 * Drives the main screen through Robolectric as a user would, with each test starting from a
 * freshly reset device. Screen helpers switch tabs, add tasks and tap the timer, and Screen.idle
 * advances the clock. Results are then read from the Contest that InterfaceManager holds. inWindow
 * runs a contest through its intro until mstate is 2, and fly times one flight with a tap, an idle
 * and a second tap, so most tests chain them before inspecting the flight list, the result list or
 * the views. Tests that restart destroy the controller first and call Devices.restart, which keeps
 * files and preferences.
 */
package com.nordedor.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fentevio.android.DLGSelfTimer.R;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.Flight;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Timing flights, the flight log, the people tab, results and the on-field display, as a user runs
 * them on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightsTest {
	/**
	 * Kept so a test can pause, stop and destroy the first screen before starting another one on
	 * the same device.
	 */
	private ActivityController<ContestDirector> controller;
	private Screen screen;
	/**
	 * Read once, after the reset in startContestDirector has put a new Contest in place.
	 */
	private Contest contest;

	@Before
	public void start() {
		// Clears storage, app statics and preferences first, so every test begins with no tasks,
		// flights or saved choices.
		controller = Devices.startContestDirector();
		screen = new Screen(controller.get());
		contest = InterfaceManager.getContest();
	}

	/** Adds a task and runs the contest to the start of its working window. */
	private void inWindow(int task) {
		screen.tab(1);
		screen.addTask(task);
		screen.tap("START");
		// Idling the intro plus one second carries the clock past the end of the intro: with a 10
		// s intro it idles 11 s, and the state must already have moved on to 2.
		Screen.idle(contest.TheContestSettings.getIntroTime() + 1);
		assertEquals(2, contest.TheContestState.mstate);
		screen.tab(2);
	}

	/**
	 * The flight is read between the two taps, while the timer is still running it as the current
	 * flight.
	 */
	private Flight fly(int seconds) {
		screen.timerTap();
		Screen.idle(seconds);
		Flight flight = contest.TheFlightList.getCurrentFlight();
		screen.timerTap();
		return flight;
	}

	private void pilot(String name) {
		((EditText) screen.cd.findViewById(R.id.pilotname_edit)).setText(name);
	}

	@Test
	public void peopleTabChoicesAreKeptForTheNextStart() {
		screen.tab(0);
		pilot("Ann");
		CheckBox countUp = (CheckBox) screen.cd.findViewById(R.id.countup);
		CheckBox vibration = (CheckBox) screen.cd.findViewById(R.id.enablevibration);
		// Each expectation is the opposite of the box's starting state, so passing proves the
		// click was stored rather than matching a default.
		boolean countingUp = !countUp.isChecked();
		boolean vibrating = !vibration.isChecked();
		countUp.performClick();
		vibration.performClick();
		((Spinner) screen.cd.findViewById(R.id.TargetCountFor_spinner)).setSelection(3);
		// Lets the main looper run what the clicks and the selection posted before the screen is
		// destroyed.
		Screen.idle(1);
		controller.pause().stop().destroy();

		// No reset here, so every value asserted below must have come back from files or
		// preferences.
		ContestDirector again = Devices.restart().get();
		assertEquals("Ann", InterfaceManager.getContest().TheContestSettings.getCurrentPilotName());
		assertEquals(countingUp, ((CheckBox) again.findViewById(R.id.countup)).isChecked());
		assertEquals(vibrating, ((CheckBox) again.findViewById(R.id.enablevibration)).isChecked());
		// Spinner position 3 is stored in the settings as a target count-for of 60.
		assertEquals(60, InterfaceManager.getContest().TheContestSettings.getTargetCountFor());
		assertEquals(3, ((Spinner) again.findViewById(R.id.TargetCountFor_spinner)).getSelectedItemPosition());
	}

	@Test
	public void tapStartsAndStopsAShortFlightIsCancelledAndALongPressRestoresIt() {
		inWindow(1); // Task A: last flight, target 5:00
		Flight first = fly(100);
		assertEquals(1, contest.TheFlightList.getSize());
		// 100 s of idle time comes back as 100000 ms.
		assertEquals(100000, first.getDurationRounded());

		// A 2 s flight is not kept: the list stays at one and the timer reports a cancellation. A
		// long press on the timer restores it as the current flight, and after 5 s more a tap ends
		// it as the second entry.
		fly(2);
		assertEquals(1, contest.TheFlightList.getSize());
		assertTrue(TimerInterface.hasCancelled());
		screen.cd.findViewById(R.id.timer_container_button).performLongClick();
		assertNotNull(contest.TheFlightList.getCurrentFlight());
		Screen.idle(5);
		screen.timerTap();
		assertEquals(2, contest.TheFlightList.getSize());

		// A 320 s flight keeps its full 320000 ms, but its manual Q duration is capped at the 5:00
		// target, 300000 ms.
		Flight atTarget = fly(320);
		assertEquals(320000, atTarget.getDurationRounded());
		assertEquals(300000, atTarget.getManualQDuration());
	}

	@Test
	public void pokerTargetIsAskedAndEnteredAsMinutesAndSeconds() {
		inWindow(5); // Task E: poker
		// In poker the first tap asks for the target. "130" is read as 1:30, so the task's target
		// becomes 90000 ms after the negative button confirms it.
		screen.timerTap();
		AlertDialog ask = Screen.dialog();
		((EditText) shadowOf(ask).getView()).setText("130");
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screen.idle(1);
		assertEquals(90000, contest.TheTaskList.getCurrentTask().getCurrentTargetFull());
	}

	/** A long press on a flight log row opens the context menu; this picks one of its items. */
	private void logMenu(int group, long packedPosition) {
		// onContextItemSelected reads the row from the item's menu info, so this anonymous item
		// reports the packed position as if that row were long-pressed. The group id picks the
		// action.
		RoboMenuItem item = new RoboMenuItem(group) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new ExpandableListView.ExpandableListContextMenuInfo(null, packedPosition, 0);
			}
		};
		item.setGroupId(group);
		screen.cd.onContextItemSelected(item);
		Screen.idle(1);
	}

	@Test
	public void flightLogEditsAndDeletesFlightsAndRounds() {
		inWindow(7); // Task G: five longest flights
		fly(30);
		fly(40);
		fly(100);
		screen.tab(3);
		ExpandableListView log = (ExpandableListView) screen.cd.findViewById(R.id.flightlist);
		assertEquals(1, log.getExpandableListAdapter().getGroupCount());
		assertEquals(3, log.getExpandableListAdapter().getChildrenCount(0));
		// Scores add up to 30 + 40 + 100 = 170 s, and none of the three flights reaches the 2:00
		// cap.
		assertEquals(170, contest.TheFlightList.getResultItem(0).ScoredDuration); // 2:00 a flight
		assertTrue(((TextView) log.getExpandableListAdapter().getGroupView(0, false, null, log)
				.findViewById(R.id.detail)).getText().length() > 0);

		log.expandGroup(0);
		// With the group expanded, position 0 is the round's header row, so position 1 is its
		// first flight.
		log.performItemClick(null, 1, 0); // the first flight of the round
		Screen.idle(1);
		AlertDialog edit = Screen.dialog();
		int flight = contest.TheFlightList.getSelectedFlight();
		((EditText) edit.findViewById(R.id.flightPenalty_edit)).setText("100");
		((CheckBox) edit.findViewById(R.id.flightLandedOut_edit)).performClick();
		// The edited penalty and landed-out flag are kept even though the dialog is cancelled
		// rather than confirmed.
		edit.cancel();
		Screen.idle(1);
		assertEquals(100, contest.TheFlightList.getItem(flight).getPenalty());
		assertTrue(contest.TheFlightList.getItem(flight).getLandedOut());

		// Group 5 collapses the round and group 4 expands it again.
		logMenu(5, 0);
		assertFalse(log.isGroupExpanded(0));
		logMenu(4, 0);
		assertTrue(log.isGroupExpanded(0));
		// Group 0 deletes: at a child position it removes one flight, leaving 2.
		logMenu(0, ExpandableListView.getPackedPositionForChild(0, 1));
		assertEquals(2, contest.TheFlightList.getSize());
		// At a group position it removes the whole round, both remaining flights.
		logMenu(0, ExpandableListView.getPackedPositionForGroup(0));
		assertEquals(0, contest.TheFlightList.getSize());

		screen.tab(2);
		fly(30);
		screen.menu(R.id.MenuClearFlights);
		Screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle(1);
		assertEquals(0, contest.TheFlightList.getSize());
	}

	@Test
	public void resultsTabRanksPilotsByNormalisedScore() {
		// Ann flies 100 s and Bob 50 s in the same task, so with the best score normalised to
		// 1000, Bob gets 50/100 × 1000 = 500.
		inWindow(1); // Task A: last flight scores
		screen.tab(0);
		pilot("Ann");
		screen.tab(2);
		fly(100);
		screen.tab(0);
		pilot("Bob");
		screen.tab(2);
		fly(50);
		screen.tab(4);
		Screen.idle(3);
		ResultsActivity results = (ResultsActivity) screen.cd.getLocalActivityManager().getActivity("TAB_CUP");
		TableLayout positions = (TableLayout) results.findViewById(R.id.positiontable);
		TableLayout points = (TableLayout) results.findViewById(R.id.resulttable);
		// A header row plus one row for each of the two pilots.
		assertEquals(3, positions.getChildCount());
		assertEquals("Ann", Screen.cell(positions, 1, 1));
		assertEquals("Bob", Screen.cell(positions, 2, 1));
		assertEquals("1000", Screen.cell(points, 1, 0));
		assertEquals("500", Screen.cell(points, 2, 0));

		((TableRow) points.getChildAt(0)).getChildAt(2).performClick();
		Screen.idle(1);
		assertTrue(shadowOf(Screen.dialog()).getMessage().toString().contains("Ann (A): 1000"));

		screen.menu(R.id.MenuResetResults);
		Screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle(3);
		// After the reset is confirmed, the results label is shown again.
		assertEquals(View.VISIBLE, results.findViewById(R.id.textResultsLabel).getVisibility());
	}

	@Test
	public void onFieldDisplayRestartsFullScreenAndBackReturnsWithTheClockRunning() {
		inWindow(1);
		screen.menu(R.id.MenuOnFieldDisplay);
		Intent restart = shadowOf(screen.cd).getNextStartedActivity();
		// The menu item starts a new ContestDirector from an intent and finishes this one.
		assertTrue(screen.cd.isFinishing());
		// Android creates the new screen before it destroys the old one.
		ActivityController<ContestDirector> onField = Robolectric.buildActivity(ContestDirector.class, restart).setup();
		// The old screen is destroyed only after the new one is set up, which matches the
		// platform's order.
		controller.pause().stop().destroy();
		Screen.idle(2);
		TextView window = (TextView) onField.get().findViewById(R.id.textContestDisplayWindowLabel);
		assertEquals(View.VISIBLE, onField.get().findViewById(R.id.window_time_view_container_ref).getVisibility());
		assertEquals(View.GONE, onField.get().findViewById(R.id.tabhostMain).getVisibility());
		String before = window.getText().toString();
		int seconds = contest.TheContestState.mDerivedSeconds;
		Screen.idle(10);
		// mDerivedSeconds counts down, so 10 s of idle time leaves it exactly 10 lower.
		assertEquals(seconds - 10, contest.TheContestState.mDerivedSeconds);
		assertFalse(before.equals(window.getText().toString()));

		// Back on the on-field screen starts the normal screen. That screen is built from the
		// intent it fired, in the same order as before.
		onField.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ActivityController<ContestDirector> normal = Robolectric.buildActivity(ContestDirector.class,
				shadowOf(onField.get()).getNextStartedActivity()).setup();
		onField.pause().stop().destroy();
		Screen.idle(2);
		assertEquals(View.VISIBLE, normal.get().findViewById(R.id.tabhostMain).getVisibility());
		TextView remaining = (TextView) normal.get().findViewById(R.id.textWindowRemaining);
		before = remaining.getText().toString();
		Screen.idle(10);
		// The clock must still be running after both restarts, and the remaining-time text must
		// keep changing.
		assertTrue(contest.TheContestState.isRunning());
		assertFalse(before.equals(remaining.getText().toString()));
	}

	@Test
	public void privacyOpensTheAddressInABrowser() {
		screen.menu(R.id.MenuPrivacy);
		Intent browse = shadowOf(screen.cd).getNextStartedActivity();
		// The privacy menu item hands its fixed address to a browser as an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.vendor.example/app/privacy", browse.getDataString());
	}
}
