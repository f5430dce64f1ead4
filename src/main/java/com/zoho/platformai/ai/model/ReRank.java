/*
 * Getter-only contract for a rerank hit: a score as a String and the document as a
 * String-to-String map.
 */
package com.zoho.platformai.ai.model;

import java.util.HashMap;

public interface ReRank {

    String getScore();

    HashMap<String, String> getDocument();
}
