/*
 * Gathers the literal strings for Google Vertex-style requests and responses: URL path segments,
 * JSON field names for chat, content generation, embeddings, multipart files, tools, thinking
 * settings, speech and text-to-speech, token and character usage fields, finish-reason values, and
 * two default token limits. The String fields are compile-time constants that callers copy at
 * build time. Several keys appear under two spellings, such as snake_case and camelCase forms of
 * the tool-configuration keys, so choosing a constant fixes the exact text used. Names shared with
 * GooglePalmConstants, including the nested Roles enum, become ambiguous for a class that
 * implements both interfaces.
 */
package com.zoho.platformai.ai.constants;

public interface GoogleVertexConstants {
    // Model Key
    public static final String MODEL                = "model";
    public static final String MODEL_VERSION        = "modelVersion";
    // Key constants for connection
    public static final String GOOGLE               = "google";
    public static final String GOOGLE_VERTEX        = "google_vertex";
    /**
     * A complete absolute URL, unlike the bare path segments that follow.
     */
    public static final String GOOGLE_API_GCP_URL   = "https://www.googleapis.com/auth/cloud-platform";

    public static final String ACCESS_TOKEN         = "access_token";
    public static final String EXPIRE_TIME          = "expire_time" ;

    // URLS STRUCTURE
    public static final String V1_PROJECTS              = "v1/projects";   
    public static final String LOCATIONS               = "locations";    
    public static final String PUBLISHERS_GOOGLE_MODEL = "publishers/google/models";
    public static final String PREDICT                 = "predict";
    public static final String STREAMGENERATECONTENT   = "streamGenerateContent";
    public static final String GENERATECONTENT   = "generateContent";

    public static final String CONTEXT              = "context";
    public static final String INSTANCES            = "instances";
    public static final String EXAMPLES             = "examples";
    public static final String MESSAGES             = "messages";
    public static final String PARAMTERS            = "parameters";
    public static final String CONTENT              = "content";
    public static final String AUTHOR               = "author";    
    public static final String USER                 = "user";
    public static final String USER_ID              = "user_id";
    public static final String BOT                  = "bot";
    public static final String ROLE                 = "role";
    public static final String PARTS                = "parts";
    public static final String TEXT                 = "text";
    public static final String OK                   = "ok";
    public static final String CONTENTS             = "contents";

    // Preview Constants
    public static final String TEMPERATURE          = "temperature";
    /**
     * The name says MAX_TOKENS but the value is the key maxOutputTokens, identical to
     * MAX_OUTPUT_TOKENS below; in GooglePalmConstants the same name holds the finish-reason value
     * MAX_TOKENS.
     */
    public static final String MAX_TOKENS           = "maxOutputTokens";
    public static final String TOP_P                = "topP";
    public static final String TOP_K                = "topK";

    // Response Constants
    public static final String PREDICTIONS          = "predictions";
    
    // Google Content Constants
    public static final String CANDIDATES            = "candidates";

    

    /**
     * camelCase here, while GooglePalmConstants spells this key candidate_count.
     */
    public static final String CANDIDATE_COUNT      = "candidateCount";
    public static final String SYSTEM_INSTRUCTION   = "system_instruction";

    public static final String METADATA             = "metadata";
    public static final String TOKEN_METADATA       = "tokenMetadata";
    public static final String INPUT_TOKEN_COUNT    = "inputTokenCount";
    public static final String OUTPUT_TOKEN_COUNT   = "outputTokenCount";

    public static final String CANDIDATESTOKENCOUNT = "candidatesTokenCount";
    public static final String PROMPTTOKENCOUNT     = "promptTokenCount";
    public static final String TOTALTOKENCOUNT      = "totalTokenCount";

    /**
     * A different key from TOTALTOKENCOUNT above: totalTokens and totalTokenCount are separate
     * strings, and TOKEN_COUNT below uses snake_case token_count.
     */
    public static final String TOTAL_TOKEN          = "totalTokens";

    public static final String TOKEN_COUNT          = "token_count";

    public static final String TOTAL_BILLABLE_CHARACTERS = "totalBillableCharacters";
    public static final String BILLABLE_CHARACTERS = "billableCharacterCount";
    public static final String INPUT_CHARACTERS = "inputCharacters";
    public static final String OUTPUT_CHARACTERS = "outputCharacters";
    public static final String TOTAL_CHARACTERS = "totalCharacters";
    public static final String INPUT = "input";
    public static final String OUTPUT = "output";

    /**
     * Both limits are boxed Integers, so they are not compile-time constants; GEMINI_MAX_TOKENS is
     * exactly twice TEXT_MAX_TOKENS, 2048 against 1024, and both lie outside the Integer cache, so
     * compare them by value rather than with ==.
     */
    public static final Integer TEXT_MAX_TOKENS        = 1024;
    public static final Integer GEMINI_MAX_TOKENS      = 2048;
    /**
     * snake_case generation_config, whereas GooglePalmConstants.GENERATION_CONFIG is the camelCase
     * generationConfig.
     */
    public static final String GENERATION_CONFIG    = "generation_config";
    /**
     * Holds the same value as USAGEMETADATA further down; either constant yields usageMetadata.
     */
    public static final String USEAGEMETADATA        = "usageMetadata";
    public static final String AUTOTRUNCATE         = "autoTruncate";

