// Stand-in for the framework tool that creates the application's database user.
package com.zoho.mickey.tools;

import com.adventnet.db.adapter.DBAdapter;

public interface CreateDBUser {

    /**
     * Connects to url as the superuser and makes userName a login user with the given password,
     * creating it when missing. userType names the kind of user; "default" is an application
     * user allowed to create its database.
     */
    void createUser(DBAdapter dbAdapter, String url, String superUser, String superUserPassword, String userName, String password, String userType) throws Exception;
}
