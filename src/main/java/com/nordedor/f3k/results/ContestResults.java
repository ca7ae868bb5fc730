/*
 * Collects ResultItems into a static pilot-by-task table, with rows keyed by pilot name and
 * columns keyed by task. Columns are kept ordered by original start time. addFromResultItem finds
 * or appends the pilot row, finds or inserts the task column, and places the item as that row's
 * cell. RateResultsNew then normalizes each cell against the best in its task and flight group,
 * totals each pilot, reorders the rows and sets percentages. All state, including the loop scratch
 * fields below, is static and shared between calls, so the working methods are synchronized.
 */
package com.nordedor.f3k.results;

import com.nordedor.common.IntArrayComparator;
import com.nordedor.common.Utils;

import java.util.Arrays;

public class ContestResults {
	@SuppressWarnings("unused")
	private static final String TAG = "ContestResults";	
	private static final boolean DEBUG = false;

	public static ResultRow[] mResultRows = new ResultRow[0];
	public static ResultColumn[] mResultColumns = new ResultColumn[0];

	private static int newcolcount = 0;
	private static int currentcol = 0;
	private static ResultColumn[] newResultColumns = null;
	private static int foundcol = -1;
	private static int newindex = 0;
	private static int i = 0;
	private static ResultRow[] newResultRows = null;
	private static int foundrow = -1;
	private static ResultItem cell = null;
	private static int rowindex = 0;
	private static int cellcolindex = 0;
	private static int colindex = 0;
	
	private static int[][] ResultsFilter = null;
	
	private static int currentrow = 0;
	private static int[] groups = null;
	private static int normalizedtotal = 0;
	
	private static ResultRow[] newrows = null;
	private static int currentindex = 0;
	private static int bestscore = 0;
	private static int sortedrow = 0;
	
    private static StringBuilder sRet = new StringBuilder();		

	/**
	 * Guards flight group numbers against the 20-slot groups array built per column in
	 * RateResultsNew.
	 */
	private static boolean isGroupInRange(int group) {
		return groups != null && group >= 0 && group < groups.length;
	}

	/**
	 * Returns the column index for a task, inserting a new column when none matches, or -1 when
	 * the task name is empty.
	 */
	private static synchronized int AddColumn(String taskuuid, long taskoriginalstarttime, String taskname, String taskdescription, int taskindex) {
		
		if (!Utils.checkForNull(taskname)) {
			foundcol = -1;
			newindex = mResultColumns.length;
			
			// Scanning from the end, a column matches only when UUID, task index, name and
			// description all agree. newindex ends at the lowest column with a later start time:
			// start times 100, 200, 300 and a new task at 250 give newindex 2.
			for (i = mResultColumns.length - 1;i >= 0;i--) {
				
					if (mResultColumns[i].taskuuid.equals(taskuuid) && mResultColumns[i].taskindex == taskindex) {
						
						if (mResultColumns[i].taskname.equals(taskname) &&
							mResultColumns[i].taskdescription.equals(taskdescription)) {
							
							foundcol = i;
							
						}
						
					} 
					
					if (taskoriginalstarttime < mResultColumns[i].taskoriginalstarttime) {
						
						newindex = i;

						
					}
			}
			
			if (foundcol == -1) {
				
				// A UUID and index match with a different name or description still reaches here
				// and adds a separate column.
				newcolcount = mResultColumns.length + 1;
				currentcol = 0;
				newResultColumns = new ResultColumn[newcolcount];
				
				for (i = 0;i < newcolcount;i++) {
					
					if (i == newindex) {
						
						newResultColumns[i] = new ResultColumn(taskuuid,taskoriginalstarttime, taskname, taskdescription, taskindex);
						
						// Every existing row receives AddCell at the insertion index, the same
						// position the new column takes.
						for(ResultRow row : mResultRows) {
							
							if (row != null) {
								row.AddCell(i, null);
							}
							
						}
						
					} else {
						
						newResultColumns[i] = mResultColumns[currentcol]; 
						currentcol++;
						
					}

				}
				
				mResultColumns = newResultColumns;
				
				foundcol = newindex;
				
			}
			
			return foundcol;
			
		} else {

			return -1;
			
		}

	}
	
