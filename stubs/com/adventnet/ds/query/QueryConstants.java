// Stand-in for the persistence framework's query constants; only the comparator in use.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
}
