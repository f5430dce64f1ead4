// Stand-in for the persistence framework's SQL generator of a DBAdapter.
package com.adventnet.db.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.Row;

import java.util.List;

public interface SQLGenerator {

    String getDBSpecificTableName(String tableName);

    String getDBSpecificColumnName(String columnName);

    /**
     * SQL expression that stores the value expression into the column.
     */
    String getDBSpecificEncryptionString(Column column, String valueExpression);

    /**
     * SQL expression that reads the column expression back as plain text.
     */
    String getDBSpecificDecryptionString(Column column, String columnExpression);

    String getSQLForSelect(Query query) throws QueryConstructionException;

    String getSQLForDelete(DeleteQuery query) throws QueryConstructionException;

    /**
     * UPDATE statement with one "?" per update column, in order, followed by one for the criteria
     * value.
     */
    String getSQLForUpdate(UpdateQuery query) throws QueryConstructionException;

    /**
     * SELECT statement whose values are "?" parameters; their values are appended to params in
     * order.
     */
    String getSQLForSelect(SelectQuery query, List<Object> params) throws QueryConstructionException;

    String getSQLForDelete(DeleteQuery query, List<Object> params) throws QueryConstructionException;

    /**
     * UPDATE statement whose update values and criteria values are "?" parameters, appended to
     * params in order.
     */
    String getSQLForUpdate(UpdateQuery query, List<Object> params) throws QueryConstructionException;

    /**
     * INSERT of the row's columns with its values as parameters; on a duplicate primary key
     * (primaryKeyColumns) the row is ignored or updates the present one, as the condition says
     * (null: the insert fails).
     */
    String getSQLForInsert(Row row, InsertQueryImpl.Condition condition, List<String> primaryKeyColumns, List<Object> params) throws QueryConstructionException;
}
