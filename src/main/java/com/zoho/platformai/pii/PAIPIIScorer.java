/*
 * Supplies constant scoring weights to the PII library through PIIScorer; PIIUtil holds one static
 * instance and passes it to every PIIQuery it builds, so detection sensitivity changes only by
 * editing these values.
 */
package com.zoho.platformai.pii;

import com.zlabs.pii.PIIScorer;

public class PAIPIIScorer implements PIIScorer {

	@Override
	public double getRegexScore() {
		return 0.5;
	}

	@Override
	public double getContextScore() {
		return 0.1;
	}

	@Override
	public double getPosChecksumScore() {
		return 0.4;
	}

	@Override
	public double getDictScore() {
		return 0.1;
	}

	@Override
	public double getThresholdScore() {
		return .8;
	}

	@Override
	public double getMailScorer() {
		return 1.0;
	}

	@Override
	public double getNoChecksumScore() {
		return 0.35;
	}

	@Override
	public double getNegChecksumScore() {
		return -0.2;
	}

	@Override
	public int getOCRMisRepLimit() {
		return 0;
	}
}
