// Stand-in for the persistence framework's delete query.
package com.adventnet.ds.query;

public interface DeleteQuery extends Query {

    void setCriteria(Criteria criteria);

    String getTableName();

    Criteria getCriteria();
}
