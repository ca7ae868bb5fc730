/*
 * Shows a list dialog of task types; tapping an entry hands its position and the matching resource
 * value array to the contest's task list, then tells InterfaceManager to refresh. onPrepareDialog
 * does nothing.
 */
package com.nordedor.android.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.f3k.Contest;
import com.nordedor.library.R;

public class AddTaskDialog {
	
	public static Dialog onCreate(final Activity context, final Contest contest){
		return new AlertDialog.Builder(context)
		.setTitle(R.string.add_a_task)
		.setItems(R.array.add_task_dialog_items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The values array is looked up on each tap, and which is the tapped row in
				// add_task_dialog_items.
				String [] types = context.getResources().getStringArray(R.array.add_task_dialog_values);
				contest.TheTaskList.addTask(which, types);
				InterfaceManager.NotifyChanged(true, false, true);
			}
		})
		.create();

	}
	
	public static void onPrepareDialog(Context context, Dialog dialog){
		
	}

}
