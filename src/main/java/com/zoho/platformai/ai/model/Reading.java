/*
 * Read-only view of a generation request's parameters: organization, prompt text and context,
 * sampling settings, tools and tool results, languages, schemas and formatting options. Most
 * getters return boxed or reference types, so null can mean a value was not supplied. isStream,
 * skipPreProcess, isDateFormating and getVariations return primitives and so always yield a value.
 */
package com.zoho.platformai.ai.model;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface Reading {
	String getOrganization_id();

	int getVariations();

	String getText();

	Float getTemperature();

	Integer getMax_tokens();

	Float getTop_p();

	String getModel();

	String getSize();

	String getFormat();

	Float getTop_k();

	JSONArray getSentiments();

	JSONArray getTones();

	JSONArray getLabels();

	String getContext();
	
	String getTask();

	List<Tool> getTools();

	Integer getSeed();

	ToolChoice getToolChoice();

	Integer getQuality();

	Integer getDimensions();

	Boolean getToTruncate();

	/**
	 * Primitive, so there is no "not set" state; an implementation must report true or false.
	 */
	boolean isStream();
	
	String getRule();
	String getLength();
	
	JSONArray getApps();
	JSONArray getActions();
	JSONArray getAttributes();
	Boolean getNormalizeEmbeddings();

	JSONArray getResumeConstraints();

	String getTargetLanguage();

	String getSourceLanguage();

	/**
	 * Named without a get or is prefix, unlike the other accessors.
	 */
	boolean skipPreProcess();

	String getRequestIdentifier();

	String getTone();
	Integer getNumberOfWords();

	List<HashMap<String, String>> getDocuments();

	String getStyle();
	String getDDLSchema();
	JSONArray getJSONSchema();
	boolean isDateFormating();
	String getTimeZone();
	String getUserIdentifier();
	JSONObject getParameters();
	List<Tool> getMessageTools();
	List<ToolResult> getMessageToolResults();
	List<String> getStopSequences();

	String getResponseFormatType();

	JSONObject getResponseFormatSchema();

	String getAssistantPrompt();
	Float getPresencePenalty();
	Float getFrequencyPenalty();
	Float getRepetitionPenalty();

	/**
	 * These defaults return null so an implementation may leave them out; ReadingImpl overrides
	 * every one except getReasoningEffort, which therefore stays null for it.
	 */
	default String getBackground() { return null; }
	default String getModeration() { return null; }
	default String getOutputFormat() { return null; }
	default Integer getOutputCompression() { return null; }
	default String getAiVendorApi() { return null; }
	default Boolean getEnableThinking() { return null; }
	default String getReasoningEffort() { return null; }
}
