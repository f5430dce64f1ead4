/*
 * Lists the literal strings for chat, completion and related requests in snake_case form: request
 * keys such as model, messages, temperature and tools, response keys for choices, usage and
 * streaming chunks, fields for fine-tuning, assistant threads, files, audio and embeddings, and a
 * block of keys specific to Ollama such as options, num_predict and the eval count and duration
 * fields. All fields are Strings except one int, and every one is a compile-time constant that
 * callers copy at build time, so a changed value needs those callers rebuilt. The snake_case
 * values differ from the camelCase keys of the Google constant interfaces, for example top_p here
 * against topP there.
 */
package com.zoho.platformai.ai.constants;

public interface OllamaConstants {

    // Messages
    public static final String MODEL             = "model";
    public static final String MESSAGES          = "messages";
    public static final String MESSAGE           = "message";
    public static final String TEXT              = "text";
    public static final String INDEX             = "index";
    public static final String ORDER             = "order";
    public static final String ASC               = "asc";
    public static final String DESC              = "desc";
    public static final String AFTER             = "after";
    public static final String BEFORE            = "before";
    public static final String TEMPERATURE       = "temperature";
    /**
     * snake_case top_p, where both Google interfaces use topP.
     */
    public static final String TOP_P             = "top_p";
    public static final String N                 = "n";
    /**
     * The constant is DELETE but the value is the past-tense deleted; comparisons go by the value.
     */
    public static final String DELETE            = "deleted";

    public static final String STREAM            = "stream";
    public static final String THINK             = "think";
    public static final String REASONING_EFFORT  = "reasoning_effort";
    public static final String REASONING_CONTENT  = "reasoning_content";

    public static final String LIMIT             = "limit";
    public static final String OUTPUT            = "output";
    public static final String TOOL_OUTPUTS      = "tool_outputs";
    public static final String STOP              = "stop";
    public static final String STYLE             = "style";
    /**
     * max_tokens here and NUM_PREDICT further down are separate key strings.
     */
    public static final String MAX_TOKENS        = "max_tokens";

    public static final String JSON_OBJECT       = "json_object";
    public static final String JSON_SCHEMA       = "json_schema";

    public static final String PRESENCE_PENALTY  = "presence_penalty";
    public static final String ROLE              = "role";
    /**
     * USER, ASSISTANT and SYSTEM hold user, assistant and system as plain strings, while the
     * Google Roles enums label their ASSISTANT constant model.
     */
    public static final String USER              = "user";
    public static final String CONTENT           = "content";
    public static final String PROMPT            = "prompt";
    public static final String SUFFIX            = "suffix";
    public static final String SIZE              = "size";
    public static final String URL               = "url";
    public static final String B64_JSON          = "b64_json";

    // Open Ai Variables
    public static final String THREAD            = "thread";

    public static final String RESPONSE_FORMAT   = "response_format";
    public static final String DATA              = "data";
    public static final String USAGE             = "usage";
    /**
     * TOTAL_TOKENS, PROMPT_TOKENS and COMPLETION_TOKENS are different keys from the
     * PROMPT_EVAL_COUNT and EVAL_COUNT values further down.
     */
    public static final String TOTAL_TOKENS      = "total_tokens";
    public static final String CHOICES           = "choices";
    public static final String CREATED           = "created";
    public static final String PROMPT_TOKENS     = "prompt_tokens";
    public static final String ID                = "id";
    public static final String OBJECT            = "object";
    public static final String EXPIRES_AT        = "expires_at";
    public static final String SUBMIT_TOOL_OUTPUTS = "submit_tool_outputs";
    public static final String COMPLETION_TOKENS   = "completion_tokens";
    public static final String COMPLETION          = "completion";

    public static final String OWNED_BY          = "owned_by";
    public static final String OLLAMA                = "ollama";
    public static final String SYSTEM            = "system";
    public static final String FILE              = "file";
    public static final String PURPOSE           = "purpose";
    public static final String ASSISTANT         = "assistant";
    /**
     * Hyphenated, like OPENAI_INTERNAL below, whereas the other multi-word values here use
     * underscores or, in CHAT_COMP_CHUNK, dots.
     */
    public static final String OPENAI_ASSISTANT  = "openai-assistant";
    public static final String FUNCTION_CALL     = "function_call";
    public static final String FUNCTION          = "function";
    public static final String FUNCTIONS         = "functions";
    public static final String NAME              = "name";
    public static final String REVISED_PROMPT    = "revised_prompt";
    public static final String ARGUMENTS         = "arguments";
    public static final String DESCRIPTION       = "description";
    public static final String PARAMETERS        = "parameters";

    public static final String HYPERPARAMETERS   = "hyperparameters";
    public static final String CREATED_AT        = "created_at";
    public static final String STATUS            = "status";
    public static final String TRAINING_FILE     = "training_file";
    public static final String VALIDATION_FILE   = "validation_file";
    public static final String N_EPOCHS          = "n_epochs";

