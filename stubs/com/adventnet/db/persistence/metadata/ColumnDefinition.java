// Stand-in for the persistence framework's column metadata: table, column name and data type.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {

    private String tableName;
    private String columnName;
    private String dataType;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
