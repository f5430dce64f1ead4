// Stand-in for the persistence framework's join of two tables of a select query on a criteria
// comparing their columns; inner joins only.
package com.adventnet.ds.query;

public class Join {

    public static final int INNER_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private final Criteria criteria;

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(Table.getTable(baseTable), Table.getTable(referencedTable), criteria, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        // Non-inner join types throw; the framework also builds left joins.
        if (joinType != INNER_JOIN) {
            throw new IllegalArgumentException("Unsupported join type " + joinType);
        }
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.criteria = criteria;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
