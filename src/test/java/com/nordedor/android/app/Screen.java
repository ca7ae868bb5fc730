package com.nordedor.android.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fentevio.android.DLGSelfTimer.R;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * What a user does on the main screen: taps rows and views, picks from dialogs and the menu, and
 * waits while the clock runs.
 */
public class Screen {
	public final ContestDirector cd;
	public final ListView tasklist;

	public Screen(ContestDirector cd) {
		this.cd = cd;
		tasklist = (ListView) cd.findViewById(R.id.tasklist);
	}

	public static void idle(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	public static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static void pick(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle(1);
	}

	public void tab(int index) {
		((TabHost) cd.findViewById(R.id.tabhostMain)).setCurrentTab(index);
		idle(1);
	}

	public void menu(int id) {
		cd.onOptionsItemSelected(new RoboMenuItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public View row(int position) {
		return tasklist.getAdapter().getView(position, null, tasklist);
	}

	public String action(int position) {
		return ((TextView) row(position).findViewById(R.id.Action)).getText().toString();
	}

	public int rowOf(String action) {
		for (int i = 0; i < tasklist.getAdapter().getCount(); i++)
			if (action.equals(action(i)))
				return i;
		throw new AssertionError("no row " + action);
	}

	public void tap(String action) {
		int position = rowOf(action);
		tasklist.getOnItemClickListener().onItemClick(tasklist, row(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void longPress(String action) {
		longPress(rowOf(action));
	}

	public void longPress(int position) {
		tasklist.getOnItemLongClickListener().onItemLongClick(tasklist, row(position), position, position);
		idle(1);
	}

	/** Adds a task from the add-task dialog (tab 1 must be showing). */
	public void addTask(int which) {
		tap("ADD");
		pick(dialog().getListView(), which);
	}

	/** Taps the timer tab's button, which starts or stops a flight. */
	public void timerTap() {
		cd.findViewById(R.id.timer_container_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of a cell in the results tables. */
	public static String cell(TableLayout table, int row, int column) {
		return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString().trim();
	}

	public File saved(String name) throws Exception {
		return saved(name, "</F3KContest>");
	}

	/**
	 * Waits for the save that NotifyChanged schedules, which runs on its own thread, until no save
	 * is pending or running, and returns the file whose content that read found.
	 */
	public File saved(String name, String content) throws Exception {
		idle(1);
		File file = new File(Environment.getExternalStorageDirectory(), cd.getString(R.string.app_root) + "/xml/" + name + ".xml");
		String text = "";
		for (int i = 0; i < 100; i++) {
			if (!saving()) {
				text = new String(Files.readAllBytes(file.toPath()));
				if (text.contains(content))
					break;
			}
			Thread.sleep(50);
			// a change made while a save is under way is saved again after it
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		}
		assertTrue(text.contains(content));
		return file;
	}

	/** A save is pending or its thread still runs. */
	private static boolean saving() throws ReflectiveOperationException {
		synchronized (InterfaceManager.class) {
			if ((Boolean) Devices.get(InterfaceManager.class, "contestIsSaving"))
				return true;
		}
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getSimpleName().equals("saveContestStateToXMLHelper"))
				return true;
		return false;
	}
}
