/*
 * Read-only view of one cost result row: the int getters always return a value, while the boxed
 * and String getters can return null when a field was never set.
 */
package com.zoho.platformai.ai.model.organization.costs;

public interface OrganizationCostResult {
	int     	getInputTokens();
	int     	getNumModelRequests();
	String  	getObject();
	int     	getOutputTokens();
	int     	getImages();
	int     	getCharacters();
	int     	getSeconds();
	Long 		getUsageBytes();
	String  	getApiKeyId();
	Boolean 	getBatch();
	Integer 	getInputAudioTokens();
	Integer 	getInputCachedTokens();
	String  	getModel();
	Integer 	getOutputAudioTokens();
	String  	getProjectId();
	String  	getServiceTier();
	String  	getUserId();
	String  	getSize();
	String  	getSource();
	Integer 	getNumSessions();
	OrganizationCostAmount getAmount();
	String  	getLineItem();
}
