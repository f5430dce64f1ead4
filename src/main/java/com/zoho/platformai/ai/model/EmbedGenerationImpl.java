/*
 * Mutable embeddings result: setters store the vector list, model name and Usage, and getters
 * return them unchanged.
 */
package com.zoho.platformai.ai.model;

import java.util.List;

import org.json.JSONObject;

public class EmbedGenerationImpl implements EmbedGeneration
{
    private List<Embeddings> data;
    private String model;

    private Usage usage;

    @Override
    public List<Embeddings> getData() {
        return data;
    }

    public void setData(List<Embeddings> data) {
        this.data = data;
    }

    @Override
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public Usage getUsage() {
        return usage;
    }

    public void setUsage(Usage usage) {
        this.usage = usage;
    }

    /**
     * Delegates to Usage.toJson; setUsage must run first, because a null usage makes this call
     * throw NullPointerException.
     */
    public JSONObject toUsageJson(){
        return usage.toJson();
    }
}
