/*
 * Mutable request holder that implements Reading by storing each value in a private field through
 * a public setter and returning it unchanged from the matching getter. Callers fill in only the
 * fields a request needs. Boxed and reference fields stay null until set, while primitive ones
 * take Java defaults. No setter validates, converts or copies its argument, so lists and JSON
 * values are shared with the caller. Setter names do not always mirror getter names; the differing
 * pairs are noted at each method.
 */
package com.zoho.platformai.ai.model;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getReasoningEffort is not overridden here, so it always returns the interface default of null.
 */
public class ReadingImpl implements Reading {
	private String organizationId;
	/**
	 * Primitive int, so a fresh instance reports 0 variations rather than null.
	 */
	private int variations;
	private String text;
	/**
	 * Sampling values are boxed so null (not set) stays distinct from an explicit 0.
	 */
	private Float temperature;
	private Integer maxTokens;
	private Float topP;
	private Float topK;
	private String model;
	private String size;
	private String format;
	private JSONArray sentiments;
	private JSONArray tones;
	private JSONArray labels;
	private String context;
	private String task;
	/**
	 * Holds the request-level tool list; messageTools below is a separate list filled only by
	 * setMessageTools, and setting one never touches the other.
	 */
	private List<Tool> tools;
	private List<Tool> messageTools;

	private Integer seed;

	private ToolChoice toolChoice;

	private Integer quality;

	private Integer dimensions;

	private Boolean toTruncate;

	private Boolean normalizeEmbeddings;

	/**
	 * Defaults to false until setStream is called.
	 */
	private boolean stream;

	/**
	 * Backs an accessor the interface defaults to null; here it returns whatever was set, still
	 * null if never set.
	 */
	private String aiVendorApi;

	private String rule;
	private String length;
	private JSONArray apps;

	private JSONArray actions;

	private JSONArray attributes;

	private JSONArray resumeConstraints;

	private String targetLanguage;

	private String sourceLanguage;

	/**
	 * Defaults to false; read through skipPreProcess() rather than a get-prefixed method.
	 */
	private boolean skipPreProcess;

	private String requestIdentifier;

	private String tone;

	private Integer numberOfWords;
	private List<HashMap<String, String>> documents;
	private String style;
	/**
	 * These four back interface methods that default to null; this class stores and returns caller
	 * values for them instead.
	 */
	private String background;
	private String moderation;
	private String outputFormat;
	private Integer outputCompression;

	private String ddlSchema;
	private JSONArray jsonSchema;
	/**
	 * Primitive, so it defaults to false.
	 */
	private boolean dateFormating;
	private String timeZone;
	private String userIdentifier;
	private JSONObject parameters;

	private List<ToolResult> messageToolResults;

	private String responseFormatType;

	private JSONObject responseFormatSchema;

	private String assistantPrompt;
	private Float presencePenalty;
	private Float frequencyPenalty;
	private Float repetitionPenalty;
	private List<String> stopSequences;
	/**
	 * Boxed, so null (not set) is distinct from an explicit false.
	 */
	private Boolean enableThinking;

	@Override
	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	@Override
	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	@Override
	public String getModeration() {
		return moderation;
	}

	public void setModeration(String moderation) {
		this.moderation = moderation;
	}

	@Override
	public String getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	@Override
	public Integer getOutputCompression() {
		return outputCompression;
	}

	public void setOutputCompression(Integer outputCompression) {
		this.outputCompression = outputCompression;
	}

	@Override
	public Integer getNumberOfWords() {
		return numberOfWords;
	}

	public void setNumberOfWords(Integer numberOfWords) {
		this.numberOfWords = numberOfWords;
	}

