/*
 * Holds Perplexity chat request and response keys, web-search keys, model ids and finish-reason
 * values as implicitly public static final fields, plus a Roles enum of message roles.
 */
package com.zoho.platformai.ai.constants;

/**
 * Constants specific to Perplexity AI models
 */
public interface PerplexityConstants {

    // Perplexity specific constants
    String PERPLEXITY = "perplexity";

    // Common request and response keys
    String MODEL = "model";
    String MESSAGES = "messages";
    String ROLE = "role";
    String CONTENT = "content";
    String SYSTEM = "system";
    String USER = "user";
    String ASSISTANT = "assistant";
    String TEMPERATURE = "temperature";
    String MAX_TOKENS = "max_tokens";
    String TOP_P = "top_p";
    String STREAM = "stream";
    String STREAM_OPTIONS = "stream_options";
    String INCLUDE_USAGE = "include_usage";
    String STOP = "stop";
    String SEED = "seed";
    String CHOICES = "choices";
    String MESSAGE = "message";
    String FINISH_REASON = "finish_reason";
    String USAGE = "usage";
    String PROMPT_TOKENS = "prompt_tokens";
    String COMPLETION_TOKENS = "completion_tokens";
    String TOTAL_TOKENS = "total_tokens";
    String ID = "id";
    String DATA = "data";
    String OWNED_BY = "owned_by";
    String OBJECT = "object";
    String CREATED = "created";
    String ERROR = "error";

    // Perplexity specific
    String CITATIONS = "citations";
    String SEARCH_RESULTS = "search_results";
    String SEARCH_DOMAIN_FILTER = "search_domain_filter";
    String SEARCH_RECENCY_FILTER = "search_recency_filter";
    String RETURN_CITATIONS = "return_citations";
    String WEB_SEARCH_OPTIONS = "web_search_options";
    String URL = "url";
    String TITLE = "title";
    String URL_CITATION = "url_citation";

    // Model names
    String SONAR = "sonar";
    /**
     * SONAR is a prefix of the other three model ids, so a startsWith(SONAR) test would accept all
     * four.
     */
    String SONAR_PRO = "sonar-pro";
    String SONAR_REASONING_PRO = "sonar-reasoning-pro";
    String SONAR_DEEP_RESEARCH = "sonar-deep-research";

    // Roles
    enum Roles {
        /**
         * This Roles has SYSTEM where the OpenAI one has TOOL, and its label is final, so it
         * cannot be reassigned after construction.
         */
        NA("na"), USER("user"), ASSISTANT("assistant"), SYSTEM("system");
        public final String label;

        Roles(String label) {
            this.label = label;
        }
    }

    // Finish reasons
    String STOP_FINISH = "stop";
    /**
     * STOP_FINISH holds the same "stop" string as STOP, so comparing a finish reason against
     * either gives the same result.
     */
    String LENGTH = "length";
    String CONTENT_FILTER = "content_filter";
}