    //Embeddings Constants
    public static final String EMBEDDINGS               = "embeddings";
    public static final String VALUES                   = "values";
    public static final String STATISTICS               = "statistics";
    public static final String TASK_TYPE                = "task_type";
    public static enum EmbedTaskType {
        /**
         * Every label except NA's equals its constant's own name, so getLabel() and name() agree
         * for those; NA's label is Na, differing in case from the name, and valueOf accepts only
         * the names.
         */
        NA("Na"), RETRIEVAL_DOCUMENT("RETRIEVAL_DOCUMENT"), RETRIEVAL_QUERY("RETRIEVAL_QUERY"), CLASSIFICATION("CLASSIFICATION"), CLUSTERING("CLUSTERING"), SEMANTIC_SIMILARITY("SEMANTIC_SIMILARITY");
        private String label;
        EmbedTaskType(String label) {
            this.label = label;
        }
        public String getLabel() {
            return label;
        }
    }

    /**
     * The value is multimodalembedding, spelled with modal, while the constant name says MODEL;
     * string comparisons go by the value.
     */
    public static final String MULTIMODELEMBEDDING_MODEL_NAME = "multimodalembedding";
    public static final String TEXT_EMBEDDING = "textEmbedding";

    //Multipart
    public static final String MIME_TYPE            = "mimeType";
    public static final String FILE_URI             = "fileUri";
    public static final String FILE_DATA            = "fileData";
    public static final String SYSTEM               = "system";

    public enum Roles {
        /**
         * Same members and labels as GooglePalmConstants.Roles but a separate enum type, so a
         * value of one cannot be assigned to a variable of the other; ASSISTANT again maps to the
         * label model.
         */
        NA("na"),USER("user"),ASSISTANT("model"),TOOL("tool");
        public String label;
        private Roles(String lable) {
            this.label = lable;
        }
    }

    public static final String INLINEDATA           = "inlineData";
    public static final String MAX_OUTPUT_TOKENS    = "maxOutputTokens";

    public static final String NAME                 = "name";

   //Tools
    public static final String FUNCTIONDECLARATION   = "functionDeclarations";
    public static final String TOOLS                = "tools";
    public static final String TOOLCONFIG           = "toolConfig";
    public static final String MODE            = "mode";
    public static final String ANY               = "any";
    public static final String ALLOWEDFUNCTIONNAMES = "allowedFunctionNames";
    public static final String FUNCTIONCALLINGCONFIG  = "functionCallingConfig";
    public static final String FUNCTIONCALL          = "functionCall";
    public static final String ID                    = "id";
    public static final String ARGS                  = "args";
    public static final String RESPONSE              = "response";
    public static final String THOUGHT_SIGNATURE  = "thoughtSignature";
    public static final String THINKING_CONFIG = "thinkingConfig";
    public static final String THINKING_BUDGET = "thinkingBudget";
    public static final String INCLUDE_THOUGHTS = "includeThoughts";
    public static final String THOUGHT = "thought";
    public static final String LABELS = "labels";

    // Configs
    public static final String SEED             = "seed";
    /**
     * STOPSEQUENCES, FINISHREASON and SAFETYRATING hold camelCase keys, while RESPONSE_MIME_TYPE
     * and RESPONSE_SCHEMA below hold snake_case ones.
     */
    public static final String STOPSEQUENCES    = "stopSequences";
    public static final String FINISHREASON     = "finishReason";
    public static final String SAFETYRATING     = "safetyRatings";

    public static final String RESPONSE_MIME_TYPE   = "response_mime_type";
    public static final String APPLICATION_JSON = "application/json";
    public static final String RESPONSE_SCHEMA      = "response_schema";

    // Finish Reason
    public static final String STOP                     = "STOP";
    public static final String SAFETY                   = "SAFETY";
    public static final String RECITATION               = "RECITATION";
    public static final String LANGUAGE                 = "LANGUAGE";
    public static final String BLOCKLIST                = "BLOCKLIST";
    public static final String PROHIBITED_CONTENT       = "PROHIBITED_CONTENT";
    public static final String SPII                     = "SPII";
    /**
     * snake_case counterparts of ALLOWEDFUNCTIONNAMES, FUNCTIONCALLINGCONFIG and TOOLCONFIG above;
     * each pair differs only in underscores and case, and the two forms are distinct strings.
     */
    public static final String ALLOWED_FUNCTION_NAMES   = "allowed_function_names";
    public static final String FUNCTION_CALLING_CONFIG  = "function_calling_config";
    public static final String TOOL_CONFIG              = "tool_config";
    public static final String DATA                     = "data";

    // Speech to Text Constants
    public static final String MODELNAME            = "modelName";
    public static final String LANGUAGECODE         = "languageCode";
    public static final String PROMPT               = "prompt";

    //Text to Speech Constants
    public static final String VOICE            = "voice";
    public static final String AUDIOCONFIG      = "audioConfig";
    public static final String SAMPLERATE_HERTZ = "sampleRateHertz";
    public static final String SPEAKINGRATE     = "speakingRate";
    public static final String PITCH            = "pitch";
    public static final String VOLUMEGAINDB     = "volumeGainDb";
    public static final String AUDIOENCODING    = "audioEncoding";
    public static final String AUDIOCONTENT     = "audioContent";

    //Gemini Tts Constants
    public static final String RESPONSEMODALITIES = "responseModalities";
    /**
     * Upper case, unlike the other key values around it; String.equals is case-sensitive, so audio
     * would not match this value.
     */
    public static final String AUDIO = "AUDIO";
    public static final String SPEECHCONFIG = "speechConfig";
    public static final String SPEAKER = "speaker";
    public static final String VOICENAME = "voiceName";
    public static final String VOICECONFIG = "voiceConfig";
    public static final String PREBUILTVOICECONFIG = "prebuiltVoiceConfig";
    public static final String MULTISPEAKERVOICECONFIG = "multiSpeakerVoiceConfig";
    public static final String SPEAKERVOICECONFIGS = "speakerVoiceConfigs";
    public static final String USAGEMETADATA    = "usageMetadata";

    // Internal Agents
    public static final String WEB_SEARCH           = "web_search";
    public static final String GOOGLE_SEARCH        = "google_search";
}
