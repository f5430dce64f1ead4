// Stand-in for the persistence framework's query criterion: column, value and comparator
// (QueryConstants.EQUAL is the only one the callers use).
package com.adventnet.ds.query;

public class Criteria {

    private final Column column;
    private final Object value;
    private final int comparator;

    public Criteria(Column column, Object value, int comparator) {
        if (comparator != QueryConstants.EQUAL) {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }
}
