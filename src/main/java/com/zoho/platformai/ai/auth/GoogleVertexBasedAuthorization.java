/*
 * Bearer-token authorization that also carries an expiry time, stored and returned exactly as
 * passed in.
 */
package com.zoho.platformai.ai.auth;

public class GoogleVertexBasedAuthorization extends TokenBaseAuthroization {
	private Long exprieTime;

	public GoogleVertexBasedAuthorization(String accessToken, String organizationId, String tokenId,
			Long exprieTime) {
		super(accessToken, organizationId, tokenId);
		this.exprieTime = exprieTime;
	}

	public Long getExprieTime() {
		return exprieTime;
	}

}
