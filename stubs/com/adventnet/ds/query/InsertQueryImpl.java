// Stand-in for the persistence framework's insert query: rows of one table, optionally ignoring
// or updating a row whose primary key is already present.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

public class InsertQueryImpl {

    public enum Condition {
        ON_DUPLICATE_PK_IGNORE,
        ON_DUPLICATE_PK_UPDATE
    }

    private final String tableName;
    private final Condition condition;
    private final List<Row> rows;

    public InsertQueryImpl(String tableName, int rowCount) {
        this(tableName, rowCount, null);
    }

    public InsertQueryImpl(String tableName, int rowCount, Condition condition) {
        this.tableName = tableName;
        this.condition = condition;
        this.rows = new ArrayList<>(rowCount);
    }

    public void addRow(Row row) {
        if (!tableName.equalsIgnoreCase(row.getTableName())) {
            throw new IllegalArgumentException("Row of " + row.getTableName() + " added to an insert into " + tableName);
        }
        rows.add(row);
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * What to do when a row's primary key is present, or null to fail.
     */
    public Condition getCondition() {
        return condition;
    }

    public List<Row> getRows() {
        return rows;
    }
}
