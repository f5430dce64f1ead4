// Stand-in for the persistence framework's query column: a table column with optional metadata,
// or its maximum (maximum()). The column name "*" stands for every column of the table.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

public class Column {

    private final String tableAlias;
    private final String columnName;
    private String dataType;
    private ColumnDefinition definition;
    private String function;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    /**
     * The largest value of this column, as a select column of an aggregate query.
     */
    public Column maximum() {
        Column maximum = new Column(tableAlias, columnName);
        maximum.function = "MAX";
        return maximum;
    }

    /**
     * The SQL aggregate applied to the column, or null.
     */
    public String getFunction() {
        return function;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * The data type set on the column, else the one of its definition.
     */
    public String getDataType() {
        return dataType != null || definition == null ? dataType : definition.getDataType();
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public ColumnDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(ColumnDefinition definition) {
        this.definition = definition;
    }
}
