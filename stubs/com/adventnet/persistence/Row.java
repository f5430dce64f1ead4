// Stand-in for the persistence framework's row: column values of one table row, looked up
// ignoring case. A row read from the database also knows its column order (set(int) is 1-based
// in that order) and its values as read, so that an update finds it by primary key.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Row {

    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<String> columnOrder = new ArrayList<>();
    private final Map<String, Object> originalValues = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    /**
     * A row as read from the database, columns in table order.
     */
    static Row read(String tableName, List<String> columns, List<Object> columnValues) {
        Row row = new Row(tableName);
        for (int i = 0; i < columns.size(); i++) {
            String column = key(columns.get(i));
            row.columnOrder.add(column);
            row.values.put(column, columnValues.get(i));
        }
        row.originalValues.putAll(row.values);
        return row;
    }

    private static String key(String column) {
        return column.toUpperCase(Locale.ENGLISH);
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String column, Object value) {
        values.put(key(column), value);
    }

    /**
     * Sets the column at the 1-based position of a row read from the database.
     */
    public void set(int columnIndex, Object value) {
        if (columnIndex < 1 || columnIndex > columnOrder.size()) {
            throw new IllegalArgumentException("No column at index " + columnIndex + " in the row of " + tableName);
        }
        values.put(columnOrder.get(columnIndex - 1), value);
    }

    public Object get(String column) {
        return values.get(key(column));
    }

    /**
     * The column as a Long, from a number or a numeric string; null stays null.
     */
    public Long getLong(String column) {
        Object value = get(column);
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    /**
     * The columns that have a value, upper case, in the order they were read or set.
     */
    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    /**
     * Value of the column when the row was read; empty for a new row.
     */
    Map<String, Object> getOriginalValues() {
        return Collections.unmodifiableMap(originalValues);
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
