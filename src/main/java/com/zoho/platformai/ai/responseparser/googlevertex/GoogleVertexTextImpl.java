/*
 * Wraps one generated string as a Text: getData and toString return it, while tool calls, finish
 * reason, role and content always return null.
 */
package com.zoho.platformai.ai.responseparser.googlevertex;

import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.Tool;

import java.util.List;

public class GoogleVertexTextImpl implements Text{

    private String text;

    /**
     * The string is stored as given, null included.
     */
    public GoogleVertexTextImpl(String text) {
        this.text = text;
    }

    @Override
    public String getData() {
        return text;
    }
    @Override
    public List<Tool> getTool_calls() {
        return  null;
    }

    @Override
    public String getFinish_reason() {
        return null;
    }

    @Override
    public String getRole() {
        return null;
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public String toString() {
        return text;
    }
}
