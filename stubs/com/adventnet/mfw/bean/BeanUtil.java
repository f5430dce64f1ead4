// Stand-in for the framework's registry of named service beans. The server registers its beans
// (the task engine's "Scheduler" among them) at start-up.
package com.adventnet.mfw.bean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanUtil {

    private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

    public static void register(String name, Object bean) {
        BEANS.put(name, bean);
    }

    /**
     * The bean registered under the name; throws when there is none.
     */
    public static Object lookup(String name) throws Exception {
        Object bean = BEANS.get(name);
        if (bean == null) {
            throw new IllegalStateException("No bean is registered under the name " + name);
        }
        return bean;
    }
}
