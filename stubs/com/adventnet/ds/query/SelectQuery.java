// Stand-in for the persistence framework's select query.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    void addSortColumn(SortColumn sortColumn);

    void addJoin(Join join);

    List<Join> getJoins();

    Table getTable();

    List<Column> getSelectColumns();

    Criteria getCriteria();

    List<SortColumn> getSortColumns();
}