	/**
	 * Looks a pilot up by exact name, skipping null rows and null names. An unknown name is
	 * appended as a new row sized to the current column count, so a valid row index is always
	 * returned.
	 */
	private static synchronized int FindRowIndex(String pilot){
		foundrow = -1;
		
		for(int i=0;i<mResultRows.length;i++){
			
			if (mResultRows[i] != null && mResultRows[i].name != null) {
				
				if (mResultRows[i].name.equals(pilot)) {
					
					foundrow = i;
					
					break;
					
				}
				
			}
		}
		
		if (foundrow == -1) { // does not exist in the list
			
			foundrow = 0;
			// add it
			newResultRows = new ResultRow[mResultRows.length+1];
			for(ResultRow row : mResultRows){
				
				newResultRows[foundrow] = row;
				
				foundrow++;
			}
			// At this point foundrow equals the old row count, which is the index of the appended
			// row.
			newResultRows[foundrow] = new ResultRow(pilot, mResultColumns.length);
			mResultRows = newResultRows;
		}
		
		return foundrow;
		
	}
	
	public static synchronized void addFromResultItem(ResultItem cell) {
		
		if (cell != null) {
			
			ContestResults.cell = cell;
			rowindex = 0;
			
			// A row is created for any named item, even one with no valid flights; only items with
			// non-blank ValidFlights and a task UUID get a cell.
			if (!Utils.checkForNull(cell.PilotName)) {
				
				rowindex = FindRowIndex(cell.PilotName);
				
			}
			
			if (!Utils.checkForNull(cell.PilotName) && cell.ValidFlights.trim().length() > 0) {
				
				if (!Utils.checkForNull(cell.TaskUUID)) {
					
					cellcolindex = AddColumn(cell.TaskUUID, 
										cell.TaskOriginalStartTime,
										cell.TaskName,
										cell.TaskDescription,
										cell.TaskIndex);
					
					// AddColumn gives -1 only for an empty task name, so such items update no
					// cell.
					if (cellcolindex != -1) {
							
						mResultRows[rowindex].UpdateCell(cellcolindex, ContestResults.cell);

					}
					
				}
				
			} else {
				
				if (cell.ValidFlights.length() == 0) {
					
				}
				
			}

		}			
		
	}
	
