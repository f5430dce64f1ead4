/*
 * Image result holding creation time and Image list; token-count getters default to null when
 * implementations omit them.
 */
package com.zoho.platformai.ai.model;

import java.util.List;

public interface ImageGeneration
{
  Long getCreated_time();
  List<Image> getData();

  default Integer getInputTokens() { return null; }

  default Integer getInputImageTokens() { return null; }

  default Integer getInputTextTokens() { return null; }

  default Integer getOutputTokens() { return null; }
}
