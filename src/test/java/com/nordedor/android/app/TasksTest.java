/*
 * Drives the task tab of a ContestDirector, started fresh for each test, through the Screen helper
 * and checks the outcome on the Contest that InterfaceManager holds. Rows are addressed by
 * position or by the action text they show, such as START, PLAY 0, PAUSE 0 or ADD. After each tap
 * or long press the newest dialog is read with Screen.dialog. When a test changes the contest
 * directly, it calls InterfaceManager.NotifyChanged and then Screen.idle before it reads any rows.
 */
package com.nordedor.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fentevio.android.DLGSelfTimer.R;
import com.nordedor.f3k.Contest;
import com.nordedor.android.app.dialogs.SettingsDialog;
import com.nordedor.f3k.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The task list tab, the contest clock and the task and contest dialogs, run as a user runs them
 * on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
	/**
	 * All three are set again in start before each test; contest is the object the screen edits,
	 * so assertions on it see what the taps did.
	 */
	private ContestDirector cd;
	private Screen screen;
	private Contest contest;

	@Before
	public void start() {
		cd = Devices.startContestDirector().get();
		screen = new Screen(cd);
		screen.tab(1);
		contest = InterfaceManager.getContest();
	}

	private String action(int position) {
		return screen.action(position);
	}

	private View row(int position) {
		return screen.row(position);
	}

	@Test
	public void taskListShowsHeaderTaskGroupsAndAddRowsWithIcons() {
		// One task and two flight groups give five rows: the header at 0, the task at 1, group
		// rows through 3 and the add row at 4; row 2 is not asserted.
		screen.addTask(1);
		contest.TheContestSettings.setFlightGroups(2);
		InterfaceManager.NotifyChanged(false, false, false);
		Screen.idle(1);
		assertEquals("START", action(0));
		assertEquals("PLAY 0", action(1));
		assertEquals("PLAY 0 1", action(3));
		assertEquals("ADD", action(4));
		for (int i = 0; i < 5; i++)
			if (i != 1) // a task that is not playing has no icon
				assertNotNull(((ImageView) row(i).findViewById(R.id.List_icon)).getDrawable());
	}

	@Test
	public void anAddedTaskReplacesTheTaskInTheFreeBuild() {
		screen.addTask(3);
		assertEquals("Task C", contest.TheTaskList.getItem(0).getName());
		// A second add does not grow the list: it stays at one task, and position 0 now holds Task
		// E with three scored flights and a must-make target.
		screen.addTask(5);
		assertEquals(1, contest.TheTaskList.getSize());
		Task poker = contest.TheTaskList.getItem(0);
		assertEquals("Task E", poker.getName());
		assertEquals(3, poker.getScoreFlights());
		assertTrue(poker.isMustMakeTarget());
	}

	@Test
	public void contestClockRunsThroughIntroWindowAndLandingThenStops() {
		screen.addTask(1); // Task A: 420 s window, 30 s landing window
		TextView remaining = (TextView) cd.findViewById(R.id.textWindowRemaining);
		screen.tap("START");
		assertTrue(contest.TheContestState.isRunning());
		assertEquals("STOP", action(0));
		StringBuilder states = new StringBuilder();
		// Starting from -2 means the first state read is appended unless it is itself -2; after
		// that only changes are appended, so states 1, 1, 2 give "1 2 ".
		int last = -2;
		// 700 passes is only a cap; the loop ends as soon as the contest stops, after the expected
		// run 1, 2, 3 and then -1.
		for (int s = 0; s < 700 && contest.TheContestState.isRunning(); s++) {
			Screen.idle(1);
			if (contest.TheContestState.mstate != last) {
				last = contest.TheContestState.mstate;
				states.append(last).append(' ');
			}
			// Partway through, the remaining-time view must show a running value, not the default
			// timer text.
			if (s == 300)
				assertNotEquals(cd.getString(R.string.timer_default_text), remaining.getText().toString());
		}
		assertEquals("1 2 3 -1 ", states.toString());
		assertFalse(contest.TheContestState.isRunning());
		assertEquals("START", action(0));
	}

	@Test
	public void stopAsksFirstAndPauseAndResumeComeFromTheRows() {
		screen.addTask(1);
		screen.tap("START");
		Screen.idle(200);
		screen.tap("PAUSE 0");
		((Button) Screen.dialog().findViewById(R.id.buttonEdit)).performClick();
		Screen.idle(1);
		assertTrue(contest.TheContestState.isPaused());
		// The frozen count is kept so the test can show that it stays put over 60 idles while
		// paused and falls again once resumed.
		int derived = contest.TheContestState.mDerivedSeconds;
		Screen.idle(60);
		assertEquals(derived, contest.TheContestState.mDerivedSeconds);
		screen.tap("RESUME");
		Screen.idle(10);
		assertTrue(contest.TheContestState.isRunning());
		assertTrue(contest.TheContestState.mDerivedSeconds < derived);
		// STOP only raises a confirmation; the contest keeps running until its positive button is
		// clicked and the looper idles.
		screen.tap("STOP");
		assertTrue(contest.TheContestState.isRunning());
		Screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle(1);
		assertFalse(contest.TheContestState.isRunning());
	}

	@Test
	public void runTaskDialogStartsTheTaskWithACustomIntro() {
		screen.addTask(1);
		screen.tap("PLAY 0");
		AlertDialog run = Screen.dialog();
		((Spinner) run.findViewById(R.id.customTimeSpinner)).setSelection(3); // 1:00
		Screen.pick((ListView) run.findViewById(R.id.list), 0);
		// Picking the first entry starts the contest in state 1; with the 1:00 intro, idle(61) is
		// one step past sixty, and state 2 is expected then.
		assertTrue(contest.TheContestState.isRunning());
		assertEquals(1, contest.TheContestState.mstate);
		Screen.idle(61);
		assertEquals(2, contest.TheContestState.mstate);
	}

	/** Task A from the add-task form and a second task, which the free build's form can't add. */
	private void twoTasks() {
		screen.addTask(1);
		// The second task is added straight to the list rather than through the form; the tests
		// then address the two tasks as PLAY 0 and PLAY 1.
		contest.TheTaskList.getTasks().add(contest.TheTaskList.getItem(0).getClass().cast(new Task()));
		contest.TheTaskList.getItem(1).setName("Second");
		contest.TheTaskList.getItem(1).setWindowMultiplier(1);
		contest.TheTaskList.setIndexes();
		InterfaceManager.NotifyChanged(false, false, false);
		Screen.idle(1);
	}

	@Test
	public void editMoveAndDeleteTasks() {
		twoTasks();

		// PLAY 0 opens the run dialog, and its Edit button opens the task editor as a further
		// dialog.
		screen.tap("PLAY 0");
		((Button) Screen.dialog().findViewById(R.id.buttonEdit)).performClick();
		Screen.idle(1);
		AlertDialog edit = Screen.dialog();
		((EditText) edit.findViewById(R.id.taskwindowtime_edit)).setText("600");
		((EditText) edit.findViewById(R.id.taskname_edit)).setText("Long A");
		// No save button is pressed, so the test expects the editor to write the window time into
		// the task as the text changes.
		assertEquals(600, contest.TheTaskList.getItem(0).getWindowTime());

		// an invalid target on the next task edited falls back to that task's own targets
		screen.tap("PLAY 1");
		((Button) Screen.dialog().findViewById(R.id.buttonEdit)).performClick();
		Screen.idle(1);
		EditText targets = (EditText) Screen.dialog().findViewById(R.id.taskTargetString_edit);
		// own is read before the edit so that both the field and the task can be compared with it
		// after the rejected input.
		String own = contest.TheTaskList.getItem(1).getTargetString();
		targets.setText("abc");
		assertEquals(own, targets.getText().toString());
		assertEquals(own, contest.TheTaskList.getItem(1).getTargetString());

		screen.longPress("PLAY 0");
		Screen.pick((ListView) Screen.dialog().findViewById(R.id.list), 1); // move down
		// Moving the first task down swaps the two tasks, so Second leads and Long A, renamed
		// above, follows.
		assertEquals("Second", contest.TheTaskList.getItem(0).getName());
		assertEquals("Long A", contest.TheTaskList.getItem(1).getName());

		screen.longPress("PLAY 0");
		Screen.pick((ListView) Screen.dialog().findViewById(R.id.list), 2); // delete
		// Delete needs a confirmation; after its positive button and an idle, only Long A remains.
		Screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle(1);
		assertEquals(1, contest.TheTaskList.getSize());
		assertEquals("Long A", contest.TheTaskList.getItem(0).getName());
	}

	@Test
	public void noTaskIsDeletedWhileTheContestRuns() {
		twoTasks();
		screen.tap("START");
		assertTrue(contest.TheContestState.isRunning());

		screen.longPress("PLAY 1");
		Screen.pick((ListView) Screen.dialog().findViewById(R.id.list), 2); // delete
		// While the contest runs, delete is refused with the cannot_modify_in_progress toast and
		// both tasks stay.
		assertEquals(cd.getString(R.string.cannot_modify_in_progress), ShadowToast.getTextOfLatestToast());
		assertEquals(2, contest.TheTaskList.getSize());
	}

	@Test
	public void contestSettingsRenameSwitchOptionsAndPilotMatrix() throws Exception {
		screen.addTask(1);
		String first = contest.TheContestSettings.getName();
		screen.longPress("START");
		AlertDialog settings = Screen.dialog();
		((CheckBox) settings.findViewById(R.id.repeattasks)).performClick();
		assertTrue(contest.TheContestSettings.isRepeatTasks());
		((Spinner) settings.findViewById(R.id.contestIntroTime_spinner)).setSelection(1);
		Screen.idle(1);
		// Spinner position 1 gives an intro time of 60.
		assertEquals(60, contest.TheContestSettings.getIntroTime());

		// Three lines over two groups, with Ann and D in A and Bob in B, so the import below
		// yields three entries and two groups.
		contest.TheContestSettings.setPilotMatrix("Ann,A\nBob,B\nD,A\n", true);
		((Button) settings.findViewById(R.id.buttonExportMatrix)).performClick();
		((Button) settings.findViewById(R.id.buttonClearMatrix)).performClick();
		Screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clear asks for confirmation and empties the matrix; import then brings back the three
		// lines that were exported just before.
		Screen.idle(1);
		assertEquals("", contest.TheContestSettings.getPilotMatrix());
		((Button) settings.findViewById(R.id.buttonImportMatrix)).performClick();
		assertEquals(3, contest.TheContestSettings.mPilotMatrixArray.length);
		assertEquals(2, contest.TheContestSettings.getMatrixGroupCount());
		screen.saved(first);

		((EditText) settings.findViewById(R.id.contestname_edit)).setText("Spring Cup");
		// Cancelling still keeps the typed name, and the renamed contest is expected to have no
		// tasks.
		settings.cancel();
		Screen.idle(1);
		assertEquals("Spring Cup", contest.TheContestSettings.getName());
		assertEquals(0, contest.TheTaskList.getSize());
		screen.saved("Spring Cup");

		screen.longPress(0); // the first row, the only one of an empty contest
		Spinner files = (Spinner) Screen.dialog().findViewById(R.id.contest_spinner);
		for (int i = 0; i < files.getCount(); i++)
			if (first.equals(files.getItemAtPosition(i)))
				files.setSelection(i);
		Screen.idle(1);
		// Selecting the spinner entry that equals the first name loads that contest back, Task A
		// included.
		assertEquals(first, contest.TheContestSettings.getName());
		assertEquals("Task A", contest.TheTaskList.getItem(0).getName());
		// Devices.get reads SettingsDialog's mHandler and rRefreshDebug; after the switch, no
		// rRefreshDebug callback may be left on that handler.
		assertFalse(((Handler) Devices.get(SettingsDialog.class, "mHandler")).hasCallbacks((Runnable) Devices.get(SettingsDialog.class, "rRefreshDebug")));
	}

	@Test
	public void contestSettingsOfAContestNotYetSavedStayOpen() {
		contest.TheContestSettings.setName("Not saved yet");
		screen.longPress(0);
		// A contest that was never saved still gets the settings dialog, and showing it leaves the
		// name as it was set.
		assertTrue(Screen.dialog().isShowing());
		assertEquals("Not saved yet", contest.TheContestSettings.getName());
	}

	@Test
	public void contestIsSavedReloadedAndCleared() throws Exception {
		screen.addTask(5); // poker: targets 0,0,0, so its total target is the window time
		contest.TheContestSettings.setCDName("Tom \"TJ\"");
		contest.TheContestSettings.setPilotMatrix("Ann & Bob,A\n", true);
		InterfaceManager.NotifyChanged(false, false, true);
		// saved is given the pilot name with its ampersand written as &amp;.
		File file = screen.saved(contest.TheContestSettings.getName(), "Ann &amp; Bob");
		long total = contest.TheTaskList.getItem(0).getTotalTargetTime();
		assertEquals(600, total);

		contest.TheTaskList.deleteTasks();
		contest.TheContestSettings.setPilotMatrix(null, true);
		// With the tasks and matrix wiped in memory, reloading must bring back the 600 total, the
		// quoted CD name and the raw ampersand.
		screen.menu(R.id.MenuReloadContestFile);
		assertEquals(total, contest.TheTaskList.getItem(0).getTotalTargetTime());
		assertEquals("Tom \"TJ\"", contest.TheContestSettings.getCDName());
		assertEquals("Ann & Bob,A\n", contest.TheContestSettings.getPilotMatrix());

		screen.menu(R.id.MenuClearTasks);
		Screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle(1);
		assertEquals(0, contest.TheTaskList.getSize());
		// Clearing the tasks empties the list but leaves the saved file in place.
		assertTrue(file.exists());
	}
}
