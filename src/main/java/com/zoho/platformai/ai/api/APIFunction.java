/*
 * Two-argument function whose apply may throw the checked AIException.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.exception.AIException;

public interface APIFunction<T, M, R> {
    R apply(T t, M m) throws AIException;
}
