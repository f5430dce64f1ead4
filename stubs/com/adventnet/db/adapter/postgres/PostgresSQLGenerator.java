// Stand-in for the persistence framework's PostgreSQL SQL generator. Table and column names are
// used unquoted, as the framework creates its tables, so PostgreSQL folds them to lower case.
// Column encryption is not part of this stand-in: encrypted (SCHAR) columns hold their values as
// given.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;

import java.util.stream.Collectors;

public class PostgresSQLGenerator implements SQLGenerator {

    @Override
    public String getDBSpecificTableName(String tableName) {
        return tableName;
    }

    @Override
    public String getDBSpecificColumnName(String columnName) {
        return columnName;
    }

    @Override
    public String getDBSpecificEncryptionString(Column column, String valueExpression) {
        return valueExpression;
    }

    @Override
    public String getDBSpecificDecryptionString(Column column, String columnExpression) {
        return columnExpression;
    }

    @Override
    public String getSQLForSelect(Query query) throws QueryConstructionException {
        if (!(query instanceof SelectQuery)) {
            throw new QueryConstructionException("Not a select query: " + query);
        }
        SelectQuery selectQuery = (SelectQuery) query;
        String columns = selectQuery.getSelectColumns().isEmpty() ? "*"
                : selectQuery.getSelectColumns().stream().map(column -> getDBSpecificDecryptionString(column, getDBSpecificColumnName(column.getColumnName())) + " AS " + getDBSpecificColumnName(column.getColumnName())).collect(Collectors.joining(", "));
        StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(getDBSpecificTableName(selectQuery.getTable().getTableName()));
        appendWhere(sql, selectQuery.getCriteria());
        if (!selectQuery.getSortColumns().isEmpty()) {
            sql.append(" ORDER BY ");
            sql.append(selectQuery.getSortColumns().stream().map(this::toOrderBy).collect(Collectors.joining(", ")));
        }
        return sql.toString();
    }

    @Override
    public String getSQLForDelete(DeleteQuery query) throws QueryConstructionException {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(getDBSpecificTableName(query.getTableName()));
        appendWhere(sql, query.getCriteria());
        return sql.toString();
    }

    @Override
    public String getSQLForUpdate(UpdateQuery query) throws QueryConstructionException {
        if (query.getUpdateColumns().isEmpty()) {
            throw new QueryConstructionException("No column to update in " + query.getTableName());
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(getDBSpecificTableName(query.getTableName())).append(" SET ");
        sql.append(query.getUpdateColumns().keySet().stream().map(column -> getDBSpecificColumnName(column) + " = ?").collect(Collectors.joining(", ")));
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(getDBSpecificColumnName(query.getCriteria().getColumn().getColumnName())).append(" = ?");
        }
        return sql.toString();
    }

    private String toOrderBy(SortColumn sortColumn) {
        return getDBSpecificColumnName(sortColumn.getColumn().getColumnName()) + (sortColumn.isAscending() ? " ASC" : " DESC");
    }

    private void appendWhere(StringBuilder sql, Criteria criteria) {
        if (criteria != null) {
            sql.append(" WHERE ").append(getDBSpecificColumnName(criteria.getColumn().getColumnName())).append(" = ").append(toLiteral(criteria.getValue()));
        }
    }

    /**
     * Numbers and booleans as they are, anything else as a quoted string literal.
     */
    private String toLiteral(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
