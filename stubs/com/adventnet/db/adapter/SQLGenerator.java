// Stand-in for the persistence framework's SQL generator of a DBAdapter.
package com.adventnet.db.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.UpdateQuery;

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
}