	/**
	 * Normalizes, totals, orders and sets percentages for the whole table in one pass over the
	 * columns and then the rows.
	 */
	public static synchronized void RateResultsNew(boolean PerfectScoreMode) {
		//first rate our Columns (tasks)
		colindex = 0;
		for(ResultColumn column : mResultColumns) {
			
			// One best-value slot per flight group 0 to 19; a cell in any other group never finds
			// a positive best and is scored 0.
			groups = new int[20];
			
			for (ResultRow row : mResultRows) {
				
				// Cells are read by column position, so each row's cell array must be at least as
				// long as mResultColumns.
				if (row != null && row.mResultCells[colindex] != null) {
					
						//NOTE: We should be OK setting Normalized Score here
						//As it will not have been used here, just calculated right below
						//If something happens here we may have to set that separately
						if (!PerfectScoreMode && isGroupInRange(row.mResultCells[colindex].FlightGroup) && row.mResultCells[colindex].ScoredDuration > groups[row.mResultCells[colindex].FlightGroup]) {
							
							groups[row.mResultCells[colindex].FlightGroup] = row.mResultCells[colindex].ScoredDuration;
							
						} else if(PerfectScoreMode && isGroupInRange(row.mResultCells[colindex].FlightGroup) && row.mResultCells[colindex].MaxTargetTime > groups[row.mResultCells[colindex].FlightGroup]) {
							
							groups[row.mResultCells[colindex].FlightGroup] = row.mResultCells[colindex].MaxTargetTime;
							
						} 
					
				}				
				
			}
			
			//now we set the normalized scores for items in this task
			for (ResultRow row : mResultRows) {
				
				if (row != null && row.mResultCells[colindex] != null) {
					
					// The score is 1000 times the cell's scored duration over its group's best,
					// truncated: best 180 and scored 150 give 833. A group whose best is 0 scores
					// 0, which also avoids dividing by zero.
					if (isGroupInRange(row.mResultCells[colindex].FlightGroup) && groups[row.mResultCells[colindex].FlightGroup] > 0) {

						if (!PerfectScoreMode){
							
							row.mResultCells[colindex].NormalizedScore = (int)(1000 * ((float)row.mResultCells[colindex].ScoredDuration / groups[row.mResultCells[colindex].FlightGroup]));
							
												
						} else {
							
							row.mResultCells[colindex].NormalizedScore = (int)(1000 * ((float)row.mResultCells[colindex].ScoredDuration / groups[row.mResultCells[colindex].FlightGroup]));
							
						}
					
						
					} else {
						
						row.mResultCells[colindex].NormalizedScore = 0;
						
					}
					
				}
				
			}
			
			colindex++;
			
		}
		
		// Each entry pairs a row's original position with its normalized total, so sorting the
		// pairs yields the new row order.
		ResultsFilter = new int[mResultRows.length][2];
		
		currentrow = 0;

		//now we have to order our rows (pilot name)
		for(ResultRow row : mResultRows) {
			
			if (row != null) {
				
				// The total sums the normalized scores of all non-null cells, and hasresults
				// becomes true if the row has any cell.
				normalizedtotal = 0;
				
				row.hasresults = false;
				
				//NOTE: This is different than ScoredDurationTotal, and these are used for scoring percentages
				for(ResultItem cell : row.mResultCells) {
					
					if (cell != null) {
						normalizedtotal += cell.NormalizedScore;
						row.hasresults = true;
					}
					
				}
				
				row.normalizedtotal = normalizedtotal;

				ResultsFilter[currentrow][0] = currentrow;
				ResultsFilter[currentrow][1] = row.normalizedtotal;

			}
			
			currentrow++;
			
		}

		// Rows are ordered on the total column; the loop below takes the first entry as the best
		// score, so this ordering needs the highest total first.
		Arrays.sort(ResultsFilter,new IntArrayComparator(1,false));
						
		newrows = new ResultRow[ResultsFilter.length];
		currentindex = 0;
		
		bestscore = 0;

		for(ResultRow row : newrows){
			
			sortedrow = ResultsFilter[currentindex][0];
			
			newrows[currentindex] = mResultRows[sortedrow];

			if (newrows[currentindex] != null){
				
				if (currentindex == 0){//set the best score
					
					bestscore = newrows[currentindex].normalizedtotal;
				
					if (bestscore > 0) {
						
						newrows[currentindex].percenttotal = 100;
						
					} else {
						
						newrows[currentindex].percenttotal = 0;
						
					}
					
				} else {
					
					// Later rows get their total as a truncated percentage of the best, so 2400
					// against 2850 gives 84; a best of 0 gives every row 0.
					if (bestscore > 0) {
						
						newrows[currentindex].percenttotal = (int)(100 * ((double)newrows[currentindex].normalizedtotal/(double)bestscore));
						
					} else {
						
						newrows[currentindex].percenttotal = 0;
						
					}
					
				}
				
			}				
			
			currentindex++;
			
		}
		
		mResultRows = newrows;
		
	}

	/**
	 * Builds comma-separated text: a header naming each task when columns exist, then one line per
	 * row with its scored and unscored totals and each cell's scored and unscored durations. Empty
	 * cells are written as 0 (0).
	 */
	public static String getResultsString(){
		sRet.setLength(0);
		if (mResultColumns.length > 0) {
			sRet.append("Pilot Name, Scored (Overflew)");
			for (ResultColumn col : mResultColumns) {
				sRet.append(", ").append(col.taskname);
			}
		}
		if (mResultRows.length > 0) {
			for (ResultRow row : mResultRows) {
				if (row != null){
					sRet.append("\n")
						.append(row.name)
						.append(", ").append(row.scoreddurationtotal)
						.append(" (").append(row.unscoreddurationtotal).append(")");
					for (ResultItem cell : row.mResultCells){
						if (cell != null){
							sRet.append(", ")
								.append(cell.ScoredDuration)
								.append(" (").append(cell.UnscoredDuration).append(")");
						}
						else{
							sRet.append(", 0").append(" (").append(0).append(")");
						}
					}
				}
			}
		}
		return sRet.toString();
	}
	
	public static void ClearAllResults(){
		mResultRows = new ResultRow[0];
		mResultColumns = new ResultColumn[0];
	}
	
	/**
	 * Ensures a row exists for the pilot, creating an empty one if needed.
	 */
	public static void addPilot(String PilotName){
		
		FindRowIndex(PilotName);
		
	}
	
}
