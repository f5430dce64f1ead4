/*
 * Holds the JSON keys and values used with the Cohere API for generation, chat, tool calls,
 * streaming and embeddings, plus enums for message roles and embedding task types.
 */
package com.zoho.platformai.ai.constants;

public interface CohereConstants {

    String COHERE="cohere";
    String PROMPT = "prompt";
    String TEMPERATURE = "temperature";
    String NUM_GENERATIONS = "num_generations";
    String GENERATIONS="generations";
    String TOKENS="tokens";
    String TEXT="text";
    String TEXTS="texts";
    String MAX_TOKENS = "max_tokens";
    String SUMMARY = "summary";
    /**
     * The Java names TOP_P and TOP_K map to the short keys "p" and "k", so code that uses them
     * sends Cohere's spelling.
     */
    String TOP_P = "p";
    String TOP_K = "k";
    String MODEL = "model";
    String MODELS="models";
    String NAME="name";
    String TOKEN_STRINGS="token_strings";
    /**
     * These three camelCase keys differ in style from the snake_case INPUT_TOKENS and
     * OUTPUT_TOKENS below, so the two sets cannot be swapped for each other.
     */
    String INPUT_TOKEN_COUNT="inputTokenCount";
    String OUTPUT_TOKEN_COUNT="outputTokenCount";
    String TOTAL_TOKEN="totalTokens";
    String BILLED_UNITS="billed_units";
    String INPUT_TOKENS="input_tokens";
    String OUTPUT_TOKENS="output_tokens";
    String META="meta";
    String EMBEDDINGS="embeddings";
    String INPUT_TYPE="input_type";
    String TRUNCATE="truncate";
    String END="end";
    String EMBEDDING_TYPES="embedding_types";
    String FLOAT="float";
    String ROLE="role";
    String CONTENT="content";
    String MESSAGES="messages";
    String MESSAGE="message";
    String USAGE="usage";
    String SYSTEM="system";
    String TYPE="type";
    String DESCRIPTION="description";
    String PARAMETERS="parameters";
    String TOOLS="tools";
    String FUNCTION="function";
    String TOOL_CALLS="tool_calls";
    String ID="id";
    String ARGUMENTS="arguments";
    String TOOL_CALL_ID="tool_call_id";
    String COMPLETE="complete";
    String STOP_SEQUENCE="stop_sequence";
    String STOP_SEQUENCES="stop_sequences";
    String SEED = "seed";
    String TOOL_CALL = "tool_call";
    String FINISH_REASON = "finish_reason";
    String STREAM = "stream";
    String RESPONSE="response";
    String IS_FINISHED = "is_finished";
    String DELTA = "delta";
    /**
     * These stream event names use hyphens, unlike the underscore keys around them.
     */
    String MESSAGE_START="message-start";
    String CONTENT_START="content-start";
    String TOOL_PLAN_DELTA="tool-plan-delta";
    String ASSISTANT="assistant";
    /**
     * JSON_OBJECT and JSON_SCHEMA are values for the RESPONSE_FORMAT type.
     */
    String JSON_OBJECT="json_object";
    String JSON_SCHEMA="json_schema";
    String RESPONSE_FORMAT="response_format";
    String USER="user";
    String IMAGE_URL="image_url";
    String URL="url";
    String DETAIL="detail";
    String HIGH="high";
    String AUTO="auto";

    public enum Roles {
        NA("na"),
        USER("user"),
        ASSISTANT("assistant"),
        /**
         * Unlike the Anthropic enum, TOOL here maps to its own "tool" label.
         */
        TOOL("tool");

        public String label;
        Roles(String lable) {
            this.label = lable;
        }
    }

    /**
     * Maps embedding task kinds to lower-case wire strings. getLabel returns that label rather
     * than the enum name, and the label of NA is "Na".
     */
    public enum EmbedTaskType {
        NA("Na"),
        RETRIEVAL_DOCUMENT("search_document"),
        RETRIEVAL_QUERY("search_query"),
        CLUSTERING("clustering"),
        CLASSIFICATION("classification"),
        SEMANTIC_SIMILARITY("semantic_similarity");

        private String label;
        EmbedTaskType(String label)
        {
            this.label = label;
        }
        public String getLabel() {
            return label;
        }
    }
}
