// Stand-in for the connection pool's exception sorter contract: tells the pool whether an
// SQLException makes its connection unusable.
package com.zoho.cp;

import java.sql.SQLException;

public interface ExceptionSorter {

    boolean isExceptionFatal(SQLException e);

    void checkAndSetFatality(SQLException e);
}
