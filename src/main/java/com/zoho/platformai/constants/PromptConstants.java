/*
 * Holds lower-case snake_case string literals for prompt keys: parameter names, chat message
 * fields and placeholder names.
 */
package com.zoho.platformai.constants;

public class PromptConstants {

	public static final String COUNT = "count";
	public static final String CATEGORIZED = "categorized";
	public static final String PROMPT_TEXT = "prompt_text";
	public static final String TONE = "tone";
	public static final String NUMBER_OF_WORDS = "number_of_words";
	public static final String LANGUAGE = "language";
	
	/**
	 * These are the key names for message entries and their role and content fields. Changing a
	 * value renames the key everywhere the constant is used.
	 */
	public static final String MESSAGES = "messages";
	public static final String ROLE = "role";
	public static final String CONTENT = "content";
	public static final String CONTEXT = "context";
	public static final String KEYWORDS = "keywords";
	public static final String GENERATE = "generate";
	public static final String OUTPUT_FORMAT = "output_format";
	public static final String INPUT_FORMAT = "input_format";
	/**
	 * Each placeholder value is its constant name in lower case, so a search for either form finds
	 * the same uses.
	 */
	public static final String CATEGORY_PLACEHOLDER = "category_placeholder";
	
	public static final String PARAGRAPH_PLACEHOLDER = "paragraph_placeholder";
	public static final String SYNTAX = "syntax";
	public static final String ENDPOINT_STRUCTURE = "endpoint_structure";
	public static final String ENDPOINT_SPECIFICATION = "endpoint_specification";
	
	
}
