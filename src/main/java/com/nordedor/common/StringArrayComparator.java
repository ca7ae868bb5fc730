package com.nordedor.common;

import java.util.Comparator;

/**
 * Comparator to sort a column of the array
 *
 */
public class StringArrayComparator implements Comparator<String[]> {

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
    public StringArrayComparator(int columnToSort, boolean ascending) {
        this.columnToSort = columnToSort;
        this.ascending = ascending;
    }

    /**
     * Long.compareTo returns only -1, 0 or 1, so negating it for descending order cannot overflow.
     */
    @Override
    public int compare(String[] c1, String[] c2) {
        // Each compared cell must hold a decimal integer. Long.valueOf throws
        // NumberFormatException otherwise, so the values are ordered numerically, not as text.
        int cmp = Long.valueOf(c1[columnToSort]).compareTo(Long.valueOf(c2[columnToSort]));
        return ascending ? cmp : -cmp;
    }

}
