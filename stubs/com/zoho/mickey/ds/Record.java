// Stand-in for the framework's read-only row of a query result. Columns are looked up ignoring
// case, since PostgreSQL reports unquoted names in lower case.
package com.zoho.mickey.ds;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

public class Record {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Copies the current row of the result set.
     */
    Record(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            values.put(metaData.getColumnLabel(i), resultSet.getObject(i));
        }
    }

    private Object get(String column) {
        if (!values.containsKey(column)) {
            throw new IllegalArgumentException("No column " + column + " in record " + values.keySet());
        }
        return values.get(column);
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    /**
     * The column converted to a Long from a number or a numeric string; SQL NULL gives null.
     */
    public Long getLong(String column) {
        Object value = get(column);
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    /**
     * The column as an int; SQL NULL gives 0.
     */
    public int getInt(String column) {
        Integer value = getAsInt(column);
        return value == null ? 0 : value;
    }

    /**
     * The column converted to an Integer from a number or a numeric string; SQL NULL gives null.
     */
    public Integer getAsInt(String column) {
        Object value = get(column);
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }
}
