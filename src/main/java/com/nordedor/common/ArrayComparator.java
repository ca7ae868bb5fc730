package com.nordedor.common;

import java.util.Comparator;

/**
 * Comparator to sort the rows of a String table by one column, compared as text
 * (case-insensitive), e.g. the pilot matrix by the name column.
 */
public class ArrayComparator implements Comparator<String[]> {

    private final int columnToSort;
    private final boolean ascending;

    public ArrayComparator(int columnToSort, boolean ascending) {
        this.columnToSort = columnToSort;
        this.ascending = ascending;
    }

    @Override
    public int compare(String[] c1, String[] c2) {
        int cmp = c1[columnToSort].compareToIgnoreCase(c2[columnToSort]);
        return ascending ? cmp : -cmp;
    }

}
