// Stand-in for the persistence framework's writable data object; see DataObject. It remembers the
// rows added and the rows changed since it was read, which DataAccess then inserts or updates.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class WritableDataObject implements DataObject {

    private final List<Row> rows = new ArrayList<>();
    private final Set<Row> addedRows = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Row> updatedRows = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Adds a row read from the database.
     */
    void addReadRow(Row row) {
        rows.add(row);
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> getRows(String tableName) {
        return rowsOf(tableName).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        return rowsOf(tableName).stream().filter(row -> matches(row, criteria)).collect(Collectors.toList()).iterator();
    }

    @Override
    public Row getRow(String tableName) {
        List<Row> tableRows = rowsOf(tableName);
        return tableRows.isEmpty() ? null : tableRows.get(0);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) {
        Iterator<Row> matching = getRows(tableName, criteria);
        return matching.hasNext() ? matching.next() : null;
    }

    @Override
    public Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public void addRow(Row row) {
        rows.add(row);
        addedRows.add(row);
    }

    @Override
    public void updateRow(Row row) {
        if (rows.stream().noneMatch(r -> r == row)) {
            throw new IllegalArgumentException("Row is not part of this data object: " + row);
        }
        if (!addedRows.contains(row)) {
            updatedRows.add(row);
        }
    }

    /**
     * Rows to insert, in the order they were added.
     */
    List<Row> getAddedRows() {
        return rows.stream().filter(addedRows::contains).collect(Collectors.toList());
    }

    List<Row> getUpdatedRows() {
        return rows.stream().filter(updatedRows::contains).collect(Collectors.toList());
    }

    /**
     * Forgets the pending changes once they are written.
     */
    void clearChanges() {
        addedRows.clear();
        updatedRows.clear();
    }

    private List<Row> rowsOf(String tableName) {
        return rows.stream().filter(row -> row.getTableName().equalsIgnoreCase(tableName)).collect(Collectors.toList());
    }

    private static boolean matches(Row row, Criteria criteria) {
        return criteria == null || criteria.matches((table, column) -> {
            if (table != null && !table.equalsIgnoreCase(row.getTableName())) {
                throw new IllegalArgumentException("Criteria on " + table + " cannot match a row of " + row.getTableName());
            }
            return row.get(column);
        });
    }
}
