// Stand-in for the persistence framework's query type that SQL generators accept.
package com.adventnet.ds.query;

public interface Query {
}
