// Stand-in for the persistence framework's data object: rows of one or more tables, read from the
// database or to be written, matched in memory against criteria of their table.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

public interface DataObject {

    boolean isEmpty();

    Iterator<Row> getRows(String tableName);

    Iterator<Row> getRows(String tableName, Criteria criteria);

    /**
     * The first row of the table, or null.
     */
    Row getRow(String tableName);

    /**
     * The first row of the table that matches, or null.
     */
    Row getRow(String tableName, Criteria criteria);

    Row getFirstRow(String tableName);

    /**
     * The column's value in the table's first row, or null.
     */
    Object getFirstValue(String tableName, String columnName);

    /**
     * Adds a row to be inserted when the data object is written.
     */
    void addRow(Row row);

    /**
     * Marks a row of this data object as changed, to be updated when it is written.
     */
    void updateRow(Row row);
}
