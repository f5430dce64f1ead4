// Stand-in for the persistence framework's database password provider contract: turns a
// configured password into the one to connect with.
package com.adventnet.persistence;

public interface DBPasswordProvider {
    String getPassword(String configuredPassword);
}
