/*
 * Builds an edit dialog for the contest's selected task and binds each widget to a setter on that
 * Task, so every keystroke, spinner pick or checkbox toggle is written straight into the model
 * with no save step. The widgets, the current target-string watcher and the task being edited live
 * in static fields shared by both methods. onCreate must run before onPrepareDialog, which reads
 * those widget fields and refills them from whichever task is selected at that moment. Filling the
 * widgets fires the same listeners, which write the loaded values back into that task. Cancelling
 * the dialog notifies InterfaceManager so other views can refresh.
 */
package com.nordedor.android.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.common.Utils;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.Task;
import com.nordedor.library.R;

public class TaskDialog {
	private static EditText TaskName;
	private static EditText TaskDescription;
	private static EditText TaskWindowTime;
	private static EditText TaskLandingWindow;
	private static EditText TaskScoreFlights;
	private static EditText TaskMaxFlights;
	private static Spinner TaskScoreMode;
	private static EditText TaskWindowToneDuration;
	private static EditText TaskWindowMultiplier;
	private static EditText TaskTimeBetweenFlights;
	private static CheckBox TaskTargetSequential;
	private static CheckBox TaskMustMakeTarget;
	private static CheckBox TaskLaunchWithinBuzzer;
	private static CheckBox TaskDynamicTarget;
	private static EditText TaskTargetString;
	private static TextWatcher TaskTargetWatcher;
	/**
	 * Single target of every listener below; onPrepareDialog replaces it, so listeners created
	 * once in onCreate always write into the task loaded last.
	 */
	private static Task task = null;

