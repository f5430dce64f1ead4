/*
 * Mutable holder for one reranked entry: its score, kept as a String rather than a number, and its
 * document as a string-to-string HashMap returned by reference.
 */
package com.zoho.platformai.ai.model;

import java.util.HashMap;

public class ReRankImpl implements ReRank {
	
	String score;
	HashMap<String, String> document;
	
	public void setScore(String score) {
		this.score = score;
	}

	@Override
	public String getScore() {
		return score;
	}
	
	public void setDocument(HashMap<String, String> document) {
		this.document = document;
	}

	@Override
	public HashMap<String, String> getDocument() {
		return document;
	}

}