	/**
	 * Returns organizationId; the matching setter is setOrganizationId, not a name with an
	 * underscore.
	 */
	@Override
	public String getOrganization_id() {
		return organizationId;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	@Override
	public int getVariations() {
		return variations;
	}

	/**
	 * Any int is stored as given, including 0 or negative values; nothing is range-checked.
	 */
	public void setVariations(int variation) {
		this.variations = variation;
	}

	@Override
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public Float getTemperature() {
		return temperature;
	}

	public void setTemperature(Float temperature) {
		this.temperature = temperature;
	}

	@Override
	public Boolean getEnableThinking() {
		return enableThinking;
	}

	public void setEnableThinking(Boolean enableThinking) {
		this.enableThinking = enableThinking;
	}

	/**
	 * Pairs with setMaxTokens; the getter keeps the underscore form the interface declares.
	 */
	@Override
	public Integer getMax_tokens() {
		return maxTokens;
	}

	public void setMaxTokens(Integer maxTokens) {
		this.maxTokens = maxTokens;
	}

	/**
	 * Pairs with setTopP.
	 */
	@Override
	public Float getTop_p() {
		return topP;
	}

	public void setTopP(Float topP) {
		this.topP = topP;
	}

	@Override
	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	@Override
	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	@Override
	public String getFormat() {
		return format;
	}

	/**
	 * Pairs with setTopK, and sits between getFormat and its setter setFormat below.
	 */
	@Override
	public Float getTop_k() {
		return topK;
	}

	public void setTopK(Float topK) {
		this.topK = topK;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public JSONArray getSentiments() {
		return sentiments;
	}

	/**
	 * Stores the caller's JSONArray itself, so later changes to that array are visible through
	 * getSentiments.
	 */
	public void setSentiments(JSONArray sentiments) {
		this.sentiments = sentiments;
	}

	@Override
	public JSONArray getTones() {
		return tones;
	}

	public void setTones(JSONArray tones) {
		this.tones = tones;
	}

	@Override
	public JSONArray getLabels() {
		return labels;
	}

	public void setLabels(JSONArray labels) {
		this.labels = labels;
	}

	@Override
	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	@Override
	public String getTask() {
		return task;
	}

	public void setTask(String task) {
		this.task = task;
	}

	@Override
	public List<Tool> getTools() {
		return tools;
	}

	/**
	 * The list reference is kept as given; adding to it afterward changes what getTools returns.
	 */
	public void setTools(List<Tool> tools) {
		this.tools = tools;
	}

	@Override
	public Integer getSeed() {
		return seed;
	}

	public void setSeed(Integer seed) {
		this.seed = seed;
	}

	@Override
	public ToolChoice getToolChoice() {
		return toolChoice;
	}

	public void setToolChoice(ToolChoice toolChoice) {
		this.toolChoice = toolChoice;
	}

	@Override
	public Integer getQuality() {
		return quality;
	}

	public void setQuality(Integer quality) {
		this.quality = quality;
	}

	@Override
	public Integer getDimensions() {
		return dimensions;
	}

	public void setDimensions(Integer dimensions) {
		this.dimensions = dimensions;
	}

	@Override
	public Boolean getToTruncate() {
		return toTruncate;
	}

	public void setToTruncate(Boolean toTruncate) {
		this.toTruncate = toTruncate;
	}

	@Override
	public boolean isStream() {
		return stream;
	}

	/**
	 * Only way to change the streaming flag; it is not derived from any other field.
	 */
	public void setStream(boolean stream) {
		this.stream = stream;
	}

	@Override
	public String getAiVendorApi() {
		return aiVendorApi;
	}

	public void setAiVendorApi(String aiVendorApi) {
		this.aiVendorApi = aiVendorApi;
	}

	@Override
	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	@Override
	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	@Override
	public JSONArray getApps() {
		return apps;
	}

	public void setApps(JSONArray apps) {
		this.apps = apps;
	}

	@Override
	public JSONArray getActions() {
		return actions;
	}

	public void setActions(JSONArray actions) {
		this.actions = actions;
	}

	@Override
	public JSONArray getAttributes() {
		return attributes;
	}

	public void setAttributes(JSONArray attributes) {
		this.attributes = attributes;
	}

	@Override
	public Boolean getNormalizeEmbeddings() {
		return normalizeEmbeddings;
	}

	public void setNormalizeEmbeddings(Boolean normalizeEmbeddings) {
		this.normalizeEmbeddings = normalizeEmbeddings;
	}

	@Override
	public JSONArray getResumeConstraints() {
		return resumeConstraints;
	}

	public void setResumeConstraints(JSONArray resumeConstraints) {
		this.resumeConstraints = resumeConstraints;
	}

	@Override
	public String getTargetLanguage() {
		return targetLanguage;
	}

	public void setTargetLanguage(String targetLanguage) {
		this.targetLanguage = targetLanguage;
	}

	@Override
	public String getSourceLanguage() {
		return sourceLanguage;
	}

	public void setSourceLanguage(String sourceLanguage) {
		this.sourceLanguage = sourceLanguage;
	}

	/**
	 * Accessor without a get prefix; its setter is setSkipPreProcess.
	 */
	@Override
	public boolean skipPreProcess() {
		return skipPreProcess;
	}

	public void setSkipPreProcess(boolean skipPreProcess) {
		this.skipPreProcess = skipPreProcess;
	}

	@Override
	public String getRequestIdentifier() {
		return requestIdentifier;
	}

	public void setRequestIdentifier(String requestIdentifier) {
		this.requestIdentifier = requestIdentifier;
	}

	@Override
	public String getTone() {
		return tone;
	}

	public void setTone(String tone) {
		this.tone = tone;
	}

	@Override
	public List<HashMap<String, String>> getDocuments() {
		return documents;
	}

	/**
	 * Each document map is stored by reference, along with the list that holds it.
	 */
	public void setDocuments(List<HashMap<String, String>> documents) {
		this.documents = documents;
	}

	@Override
	public String getDDLSchema() {
		return ddlSchema;
	}

	/**
	 * Pairs with getDDLSchema; the value is a plain String, unlike the JSONArray jsonSchema.
	 */
	public void setDDLSchema(String ddlSchema) {
		this.ddlSchema = ddlSchema;
	}

	/**
	 * Pairs with setJsonSchema, which uses different capitalization. This schema is a JSONArray,
	 * while responseFormatSchema is a JSONObject.
	 */
	@Override
	public JSONArray getJSONSchema() {
		return jsonSchema;
	}

	public void setJsonSchema(JSONArray jsonSchema) {
		this.jsonSchema = jsonSchema;
	}

	@Override
	public boolean isDateFormating() {
		return dateFormating;
	}

	/**
	 * The name keeps the single-t spelling of the getter isDateFormating.
	 */
	public void setDateFormating(boolean dateFormating) {
		this.dateFormating = dateFormating;
	}

	@Override
	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	@Override
	public String getUserIdentifier() {
		return userIdentifier;
	}

	public void setUserIdentifier(String userIdentifier) {
		this.userIdentifier = userIdentifier;
	}

	@Override
	public JSONObject getParameters() {
		return parameters;
	}

	/**
	 * The JSONObject is kept by reference, so keys put into it later show up here.
	 */
	public void setParameters(JSONObject parameters) {
		this.parameters = parameters;
	}

	/**
	 * The parameter name differs, but this fills messageTools, not the tools field read by
	 * getTools.
	 */
	public void setMessageTools(List<Tool> toolsList) {
		this.messageTools = toolsList;
	}

	@Override
	public List<Tool> getMessageTools() {
		return messageTools;
	}

	public void setMessageToolResults(List<ToolResult> messageToolResults) {
		this.messageToolResults = messageToolResults;
	}

	@Override
	public List<ToolResult> getMessageToolResults() {
		return messageToolResults;
	}

	/**
	 * Spelled setStopSequeces; it fills stopSequences, which getStopSequences returns.
	 */
	public void setStopSequeces(List<String> stopSequeces) {
		this.stopSequences = stopSequeces;
	}

	@Override
	public List<String> getStopSequences() {
		return stopSequences;
	}

	@Override
	public String getResponseFormatType() {
		return responseFormatType;
	}

	/**
	 * Type and schema are set independently; setting one leaves the other unchanged, null if never
	 * set.
	 */
	public void setResponseFormatType(String responseFormatType) {
		this.responseFormatType = responseFormatType;
	}

	@Override
	public JSONObject getResponseFormatSchema() {
		return responseFormatSchema;
	}

	public void setResponseFormatSchema(JSONObject responseFormatSchema) {
		this.responseFormatSchema = responseFormatSchema;
	}

	@Override
	public String getAssistantPrompt() {
		return assistantPrompt;
	}

	public void setAssistantPrompt(String assistantPrompt) {
		this.assistantPrompt = assistantPrompt;
	}

	@Override
	public Float getPresencePenalty() {
		return presencePenalty;
	}

	/**
	 * Penalty values are boxed, so null means not supplied; no range is enforced on any of the
	 * three.
	 */
	public void setPresencePenalty(Float presencePenalty) {
		this.presencePenalty = presencePenalty;
	}

	@Override
	public Float getFrequencyPenalty() {
		return frequencyPenalty;
	}

	public void setFrequencyPenalty(Float frequencyPenalty) {
		this.frequencyPenalty = frequencyPenalty;
	}

	@Override
	public Float getRepetitionPenalty() {
		return repetitionPenalty;
	}

	public void setRepetitionPenalty(Float repetitionPenalty) {
		this.repetitionPenalty = repetitionPenalty;
	}
}
