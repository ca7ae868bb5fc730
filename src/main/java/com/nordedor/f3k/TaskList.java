/*
 * Keeps the contest's ordered play list of Task objects in a PushPullList that pulls from the
 * server, tracks which entry is being flown, and starts a fresh TaskManager whenever play moves to
 * another entry. mCurrentPlayListIndex is the play position (-1 for none); getCurrentTask and the
 * index getters derive from it, and setCurrentTaskIndex is the only method that moves it. After
 * any change to the list's contents, setIndexes renumbers the counted rounds. Loaded or replicated
 * lists arrive through startSAX, one setItemSAX per element, then completeSAX.
 */
package com.nordedor.f3k;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.android.app.TaskListInterface;
import com.nordedor.common.PushPullList;
import com.nordedor.library.R;

import java.util.ArrayList;
import java.util.Random;

import org.xml.sax.Attributes;

public class TaskList {

    private PushPullList mTasks = null;
    public TaskManager mTaskManager = null;
    /**
     * A play position, not a round number: tasks with a window multiplier of zero take positions
     * but no round.
     */
    private int mCurrentPlayListIndex = -1;
    private Random generator = null;
    /**
     * Scratch values reused by addRandomTask and addTask on every call.
     */
    private int min;
    private int max;
    private String[] items;
    private String[] TaskDef;
    private int random = 0;

    TaskList() {
        mTasks= new PushPullList("Tasks","Task", PushPullList.Direction.PULL_FROM_SERVER);
    }

    /**
     * Acts only with a running TaskManager and while mFlightWindowIsComplete is set. Before the
     * last entry it advances if auto-advance is on; at the last entry it returns to the first if
     * tasks repeat. Example with three entries: position 1 moves to 2, and position 2 wraps to 0.
     * Returns true only when a new task was started.
     */
    public boolean getStartedNewTaskAndResetIt(long starttime, Contest contest, Flight currentFlight) {
        if (getTaskManager() != null) {
            if (contest.TheContestState.mFlightWindowIsComplete && mCurrentPlayListIndex < mTasks.getSize() - 1) {
            // On next task and still advancing through list
                if (contest.TheContestSettings.isAutoAdvance()) {
                    startNextTask(starttime, contest, currentFlight);
                    return true;
                }
            } else if (contest.TheContestState.mFlightWindowIsComplete && mCurrentPlayListIndex < mTasks.getSize()) {
                // On last task and wrapping back to first
                if (contest.TheContestSettings.isRepeatTasks()) {
                    startFirstTask(starttime, contest, currentFlight);
                    return true;
                }
            } else if (contest.TheContestState.mFlightWindowIsComplete) {
                // On last task and but not wrapping to first
                //No need to do anything
            }
        }
        return false;
    }

    public Task getCurrentTask() {
        if (mCurrentPlayListIndex > -1 && mTasks.getSize() > mCurrentPlayListIndex) {
            return (Task) mTasks.getItem(mCurrentPlayListIndex);
        }
        else {
            return null;
        }
    }

    public TaskManager getTaskManager() {
        return mTaskManager;
    }
    public void startNextTask(long starttime, Contest contest, Flight currentFlight) {
        // Order matters: the contest state is reset and the position moved before the TaskManager
        // is built, because its constructor receives getCurrentTask(). Past the last entry the
        // position becomes -1 and the manager gets a null task. bTaskListUpdated flags the change
        // to TaskListInterface.
        contest.TheContestState.ResetState();
        setCurrentTaskIndex(mCurrentPlayListIndex+1, contest.TheContestState, contest.TheFlightList.getCurrentFlight() );
        mTaskManager = new TaskManager(starttime, starttime, 0, 0, contest.TheContestSettings.getFlightGroups(), contest.TheContestSettings.getTimeBetweenTasks(),
                contest.TheContestSettings.getTimeBetweenTasks(), contest.TheContestSettings.getIntroTime(), 0,0,
                getCurrentTask(),  currentFlight,
                contest.TheContestState);
        TaskListInterface.bTaskListUpdated = true;
    }

