// Stand-in for the persistence framework's sort order of a select query.
package com.adventnet.ds.query;

public class SortColumn {

    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    /**
     * The case and null ordering flags of the framework are not modelled: values sort in the
     * database's default order for the direction.
     */
    public SortColumn(Column column, boolean ascending, boolean caseSensitive, boolean nullsFirst) {
        this(column, ascending);
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }
}
