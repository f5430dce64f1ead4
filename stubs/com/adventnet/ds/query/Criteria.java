// Stand-in for the persistence framework's query criterion: column, value and comparator
// (QueryConstants EQUAL, NOT_EQUAL or IN), optionally ignoring case, and criteria joined with
// and(). The value may be another Column (a join condition), a DerivedColumn (a sub-query), an
// array or collection (for IN) or null (IS NULL / IS NOT NULL). Criteria are turned into SQL by
// the SQL generator and can also be matched against rows already read (matches).
package com.adventnet.ds.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

public class Criteria {

    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final List<Criteria> andCriteria;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        if (comparator != QueryConstants.EQUAL && comparator != QueryConstants.NOT_EQUAL && comparator != QueryConstants.IN) {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.andCriteria = Collections.emptyList();
    }

    private Criteria(List<Criteria> andCriteria) {
        this.column = andCriteria.get(0).column;
        this.value = andCriteria.get(0).value;
        this.comparator = andCriteria.get(0).comparator;
        this.caseSensitive = andCriteria.get(0).caseSensitive;
        this.andCriteria = andCriteria;
    }

    /**
     * Both this and the other criteria.
     */
    public Criteria and(Criteria criteria) {
        List<Criteria> all = new ArrayList<>(getAndCriteria());
        all.addAll(criteria.getAndCriteria());
        return new Criteria(Collections.unmodifiableList(all));
    }

    /**
     * The simple criteria that all must hold; a simple criterion alone.
     */
    public List<Criteria> getAndCriteria() {
        return andCriteria.isEmpty() ? Collections.singletonList(this) : andCriteria;
    }

    /**
     * Column of the (first) simple criterion.
     */
    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * True when a row of the criteria's table holds; valueOf gives the row's value of a column
     * name. Sub-query values cannot be matched in memory.
     */
    public boolean matches(BiFunction<String, String, Object> valueOf) {
        for (Criteria criteria : getAndCriteria()) {
            Object actual = valueOf.apply(criteria.column.getTableAlias(), criteria.column.getColumnName());
            Object expected = criteria.value instanceof Column
                    ? valueOf.apply(((Column) criteria.value).getTableAlias(), ((Column) criteria.value).getColumnName())
                    : criteria.value;
            if (expected instanceof DerivedColumn) {
                throw new UnsupportedOperationException("Sub-query criteria cannot be matched in memory");
            }
            boolean matched;
            if (criteria.comparator == QueryConstants.IN) {
                matched = toList(expected).stream().anyMatch(candidate -> same(actual, candidate, criteria.caseSensitive));
            } else {
                matched = same(actual, expected, criteria.caseSensitive) == (criteria.comparator == QueryConstants.EQUAL);
            }
            if (!matched) {
                return false;
            }
        }
        return true;
    }

    /**
     * The values of an IN criterion.
     */
    public static List<Object> toList(Object value) {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return Collections.singletonList(value);
    }

    private static boolean same(Object actual, Object expected, boolean caseSensitive) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        }
        String actualText = actual instanceof Enum ? ((Enum<?>) actual).name() : actual.toString();
        String expectedText = expected instanceof Enum ? ((Enum<?>) expected).name() : expected.toString();
        return caseSensitive ? Objects.equals(actualText, expectedText) : actualText.equalsIgnoreCase(expectedText);
    }

    @Override
    public String toString() {
        return andCriteria.isEmpty() ? column.getTableAlias() + "." + column.getColumnName() + " " + comparator + " " + value : andCriteria.toString();
    }
}
