// Stands in for the outside com.zlabs.pii library (not served by any registry): the weights a
// caller hands to PIIQuery. The stand-in's PIIQuery uses getRegexScore, getMailScorer,
// getPosChecksumScore, getNoChecksumScore, getNegChecksumScore and getThresholdScore.
package com.zlabs.pii;

public interface PIIScorer {

	double getRegexScore();

	double getContextScore();

	double getPosChecksumScore();

	double getDictScore();

	double getThresholdScore();

	double getMailScorer();

	double getNoChecksumScore();

	double getNegChecksumScore();

	int getOCRMisRepLimit();
}
