/*
 * Shows a three-item menu for the selected task: move up, move down or delete. The chosen action
 * is applied to the contest's task list, and then the menu is dismissed. Moves swap neighbouring
 * entries of getTasks() and refuse to cross into the current play-list position. Deletion asks for
 * confirmation and is refused on a remote-control client or while the contest runs. The click
 * handler re-reads the contest and selection, so it acts on the state at click time, not at
 * creation.
 */
package com.nordedor.android.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.common.Strings;
import com.nordedor.common.Utils;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.Task;
import com.nordedor.library.R;

public class TaskUtils {
	private static final String TAG = "TaskUtils";

	static public Dialog onCreate(final Activity context) {
		LayoutInflater t_factory = LayoutInflater.from(context);
		ViewGroup parent = (ViewGroup) context.findViewById(R.id.task_utils_layout);
		final View t_textEntryView = t_factory.inflate(R.layout.dialog_task_utils, parent);
		
		ListView list = (ListView) t_textEntryView.findViewById(R.id.list); 
		
		Contest contest = InterfaceManager.getContest();
		int selectedTask = contest.TheTaskList.getSelectedTask(contest.TheContestState);
		int selectedGroup = contest.TheTaskList.getSelectedGroup(contest.TheContestState);
		Utils.Logw(TAG,"selectedTask=" + selectedTask + " selectedGroup=" + selectedGroup);
		// The title is fixed from the task selected when the dialog is built; onPrepareDialog does
		// not update it.
		Task task = (Task) contest.TheTaskList.getTasks().get(selectedTask);
		
		final Dialog dialog = new AlertDialog.Builder(context)
		.setTitle(Strings.getFullTaskDescription(task,selectedTask))
		.setView(t_textEntryView)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		}).create();
		
		// Three entries, matching positions 0 to 2 handled in the click listener.
		int itemCount = 3;
		Utils.Logd(TAG,"item count = " + itemCount);
		CharSequence[] items = new String[itemCount];

		Task currentTask = contest.TheTaskList.getItem(selectedTask);
		// When no task is found, the list gets no adapter and the dialog opens empty.
		if (currentTask != null) {		
			items[0] = 	context.getString(R.string._move_task_up);
			items[1] = 	context.getString(R.string._move_task_down);
			items[2] = 	context.getString(R.string._delete_task);
			
			list.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, android.R.id.text1, items));

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
					Contest contest = InterfaceManager.getContest();
					int selectedTask = contest.TheTaskList.getSelectedTask(contest.TheContestState);
			
					if (position==0) {
						if (selectedTask == 0) {
							Toast.makeText(context,R.string.cannot_move_first_task_up,Toast.LENGTH_LONG).show();
						}
						else if (selectedTask <= contest.TheTaskList.getCurrentPlayListIndex()+1) {
							Toast.makeText(context,R.string._cannot_move_task_to_active_task_list_item,Toast.LENGTH_LONG).show();
						}
						else if (selectedTask>0){
							Task selected = contest.TheTaskList.getItem(selectedTask);
							Task minusone = contest.TheTaskList.getItem(selectedTask-1);
							
							// The swap is two set calls on the live list; setIndexes runs only
							// after both, once the list holds its new order.
							contest.TheTaskList.getTasks().set(selectedTask-1, selected);
							contest.TheTaskList.getTasks().set(selectedTask, minusone);
							contest.TheTaskList.setIndexes();
							InterfaceManager.NotifyChanged(false, false, true);
						}
					}
					else if (position==1) {
						// The last task sits at getSize()-1 and has nowhere to move down; the played
						// and active tasks stay where they are, as for move up.
						if (selectedTask <= contest.TheTaskList.getCurrentPlayListIndex()) {
							Toast.makeText(context,R.string._cannot_move_task_to_active_task_list_item,Toast.LENGTH_LONG).show();
						}
						else if (selectedTask < contest.TheTaskList.getSize()-1) {
							Task selected = contest.TheTaskList.getItem(selectedTask);
							Task plusone = contest.TheTaskList.getItem(selectedTask+1);
							
							contest.TheTaskList.getTasks().set(selectedTask+1, selected);
							contest.TheTaskList.getTasks().set(selectedTask, plusone);
							contest.TheTaskList.setIndexes();
							InterfaceManager.NotifyChanged(false, false, true);
						}
						else {
							Toast.makeText(context,R.string.cannot_move_last_task_down,Toast.LENGTH_LONG).show();
						}
					}
					else if (position == 2) {   
						// Being a remote-control client is checked before the running state, so a
						// client always gets the multi-player alert.
						if (InterfaceManager.isRemoteControl()) {
							InterfaceManager.alertMessage(R.string._multi_player_mode, R.string._contest_changes_not_allowed_from_client, true);
						}
						else {
							if (contest.TheContestState.isRunning()) {
								Toast.makeText(context,R.string.cannot_modify_in_progress,Toast.LENGTH_LONG).show();
							}
							else {
								new AlertDialog.Builder(context)
								.setTitle(R.string.confirm_delete_this_task_)
								.setMessage(R.string.confirm_delete_this_task_message)
								.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										/* User clicked cancel so do nothing */
									}
								})
								.setPositiveButton(R.string.delete,  new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Contest contest = InterfaceManager.getContest();
										// Checked again when delete is confirmed, since the
										// confirmation stays open independently; if the task being
										// deleted is the running play-list item, the contest is
										// stopped before it is removed.
										if (contest.TheTaskList.getSelectedTask(contest.TheContestState) == contest.TheTaskList.getCurrentPlayListIndex() && contest.TheContestState.isRunning()) {
											contest.TheContestControls.StopContest(context.getString(R.string.task_was_deleted),false,false,contest);
										}
										contest.TheTaskList.deleteItem(contest.TheTaskList.getSelectedTask(contest.TheContestState));
										InterfaceManager.NotifyChanged(false, false, true);
									}
								})
								.show();
							}
						}
					}
					// Runs after every choice, including refused moves; the confirmation dialog is
					// separate and stays open.
					dialog.dismiss();
				}
			});
		}
		else {
			Utils.Loge(TAG,"TASK IS NULL");
		}
		return dialog;
	}
	
	/**
	 * Nothing is refreshed here, so a reused dialog keeps the title and handlers from onCreate.
	 */
	static public void onPrepareDialog(final Context context,  Dialog dialog) {
	}
}
