package com.nordedor.f3k.results;

/**
 * holds a single row of the results table<br>
 *
 */
public class ResultRow{

	/*
	  Variablen / Properties
	 */
	
    private static final String TAG = "ResultRow";
    private static final boolean DEBUG = false;

    /**
     * The five totals below always equal the sum of the matching fields of the non-null cells;
     * UpdateCell and AddCell keep this. normalizedtotal, percenttotal and hasresults are never set
     * by this class.
     */
    public String name = null; //hold the pilots name
    public int flightcounttotal = 0; //hold the flight count in total; no matter if discarded or not
    public int unscoredflightcounttotal = 0; //hold the unscored flight count in total
    public int totaldurationtotal = 0; //hold the total duration in total; no matter if discarded or not
    public int unscoreddurationtotal = 0; //hold the total unscored duration in total
    public int scoreddurationtotal = 0; //hold the scored duration in total
    public int normalizedtotal = 0;
    public int percenttotal = 0;
    public boolean hasresults = false;
    public ResultItem[] mResultCells  = new ResultItem[0]; //hold result cells, single rounds
    private int newcells = mResultCells.length +1;
    private int currentcell = 0;
    private ResultItem[] newResultCells = null;


    /**
     * Every cell starts null and every total starts at zero, so cellsize only sets how many slots
     * exist.
     */
    ResultRow(String name, int cellsize) {
        this.name = name;
        this.mResultCells = new ResultItem[cellsize];
    }

    /**
     * Update the result cell at a specific index and adjust the totals.
     * @param index the index of the result cell to update.
     * @param cell  the {@link ResultItem}.
     */
    public void UpdateCell(int index, ResultItem cell){

        // An index at or past the array length is ignored, and the totals stay unchanged.
        if (index < this.mResultCells.length) {
            //handle old property change before setting new values
            if (this.mResultCells[index] != null) {
                // The old cell is subtracted before it is replaced. Replacing FlightCount 3 with 2
                // moves flightcounttotal by -1, not +2.
                this.flightcounttotal -= this.mResultCells[index].FlightCount;
                this.unscoredflightcounttotal -= this.mResultCells[index].UnscoredFlightCount;
                this.totaldurationtotal -= this.mResultCells[index].TotalDuration;
                this.unscoreddurationtotal -= this.mResultCells[index].UnscoredDuration;
                this.scoreddurationtotal -= this.mResultCells[index].ScoredDuration;
            }

            // A null cell empties the slot. Its values were already subtracted above.
            this.mResultCells[index] = cell;

            //set new values to the properties
            if (cell != null) {
                this.flightcounttotal += cell.FlightCount;
                this.unscoredflightcounttotal += cell.UnscoredFlightCount;
                this.totaldurationtotal += cell.TotalDuration;
                this.unscoreddurationtotal += cell.UnscoredDuration;
                this.scoreddurationtotal += cell.ScoredDuration;
            }
        }
    }

    /**
     * Insert a result cell into the result field at the given index.
     * @param index the index of the result cell to add.
     * @param cell the {@link ResultItem}.
     */
    public void AddCell(int index, ResultItem cell){
        // This grows the array by one and shifts the cells from index onward one slot to the
        // right. With length 3 and index 1 the result is {old0, cell, old1, old2}. An index equal
        // to the old length appends. Only the new cell is added to the totals, because the shifted
        // cells are already counted.
        this.newcells = this.mResultCells.length +1;
        this.currentcell = 0;
        this.newResultCells = new ResultItem[this.newcells];
        for (int i = 0; i < this.newcells; i++) {
            if (i == index) {
                this.newResultCells[i] = cell;

                //set new values to the properties
                if (cell != null) {
                    this.flightcounttotal += cell.FlightCount;
                    this.unscoredflightcounttotal += cell.UnscoredFlightCount;
                    this.totaldurationtotal += cell.TotalDuration;
                    this.unscoreddurationtotal += cell.UnscoredDuration;
                    this.scoreddurationtotal += cell.ScoredDuration;
                }


            } else {
                this.newResultCells[i] = this.mResultCells[this.currentcell];
                this.currentcell++;
            }
        }
        mResultCells = newResultCells;
    }
}
