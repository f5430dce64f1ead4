/*
 * Getter-only contract pairing a choice type string with a list of function strings.
 */
package com.zoho.platformai.ai.model;

import java.util.List;

public interface FunctionChoice
{
   String getType();
   List<String> getFunctions();
}
