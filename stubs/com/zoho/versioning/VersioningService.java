/*
 * Stand-in for the versioning library's registry (com.zoho.versioning.VersioningService), outside code
 * that no registry serves. Components are found through the JDK's ServiceLoader
 * (META-INF/services/com.zoho.versioning.Component). Only the members this project calls are here.
 */
package com.zoho.versioning;

import java.util.ServiceLoader;

public final class VersioningService {

    private static final VersioningService INSTANCE = new VersioningService();

    private VersioningService() {
    }

    public static VersioningService getInstance() {
        return INSTANCE;
    }

    /** The component with that name; throws when none is registered. */
    public Component getComponent(String name) {
        for (Component component : ServiceLoader.load(Component.class, Thread.currentThread().getContextClassLoader())) {
            if (component.name().equals(name)) {
                return component;
            }
        }
        throw new IllegalArgumentException("No versioning component is registered under the name " + name);
    }
}
