// Stand-in for the persistence framework's PostgreSQL SQL generator. Table and column names are
// used unquoted, as the framework creates its tables, so PostgreSQL folds them to lower case.
// Column encryption is not part of this stand-in: encrypted (SCHAR) columns hold their values as
// given. Values are written as literals by the methods that return plain SQL and as "?"
// parameters by those that take a parameter list.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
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
        return select((SelectQuery) query, this::toLiteral);
    }

    @Override
    public String getSQLForSelect(SelectQuery query, List<Object> params) throws QueryConstructionException {
        return select(query, parameter(params));
    }

    @Override
    public String getSQLForDelete(DeleteQuery query) throws QueryConstructionException {
        return delete(query, this::toLiteral);
    }

    @Override
    public String getSQLForDelete(DeleteQuery query, List<Object> params) throws QueryConstructionException {
        return delete(query, parameter(params));
    }

    @Override
    public String getSQLForUpdate(UpdateQuery query) throws QueryConstructionException {
        StringBuilder sql = updateSet(query);
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(getDBSpecificColumnName(query.getCriteria().getColumn().getColumnName())).append(" = ?");
        }
        return sql.toString();
    }

    @Override
    public String getSQLForUpdate(UpdateQuery query, List<Object> params) throws QueryConstructionException {
        StringBuilder sql = updateSet(query);
        params.addAll(query.getUpdateColumns().values());
        appendWhere(sql, query.getCriteria(), parameter(params));
        return sql.toString();
    }

    /** "UPDATE table SET col = ?, ..." for the query's update columns, of which there must be one. */
    private StringBuilder updateSet(UpdateQuery query) throws QueryConstructionException {
        if (query.getUpdateColumns().isEmpty()) {
            throw new QueryConstructionException("No column to update in " + query.getTableName());
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(getDBSpecificTableName(query.getTableName())).append(" SET ");
        return sql.append(query.getUpdateColumns().keySet().stream().map(column -> getDBSpecificColumnName(column) + " = ?").collect(Collectors.joining(", ")));
    }

    @Override
    public String getSQLForInsert(Row row, InsertQueryImpl.Condition condition, List<String> primaryKeyColumns, List<Object> params) throws QueryConstructionException {
        List<String> columns = new ArrayList<>(row.getColumns());
        if (columns.isEmpty()) {
            throw new QueryConstructionException("No column to insert in " + row.getTableName());
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(getDBSpecificTableName(row.getTableName())).append(" (");
        sql.append(columns.stream().map(this::getDBSpecificColumnName).collect(Collectors.joining(", "))).append(") VALUES (");
        sql.append(columns.stream().map(column -> "?").collect(Collectors.joining(", "))).append(")");
        columns.forEach(column -> params.add(row.get(column)));
        if (condition == InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE) {
            sql.append(" ON CONFLICT DO NOTHING");
        } else if (condition == InsertQueryImpl.Condition.ON_DUPLICATE_PK_UPDATE) {
            List<String> updated = columns.stream().filter(column -> primaryKeyColumns.stream().noneMatch(column::equalsIgnoreCase)).collect(Collectors.toList());
            sql.append(" ON CONFLICT (").append(primaryKeyColumns.stream().map(this::getDBSpecificColumnName).collect(Collectors.joining(", "))).append(")");
            sql.append(updated.isEmpty() ? " DO NOTHING" : " DO UPDATE SET " + updated.stream().map(column -> getDBSpecificColumnName(column) + " = EXCLUDED." + getDBSpecificColumnName(column)).collect(Collectors.joining(", ")));
        }
        return sql.toString();
    }

    private String select(SelectQuery selectQuery, Function<Object, String> value) throws QueryConstructionException {
        String columns = selectQuery.getSelectColumns().isEmpty() ? "*"
                : selectQuery.getSelectColumns().stream().map(this::toSelectColumn).collect(Collectors.joining(", "));
        StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(getDBSpecificTableName(selectQuery.getTable().getTableName()));
        for (Join join : selectQuery.getJoins()) {
            sql.append(" INNER JOIN ").append(getDBSpecificTableName(join.getReferencedTable().getTableName())).append(" ON ").append(condition(join.getCriteria(), value));
        }
        appendWhere(sql, selectQuery.getCriteria(), value);
        if (!selectQuery.getSortColumns().isEmpty()) {
            sql.append(" ORDER BY ");
            sql.append(selectQuery.getSortColumns().stream().map(this::toOrderBy).collect(Collectors.joining(", ")));
        }
        return sql.toString();
    }

    private String delete(DeleteQuery query, Function<Object, String> value) throws QueryConstructionException {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(getDBSpecificTableName(query.getTableName()));
        appendWhere(sql, query.getCriteria(), value);
        return sql.toString();
    }

    /**
     * A plain column keeps its name as label; "*" selects every column of its table; a maximum
     * is labelled with the column name.
     */
    private String toSelectColumn(Column column) {
        String name = column.getColumnName();
        if ("*".equals(name)) {
            return column.getTableAlias() == null ? "*" : getDBSpecificTableName(column.getTableAlias()) + ".*";
        }
        String expression = getDBSpecificDecryptionString(column, toColumnReference(column));
        if (column.getFunction() != null) {
            expression = column.getFunction() + "(" + expression + ")";
        }
        return expression + " AS " + getDBSpecificColumnName(name);
    }

    private String toColumnReference(Column column) {
        return column.getTableAlias() == null ? getDBSpecificColumnName(column.getColumnName())
                : getDBSpecificTableName(column.getTableAlias()) + "." + getDBSpecificColumnName(column.getColumnName());
    }

    private String toOrderBy(SortColumn sortColumn) {
        return toColumnReference(sortColumn.getColumn()) + (sortColumn.isAscending() ? " ASC" : " DESC");
    }

    private void appendWhere(StringBuilder sql, Criteria criteria, Function<Object, String> value) throws QueryConstructionException {
        if (criteria != null) {
            sql.append(" WHERE ").append(condition(criteria, value));
        }
    }

    private String condition(Criteria criteria, Function<Object, String> value) throws QueryConstructionException {
        List<String> conditions = new ArrayList<>();
        for (Criteria simple : criteria.getAndCriteria()) {
            conditions.add(simpleCondition(simple, value));
        }
        return String.join(" AND ", conditions);
    }

    private String simpleCondition(Criteria criteria, Function<Object, String> value) throws QueryConstructionException {
        String column = toColumnReference(criteria.getColumn());
        Object operand = criteria.getValue();
        boolean equal = criteria.getComparator() != QueryConstants.NOT_EQUAL;
        if (operand == null) {
            return column + (equal ? " IS NULL" : " IS NOT NULL");
        }
        if (operand instanceof DerivedColumn) {
            String subQuery = "(" + select(((DerivedColumn) operand).getSubQuery(), value) + ")";
            return column + (criteria.getComparator() == QueryConstants.IN ? " IN " : equal ? " = " : " <> ") + subQuery;
        }
        if (operand instanceof Column) {
            return column + (equal ? " = " : " <> ") + toColumnReference((Column) operand);
        }
        Function<Object, String> caseValue = criteria.isCaseSensitive() ? value : v -> "LOWER(" + value.apply(v) + ")";
        String columnExpression = criteria.isCaseSensitive() ? column : "LOWER(" + column + ")";
        if (criteria.getComparator() == QueryConstants.IN) {
            List<Object> values = Criteria.toList(operand);
            if (values.isEmpty()) {
                return "FALSE";
            }
            return columnExpression + " IN (" + values.stream().map(caseValue).collect(Collectors.joining(", ")) + ")";
        }
        return columnExpression + (equal ? " = " : " <> ") + caseValue.apply(operand);
    }

    private static Function<Object, String> parameter(List<Object> params) {
        return v -> {
            params.add(v);
            return "?";
        };
    }

    /**
     * Numbers and booleans as they are, enums by name, anything else as a quoted string literal.
     */
    private String toLiteral(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        String text = value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        return "'" + text.replace("'", "''") + "'";
    }
}
