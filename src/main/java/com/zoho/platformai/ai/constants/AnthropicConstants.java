/*
 * Collects the JSON keys, values and header names used to build requests to the Anthropic API and
 * to read its replies, covering prompts, tool calls, streaming events, caching, thinking and
 * citations. Every member is a String constant except the Roles enum, which maps conversation
 * roles to the labels sent in messages.
 */
package com.zoho.platformai.ai.constants;

public interface AnthropicConstants {

    String MODEL = "model";
    String ANTHROPIC="anthropic";
    String PROMPT = "prompt";
    String HUMAN = "Human";
    String USER = "user";
    String USER_ID="user_id";
    String ROLE = "role";
    String TEXT = "text";
    String ASSISTANT = "assistant";
    String CONTENT = "content";
    /**
     * The two leading newlines before "Human:" and "Assistant:" form the turn markers of the older
     * text-completion prompt format.
     */
    String HUMAN_PROMPT = "\n\nHuman:";
    String ASSISTANT_PROMPT = "\n\nAssistant:";
    String MAX_TOKENS_TO_SAMPLE = "max_tokens_to_sample";
    String ID="id";
    String LOG_ID="log_id";
    String STOP="stop";
    String STOP_REASON="stop_reason";
    String COMPLETION="completion";
    String N="n";
    String TOP_P="top_p";
    String TOP_K="top_k";
    String TEMPERATURE="temperature";
    String MAX_TOKENS="max_tokens";
    /**
     * The value ends with a space, so any comparison against it must include that trailing space.
     */
    String OK="ok ";
    String ANTHROPIC_VERSION="2023-06-01";
    String SYSTEM="system";
    String MESSAGES="messages";
    String USAGE="usage";
    String OUTPUT_TOKENS="output_tokens";
    String INPUT_TOKENS="input_tokens";
    String TYPE="type";
    String MESSAGE="message";
    String MEDIA_TYPE="media_type";
    String DATA="data";
    String SOURCE="source";
    String NAME="name";
    String DESCRIPTION="description";
    String INPUT_SCHEMA="input_schema";
    String AUTO="auto";
    String TOOL_CHOICE="tool_choice";
    String TOOL="tool";
    String TOOL_USE= "tool_use";
    String INPUT="input";
    String TOOL_USE_ID="tool_use_id";
    String TOOL_RESULT="tool_result";
    String IS_ERROR="is_error";
    String TOOLS="tools";
    String METADATA="metadata";
    String STOP_SEQUENCES="stop_sequences";
    String STOP_SEQUENCE="stop_sequence";
    String END_TURN="end_turn";
    String PAUSE_TURN="pause_turn";
    String REFUSAL="refusal";
    String MODEL_CONTEXT_WINDOW_EXCEEDED="model_context_window_exceeded";
    String URL="url";
    String DOCUMENT="document";
    /**
     * MESSAGE_START through MESSAGE_STOP, together with PING, are the event type names of a
     * streamed Messages reply. Deltas inside those events are typed TEXT_DELTA, INPUT_JSON_DELTA,
     * THINKING_DELTA, SIGNATURE_DELTA or CITATIONS_DELTA.
     */
    String MESSAGE_START="message_start";
    String CONTENT_BLOCK_DELTA="content_block_delta";
    String CONTENT_BLOCK_START="content_block_start";
    String CONTENT_BLOCK_STOP="content_block_stop";
    String MESSAGE_DELTA="message_delta";
    String MESSAGE_STOP="message_stop";
    String DELTA="delta";
    String TEXT_DELTA="text_delta";
    String PING="ping";
    String STREAM="stream";
    String INPUT_JSON_DELTA="input_json_delta";
    String INDEX="index";
    String CONTENT_BLOCK="content_block";
    String PARTIAL_JSON="partial_json";
    String FUNCTION="function";
    String PARAMETERS="parameters";
    String ARGUMENTS="arguments";
    String TOOL_CALLS="tool_calls";
    String TOOL_RESULTS="tool_results";
    String IS_SUCCESS="is_success";
    String CREATED="created";
    String MCP_SERVERS="mcp_servers";
    String ANTHROPIC_BETA_VERSION="mcp-client-2025-04-04";
    /**
     * ANTHROPIC_BETA is a request header name, and ANTHROPIC_BETA_VERSION is the value sent under
     * it.
     */
    String ANTHROPIC_BETA="anthropic-beta";
    String OUTPUT_CONFIG="output_config";
    String FORMAT="format";
    String SCHEMA="schema";
    String JSON_SCHEMA="json_schema";
    String TTL="ttl";
    String CACHE_CONTROL="cache_control";
    String CACHE_CREATION_INPUT_TOKENS="cache_creation_input_tokens";
    String EPHEMERAL="ephemeral";
    /**
     * The two versioned web-search entries are distinct tool type values. SERVER_TOOL_USE and
     * WEB_SEARCH_TOOL_RESULT name the content blocks that a server-run search adds to a reply.
     */
    String WEB_SEARCH="web_search";
    String WEB_SEARCH_20260209="web_search_20260209";
    String WEB_SEARCH_20250305="web_search_20250305";
    String SERVER_TOOL_USE="server_tool_use";
    String WEB_SEARCH_TOOL_RESULT="web_search_tool_result";
    String CITATIONS="citations";
    String WEB_PAGE="web_page";
    String TITLE="title";
    String CITED_TEXT="cited_text";
    String URL_CITATION="url_citation";
    String THINKING="thinking";
    String ADAPTIVE="adaptive";
    String EFFORT="effort";
    String BUDGET_TOKENS="budget_tokens";
    String ENABLED="enabled";
    String DISABLED="disabled";
    String THINKING_DELTA="thinking_delta";
    String SIGNATURE_DELTA="signature_delta";
    String CITATIONS_DELTA="citations_delta";
    String CITATION="citation";
    /**
     * The citation location fields come in start and end pairs of character offsets, page numbers
     * and content block indexes. DOCUMENT_INDEX and DOCUMENT_TITLE identify which document is
     * cited.
     */
    String ENCRYPTED_INDEX="encrypted_index";
    String START_CHAR_INDEX="start_char_index";
    String END_CHAR_INDEX="end_char_index";
    String START_PAGE_NUMBER="start_page_number";
    String END_PAGE_NUMBER="end_page_number";
    String START_BLOCK_INDEX="start_block_index";
    String END_BLOCK_INDEX="end_block_index";
    String DOCUMENT_INDEX="document_index";
    String DOCUMENT_TITLE="document_title";

    /**
     * Maps conversation roles to the role strings sent in messages.
     */
    public enum Roles {
        NA("na"),
        USER("user"),
        ASSISTANT("assistant"),
        /**
         * TOOL carries the label "user", the same as USER, so a tool turn is sent as a user-role
         * message.
         */
        TOOL("user");

        /**
         * The label is public and is read directly rather than through a getter.
         */
        public String label;

        Roles(String lable) {
            this.label = lable;
        }
    }
}
