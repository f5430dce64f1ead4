/*
 * Declares the provider-neutral operations an AI backend client exposes: text, chat, summary,
 * image, embedding and token generation, file upload, fine-tune job handling, and access to the
 * streaming handler supplier and parser function. AIClientFactory selects an implementation by
 * provider name and returns it as this type. Most operations take a Reading or ChatReading and
 * return a model object, and report failures as AIException.
 */
package com.zoho.platformai.ai;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIFile;
import com.zoho.platformai.ai.model.AIFineTune;
import com.zoho.platformai.ai.model.AIJob;
import com.zoho.platformai.ai.model.AIJobEvent;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.ImageGeneration;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TokenGeneration;
import com.zoho.platformai.ai.stream.StreamResponseHandler;

import java.io.InputStream;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public interface AIClient {
    /**
     * Returns the supplier passed to AIClientFactory.getInstance; in AnthropicBase it is the
     * constructor argument, stored unchanged.
     */
    Supplier<StreamResponseHandler> getStreamResponseHandlerSupplier();

    /**
     * In AnthropicBase this is whatever setStreamResponseParserFn stored, so it is null until a
     * subclass sets it.
     */
    Function<JSONArray,JSONArray> getStreamResponseParserFn();

    ResponseList<AIModel> getModels() throws AIException;

    TextGeneration generateTexts(Reading reading) throws AIException;


    public TextGeneration generateSummarize(Reading reading) throws AIException;

    public ImageGeneration generateImages(Reading reading) throws AIException;

    public TextGeneration generateChats(Reading reading) throws AIException;

    public TextGeneration verifyKey(ChatReading reading) throws AIException;

    /**
     * In AnthropicImpl, ChatReading supplies parallel role and content arrays plus an optional
     * context that becomes the system text.
     */
    public TextGeneration generatePromptChats(ChatReading reading) throws AIException;

    public TextGeneration generateBatch(Reading reading) throws AIException;

    public TextGeneration generateAnswer(Reading reading) throws AIException;

    public TextGeneration generateInsights(Reading reading) throws AIException;

    /**
     * Unlike the other generators, this takes a raw JSONObject request instead of a Reading.
     */
    public TokenGeneration generateTokens(JSONObject genTokenObj) throws AIException;

    public EmbedGeneration generateEmbeddings(Reading reading) throws AIException;

    public AIFile uploadFile(AIFile aiFile) throws AIException;

    public AIJob submitAIJob(AIFineTune fineTune) throws AIException;

    /**
     * The fine-tune id is the lookup key for the job, its events and cancellation.
     */
    public AIJob getAIJob(String fineTuneId) throws AIException;

    public InputStream getFileContent(String fileId) throws AIException;

    public AIJobEvent getAIJobEvent(String fineTuneId) throws AIException;

    public AIJob cancelAIJob(String fineTuneId) throws AIException;

    TextGeneration generateEmailActions(Reading reading) throws AIException;

    TextGeneration callWritingAssistant(Reading reading) throws AIException;

    TextGeneration generateNAL(Reading reading) throws AIException;
}
