package com.zoho.delta.wrapper;

import java.util.Properties;

/**
 * Service wrapper handler functions.
 */
public interface WrapperHandler {

    /**
     * Return the wrapper configuration properties.
     *
     * @return the wrapper properties
     */
    Properties getWrapperProperties();

    /**
     * Handle restarting of the product.
     */
    void restart();
}