	static public Dialog onCreate(final Activity context, Contest contest) {
		// Picks the task before any listener exists; it is replaced again in onPrepareDialog
		// before the fields are filled.
		task = contest.TheTaskList.getItem(contest.TheTaskList.getSelectedTask(contest.TheContestState));

		LayoutInflater d_factory = LayoutInflater.from(context);
		ViewGroup parent = (ViewGroup) context.findViewById(R.id.taskedit_scroll);
		// With a non-null parent, LayoutInflater.inflate attaches the layout to it and returns the
		// parent, so the findViewById calls below search that parent's tree.
		final View textEntryView = d_factory.inflate(R.layout.dialog_edit_task, parent);

		TaskName = (EditText) textEntryView.findViewById(R.id.taskname_edit);
		TaskName.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable e) {
				// Text fields copy the whole current text on every change rather than applying the
				// edit range, so the task always matches what is on screen.
				task.setName(TaskName.getText().toString());
			}
		});

		TaskDescription = (EditText) textEntryView.findViewById(R.id.taskdescription_edit);
		TaskDescription.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable e) {
				task.setDescription(TaskDescription.getText().toString());
			}
		});

		TaskTargetString = (EditText) textEntryView.findViewById(R.id.taskTargetString_edit);
		TaskTargetString.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable e) {
				task.setTargetString(TaskTargetString.getText().toString());
			}
		});

		TaskWindowTime = (EditText) textEntryView.findViewById(R.id.taskwindowtime_edit);
		TaskWindowTime.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable e) {
				// The task is updated only when Utils.CheckForZeroLengthAndNumber returns false
				// for the field; otherwise the task keeps its earlier value, so clearing the field
				// leaves the old number in place. trim() lets text such as " 90 " parse as 90.
				if (!Utils.CheckForZeroLengthAndNumber(TaskWindowTime)) {
					task.setWindowTime(Integer.parseInt(TaskWindowTime.getText().toString().trim()));
				}
			}
		});

		TaskLandingWindow = (EditText) textEntryView.findViewById(R.id.tasklandingwindow_edit);
		TaskLandingWindow.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable e) {
				if (!Utils.CheckForZeroLengthAndNumber(TaskLandingWindow)) {
					task.setLandingWindow(Integer.parseInt(TaskLandingWindow.getText().toString().trim()));
				}
			}
		});

		TaskScoreFlights = (EditText) textEntryView.findViewById(R.id.taskScoreFlights_edit);
		TaskScoreFlights.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable e) {
				if (!Utils.CheckForZeroLengthAndNumber(TaskScoreFlights)) {
					task.setScoreFlights(Integer.parseInt(TaskScoreFlights.getText().toString().trim()));
				}
			}
		});

		TaskScoreMode = (Spinner) textEntryView.findViewById(R.id.taskScoreMode_spinner);
		TaskScoreMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner position is stored as the score mode, and onPrepareDialog selects
				// position getScoreMode(), so entry order in the spinner must match the mode
				// numbers Task uses.
				task.setScoreMode(TaskScoreMode.getSelectedItemPosition());
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		TaskWindowToneDuration = (EditText) textEntryView.findViewById(R.id.taskWindowToneDuration_edit);
		TaskWindowToneDuration.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable e) {
				if (!Utils.CheckForZeroLengthAndNumber(TaskWindowToneDuration)) {
					task.setWindowToneDuration(Integer.parseInt(TaskWindowToneDuration.getText().toString().trim()));
				}
			}
		});

		TaskWindowMultiplier = (EditText) textEntryView.findViewById(R.id.taskWindowMultiplier_edit);
		TaskWindowMultiplier.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable e) {
				if (!Utils.CheckForZeroLengthAndNumber(TaskWindowMultiplier)) {
					task.setWindowMultiplier(Integer.parseInt(TaskWindowMultiplier.getText().toString().trim()));
				}
			}
		});

		TaskTimeBetweenFlights = (EditText) textEntryView.findViewById(R.id.taskTimeBetweenFlights_edit);
		TaskTimeBetweenFlights.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable e) {
				if (!Utils.CheckForZeroLengthAndNumber(TaskTimeBetweenFlights)) {
					task.setTimeBetweenFlights(Integer.parseInt(TaskTimeBetweenFlights.getText().toString().trim()));
				}
			}
		});

		TaskMaxFlights = (EditText) textEntryView.findViewById(R.id.taskMaxFlights_edit);
		TaskMaxFlights.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable e) {
				if (!Utils.CheckForZeroLengthAndNumber(TaskMaxFlights)) {
					task.setMaxFlights(Integer.parseInt(TaskMaxFlights.getText().toString().trim()));
				}
			}
		});

		TaskTargetSequential = (CheckBox) textEntryView.findViewById(R.id.taskTargetSequential_edit);
		TaskTargetSequential.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The checkbox state goes to the task directly; setChecked in onPrepareDialog only
				// reaches this listener when the state actually changes.
				task.setTargetSequential(isChecked);
			}
		});

		
		TaskMustMakeTarget = (CheckBox) textEntryView.findViewById(R.id.taskMustMakeTarget_edit);
		TaskMustMakeTarget.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				task.setMustMakeTarget(isChecked);
			}
		});

		TaskLaunchWithinBuzzer = (CheckBox) textEntryView.findViewById(R.id.tasklaunchwithinbuzzer_edit);
		TaskLaunchWithinBuzzer.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				task.setLaunchWithinBuzzer(isChecked);
			}
		});
		
		TaskDynamicTarget = (CheckBox) textEntryView.findViewById(R.id.taskDynamicTarget_edit);
		TaskDynamicTarget.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				task.setDynamicTarget(isChecked);
			}
		});
		
		// The dialog has no buttons; edits are already in the task, and cancel is the hook that
		// tells InterfaceManager to refresh.
		Dialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.edit_task)
				.setView(textEntryView)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						InterfaceManager.NotifyChanged(false, false, true);
					}
				})
				.create();

		// Keeps the soft keyboard closed when the dialog opens, even though the first view is a
		// text field.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		return dialog;
	}

	/**
	 * Reloads the selected task into the widgets created by onCreate; with no selection (-1) the
	 * widgets and the task field keep their previous contents.
	 */
	static public void onPrepareDialog(Context context, Dialog dialog, Contest contest) {
		if (contest.TheTaskList.getSelectedTask(contest.TheContestState) > -1) {
			// Assigned before any setText call, because each setText fires a listener that writes
			// into task; in the other order the loaded values would overwrite the previously shown
			// task.
			task = contest.TheTaskList.getItem(contest.TheTaskList.getSelectedTask(contest.TheContestState));
			if (task != null) {
				TaskName.setText(task.getName());
				TaskDescription.setText(task.getDescription());
				TaskTargetString.setText(task.getTargetString());
				// The watcher of the task shown before goes, with its default.
				TaskTargetString.removeTextChangedListener(TaskTargetWatcher);
				// The new watcher gets the task's current target string as its default and is
				// attached only after setText has run, so it sees user edits rather than the load.
				TaskTargetWatcher = Utils.getNonEmptyREGEXTextWatcher(TaskTargetString,Utils.MATCH_NUMBER_COMMA_ONLY, task.getTargetString());
				TaskTargetString.addTextChangedListener(TaskTargetWatcher);
				// Appending "" turns the int into a String; setText(int) would instead treat the
				// number as a string resource id.
				TaskWindowTime.setText(task.getWindowTime() + "");
				TaskLandingWindow.setText(task.getLandingWindow() + "");
				TaskScoreFlights.setText(task.getScoreFlights() + "");
				// Triggers the spinner listener, which stores the same position back as the score
				// mode.
				TaskScoreMode.setSelection(task.getScoreMode());
				TaskWindowToneDuration.setText(task.getWindowToneDuration() + "");
				TaskWindowMultiplier.setText(task.getWindowMultiplier() + "");
				TaskTimeBetweenFlights.setText(task.getTimeBetweenFlights() + "");
				TaskMaxFlights.setText(task.getMaxFlights() + "");
				TaskTargetSequential.setChecked(task.isTargetSequential());
				TaskMustMakeTarget.setChecked(task.isMustMakeTarget());
				TaskLaunchWithinBuzzer.setChecked(task.isLaunchWithinBuzzer());
				TaskDynamicTarget.setChecked(task.isDynamicTarget());
			}
		}
	}

}
