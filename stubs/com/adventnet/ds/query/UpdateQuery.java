// Stand-in for the persistence framework's update query.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends Query {

    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    String getTableName();

    /**
     * Columns to set, in the order they were given.
     */
    Map<String, Object> getUpdateColumns();

    Criteria getCriteria();
}
