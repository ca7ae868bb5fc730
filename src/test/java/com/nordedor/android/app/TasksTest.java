package com.nordedor.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.fentevio.android.DLGSelfTimer.R;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The task list tab, the contest clock and the task and contest dialogs, run as a user runs them
 * on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
	private ContestDirector cd;
	private ListView tasklist;
	private Contest contest;

	@Before
	public void start() {
		cd = Devices.startContestDirector().get();
		((TabHost) cd.findViewById(R.id.tabhostMain)).setCurrentTab(1);
		tasklist = (ListView) cd.findViewById(R.id.tasklist);
		contest = InterfaceManager.getContest();
	}

	static void idle(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private View row(int position) {
		return tasklist.getAdapter().getView(position, null, tasklist);
	}

	private String action(int position) {
		return ((TextView) row(position).findViewById(R.id.Action)).getText().toString();
	}

	private int rowOf(String action) {
		for (int i = 0; i < tasklist.getAdapter().getCount(); i++)
			if (action.equals(action(i)))
				return i;
		throw new AssertionError("no row " + action);
	}

	private void tap(String action) {
		int position = rowOf(action);
		tasklist.getOnItemClickListener().onItemClick(tasklist, row(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void longPress(String action) {
		longPress(rowOf(action));
	}

	private void longPress(int position) {
		tasklist.getOnItemLongClickListener().onItemLongClick(tasklist, row(position), position, position);
		idle(1);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void pick(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle(1);
	}

	private void addTask(int which) {
		tap("ADD");
		pick(dialog().getListView(), which);
	}

	private void menu(int id) {
		cd.onOptionsItemSelected(new RoboMenuItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File saved(String name) throws Exception {
		return saved(name, "</F3KContest>");
	}

	/** Waits for the save that NotifyChanged schedules, which runs on its own thread. */
	private File saved(String name, String content) throws Exception {
		idle(1);
		File file = new File(Environment.getExternalStorageDirectory(), cd.getString(R.string.app_root) + "/xml/" + name + ".xml");
		for (int i = 0; i < 100 && !new String(Files.readAllBytes(file.toPath())).contains(content); i++)
			Thread.sleep(50);
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains(content));
		Thread.sleep(100); // the saving thread ends
		return file;
	}

	@Test
	public void taskListShowsHeaderTaskGroupsAndAddRowsWithIcons() {
		addTask(1);
		contest.TheContestSettings.setFlightGroups(2);
		InterfaceManager.NotifyChanged(false, false, false);
		idle(1);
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
		addTask(3);
		assertEquals("Task C", contest.TheTaskList.getItem(0).getName());
		addTask(5);
		assertEquals(1, contest.TheTaskList.getSize());
		Task poker = contest.TheTaskList.getItem(0);
		assertEquals("Task E", poker.getName());
		assertEquals(3, poker.getScoreFlights());
		assertTrue(poker.isMustMakeTarget());
	}

	@Test
	public void contestClockRunsThroughIntroWindowAndLandingThenStops() {
		addTask(1); // Task A: 420 s window, 30 s landing window
		TextView remaining = (TextView) cd.findViewById(R.id.textWindowRemaining);
		tap("START");
		assertTrue(contest.TheContestState.isRunning());
		assertEquals("STOP", action(0));
		StringBuilder states = new StringBuilder();
		int last = -2;
		for (int s = 0; s < 700 && contest.TheContestState.isRunning(); s++) {
			idle(1);
			if (contest.TheContestState.mstate != last) {
				last = contest.TheContestState.mstate;
				states.append(last).append(' ');
			}
			if (s == 300)
				assertNotEquals(cd.getString(R.string.timer_default_text), remaining.getText().toString());
		}
		assertEquals("1 2 3 -1 ", states.toString());
		assertFalse(contest.TheContestState.isRunning());
		assertEquals("START", action(0));
	}

	@Test
	public void stopAsksFirstAndPauseAndResumeComeFromTheRows() {
		addTask(1);
		tap("START");
		idle(200);
		tap("PAUSE 0");
		((Button) dialog().findViewById(R.id.buttonEdit)).performClick();
		idle(1);
		assertTrue(contest.TheContestState.isPaused());
		int derived = contest.TheContestState.mDerivedSeconds;
		idle(60);
		assertEquals(derived, contest.TheContestState.mDerivedSeconds);
		tap("RESUME");
		idle(10);
		assertTrue(contest.TheContestState.isRunning());
		assertTrue(contest.TheContestState.mDerivedSeconds < derived);
		tap("STOP");
		assertTrue(contest.TheContestState.isRunning());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		assertFalse(contest.TheContestState.isRunning());
	}

	@Test
	public void runTaskDialogStartsTheTaskWithACustomIntro() {
		addTask(1);
		tap("PLAY 0");
		AlertDialog run = dialog();
		((Spinner) run.findViewById(R.id.customTimeSpinner)).setSelection(3); // 1:00
		pick((ListView) run.findViewById(R.id.list), 0);
		assertTrue(contest.TheContestState.isRunning());
		assertEquals(1, contest.TheContestState.mstate);
		idle(61);
		assertEquals(2, contest.TheContestState.mstate);
	}

	@Test
	public void editMoveAndDeleteTasks() {
		addTask(1);
		contest.TheTaskList.getTasks().add(contest.TheTaskList.getItem(0).getClass().cast(new Task()));
		contest.TheTaskList.getItem(1).setName("Second");
		contest.TheTaskList.getItem(1).setWindowMultiplier(1);
		contest.TheTaskList.setIndexes();
		InterfaceManager.NotifyChanged(false, false, false);
		idle(1);

		tap("PLAY 0");
		((Button) dialog().findViewById(R.id.buttonEdit)).performClick();
		idle(1);
		AlertDialog edit = dialog();
		((EditText) edit.findViewById(R.id.taskwindowtime_edit)).setText("600");
		((EditText) edit.findViewById(R.id.taskname_edit)).setText("Long A");
		assertEquals(600, contest.TheTaskList.getItem(0).getWindowTime());

		longPress("PLAY 0");
		pick((ListView) dialog().findViewById(R.id.list), 1); // move down
		assertEquals("Second", contest.TheTaskList.getItem(0).getName());
		assertEquals("Long A", contest.TheTaskList.getItem(1).getName());

		longPress("PLAY 0");
		pick((ListView) dialog().findViewById(R.id.list), 2); // delete
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		assertEquals(1, contest.TheTaskList.getSize());
		assertEquals("Long A", contest.TheTaskList.getItem(0).getName());
	}

	@Test
	public void contestSettingsRenameSwitchOptionsAndPilotMatrix() throws Exception {
		addTask(1);
		String first = contest.TheContestSettings.getName();
		longPress("START");
		AlertDialog settings = dialog();
		((CheckBox) settings.findViewById(R.id.repeattasks)).performClick();
		assertTrue(contest.TheContestSettings.isRepeatTasks());
		((Spinner) settings.findViewById(R.id.contestIntroTime_spinner)).setSelection(1);
		idle(1);
		assertEquals(60, contest.TheContestSettings.getIntroTime());

		contest.TheContestSettings.setPilotMatrix("Ann,A\nBob,B\n", true);
		((Button) settings.findViewById(R.id.buttonExportMatrix)).performClick();
		((Button) settings.findViewById(R.id.buttonClearMatrix)).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		assertEquals("", contest.TheContestSettings.getPilotMatrix());
		((Button) settings.findViewById(R.id.buttonImportMatrix)).performClick();
		assertEquals(2, contest.TheContestSettings.mPilotMatrixArray.length);
		saved(first);

		((EditText) settings.findViewById(R.id.contestname_edit)).setText("Spring Cup");
		settings.cancel();
		idle(1);
		assertEquals("Spring Cup", contest.TheContestSettings.getName());
		assertEquals(0, contest.TheTaskList.getSize());
		saved("Spring Cup");

		longPress(0); // the first row, the only one of an empty contest
		Spinner files = (Spinner) dialog().findViewById(R.id.contest_spinner);
		for (int i = 0; i < files.getCount(); i++)
			if (first.equals(files.getItemAtPosition(i)))
				files.setSelection(i);
		idle(1);
		assertEquals(first, contest.TheContestSettings.getName());
		assertEquals("Task A", contest.TheTaskList.getItem(0).getName());
	}

	@Test
	public void contestIsSavedReloadedAndCleared() throws Exception {
		addTask(5); // poker: targets 0,0,0, so its total target is the window time
		contest.TheContestSettings.setCDName("Tom \"TJ\"");
		contest.TheContestSettings.setPilotMatrix("Ann & Bob,A\n", true);
		InterfaceManager.NotifyChanged(false, false, true);
		File file = saved(contest.TheContestSettings.getName(), "Ann &amp; Bob");
		long total = contest.TheTaskList.getItem(0).getTotalTargetTime();
		assertEquals(600, total);

		contest.TheTaskList.deleteTasks();
		contest.TheContestSettings.setPilotMatrix(null, true);
		menu(R.id.MenuReloadContestFile);
		assertEquals(total, contest.TheTaskList.getItem(0).getTotalTargetTime());
		assertEquals("Tom \"TJ\"", contest.TheContestSettings.getCDName());
		assertEquals("Ann & Bob,A\n", contest.TheContestSettings.getPilotMatrix());

		menu(R.id.MenuClearTasks);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		assertEquals(0, contest.TheTaskList.getSize());
		assertTrue(file.exists());
	}
}