    public void startFirstTask(long starttime, Contest contest, Flight currentFlight) {
        // Same sequence as startNextTask but from position 0; with an empty list the position
        // stays -1.
        contest.TheContestState.ResetState();
        setCurrentTaskIndex(0, contest.TheContestState, contest.TheFlightList.getCurrentFlight());
        mTaskManager = new TaskManager(starttime, starttime, 0, 0, contest.TheContestSettings.getFlightGroups(), contest.TheContestSettings.getTimeBetweenTasks(),
                contest.TheContestSettings.getTimeBetweenTasks(), contest.TheContestSettings.getIntroTime(), 0,0,
                getCurrentTask(), currentFlight,
                contest.TheContestState);
        TaskListInterface.bTaskListUpdated = true;

    }

    public int getSelectedTask(ContestState currentContestState) {
        return currentContestState.mSelectedTask;
    }
    public int getSelectedGroup(ContestState currentContestState) {
        return currentContestState.mSelectedGroup;
    }

    public int getCurrentPlayListIndex() {
        // -1 whenever the stored position does not name a task.
        return (getCurrentTask()!=null ? mCurrentPlayListIndex : -1);
    }
    public int getCurrentTaskIndex() {
        // Round number of the current task, or -1 for a task outside the round count or no task.
        return (getCurrentTask()!=null ? getCurrentTask().getIndex() : -1);
    }

    public void setSelection(int mSelectedTask, int mSelectedGroup, ContestState currentContestState) {
        currentContestState.mSelectedTask=mSelectedTask;
        currentContestState.mSelectedGroup=mSelectedGroup;
    }

    public void deleteTasks() {
        if (mTasks!=null) {
            mTasks.setObjects(null);
        }
    }

    public synchronized void  deleteItem(int index) {
        // Only entries after the current play position can be removed, so flown and current tasks
        // keep their positions; rounds are renumbered afterwards.
        if (mTasks!=null && index>mCurrentPlayListIndex && index<mTasks.getSize()){
            mTasks.deleteItem(index);
            this.setIndexes();
        }
    }

    public Task getItem(int index){
        return (mTasks!=null && mTasks.getSize()>index ? (Task) mTasks.getItem(index) : null);
    }

    /**
     * The task of a counted round (Task.getIndex), or null. List positions also count the break
     * tasks, so with a break first round 0 is at position 1.
     */
    public Task getItemForRound(int round) {
        if (getTasks() != null)
            for (Object t : getTasks())
                if (t != null && ((Task) t).getIndex() == round)
                    return (Task) t;
        return null;
    }

    public int getSize(){
        return (mTasks==null ? 0 : mTasks.getSize());
    }

    public ArrayList<Object> getTasks() {
        return (mTasks==null ? null : mTasks.getObjects());
    }

