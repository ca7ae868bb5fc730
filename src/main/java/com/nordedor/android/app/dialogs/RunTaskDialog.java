/*
 * Builds the dialog for the selected task of the current contest, from which the user starts one
 * of its flight windows, pauses or edits the task, or prints tickets. onCreate reads the selected
 * task and group from the contest's task list and fills a list with one start entry per window. It
 * then wires the buttons and decides which printing and start-option controls are shown. The
 * start, edit and print handlers fetch the contest again from InterfaceManager when clicked, so
 * they act on the state at click time rather than at creation. The views sit in static fields that
 * every onCreate call overwrites, so handlers read the spinners of the most recently built dialog.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.android.app.MenuInterface;
import com.nordedor.android.app.TicketPrinting;
import com.nordedor.common.Strings;
import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.Task;
import com.nordedor.library.R;

public class RunTaskDialog {
	private static final String TAG="RunTaskDialog";
	
	/**
	 * Reassigned on each onCreate; the item click handler reads the custom-time spinner and the
	 * print handler reads the tickets-per-page spinner at click time.
	 */
	private static Spinner customTimeSpinner;
	private static Spinner ticketsPerPageSpinner;
	private static TextView textDescription;
	private static Button buttonEdit;
	private static Button buttonPrint;
	private static Button buttonTicket;
	private static LinearLayout layoutStartOptions;
	
	/**
	 * When true, logs extra diagnostics; nothing in this class sets it to true.
	 */
	private static boolean debug=false;
	
	
	public static Dialog onCreate(final Activity context) {
        LayoutInflater li = LayoutInflater.from(context);
        ViewGroup parent= (ViewGroup) context.findViewById(R.id.run_task_layout);
        final View myView=li.inflate(R.layout.dialog_run_task, parent);
		ListView list = (ListView) myView.findViewById(R.id.list);

        final Contest contest=InterfaceManager.getContest();
 
		customTimeSpinner = (Spinner) myView.findViewById(R.id.customTimeSpinner);
		// default selection: standard intro time, no extra rest time
		customTimeSpinner.setSelection(1);
		
		ticketsPerPageSpinner = (Spinner) myView.findViewById(R.id.ticketsPerPage);
		// The value printed comes from TicketsPerPageValues at this position, not from the
		// position itself.
		ticketsPerPageSpinner.setSelection(1);
		 		
        // selectedTask is used as an index into the task list below, and selectedGroup only for
        // the heat label.
        final int selectedTask=contest.TheTaskList.getSelectedTask(contest.TheContestState);
    	final int selectedGroup=contest.TheTaskList.getSelectedGroup(contest.TheContestState);

    	Utils.Logw(TAG,"selectedTask="+selectedTask+" selectedGroup="+selectedGroup);
    	
        final Task TheTask=(Task) contest.TheTaskList.getTasks().get(selectedTask);
        
        textDescription=(TextView) myView.findViewById(R.id.textDescription);
        textDescription.setText(TheTask.getDescription());
		
		final Dialog dialog=new AlertDialog.Builder(context) 
		.setTitle(Strings.getFullTaskDescription(TheTask, selectedTask))
		.setView(myView) 
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
			}
		})
		.create();
		
    	// Number of list entries: the task's window multiplier, raised to 1 when it is 0, and left
    	// at 0 when the task is null.
    	int i=0;
    	Task task=contest.TheTaskList.getItem(selectedTask);

    	if(task!=null){
    		i=task.getWindowMultiplier();
    		if (task.getWindowMultiplier()==0)
    			i=1; //windows==0 does not make sense
    	}
    	else
    		Utils.Loge(TAG,"TASK IS NULL");
    	Utils.Logd(TAG,"item count = "+i);


		CharSequence[] mStringArray = new String[i]; 	

		if(debug)Utils.Logw(TAG,"TheContest.TheContestSettings.getFlightGroups()="+contest.TheContestSettings.getFlightGroups());
		// A single flight group, or a task with no windows, gets entries without a heat label.
		// Otherwise every entry names the heat derived from selectedGroup.
		if(contest.TheContestSettings.getFlightGroups() == 1 || (task != null && task.getWindowMultiplier()==0)){

			if (task!=null){
				if( task.getWindowMultiplier()<=1){
					mStringArray[0]=context.getString(R.string.start_this_task);
					
				}else{
					// Multiplier 3 gives three entries, labelled with windows 1, 2 and 3, at
					// positions 0 to 2.
					for (int x=0;x<task.getWindowMultiplier();x++){
						mStringArray[x]=
								context.getString(R.string._start)+" "+
										context.getString(R.string.window)+" "+
										(x+1);
					}
				}
			}

		}else{
			// x counts filled slots, so entry positions match window numbers minus one.
			int x=0;
			if (task!=null){
				if( task.getWindowMultiplier()==1){

					mStringArray[x]=context.getString(R.string._start)+" "+
							context.getString(R.string._heat)+" "+
							Strings.getCharFromInt(selectedGroup);

					x++;


				}else{
					for (int y=0;y<task.getWindowMultiplier();y++){
						mStringArray[x]=context.getString(R.string._start)+" "+
								context.getString(R.string._heat)+" "+
								Strings.getCharFromInt(selectedGroup)+", "+
								context.getString(R.string.window)+" "+
								(y+1);
						x++;
					}
				}
			}
		}
		
		list.setAdapter(new ArrayAdapter<CharSequence>
		(context, android.R.layout.simple_list_item_1, android.R.id.text1,mStringArray));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {

				Contest contest=InterfaceManager.getContest();
				
				// Position 0 keeps the contest intro time and adds the time between tasks as rest.
				// Position 1 uses the contest defaults with no rest. Any other position takes a
				// total from CustomTimeValuesArray. For example, with an intro time of 120 a
				// custom value of 300 keeps intro at 120 and adds 180 of rest, while a custom
				// value of 60 cuts intro to 60 with no rest.
				int resttime=0;
				int introtime=contest.TheContestSettings.getIntroTime();

				if(customTimeSpinner.getSelectedItemPosition()==0){ //custom = time between tasks
					resttime=contest.TheContestSettings.getTimeBetweenTasks();
				}else if(customTimeSpinner.getSelectedItemPosition()!=1){
					int newIntrotime=context.getResources().getIntArray(R.array.CustomTimeValuesArray)[customTimeSpinner.getSelectedItemPosition()];
					Utils.Loge(TAG, "++++++++++++++++++ introtime"+introtime);
					Utils.Loge(TAG, "++++++++++++++++++ newIntrotime"+newIntrotime);
						if(newIntrotime>introtime){
							resttime=newIntrotime-introtime;
						}else{
							introtime=newIntrotime;
						}
				}


				int flightGroups=contest.TheContestSettings.getFlightGroups();
				int selectedTask=contest.TheTaskList.getSelectedTask(contest.TheContestState);
				int selectedGroup=contest.TheTaskList.getSelectedGroup(contest.TheContestState);
				// No selected group (-1) is treated as the first group.
				if(selectedGroup==-1)
					selectedGroup=0;
				
				// A group index at or beyond the flight group count starts nothing and leaves the
				// dialog open.
				if(selectedGroup<flightGroups){
					dialog.dismiss();
					// All three start timestamps share the corrected system time, and the clicked
					// list position is passed as the window to run.
					contest.TheContestControls.StartContest(
							contest.TheContestSettings.getCurrentTimerName(),
							TimeFunctions.getCorrectedSystemTime(),
							TimeFunctions.getCorrectedSystemTime(),
							TimeFunctions.getCorrectedSystemTime(), 
							0L, 
							0L,
							resttime, //time after cycle or custom
							introtime, //intro time or custom
							selectedGroup, 
							selectedTask, 
							position,
							true, 
							false, 
							true,
							contest
							);
					
					InterfaceManager.NotifyChanged(false, true, true);
				}
			}
		});
		
		if(debug)Utils.Loge(TAG, ">>>>>>>>>>>>>>>>>>>>>>> "+list);
	
		
		

		
		buttonEdit=((Button)myView.findViewById(R.id.buttonEdit));
		buttonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				Contest contest=InterfaceManager.getContest();
				// Same test as the one that labels this button below, but evaluated again at click
				// time, so a contest that stopped running since creation leads to the edit path.
				if ((contest.TheContestState.isRunning()) &&
						(contest.TheTaskList.getSelectedTask(contest.TheContestState)==contest.TheTaskList.getCurrentPlayListIndex())){
					//Is current task so respond to button text
					dialog.dismiss();
					contest.TheContestControls.PauseContest(
							context.getString(R.string.paused), 
							true, 
							TimeFunctions.getCorrectedSystemTime(), 
							true,
							contest);
					InterfaceManager.NotifyChanged(false, true, true);
				}
				else{
					// Remote-control clients may not change the contest, so they get an alert
					// instead of the task editor.
					if(InterfaceManager.isRemoteControl()){
						InterfaceManager.alertMessage(R.string._multi_player_mode, R.string._contest_changes_not_allowed_from_client, true);
					} else{
						dialog.dismiss();
						context.showDialog(MenuInterface.TASK_DIALOG);
					}
				}
			}
		});	
		

		// The label shows Pause only for the running task that is current in the playlist,
		// matching what the click handler will do.
		if ((contest.TheContestState.isRunning()) &&
				(selectedTask==contest.TheTaskList.getCurrentPlayListIndex())){
			//Is current task so respond to button text
			buttonEdit.setText(context.getString(R.string.pause));
		} else{
			buttonEdit.setText(context.getString(R.string.edit_task));
		}
		
		

		
		buttonPrint=(Button)myView.findViewById(R.id.buttonPrint);
		buttonPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
                if (InterfaceManager.isFree()){
                    InterfaceManager.alertMessage(R.string.printing_unavailable,R.string.please_upgrade_to_the_paid_version_for_this_feature_ ,true);
                }else{
					Contest contest=InterfaceManager.getContest();
					//Prints to active printer the ticket for the group/window currently selected
					int newticketsPerPage=context.getResources().getIntArray(R.array.TicketsPerPageValues)[ticketsPerPageSpinner.getSelectedItemPosition()];
					int selectedTask= contest.TheTaskList.getSelectedTask(contest.TheContestState);
					int selectedGroup=contest.TheTaskList.getSelectedGroup(contest.TheContestState);
					// The selection is a list position; printing takes the task's round.
					TicketPrinting.print(context, newticketsPerPage, contest.TheTaskList.getItem(selectedTask).getIndex(),selectedGroup,contest.TheContestSettings.getFlightGroups()
							,0);
				}
			}
		});
		
		
		buttonTicket=((Button)myView.findViewById(R.id.buttonTicket));
		buttonTicket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
                if (InterfaceManager.isFree()){
                    InterfaceManager.alertMessage(R.string.printing_unavailable,R.string.please_upgrade_to_the_paid_version_for_this_feature_ ,true);
                }else{
					// The dialog is dismissed before the ticket printer dialog is shown, so the
					// two are never open together.
					dialog.dismiss();
					context.showDialog(MenuInterface.TICKET_PRINTER_DIALOG);
                }
			}
		});
		
		
		// Printing controls and start options start visible and are hidden below when the task or
		// device calls for it.
		ticketsPerPageSpinner.setVisibility(View.VISIBLE);
		buttonPrint.setVisibility(View.VISIBLE);
		
		layoutStartOptions=(LinearLayout)myView.findViewById(R.id.layoutStartOptions);
		layoutStartOptions.setVisibility(View.VISIBLE);
		
		// A task whose index is -1 is treated as the idle task, so printing and custom timing are
		// hidden for it.
		if (task != null && task.getIndex()==-1){
			//if this is the idle task then hide printing buttons and custom time options
			ticketsPerPageSpinner.setVisibility(View.GONE);
			buttonPrint.setVisibility(View.GONE);
			layoutStartOptions.setVisibility(View.GONE);
		}
			
		//if device api level is below KitKat or this is the free version then hide printing buttons
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // This hides printing below KitKat and in the free version, even for tasks that are not
        // idle.
        if (currentapiVersion < android.os.Build.VERSION_CODES.KITKAT||InterfaceManager.isFree()){
			// Only the printing controls are hidden here; start options stay visible for non-idle
			// tasks.
			ticketsPerPageSpinner.setVisibility(View.GONE);
			buttonPrint.setVisibility(View.GONE);
		}
			
		
		
		return dialog;
	}

	/**
	 * No preparation is done here; all setup happens in onCreate.
	 */
	public static void onPrepareDialog(Context context,Dialog d) {

		
	}
}
