/*
 * Stores every Configuration value in plain fields with getters and setters, and supplies the
 * default connection behavior. The constructor sets both timeouts to 60000 and turns URL retry on,
 * so every subclass, including CallConfiguration, starts from those values. Setters for
 * connection, proxy, base URL, server location, project ID, image model and extra params are
 * public. Most model and sampling setters are protected, so only subclasses or classes in this
 * package can fill them. Boxed fields such as the model names and temperature stay null until set.
 */
package com.zoho.platformai.ai.conf;

import java.util.HashMap;

public class ConfigurationBase implements Configuration
{
    private int readTimeout;
    private int connectionTimeout;
    private boolean urlRetry;
    private boolean isProxyEnabled;
    private String proxyHostName;
    private int proxyPort;
    private String proxyUserName;
    private String proxyPassword;
    private String baseURL;

    /**
     * These boxed values are null until their setter runs, so callers reading them must handle
     * null.
     */
    private Integer textCompletionMaxTokens;
    private Float textCompletionTemperature;
    private Float textCompletionTopP;
    private String textCompletionModel;
    /**
     * No method in this class assigns vendorId, so getVendorId returns null unless a subclass
     * overrides it, as CallConfiguration does.
     */
    private Long vendorId;
    private Integer textCompletionChoices;
    private Integer imageGenerationLimit;

    private String imageGenerationSize;
    private String chatCompletionModel;
    
    private String defaultAPI;
    private String defaultModel;
    private String chatModel;
    private String completionModel;
    /**
     * A primitive field, so getIsDefaultModelEnabled never returns null (false before any set),
     * and setIsDefaultModelEnabled(null) throws NullPointerException on unboxing.
     */
    private boolean isModelEnabled;
    private String embedTextModel;
    private String codeModel;
    private String serverLocation;
    private String summarizeModel;
    private String projectID;
    private String imageGenerationModel;
    /**
     * Starts empty; setExtraParams swaps in the caller's map by reference, and putExtraParam after
     * setExtraParams(null) throws NullPointerException.
     */
    private HashMap<String,String> extraParams = new HashMap<>();
    
    /**
     * Defaults every instance to a 60000 connection timeout, a 60000 read timeout and URL retry
     * enabled; later setters or a copying constructor can override them.
     */
    public ConfigurationBase() {
        this.setConnectionTimeout(60000);
        this.setReadTimeout(60000);
        this.setUrlRetry(true);         
    }

    public int getConnectionTimeout() 
    {
        return connectionTimeout;
    }
    public void setConnectionTimeout( int connectionTimeout )
    {
        this.connectionTimeout = connectionTimeout;
    }
    public boolean getUrlRetry()
    {
        return this.urlRetry;
    }
    public void setUrlRetry( boolean urlRetry )
    {
        this.urlRetry = urlRetry;
    }
    public int getReadTimeout()
    {
        return readTimeout;
    }
    public void setReadTimeout(int readTimeout) 
    {
        this.readTimeout = readTimeout;
    }
    public boolean isProxyEnabled()
    {
        return isProxyEnabled;
    }
    public void setProxyEnabled( boolean proxyEnabled )
    {
        this.isProxyEnabled = proxyEnabled;
    }
    public String getProxyHostName()
    {
        return proxyHostName;
    }
    public void setProxyHostName( String proxyHostName )
    {
        this.proxyHostName = proxyHostName;
    }
    public int getProxyPort()
    {
        return proxyPort;
    }
    public void setProxyPort( int proxyPort )
    {
        this.proxyPort = proxyPort;
    }
    public String getProxyUserName()
    {
        return proxyUserName;
    }
    public void setProxyUserName( String proxyUserName )
    {
        this.proxyUserName = proxyUserName;
    }
    public String getProxyPassword()
    {
        return proxyPassword;
    }
    public void setProxyPassword( String proxyPassword )
    {
        this.proxyPassword = proxyPassword;
    }

    public String getTextCompletionModel() {
        return textCompletionModel;
    }

    /**
     * Protected, like most model and sampling setters, so outside code in other packages can only
     * read these values.
     */
    protected void setTextCompletionModel(String model) {
        this.textCompletionModel = model;
    }

