// Stand-in for the persistence framework's query constants; only the comparators in use.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int IN = 8;
}
