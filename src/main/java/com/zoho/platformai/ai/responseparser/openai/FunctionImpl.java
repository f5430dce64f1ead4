package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.model.Function;

import org.json.JSONObject;

/**
 * OpenAI implementation for "function"
 */
public class FunctionImpl implements Function{
    /**
     * Only the name and arguments are filled in; description and parameters always return null.
     */
    private String name;
    private String arguments;
    @Override
    public String getDescription() {
        return null;
    }
    @Override
    public String getName() {
        return name;
    }
    @Override
    public JSONObject getParameters() {
        return null;
    }
    public void setName(String name){
        this.name = name;
    }
    @Override
    public String getArguments() {
        return this.arguments;
    }
    public void setArguments(String arguments) {
        this.arguments = arguments;
    }
    
    
}
