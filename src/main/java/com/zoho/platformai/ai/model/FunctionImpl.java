/*
 * Holds the name, description, parameter schema and arguments of a function as plain fields, with
 * a getter and a setter for each; nothing is validated or parsed, so whatever a setter receives is
 * returned unchanged by the matching getter.
 */
package com.zoho.platformai.ai.model;

import org.json.JSONObject;

/**
 * Mutable "function": a declared tool carries description and parameters, a call carries
 * arguments.
 */
public class FunctionImpl implements Function{
    private String name;
    /**
     * Kept as an unparsed string, unlike parameters, which is held as a JSON object.
     */
    private String arguments;
    private String description;
    private JSONObject parameters;
    @Override
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    @Override
    public String getName() {
        return name;
    }
    @Override
    public JSONObject getParameters() {
        return parameters;
    }
    public void setParameters(JSONObject parameters) {
        this.parameters = parameters;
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