    public void addRandomTask() {
        // A list of 99 still gets one more entry, so random additions stop at 100.
        if (this.getSize()<=99) {
            generator = new Random();
            if (InterfaceManager.isFree()) {
                min = 1;
                max = 10;
            }
            else {
                min = 2;
                max = 15;
            }
            items = InterfaceManager.getContext().getResources().getStringArray(R.array.add_task_dialog_values);
            // nextInt(max-min+1)+min is inclusive at both ends: with min 2 and max 15, nextInt(14)
            // yields 0..13, giving 2..15.
            random = generator.nextInt((max - min) + 1) + min;
            this.addTask(random, items);
        }
    }
    public void addTask(int which, String[] items) {
        if (mTasks.getObjects()==null) {
            mTasks.setObjects(new ArrayList<>());
        }
        // Each definition is '>'-separated: name, description, target string, window time, then
        // positional numeric fields 5 to 15, with field 4 not read. Only definitions with more
        // than one field are used, but those must then have all 16 fields, or parsing throws.
        TaskDef=items[which].split(">");
        if (TaskDef.length>1) {
            Task newTask = new Task();
            newTask.setName(TaskDef[0].trim());
            newTask.setDescription(TaskDef[1].trim());
            // The window time is set first, as the XML constructor does, so targets summing to
            // zero give a total target time of the window time.
            newTask.setWindowTime(Integer.parseInt(TaskDef[3].trim()));
            newTask.setTargetString(TaskDef[2].trim());
            newTask.setLandingWindow(Integer.parseInt(TaskDef[5].trim()));
            newTask.setLaunchWithinBuzzer(Integer.parseInt(TaskDef[6].trim()) != 0);
            newTask.setScoreFlights(Integer.parseInt(TaskDef[7].trim()));
            newTask.setScoreMode(Integer.parseInt(TaskDef[8].trim()));
            newTask.setWindowToneDuration(Integer.parseInt(TaskDef[9].trim()));
            newTask.setWindowMultiplier(Integer.parseInt(TaskDef[10].trim()));
            newTask.setTimeBetweenFlights(Integer.parseInt(TaskDef[11].trim()));
            newTask.setMaxFlights(Integer.parseInt(TaskDef[12].trim()));
            newTask.setTargetSequential(Integer.parseInt(TaskDef[13].trim()) != 0);
            newTask.setMustMakeTarget(Integer.parseInt(TaskDef[14].trim()) != 0);
            newTask.setDynamicTarget(Integer.parseInt(TaskDef[15].trim()) != 0);
            // In free mode InterfaceManager.deleteAllTasks(true) runs before the new task is
            // added.
            if (InterfaceManager.isFree()) {
                InterfaceManager.deleteAllTasks(true);
            }
            mTasks.addItem(newTask);
            this.setIndexes();
            InterfaceManager.NotifyChanged(true, false, true);
        }




    }

    /**
     * Gives consecutive round numbers from 0 to tasks whose window multiplier is above zero and -1
     * to the others. Example: multipliers 0,1,2 give -1,0,1. Round numbers are not in the XML, so
     * this must run after every load or list change.
     */
    public void setIndexes() {
        if (mTasks!=null && mTasks.getObjects()!=null) {
            int index=0;
            for (Object t : mTasks.getObjects()) {
                if (t!=null) {
                    if (((Task) t).getWindowMultiplier() > 0) {
                        ((Task) t).setIndex(index);
                        index=index+1;
                    }
                    else {
                        ((Task) t).setIndex(-1);
                    }
                }
            }
        }
    }

    public void setCurrentTaskIndex(int index, ContestState currentContestState, Flight currentFlight) {
        // clearUUID is called on the manager about to be replaced, before the position moves.
        if (mTaskManager!=null) {
            mTaskManager.clearUUID();
        }
        mCurrentPlayListIndex=index;
        // Out-of-range positions, the list size included, collapse to -1.
        if (index <= -1 || mTasks==null || mTasks.getSize()<=index) {
            mCurrentPlayListIndex=-1;
        }

    }

    // XML CODE
    public String getSAXXML(boolean compatability, boolean forreplication, ArrayList<Long> clientcrclist) {
        // Whether this device is a listening server is passed through to the list.
        return mTasks.getSAXXML(compatability, forreplication, InterfaceManager.isServerListening(),clientcrclist);
    }

    public void startSAX(int count, boolean fromreplication, boolean isserver, ArrayList<Long> clientcrclist) {
        mTasks.startSAX(count, fromreplication, isserver, clientcrclist);
    }

    public void setItemSAX(boolean fromreplication, Attributes attributes, int index, ArrayList<Long> clientcrclist) {
        // Each element becomes a Task through the attribute constructor, which fills content only
        // for entries without a crc.
        mTasks.setItemSAX(attributes, index, new Task(attributes, fromreplication), clientcrclist);
    }

    public void completeSAX(ArrayList<Long> clientcrclist) {
        // Round numbers are rebuilt after loading because Task does not keep them in its XML.
        mTasks.completeSAX(clientcrclist);
        this.setIndexes();

    }


}
