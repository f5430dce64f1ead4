/*
 * Collects the exact literal strings for a Google text-generation API: method names such as
 * generateText and generateContent, JSON field names for prompts, candidates, parts, generation
 * settings, usage counts, function calls, embeddings and grounding data, plus upper-case
 * finish-reason values and one default token limit. As interface members these are shared
 * constants that any class can read or inherit by implementing the interface. The String fields
 * are compile-time constants, so classes using them hold copies of the value and must be
 * recompiled if one changes. A class implementing both this interface and GoogleVertexConstants
 * cannot use a shared name such as MODEL or Roles unqualified, because Java rejects the ambiguous
 * reference even when the values match.
 */
package com.zoho.platformai.ai.constants;

public interface GooglePalmConstants {
    
    // Model Key
    public static final String MODEL              = "model";
    
    // Google
    public static final String GOOGLE             = "google";
    public static final String PALM               = "palm";
    /**
     * The combined value is written out in full, so it does not follow automatically if GOOGLE or
     * PALM change.
     */
    public static final String GOOGLE_PALM        = "google_palm";
    
    // Api's
    public static final String GENERATE_MESSAGE        =  "generateMessage";
    public static final String GENERATE_TEXT           =  "generateText";
    public static final String COUNT_MESSAGE_TOKENS    =  "countMessageTokens";
    
    // Generate Text
    public static final String KEY              = "key";
    public static final String PROMPT           = "prompt";
    public static final String TEXT             = "text";
    /**
     * Keys are matched character for character, so this snake_case form and camelCase forms such
     * as topP and maxOutputTokens below are not interchangeable spellings.
     */
    public static final String CANDIDATE_COUNT  = "candidate_count";
    public static final String TEMPERATURE      = "temperature";
    public static final String CANDIDATES      = "candidates";
    public static final String OUTPUT           = "output";
    public static final String MESSAGES         = "messages";
    public static final String CONTENT          = "content";
    public static final String CONTENTS         = "contents";
    public static final String TOP_P            = "topP";
    public static final String TOP_K            = "topK";
    public static final String TOKEN_COUNT      = "tokenCount";
    public static final String CONTEXT          = "context";
    public static final String MAX_OUTPUT_TOKENS    = "maxOutputTokens";
    /**
     * A boxed Integer rather than int, so it is not a compile-time constant and is read at run
     * time; 1024 lies outside the cached Integer range of -128 to 127, so compare it with equals
     * or after unboxing, not with ==.
     */
    public static final Integer TEXT_MAX_TOKENS     = 1024;
    public static final String MODELS               = "models";
    public static final String NAME                 = "name";
    public static final String PARTS                = "parts";
    public static final String SYSTEM_INSTRUCTION   = "system_instruction";
    public static final String USER                 = "user";
    public static final String GENERATION_CONFIG    = "generationConfig";
    public static final String ROLE                 = "role";
    public static final String GOOGLE_AI            = "google_ai";
    public static final String INLINE_DATA          = "inlineData";
    public static final String MIME_TYPE            = "mimeType";
    public static final String DATA                 = "data";
    public static final String PROMPTTOKENCOUNT     = "promptTokenCount";
    public static final String CANDIDATESTOKENCOUNT = "candidatesTokenCount";
    public static final String TOTALTOKENCOUNT      = "totalTokenCount";    
    public static final String USAGEMETADATA        = "usageMetadata";
    public static final String ARGS                 = "args";
    public static final String FUNCTIONCALL         = "functionCall";
    public static final String ID                   = "id";
    public static final String FUNCTIONRESPONSE     = "functionResponse";
    public static final String RESPONSE             = "response";
    public static final String RESPONSE_MIME_TYPE   = "response_mime_type";
    public static final String APPLICATION_JSON     = "application/json";
    public static final String RESPONSE_SCHEMA      = "response_schema";
    public static final String STOPSEQUENCES        = "stopSequences" ;

    // Configs
    public static final String SEED             = "seed";
    
    // Finish Reason
    public static final String FINISHREASON             = "finishReason";
    public static final String STOP                     = "STOP";
    /**
     * Here MAX_TOKENS is an upper-case finish-reason value, while GoogleVertexConstants.MAX_TOKENS
     * holds the key maxOutputTokens, so the same simple name means different strings in the two
     * interfaces.
     */
    public static final String MAX_TOKENS               = "MAX_TOKENS";
    public static final String SAFETY                   = "SAFETY";
    public static final String RECITATION               = "RECITATION";
    public static final String LANGUAGE                 = "LANGUAGE";
    public static final String BLOCKLIST                = "BLOCKLIST";
    public static final String PROHIBITED_CONTENT       = "PROHIBITED_CONTENT";
    public static final String SPII                     = "SPII";

    //Generate Content
    public static final String GENERATECONTENT = "generateContent";

    public static final String AUTO            = "auto";

    //Embeddings
    public static final String TASKTYPE             = "taskType";
    public static final String REQUESTS             = "requests";
    public static final String EMBEDDING            = "embedding";
    public static final String VALUES               = "values";
    public static final String EMBEDDINGS           = "embeddings";

    public enum Roles {
        /**
         * ASSISTANT carries the label model, so label and name() differ for it:
         * Roles.valueOf("ASSISTANT") works, but Roles.valueOf("model") throws
         * IllegalArgumentException.
         */
        NA("na"),USER("user"),ASSISTANT("model"),TOOL("tool");
        public String label;
        private Roles(String lable) {
            this.label = lable;
        }
    }

    // Internal Agents
    public static final String GROUNDING_METADATA   = "groundingMetadata";
    public static final String GROUNDING_CHUNKS     = "groundingChunks";
    public static final String WEB_SEARCH_QUERIES   = "webSearchQueries";
    public static final String WEB                  = "web";
    public static final String URI                  = "uri";
    public static final String TITLE                = "title";
}
