/*
 * Exposes one embedding as an org.json JSONArray.
 */
package com.zoho.platformai.ai.model;

import org.json.JSONArray;

public interface Embeddings {
    JSONArray getEmbeddings();
}
