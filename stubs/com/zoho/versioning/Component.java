/*
 * Stand-in for the versioning library's component contract (com.zoho.versioning.Component), outside
 * code that no registry serves. A component orders its own version strings. Only the members this
 * project calls or implements are here.
 */
package com.zoho.versioning;

import java.util.Comparator;

public interface Component extends Comparator<String> {

    String name();

    String version();

    PatchType getPatchType(String version);

    /**
     * A component that gives no description is described by its name.
     */
    default String description() {
        return name();
    }

    /**
     * A component that names no types has none.
     */
    default String[] componentType() {
        return new String[0];
    }

    /** Pairs of {component name, least version}. */
    String[][] dependencies();
}
