// Stand-in for the persistence framework's query builder.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public class QueryConstructor {

    /**
     * A select of the named columns of the table where the criteria holds.
     */
    public static SelectQuery get(String tableName, Criteria criteria, String[] columnNames) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        for (String columnName : columnNames) {
            selectQuery.addSelectColumn(new Column(tableName, columnName));
        }
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }
}
