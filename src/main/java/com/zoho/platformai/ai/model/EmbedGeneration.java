/*
 * Getter-only contract for an embeddings result: vector list, model name and Usage.
 */
package com.zoho.platformai.ai.model;

import java.util.List;

public interface EmbedGeneration {

    List<Embeddings> getData ();

    String getModel();

    Usage getUsage();
}
