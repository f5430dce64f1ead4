// Stand-in for the file sync toolkit's source of the password of the remote share's user.
package com.zoho.toolkit.filesync.internal;

public interface PasswordProvider {

    char[] getPassword() throws Exception;
}
