package com.nordedor.common;

import java.util.Comparator;

/**
 * Comparator to sort a column of the array
 *
 */
public class IntArrayComparator implements Comparator<int[]> {

    /**
     * Every compared row must have at least columnToSort + 1 entries.
     */
    private final int columnToSort;
    private final boolean ascending;

    /**
     * Creates a comparator for the given column.
     *
     * @param columnToSort
     *            The column to sort.
     * @param ascending
     *            true for ascending order, false for descending order.
     */
    public IntArrayComparator(int columnToSort, boolean ascending) {
        this.columnToSort = columnToSort;
        this.ascending = ascending;
    }

    /**
     * Long.compareTo returns only -1, 0 or 1, so negating it for descending order cannot overflow.
     */
    @Override
    public int compare(int[] c1, int[] c2) {
        int cmp = Long.valueOf(c1[columnToSort]).compareTo(Long.valueOf(c2[columnToSort]));
        return ascending ? cmp : -cmp;
    }

}
