/*
 * Wraps one JSONArray of embedding values passed at construction.
 */
package com.zoho.platformai.ai.model;

import org.json.JSONArray;

public class EmbeddingsImpl implements Embeddings{

    private JSONArray emgeddingsList;

    public EmbeddingsImpl(JSONArray embeddingArr){

        this.emgeddingsList = embeddingArr;
    }

    @Override
    public JSONArray getEmbeddings(){
        return emgeddingsList;
    }

    /**
     * Replaces the stored array; like the constructor, it keeps the caller's JSONArray by
     * reference.
     */
    public void setEmbeddingsList(JSONArray embeddingsList){
        this.emgeddingsList = embeddingsList;
    }
}
