/*
 * Getter-only contract for input, output and total character counts, each a nullable Integer.
 */
package com.zoho.platformai.ai.model;

public interface BillableCharacters {

    Integer getInputCharacters();

    Integer getOutputCharacters();

    Integer getTotalCharacters();
}
