package com.zoho.delta.wrapper;

import java.util.Properties;

/**
 * Determine the product is packaged with which service wrapper and delegate the service wrapper
 * functions to corresponding service wrapper handler.
 */
public class WrapperAPI {

    private static WrapperAPI wrapperAPI = null;

    private final WrapperHandler wrapperHandler;

    /**
     * Get the singleton instance. Determine the service wrapper packaged with product. If the
     * service wrapper is identified, create the corresponding wrapper handler instance.
     *
     * @return the singleton instance
     */
    public static WrapperAPI getInstance() {
        // Lazily created and not synchronized; concurrent first calls may each build a handler,
        // and the last assignment wins.
        if (wrapperAPI != null) {
            return wrapperAPI;
        }

        final WrapperType type = getWrapperType();
        // UNDEFINED has no handler class name, so it must be rejected before loading.
        if (type == WrapperType.UNDEFINED) {
            throw new IllegalStateException("Unable to identify wrapper type. JSW and YAJSW are supported");
        }

        final WrapperHandler wrapperHandler;
        try {
            // The handler is loaded by name through the context class loader, so only the detected
            // wrapper's handler and its wrapper classes need to be on the classpath.
            wrapperHandler = (WrapperHandler) Thread.currentThread().getContextClassLoader()
                    .loadClass(type.getHandlerClassName()).newInstance();
            wrapperAPI = new WrapperAPI(wrapperHandler);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            // Reflection failures are rethrown unchecked and leave the singleton unset, so a later
            // call retries detection.
            throw new RuntimeException(e);
        }
        return wrapperAPI;
    }

    /**
     * Return the wrapper properties from corresponding handler.
     *
     * @return the wrapper properties
     */
    public Properties getProperties() {
        return wrapperHandler.getWrapperProperties();
    }

    /**
     * Restart the product and corresponding handler will handle the restart.
     */
    public void restart() {
        wrapperHandler.restart();
    }

    private WrapperAPI(final WrapperHandler wrapperHandler) {
        this.wrapperHandler = wrapperHandler;
    }

    /**
     * Determine the wrapper packaged with product.
     *
     * @return the wrapper type
     */
    private static WrapperType getWrapperType() {
        try {
            // JSW is probed first; if both wrapper libraries are present, JSW wins.
            Class.forName(WrapperType.JSW.getIdentifierClassName());
            return WrapperType.JSW;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            try {
                Class.forName(WrapperType.YAJSW.getIdentifierClassName());
                return WrapperType.YAJSW;
            } catch (ClassNotFoundException | NoClassDefFoundError ex) {
                return WrapperType.UNDEFINED;
            }
        }
    }

    /**
     * Type of service wrapper.
     */
    enum WrapperType {

        JSW("org.tanukisoftware.wrapper.WrapperManager", "com.zoho.delta.wrapper.JSWrapperHandler"),

        YAJSW("org.rzo.yajsw.app.WrapperManager", "com.zoho.delta.wrapper.YAJSWrapperHandler"),

        /**
         * Null names mark the fallback type; getInstance never loads it.
         */
        UNDEFINED(null, null);

        final String identifierClassName;

        final String handlerClassName;

        WrapperType(final String identifierClassName, final String handlerClassName) {
            this.identifierClassName = identifierClassName;
            this.handlerClassName = handlerClassName;
        }

        public String getIdentifierClassName() {
            return identifierClassName;
        }

        public String getHandlerClassName() {
            return handlerClassName;
        }
    }
}
