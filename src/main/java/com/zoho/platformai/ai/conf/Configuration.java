/*
 * Read-only view of an AI vendor's settings: the HTTP connection and proxy values from
 * HttpConfiguration, plus text, chat, embed, code, summarize and image model names, sampling
 * values, server location, project ID and a map of extra parameters.
 */
package com.zoho.platformai.ai.conf;

import java.util.HashMap;

public interface Configuration extends HttpConfiguration{

    String getTextCompletionModel();
    Float getTextCompletionTemperature();
    Float getTextCompletionTopP();
    Long getVendorId();
    Integer getTextCompletionMaxTokens();
    Integer getTextCompletionChoices();
    Integer getImageGenerationLimit();
    String getImageGenerationSize();
    String getChatCompletionModel();
    String getEmbedTextModel();
    String getBaseURL();
    String getDefaultAPI();
    String getDefaultModel();
    String getChatModel();
    String getCompletionModel();
    String getSummarizeModel();
    Boolean getIsDefaultModelEnabled();
    String getCodeModel();
    String getServerLocation();
    String getProjectID();
    String getImageGenerationModel();
    HashMap<String, String> getExtraParams();
}
