// Stand-in for the persistence framework's data source plug-in contract.
package com.adventnet.ds;

import javax.sql.DataSource;

public interface DataSourcePlugIn {

    DataSource getDataSource();

    /**
     * Releases the data source; it must not be used afterwards.
     */
    void destroy(boolean force);
}
