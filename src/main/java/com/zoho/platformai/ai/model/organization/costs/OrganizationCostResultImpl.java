/*
 * Mutable cost result row backing OrganizationCostResult, populated by setters and converted to
 * JSON by toJson. Setters overwrite fields with no validation or cross-field checks. toJson treats
 * the six int counters and the remaining fields differently: counters are always written, the rest
 * only when non-null. The amount field is nested through OrganizationCostAmount's own toJson
 * rather than flattened.
 */
package com.zoho.platformai.ai.model.organization.costs;

import org.json.JSONObject;

public class OrganizationCostResultImpl implements OrganizationCostResult {
	/**
	 * The six int counters default to 0 and cannot be null, so an unset counter looks exactly like
	 * a real zero once serialized.
	 */
	private int inputTokens;
    private int numModelRequests;
    private String object;
    private int outputTokens;
    private int images;
    private int characters;
    private int seconds;
    /**
     * From here on the fields are boxed or reference types; null means absent, and toJson omits
     * the matching key.
     */
    private Long usageBytes;
    private String apiKeyId;
    private Boolean batch;
    private Integer inputAudioTokens;
    private Integer inputCachedTokens;
    private String model;
    private Integer outputAudioTokens;
    private String projectId;
    private String serviceTier;
    private String userId;
    private String size;
    private String source;
    private Integer numSessions;
    /**
     * Nested cost amount, kept as an object so toJson can delegate its serialization.
     */
    private OrganizationCostAmount amount;
    private String lineItem;
    
    @Override
    public int getInputTokens() {
        return inputTokens;
    }
    @Override
    public int getNumModelRequests() {
        return numModelRequests;
    }
    @Override
    public String getObject() {
        return object;
    }
    @Override
    public int getOutputTokens() {
        return outputTokens;
    }
    @Override
    public int getImages() {
        return images;
    }
    @Override
    public int getCharacters() {
        return characters;
    }
    @Override
    public int getSeconds() {
        return seconds;
    }
    @Override
    public Long getUsageBytes() {
        return usageBytes;
    }
    @Override
    public String getApiKeyId() {
        return apiKeyId;
    }
    @Override
    public Boolean getBatch() {
        return batch;
    }
    @Override
    public Integer getInputAudioTokens() {
        return inputAudioTokens;
    }
    @Override
    public Integer getInputCachedTokens() {
        return inputCachedTokens;
    }
    @Override
    public String getModel() {
        return model;
    }
    @Override
    public Integer getOutputAudioTokens() {
        return outputAudioTokens;
    }
    @Override
    public String getProjectId() {
        return projectId;
    }
    @Override
    public String getServiceTier() {
        return serviceTier;
    }
    @Override
    public String getUserId() {
        return userId;
    }
    @Override
    public String getSize() {
        return size;
    }
    @Override
    public String getSource() {
        return source;
    }
    @Override
    public Integer getNumSessions() {
        return numSessions;
    }
    @Override
    public OrganizationCostAmount getAmount() {
        return amount;
    }
    @Override
    public String getLineItem() {
        return lineItem;
    }

    // Setters
    public void setInputTokens(int inputTokens) {
        this.inputTokens = inputTokens;
    }

    public void setNumModelRequests(int numModelRequests) {
        this.numModelRequests = numModelRequests;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public void setOutputTokens(int outputTokens) {
        this.outputTokens = outputTokens;
    }

    public void setImages(int images) {
        this.images = images;
    }

    public void setCharacters(int characters) {
        this.characters = characters;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    /**
     * Passing null clears the value, and toJson then drops usage_bytes.
     */
    public void setUsageBytes(Long usageBytes) {
        this.usageBytes = usageBytes;
    }

    public void setApiKeyId(String apiKeyId) {
        this.apiKeyId = apiKeyId;
    }

    /**
     * Only null is treated as absent, so false is kept and later written as batch false.
     */
    public void setBatch(Boolean batch) {
        this.batch = batch;
    }

    public void setInputAudioTokens(Integer inputAudioTokens) {
        this.inputAudioTokens = inputAudioTokens;
    }

    public void setInputCachedTokens(Integer inputCachedTokens) {
        this.inputCachedTokens = inputCachedTokens;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOutputAudioTokens(Integer outputAudioTokens) {
        this.outputAudioTokens = outputAudioTokens;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setServiceTier(String serviceTier) {
        this.serviceTier = serviceTier;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setNumSessions(Integer numSessions) {
        this.numSessions = numSessions;
    }

    /**
     * Stores the reference as given, so later changes to that amount object show up in this row's
     * JSON.
     */
    public void setAmount(OrganizationCostAmount amount) {
        this.amount = amount;
    }
    public void setLineItem(String lineItem) {
        this.lineItem = lineItem;
    }

    /**
     * Builds a fresh JSON object on each call with snake_case keys. Because the counters are
     * written without a check, a row with only model set still yields input_tokens 0,
     * num_model_requests 0, output_tokens 0, images 0, characters 0 and seconds 0, plus model.
     * Every other key appears only when its field is non-null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("input_tokens", inputTokens);
        json.put("num_model_requests", numModelRequests);
        // object is a String that may be null, so it is guarded even though it sits among the
        // unconditional counters.
        if (object != null) {
            json.put("object", object);
        }
        json.put("output_tokens", outputTokens);
        json.put("images", images);
        json.put("characters", characters);
        json.put("seconds", seconds);
        // From here each optional field gets its own null check, so a caller can tell a missing
        // value from zero or false.
        if (usageBytes != null) {
            json.put("usage_bytes", usageBytes);
        }
        if (apiKeyId != null) {
            json.put("api_key_id", apiKeyId);
        }
        if (batch != null) {
            json.put("batch", batch);
        }
        if (inputAudioTokens != null) {
            json.put("input_audio_tokens", inputAudioTokens);
        }
        if (inputCachedTokens != null) {
            json.put("input_cached_tokens", inputCachedTokens);
        }
        if (model != null) {
            json.put("model", model);
        }
        if (outputAudioTokens != null) {
            json.put("output_audio_tokens", outputAudioTokens);
        }
        if (projectId != null) {
            json.put("project_id", projectId);
        }
        if (serviceTier != null) {
            json.put("service_tier", serviceTier);
        }
        if (userId != null) {
            json.put("user_id", userId);
        }
        if (size != null) {
            json.put("size", size);
        }
        if (source != null) {
            json.put("source", source);
        }
        if (numSessions != null) {
            json.put("num_sessions", numSessions);
        }
        if (amount != null) {
            // Nests whatever amount.toJson returns under amount; a null amount leaves the key out
            // instead of writing JSON null.
            json.put("amount", amount.toJson());
        }
        if (lineItem != null) {
            json.put("line_item", lineItem);
        }
        return json;
    }
}
