/*
 * Builds and reacts to the contest task list shown in a list view. setTaskList turns the contest's
 * tasks into TaskListItem rows: a START or STOP header, one row per task, one row per flight group
 * still to fly, and a closing ADD row. Each row carries an action string such as "PLAY 3 1" or
 * "PAUSE 3". The click and long-click listeners read that string back from the row's Action view
 * to start, stop, pause, resume, add or select tasks. The static fields are scratch state shared
 * by every rebuild, and setTaskList is synchronized on the class so that two rebuilds cannot
 * interleave their writes to them.
 */
package com.nordedor.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordedor.android.app.dialogs.RunTaskDialog;
import com.nordedor.common.Strings;
import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.Task;
import com.nordedor.library.R;

import java.util.ArrayList;

/**
 * Holds only static members, so the listeners and the rebuild share one set of scratch fields
 * across all activities.
 */
public class TaskListInterface {
	private static final String TAG = "TaskListInterface";

	/**
	 * Gates only the Logi call at the start of setTaskList; the Logw calls in the listeners always
	 * run.
	 */
	private static boolean logging = false;
	
	public static boolean bTaskListUpdated = false;
	/**
	 * Copy of the contest's task list taken at each rebuild. It is null when the contest returns
	 * no task list, which selects the empty-list path.
	 */
	private static ArrayList<Object> currentTasks = null;
	private static TaskListItem newTaskListItem = null;
	/**
	 * Write cursor into the adapter; every inserted row goes at this index and then advances it.
	 */
	private static int currentitem = 0;
	/**
	 * Re-read from the contest settings for each listed task, so a settings change takes effect on
	 * the next rebuild.
	 */
	private static int flightGroups = 0;
	/**
	 * Pilot matrix fetched for each listed task and passed to Strings.PilotMatrixString to build
	 * the group summaries and details.
	 */
	private static String[][] pma = null;
		
		
		// defined list view for default settings
		//
		// - task count + 1 (add another)
		//   - title : "Start" or "Stop" - action: "START", "STOP"
		//   - title : task description - action: "PLAY"
		//
		public static AdapterView.OnItemClickListener getTaskListOnItemClickListener(final Activity context) {
			return new AdapterView.OnItemClickListener() {
		        // The int parameter receives the row position under the AdapterView contract,
		        // although it is named id.
		        public void onItemClick(AdapterView<?> parent, View view, int id, long position) {
					Contest contest = InterfaceManager.getContest();
		            // If the row has no Action view or no text, action stays empty and matches
		            // none of the branches below.
		            TextView t = (TextView) view.findViewById(R.id.Action);
		            String action = "";
		            if(t!=null&&t.getText()!=null)
		            	action = t.getText().toString();
		            
					Utils.Logw(TAG, action);

		            if(action!=null){
		            	// The header label only makes the row tappable; whether it starts or stops
		            	// is decided by the contest state, not by which of the two words the row
		            	// holds.
		            	if("START".equals(action)||"STOP".equals(action)){
	        				// A remote client that is not the CD may not start or stop the
	        				// contest.
	        				if(InterfaceManager.isRemoteControl()&&!contest.TheContestSettings.isCD()){
		    					InterfaceManager.alertMessage(R.string._multi_player_mode, R.string._contest_changes_not_allowed_from_client, true);
		    					return;
	        				}else if (contest.TheContestState.isRunning()) {
								// A running contest is stopped only after confirmation; Cancel and
								// a dismissed dialog do nothing.
								new AlertDialog.Builder (context).setMessage(R.string.confirm_stop_the_contest_)
								.setNegativeButton(R.string.cancel,
									       new DialogInterface.OnClickListener() {
									           public void onClick(DialogInterface dialog, int whichButton) {
									           }
									       })
								.setPositiveButton(R.string.stop_contest,
									       new DialogInterface.OnClickListener() {
									           public void onClick(DialogInterface dialog, int whichButton) {
													// Fetches the contest again when the button is
													// pressed instead of using the one captured at tap
													// time.
													InterfaceManager.getContest().TheContestControls.StopContest(context.getString(R.string.stopped), true, true, InterfaceManager.getContest());
													InterfaceManager.NotifyChanged(false, true, true);
									           }
									       })
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									            public void onCancel(DialogInterface popup) {
									           }
									       }).show();
	        				}else{
	        					// A paused contest is stopped at once without a confirmation
	        					// dialog.
	        					if(contest.TheContestState.isPaused()){
	        						contest.TheContestControls.StopContest(context.getString(R.string.stopped), true, true, contest);
	        						InterfaceManager.NotifyChanged(false, false, true);
	        					}else{
	        						// Starts the contest using the corrected system time for all
	        						// three time arguments, plus the between-task and intro times
	        						// from the settings.
	        						contest.TheContestControls.StartContest(contest.TheContestSettings.getCurrentTimerName(), TimeFunctions.getCorrectedSystemTime(), TimeFunctions.getCorrectedSystemTime(), 
	        								TimeFunctions.getCorrectedSystemTime(), 0L, 0L, contest.TheContestSettings.getTimeBetweenTasks(), 
	        								contest.TheContestSettings.getIntroTime(), 0, 0, 0, true, false, true, contest);
	        						InterfaceManager.NotifyChanged(false, true, true);
	        					}
	        				}
		            	}
		            	// Matched with contains, so "PLAY 2", "PLAY 2 1" and "PAUSE 2" all land
		            	// here. The PAUSE rows made for the current task therefore also open the
		            	// run dialog.
		            	if(action.contains("PLAY")||action.contains("PAUSE")){
		            		int itask = -1;
		            		int igroup = -1;
	            			Utils.Logw(TAG, action + " contest.TheContestState.mCurrentFlightGroupIndex="+contest.TheContestState.mCurrentFlightGroupIndex);
	            			// Example: "PLAY 2 1" gives itask=2 and igroup=1, "PAUSE 2" gives
	            			// itask=2 and igroup=-1, and a bare "PLAY" leaves both at -1. A
	            			// non-numeric token makes Integer.parseInt throw.
	            			if(action.contains(" ")){//"PLAY 0 0"
	    	            		String[] data = action.split(" ");
	    	            		if(data.length>1)
	        		            	itask = Integer.parseInt(data[1]);
	    	            		if(data.length>2)
	        		            	igroup = Integer.parseInt(data[2]);
	            			}
	            			Utils.Logw(TAG, action + " itask="+itask + " igroup="+igroup);
	            			
	            			// jump to task in play list...
        					contest.TheTaskList.setSelection(itask, igroup, contest.TheContestState);
	            			// The selection above is made before these checks, so it has already
	            			// moved even when a client is refused the run dialog.
	            			if(InterfaceManager.isRemoteControl()&&!contest.TheContestSettings.isCD()){
		    					InterfaceManager.alertMessage(R.string._multi_player_mode, R.string._contest_control_not_allowed, true);
	            			}else if(InterfaceManager.isRemoteControl()&&!InterfaceManager.isAllowedToSend()){
		    					InterfaceManager.alertMessage(R.string._multi_player_mode, R.string._contest_control_failed, true);
			      				
        					}else
        						RunTaskDialog.onCreate(context).show();
		            	}
		            	// RESUME is only written on the current task's row while the contest is
		            	// paused.
		            	if(action.contains("RESUME")){
							contest.TheContestControls.RestartContest(context.getString(R.string.continue_contest_after_restart), true, 0L, true, contest);
		            		InterfaceManager.NotifyChanged(false, false, true);
		            	}
		            	// Exact match; the closing row of the list carries "ADD" whether it says
		            	// add, add another or change task.
		            	if("ADD".equals(action)){
    	        			if(!InterfaceManager.isRemoteControl()){//can't do this when you are a client of the server
    	        				// The list is capped at 100 tasks. The add task dialog adds one.
    	        				if(contest.TheTaskList.getSize()<100)
    	        					context.showDialog(MenuInterface.ADD_TASK_DIALOG);
    	        				else
    	        					Toast.makeText(context, R.string.cannot_add_the_task_maximum_of_100_tasks_, Toast.LENGTH_SHORT).show();
    	        			}else{
    	        				InterfaceManager.alertMessage(R.string._multi_player_mode, R.string._contest_changes_not_allowed_from_client, true);
    	        			}
		            	}
		            }
		        }
		    };
		}

		
		//
		// id = item selected
		//
		// - first item : shows the settings dialog
		// - "PLAY" item : selects the task and shows the task utils dialog
		//
		public static AdapterView.OnItemLongClickListener getTaskListOnItemLongClickListener(final Activity context) {
			return new AdapterView.OnItemLongClickListener() {
		        public boolean onItemLongClick(AdapterView<?> parent, View view, int id, long position) {
		            // Unlike the click listener, this assumes the row always has an Action view
		            // with text.
		            String action = ((TextView) view.findViewById(R.id.Action)).getText().toString();
					Utils.Logw(TAG, action);
					Contest contest = InterfaceManager.getContest();
		        	
					// Position 0 is always the START/STOP header row written first by setTaskList,
					// so a long press there opens the settings dialog.
					if(id==0){
						context.showDialog(MenuInterface.SETTINGS_DIALOG);
						return true;
		        	}else if(action.contains("PLAY")){
						int itask = 0;
	        			if(action.contains(" ")){//"PLAY 0"
    	            		String[] data = action.split(" ");
    	            		if(data.length>1)
        		            	itask = Integer.parseInt(data[1]);
            			}
	        			
	        			// jump to selected task
	        			contest.TheTaskList.setSelection(itask, 0, contest.TheContestState);
	        			context.showDialog(MenuInterface.TASK_UTILS_DIALOG);
	        			Utils.Logw(TAG, action + " itask="+itask);
		        		return true;
		        	}
		            // Returning false leaves the long press unconsumed.
		            return false;
		        }
		    };
		}

		/**
		 * Reconciles the adapter in place, position by position, instead of clearing it, then
		 * drops any rows left over past the rebuilt list.
		 */
		public synchronized static void setTaskList(TaskListAdapter listadapter, Context mContext, Contest contest){

			if(logging) Utils.Logi(TAG, "setTaskList");
			// With no task list object the adapter is left untouched.
			if(contest.TheTaskList!=null){
				String contestsettingsstring = Strings.getContestSettingsString(contest);
				
				currentTasks = null;
				if(contest.TheTaskList.getTasks()!=null)
					currentTasks = new ArrayList<Object>(contest.TheTaskList.getTasks());
				
				newTaskListItem = null;
				
				// The cursor starts at 0, so the header row always lands at position 0, which the
				// long-click listener relies on.
				currentitem = 0;//keeps track of where we are in the list of list items
				if(currentTasks!=null){
					newTaskListItem = new TaskListItem();
					// Running and paused both offer STOP; only a stopped contest offers START.
					if(contest.TheContestState.isRunning()){							
						if(contest.TheContestSettings.getName()==null)
							newTaskListItem.title = mContext.getString(R.string._stop);
						else
							newTaskListItem.title = mContext.getString(R.string._stop)+" "+ contest.TheContestSettings.getName();
						newTaskListItem.titlecolor = "white";
						newTaskListItem.action = "STOP";
						newTaskListItem.image = "stopicon.png";
					}else if(contest.TheContestState.isPaused()){							
						if(contest.TheContestSettings.getName()==null)
							newTaskListItem.title = mContext.getString(R.string._stop);
						else
							newTaskListItem.title = mContext.getString(R.string._stop)+" "+ contest.TheContestSettings.getName();
						newTaskListItem.action = "STOP";
						newTaskListItem.titlecolor = "white";
						newTaskListItem.image = "stopicon.png";
					}else{
						if(contest.TheContestSettings.getName()==null)
							newTaskListItem.title = mContext.getString(R.string._start);
						else
							newTaskListItem.title = mContext.getString(R.string._start)+" "+ contest.TheContestSettings.getName();
						newTaskListItem.action = "START";
						newTaskListItem.titlecolor = "white";
						newTaskListItem.image = "starticon.png";
					}
					if(currentTasks.size()==0)
						newTaskListItem.detail.setLength(0);
					newTaskListItem.summary = contestsettingsstring;							
					// TaskListItem does not override equals, so a new item never equals an
					// existing row, and only the count test matters. That test spares the last
					// existing row. Example: with one row and the cursor at 0, 0>0 is false, so
					// the header is inserted at 0 and the old row moves to 1, to be removed by the
					// trim at the end.
					if(listadapter.getCount()-1>currentitem&&!listadapter.getItem(currentitem).equals(newTaskListItem)){
						listadapter.remove(listadapter.getItem(currentitem));
						listadapter.insert(newTaskListItem,currentitem);
					}else
						listadapter.insert(newTaskListItem,currentitem);
					
					currentitem++;
					
					int i = 0;
		
					// i is the play-list index used in the action strings. A null task ends the
					// task rows.
					for(Object o : currentTasks){
						Task task = (Task)o;
	
		    			if(task!=null){
		    				
		    				flightGroups = contest.TheContestSettings.getFlightGroups();
		    				
						int ti = task.getIndex();//-1 is a pause task
						// While running, tasks before the current one get no row, but i still
						// advances so later action indexes match the play list.
						if(contest.TheContestState.isRunning()&&contest.TheTaskList.getCurrentPlayListIndex()>i){
							// while running, tasks before the current one are not listed
						}else{
							
							pma = contest.TheContestSettings.getPilotMatrixArray();
							
							newTaskListItem = new TaskListItem();
		                    String tName = task.getName();
		                    String tDescription = task.getDescription();
		                    // The window time is multiplied by 1000 before it is formatted and
		                    // appended to the description.
		                    tDescription += ", "+Strings.getDurationLong(task.getWindowTime()*1000, 1000, true, mContext)+" "+mContext.getString(R.string.window)+".";
		                    // The current task is highlighted in green and its number carries the
		                    // active group. Example: task index 2 with group index 1 gives "3"
		                    // followed by Strings.getCharFromInt(1).
		                    if(contest.TheTaskList.getCurrentPlayListIndex()==i){
		                			if(flightGroups>1)
		                				newTaskListItem.number = ""+(ti+1) + Strings.getCharFromInt(contest.TheContestState.mCurrentFlightGroupIndex);
		                			else
		                				newTaskListItem.number = ""+(ti+1);
		                			
			                        // Paused shows RESUME. For a pause task (ti<0) the break icon
			                        // is used and the number is blanked.
			                        if(contest.TheContestState.isPaused()){
			                        	newTaskListItem.title = mContext.getString(R.string._paused_) + " " + tName + ": "+tDescription;
			                            newTaskListItem.action = "RESUME";
			                            newTaskListItem.image = "taskpausedicon.png";                            
			                            if(ti<0){
			                            		newTaskListItem.image = "breakpausedicon.png";
			                            		newTaskListItem.number = "";
			                            }
			                        }else{
			                        	newTaskListItem.title = tName + ": "+tDescription;
			                            // While not paused, the current task's row offers PAUSE
			                            // with its play-list index.
			                            newTaskListItem.action = "PAUSE "+i;
			                            newTaskListItem.image = "taskplayicon.png";
			                            if(ti<0){
			                            		newTaskListItem.image = "breakplayicon.png";
			                            		newTaskListItem.number = "";
			                            }
			                        }
		                            newTaskListItem.titlecolor = "green";                                
		                    }else{
		                        newTaskListItem.number = ""+(ti+1);
		                        newTaskListItem.title = tName + ": "+tDescription;
		                        // Other tasks get "PLAY i" without a group, so a tap passes
		                        // igroup=-1 to setSelection.
		                        newTaskListItem.action = "PLAY "+i;
		                        newTaskListItem.image = "";
		                        newTaskListItem.titlecolor = "white";
		                        if(ti<0){
		                        		newTaskListItem.number = "";
		                        }
		                    }
							// For the current and later tasks with several groups, the detail is
							// cleared. Only the current task's row gets a summary, which is the
							// pilot matrix of the active group.
							if(i>=contest.TheTaskList.getCurrentPlayListIndex()&&flightGroups>1){
		        				newTaskListItem.detail.setLength(0);
		    						// if task has multiple flight groups (A+B)
		    						// loop through flight groups...
		        					if(ti>-1){// not for pause tasks
		            					for(int group = 0; group < flightGroups; group++){
		            						if (i==contest.TheTaskList.getCurrentPlayListIndex()&&group==contest.TheContestState.mCurrentFlightGroupIndex){
		            							
		            						    newTaskListItem.summary = ""+Strings.PilotMatrixString(pma, ti, group, contest.TheContestSettings.iNameCol, contest.TheContestSettings.iStartAtRow, false, contest.TheContestSettings.getFlightGroups());
		                					}else if (i<=contest.TheTaskList.getCurrentPlayListIndex()){
        										
		            							int fgi = contest.TheContestState.mCurrentFlightGroupIndex;
		                					}
		                				}
		        					}
								}
		
							// Same reconcile rule as the header row: replace at the cursor unless
							// it is the last existing row, otherwise insert.
							if(listadapter.getCount()-1>currentitem&&!listadapter.getItem(currentitem).equals(newTaskListItem)){
								listadapter.remove(listadapter.getItem(currentitem));
								listadapter.insert(newTaskListItem,currentitem);
							}else
								listadapter.insert(newTaskListItem,currentitem);
							currentitem++;
							
		    				// Adds one row per flight group still to fly. The current task skips
		    				// its active and earlier groups. Tasks before the current one skip
		    				// groups below the active index. Later tasks list all groups. For
		    				// example, with flightGroups=3 and active group 1, the current task gets a row
		    				// for group 2 only.
		    				if(ti>-1&&flightGroups>1){

								for(int x = 0; x < flightGroups; x++){
										
									if((i==contest.TheTaskList.getCurrentPlayListIndex()&&x==contest.TheContestState.mCurrentFlightGroupIndex)||
											(i<=contest.TheTaskList.getCurrentPlayListIndex()&&x<contest.TheContestState.mCurrentFlightGroupIndex)){
										// activated flight group, not listed
									}else{
										// show flight groups
										newTaskListItem = new TaskListItem();
                    						// Group rows keep the pilot matrix in detail and have
                    						// a null title. The group index in the action lets a
                    						// tap select that group, for example i=4 and x=2 give
                    						// "PLAY 4 2".
                    						newTaskListItem.detail.append(Strings.PilotMatrixString(pma, ti, x, contest.TheContestSettings.iNameCol, contest.TheContestSettings.iStartAtRow, false, contest.TheContestSettings.getFlightGroups()));
		                            		newTaskListItem.title = null;
		                            		newTaskListItem.action = "PLAY "+i +" "+x;
		                        				// Each group has its own icon, named after its
		                        				// index, such as heat-0.png or heat-1.png.
		                        				newTaskListItem.image = "heat-"+x+".png";
		                            		newTaskListItem.number = ""+(ti+1) + Strings.getCharFromInt(x);
											// Unlike the header and task rows, this test can also
											// replace the last existing row.
											if(listadapter.getCount()>currentitem&&!listadapter.getItem(currentitem).equals(newTaskListItem)){
												listadapter.remove(listadapter.getItem(currentitem));
												listadapter.insert(newTaskListItem,currentitem);
											}else
												listadapter.insert(newTaskListItem,currentitem);
											currentitem++;
                					}
								}
							}
						}
		    			}else
		    				break;
						i++;
					}
					
				}else{
					// no tasks yet...
					currentitem = 0;
					// With no task list from the contest, every old row is dropped and only the
					// ADD row will be written.
					listadapter.clear();
					
				}

				// The closing row is always written last, after the header and any task rows.
				newTaskListItem = new TaskListItem();
				newTaskListItem.detail.setLength(0);
				// This branch runs only when getTasks returned null; an empty but non-null list
				// takes the other branch.
				if(currentTasks==null){ // if no tasks, add another item to start adding tasks...
							
					if(contest.TheContestSettings.getName()==null)
						newTaskListItem.title = mContext.getString(R.string.add_task_);
					else
						newTaskListItem.title = mContext.getString(R.string.add_task_)+" - "+ contest.TheContestSettings.getName();
					newTaskListItem.action = "ADD";
					newTaskListItem.summary = contestsettingsstring;
					newTaskListItem.titlecolor = "white";
					newTaskListItem.image = "addtaskicon.png";
				}else{
					// In free mode the same ADD action is shown as changing the task, with an
					// explanatory summary.
					if(!InterfaceManager.isFree()){
						newTaskListItem.title = mContext.getString(R.string.add_another_task);
						newTaskListItem.image = "addtaskicon.png";
					}else{                     
						newTaskListItem.title = mContext.getString(R.string.change_task);
						newTaskListItem.summary = mContext.getString(R.string.task_list_free_change_task_description);
						newTaskListItem.image = "addtaskicon.png";
					}
					newTaskListItem.action = "ADD";
					newTaskListItem.titlecolor = "white";
				}

				// Same replace-or-insert rule as the group rows, so the last existing row can be
				// reused.
				if(listadapter.getCount()>currentitem&&!listadapter.getItem(currentitem).equals(newTaskListItem)){
					listadapter.remove(listadapter.getItem(currentitem));
					listadapter.insert(newTaskListItem,currentitem);
				}else
					listadapter.insert(newTaskListItem,currentitem);
				currentitem++;
				
				// drop leftover items beyond the rebuilt list
				if(currentitem<=listadapter.getCount()){
					for(int i = listadapter.getCount()-1; i>=currentitem; i--){
						listadapter.remove(listadapter.getItem(i));
					}
				}
			}
		}

}