    public Float getTextCompletionTemperature() {
        return textCompletionTemperature;
    }

    protected void setTextCompletionTemperature(Float temperature) {
        this.textCompletionTemperature = temperature;
    }

    public Float getTextCompletionTopP() {
        return textCompletionTopP;
    }

    public Long getVendorId() {
            return vendorId;
    }

    protected void setTextCompletionTopP(Float topP) {
        this.textCompletionTopP = topP;
    }

    public Integer getTextCompletionMaxTokens() {
        return textCompletionMaxTokens;
    }

    protected void setTextCompletionMaxTokens(Integer maxTokens) {
        this.textCompletionMaxTokens = maxTokens;
    }

    @Override
    public Integer getTextCompletionChoices() {
        return textCompletionChoices;
    }

    protected void setTextCompletionChoices(Integer choices) {
        this.textCompletionChoices = choices;
    }

    @Override
    public Integer getImageGenerationLimit() {
        return imageGenerationLimit;
    }

    /**
     * Takes a primitive int, so this setter cannot store null, though the Integer getter returns
     * null until it is called.
     */
    protected void setImageGenerationLimit(int limit) {
        this.imageGenerationLimit = limit;
    }

    @Override
    public String getImageGenerationSize() {
        return imageGenerationSize;
    }

    protected void setImageGenerationSize(String imageGenerationSize) {
        this.imageGenerationSize = imageGenerationSize;
    }

    @Override
    public String getChatCompletionModel() {
        return chatCompletionModel;
    }

    protected void setChatCompletionModel(String chatCompletionModel) {
        this.chatCompletionModel = chatCompletionModel;
    }

    @Override
    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    @Override
    public String getDefaultAPI() {
        return defaultAPI;
    }

    protected void setDefaultAPI(String defaultAPI) {
        this.defaultAPI = defaultAPI;
    }

    @Override
    public String getDefaultModel() {
        return defaultModel;
    }

    protected void setDefaultModel(String defaultModel) {
        this.defaultModel = defaultModel;
    }

    @Override
    public String getChatModel() {
        return chatModel;
    }

    protected void setChatModel(String chatModel) {
        this.chatModel = chatModel;
    }

    @Override
    public String getCompletionModel() {
        return completionModel;
    }

    protected void setCompletionModel(String completionModel) {
        this.completionModel = completionModel;
    }

    @Override
    public Boolean getIsDefaultModelEnabled() {
        return isModelEnabled;
    }

    protected void setIsDefaultModelEnabled(Boolean isModelEnabled) {
        this.isModelEnabled = isModelEnabled;
    }
    protected void setEmbedTextModel(String embedTextModel)
    {
        this.embedTextModel = embedTextModel;
    }
    public String getEmbedTextModel() {
        return embedTextModel;
    }
    protected void setSummarizeModel(String summarizeModel) {
        this.summarizeModel = summarizeModel;
    }

    @Override
    public String getSummarizeModel() {
        return summarizeModel;
    }
    protected void setCodeModel(String codeModel) {
        this.codeModel = codeModel;
    }

    @Override
    public String getCodeModel() {
        return codeModel;
    }
    public void setServerLocation(String serverLocation)
    {
        this.serverLocation = serverLocation;
    }

    public String getServerLocation()
    {
        return serverLocation;
    }
    public void setProjectID(String projectID)
    {
        this.projectID = projectID;
    }
    public String getProjectID()
    {
        return projectID;
    }

    public String getImageGenerationModel() {
        return imageGenerationModel;
    }

    public void setImageGenerationModel(String imageModel) {
        this.imageGenerationModel = imageModel;
    }
    public void setExtraParams(HashMap<String,String> extraParams)
    {
        this.extraParams=extraParams;
    }
    public void putExtraParam(String key,String value)
    {
    	this.extraParams.put(key,value );
    }
    /**
     * Returns the live map, so edits through the returned reference change this configuration
     * directly.
     */
    public HashMap<String,String> getExtraParams()
    {
    	return this.extraParams;
    }
}
