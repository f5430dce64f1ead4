/*
 * Holds billable character counts for a Vertex reply, read once from a JSON object that the
 * parsers in this package assemble.
 */
package com.zoho.platformai.ai.responseparser.googlevertex;

import com.zoho.platformai.ai.model.BillableCharacters;

import org.json.JSONObject;

public class BillableCharactersImpl implements BillableCharacters{

    private Integer totalCharacters;
    private Integer inputCharacters;
    private Integer outputCharacters;

    /**
     * A key missing from charObj leaves its count null rather than zero. A value that is present
     * but not numeric makes getInt throw JSONException.
     */
    public BillableCharactersImpl(JSONObject charObj){
        this.inputCharacters = charObj.has("inputCharacters") ? charObj.getInt("inputCharacters") : null;
        this.outputCharacters = charObj.has("outputCharacters") ? charObj.getInt("outputCharacters") : null;
        this.totalCharacters = charObj.has("totalCharacters") ? charObj.getInt("totalCharacters") : null;
    }

    public Integer getInputCharacters() {
        return inputCharacters;
    }
    public void setInputcharacters(Integer input_characters) {
        this.inputCharacters = input_characters;
    }
    public Integer getOutputCharacters() {
        return outputCharacters;
    }
    public void setOutputCharacters(Integer output_characters) {
        this.outputCharacters = output_characters;
    }
    public Integer getTotalCharacters() {
        return totalCharacters;
    }
    /**
     * Replaces the total character count returned by getTotalCharacters.
     */
    public void setTotalTokens(Integer total_characters) {
        this.totalCharacters = total_characters;
    }

}