    public static final String FINE_TUNED_MODEL= "fine_tuned_model";
    public static final String FINISHED_AT     = "finished_at";
    public static final String ORGANIZATION_ID = "organization_id";
    public static final String RESULT_FILES    = "result_files";
    public static final String TRAINED_TOKENS  = "trained_tokens";
    public static final String ERROR           = "error";
    public static final String CODE            = "code";
    public static final String PARAM           = "param";
    public static final String TYPE            = "type";
    public static final String HAS_MORE        = "has_more";
    public static final String METRICS         = "metrics";
    /**
     * The name STEPS is plural but the value is the singular step.
     */
    public static final String STEPS           = "step";
    public static final String TRAIN_LOSS      = "train_loss";
    public static final String VALID_LOSS      = "valid_loss";
    public static final String TRAIN_MEAN_TOKEN_ACCURACY = "train_mean_token_accuracy";
    public static final String VALID_MEAN_TOKEN_ACCURACY = "valid_mean_token_accuracy";

    public static final String SEED            = "seed";
    public static final String TOOLS           = "tools";
    public static final String TOOL_CHOICE     = "tool_choice";
    public static final String TOOL_CALLS      = "tool_calls";
    public static final String FINISH_REASON   = "finish_reason";

    public static final String ADDITIONAL_MESSAGES = "additional_messages";
    public static final String ATTACHMENTS         = "attachments";
    /**
     * AUTO and NONE are lower case; GooglePalmConstants.AUTO holds the same value auto.
     */
    public static final String AUTO                = "auto";

    public static final String NONE                = "none";

    // Images Generate
    public static final String SYSTEM_FINGERPRINT = "system_fingerprint";
    public static final String QUALITY            = "quality";

    // Vision Message Constants
    public static final int IMAGE_LIMIT          = 10;
    public static final String IMAGE_URL         = "image_url";

    // Embeddings Constants
    public static final String INPUT             = "input";
    public static final String DIMENSIONS        = "dimensions";
    public static final String ENCODING_FORMAT   = "encoding_format";
    public static final String EMBEDDING         = "embedding";

    // Vision chunk constants
    public static final String DELTA             = "delta";

    // Stream Constants
    public static final String CHAT_COMP_CHUNK   = "chat.completion.chunk";
    public static final String TEXT_COMPLETION   = "text_completion";
    public static final String THREAD_ID         = "thread_id";
    public static final String RUN_ID            = "run_id";

    public static final String VALUE             = "value" ;
    public static final String ASSISTANT_ID      = "assistant_id";
    public static final String REQUIRED_ACTION   = "required_action";

    public static final String FILE_IDS          = "file_ids";
    public static final String TOOL_RESOURCES    = "tool_resources";
    public static final String CODE_INTERPRETER  = "code_interpreter";
    public static final String VECTOR_STORES     = "vector_stores";
    public static final String VECTOR_STORE_IDS  = "vector_store_ids";

    public static final String IMAGE_FILE        = "image_file";

    //Audio constants
    public static final String LANGUAGE          = "language";
    /**
     * The square brackets are part of the value, so the key text is exactly
     * timestamp_granularities[].
     */
    public static final String TIMESTAMP_GRANULARITIES_ARR = "timestamp_granularities[]";
    public static final String JSON              = "json";
    public static final String VERBOSE_JSON      = "verbose_json";
    public static final String SEGMENTS          = "segments";
    public static final String WORDS             = "words";
    public static final String WORD              = "word";
    public static final String START             = "start";
    public static final String END               = "end";
    /**
     * The constant is spelled DURARTION while its value is duration.
     */
    public static final String DURARTION         = "duration";


    public static final String OPENAI_INTERNAL = "openai-internal";
    public static final String TOOL_CALL_ID    = "tool_call_id";
    /**
     * LENGTH and CONTENT_FILTER are lower case, as is STOP here with the value stop, unlike the
     * upper-case finish-reason values such as STOP in the Google interfaces.
     */
    public static final String LENGTH          = "length";
    public static final String CONTENT_FILTER  = "content_filter";
    public static final String STREAM_OPTIONS  = "stream_options";
    public static final String INCLUDE_USAGE   = "include_usage";

    //OLLAMA CUSTOM CONSTANTS
    public static final String SCHEMA          = "schema";
    /**
     * Holds a different string from FINISH_REASON above, so the two are not aliases.
     */
    public static final String DONE_REASON     = "done_reason";
    public static final String FORMAT          = "format";
    public static final String TOOL_NAME       = "tool_name";
    public static final String OPTIONS         = "options";
    public static final String NUM_PREDICT     = "num_predict";
    public static final String IMAGES          = "images";

    public static final String PROMPT_EVAL_COUNT   = "prompt_eval_count";
    public static final String EVAL_COUNT          = "eval_count";
    public static final String PROMPT_EVAL_DURATION = "prompt_eval_duration";
    public static final String EVAL_DURATION        = "eval_duration";
    public static final String TOTAL_DURATION       = "total_duration";
    public static final String LOAD_DURATION        = "load_duration";

    public static final String DONE                = "done";

}
