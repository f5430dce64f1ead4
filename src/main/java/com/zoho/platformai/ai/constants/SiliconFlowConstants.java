/*
 * Holds the JSON keys and fixed values used to build SiliconFlow requests and read its responses.
 * Most names and strings match OpenAIConstants; THINKING_BUDGET, ENABLE_THINKING and SILICONFLOW
 * are added, and several OpenAI keys are absent. Fields are implicitly public static final. The
 * nested enums have the same shape as the OpenAI ones, and FilePurpose converts between ordinal
 * ids, constant names and purpose labels.
 */
package com.zoho.platformai.ai.constants;

/**
 * Constants specific to SiliconFlow AI models
 */
public interface SiliconFlowConstants {

    String MODEL = "model";
    String MESSAGES = "messages";
    String MESSAGE = "message";
    String TEXT = "text";
    String INDEX = "index";
    String ORDER = "order";
    String ASC = "asc";
    String DESC = "desc";
    String AFTER = "after";
    String BEFORE = "before";
    String TEMPERATURE = "temperature";
    String TOP_P = "top_p";
    String N = "n";
    String DELETE = "deleted";
    String STREAM = "stream";
    String LIMIT = "limit";
    String OUTPUT = "output";
    String TOOL_OUTPUTS = "tool_outputs";
    String STOP = "stop";
    String STYLE = "style";
    String MAX_TOKENS = "max_tokens";
    String JSON_OBJECT = "json_object";
    String JSON_SCHEMA = "json_schema";
    String PRESENCE_PENALTY = "presence_penalty";
    /**
     * THINKING_BUDGET and ENABLE_THINKING appear only in this interface, while REASONING_EFFORT
     * and REASONING_CONTENT hold the same strings as in OpenAIConstants.
     */
    String THINKING_BUDGET = "thinking_budget";
    String REASONING_EFFORT = "reasoning_effort";
    String REASONING_CONTENT = "reasoning_content";
    String ENABLE_THINKING = "enable_thinking";
    String ROLE = "role";
    String USER = "user";
    String CONTENT = "content";
    String PROMPT = "prompt";
    String SUFFIX = "suffix";
    String SIZE = "size";
    String URL = "url";
    String B64_JSON = "b64_json";
    String THREAD = "thread";
    String RESPONSE_FORMAT = "response_format";
    String DATA = "data";
    String USAGE = "usage";
    String TOTAL_TOKENS = "total_tokens";
    String CHOICES = "choices";
    String CREATED = "created";
    String PROMPT_TOKENS = "prompt_tokens";
    String ID = "id";
    String OBJECT = "object";
    String EXPIRES_AT = "expires_at";
    String SUBMIT_TOOL_OUTPUTS = "submit_tool_outputs";
    String COMPLETION_TOKENS = "completion_tokens";
    String COMPLETION = "completion";
    String OWNED_BY = "owned_by";
    /**
     * SILICONFLOW stands where OpenAIConstants has OPENAI, while OPENAI_ASSISTANT and
     * OPENAI_INTERNAL keep the same values as there.
     */
    String SILICONFLOW = "siliconflow";
    String SYSTEM = "system";
    String FILE = "file";
    String PURPOSE = "purpose";
    String ASSISTANT = "assistant";
    String OPENAI_ASSISTANT = "openai-assistant";
    String FUNCTION_CALL = "function_call";
    String FUNCTION = "function";
    String FUNCTIONS = "functions";
    String NAME = "name";
    String REVISED_PROMPT = "revised_prompt";
    String ARGUMENTS = "arguments";
    String DESCRIPTION = "description";
    String PARAMETERS = "parameters";
    String HYPERPARAMETERS = "hyperparameters";
    String CREATED_AT = "created_at";
    String STATUS = "status";
    String TRAINING_FILE = "training_file";
    String VALIDATION_FILE = "validation_file";
    String N_EPOCHS = "n_epochs";
    String FINE_TUNED_MODEL = "fine_tuned_model";
    String FINISHED_AT = "finished_at";
    String ORGANIZATION_ID = "organization_id";
    String RESULT_FILES = "result_files";
    String TRAINED_TOKENS = "trained_tokens";
    String ERROR = "error";
    String CODE = "code";
    String PARAM = "param";
    String TYPE = "type";
    String HAS_MORE = "has_more";
    String METRICS = "metrics";
    String STEPS = "step";
    String TRAIN_LOSS = "train_loss";
    String VALID_LOSS = "valid_loss";
    String TRAIN_MEAN_TOKEN_ACCURACY = "train_mean_token_accuracy";
    String VALID_MEAN_TOKEN_ACCURACY = "valid_mean_token_accuracy";
    String SEED = "seed";
    String TOOLS = "tools";
    String TOOL_CHOICE = "tool_choice";
    String TOOL_CALLS = "tool_calls";
    String FINISH_REASON = "finish_reason";
    String ADDITIONAL_MESSAGES = "additional_messages";
    String ATTACHMENTS = "attachments";
    String AUTO = "auto";
    String NONE = "none";
    String SYSTEM_FINGERPRINT = "system_fingerprint";
    String QUALITY = "quality";
    /**
     * This IMAGE_LIMIT is a separate constant from the OpenAI one, so changing either value leaves
     * the other as it is.
     */
    int IMAGE_LIMIT = 10;
    String IMAGE_URL = "image_url";
    String INPUT = "input";
    String DIMENSIONS = "dimensions";
    String ENCODING_FORMAT = "encoding_format";
    String EMBEDDING = "embedding";
    String DELTA = "delta";
    String CHAT_COMP_CHUNK = "chat.completion.chunk";
    String TEXT_COMPLETION = "text_completion";
    String THREAD_ID = "thread_id";
    String RUN_ID = "run_id";
    String VALUE = "value";
    String ASSISTANT_ID = "assistant_id";
    String REQUIRED_ACTION = "required_action";
    String FILE_IDS = "file_ids";
    String TOOL_RESOURCES = "tool_resources";
    String CODE_INTERPRETER = "code_interpreter";
    String VECTOR_STORES = "vector_stores";
    String VECTOR_STORE_IDS = "vector_store_ids";
    String IMAGE_FILE = "image_file";
    String LANGUAGE = "language";
    String TIMESTAMP_GRANULARITIES_ARR = "timestamp_granularities[]";
    String JSON = "json";
    String VERBOSE_JSON = "verbose_json";
    String SEGMENTS = "segments";
    String WORDS = "words";
    String WORD = "word";
    String START = "start";
    String END = "end";
    String DURARTION = "duration";
    String OPENAI_INTERNAL = "openai-internal";
    String TOOL_CALL_ID = "tool_call_id";
    String LENGTH = "length";
    String CONTENT_FILTER = "content_filter";
    String STREAM_OPTIONS = "stream_options";
    String INCLUDE_USAGE = "include_usage";
    String SCHEMA = "schema";
    String FILE_SEARCH = "file_search";


    /**
     * These Roles have the same constants and labels as OpenAIConstants.Roles but form a distinct
     * type: values of the two enums are never equal and cannot be assigned to each other, so
     * converting between them goes through label.
     */
    enum Roles {
        NA("na"), USER("user"), ASSISTANT("assistant"), TOOL("tool");
        public String label;

        Roles(String lable) {
            this.label = lable;
        }
    }

    /**
     * A distinct type from OpenAIConstants.AssistantStatus with the same constant order, so values
     * convert between the two by name() or ordinal but not by assignment.
     */
    enum AssistantStatus {
        NA,
        IN_PROGRESS,
        QUEUED,
        COMPLETED,
        REQUIRES_ACTION,
        EXPIRED,
        CANCELLING,
        CANCELLED,
        FAILED,
        INCOMPLETE,
        DELETED
    }

    /**
     * Ids are ordinals here too, so keeping NA first, with ordinal 0, keeps the fallback id 0;
     * reordering constants changes what every id names, and both fine-tune constants share one
     * label.
     */
    enum FilePurpose {
        NA("NA"),
        CHAT_FINE_TUNE("fine-tune"),
        COMPLETION_FINE_TUNE("fine-tune"),
        ASSISTANT("assistants"),
        VISION("vision"),
        BATCH("batch");

        private String label;

        FilePurpose(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }

        /**
         * 5 gives "batch" and 0 gives "NA" from NA itself; 7 or any negative id also gives "NA",
         * since only 0 to 5 index into values().
         */
        public static String getFilePurposeLabel(int id) {
            if (id >= 0 && id < FilePurpose.values().length) {
                return FilePurpose.values()[id].label;
            }
            return FilePurpose.NA.label;
        }

        public static int getFilePurposeID(String purpose) {
            try {
                // Upper-casing lets any casing of a constant name match: "Batch" gives 5 and
                // "Vision" gives 4. A label such as "fine-tune" or an unknown string makes valueOf
                // throw IllegalArgumentException, which is caught and turned into 0; null input
                // throws NullPointerException instead.
                return FilePurpose.valueOf(purpose.toUpperCase()).ordinal();
            } catch (IllegalArgumentException e) {
                return NA.ordinal();
            }
        }

        /**
         * Returns the enum name, such as "VISION" for 4 or "BATCH" for 5, so getFilePurposeID maps
         * the result back to the same id.
         */
        public static String getFilePurpose(int purposeId) {
            if (purposeId >= 0 && purposeId < FilePurpose.values().length) {
                return FilePurpose.values()[purposeId].toString();
            }
            return FilePurpose.NA.toString();
        }
    }
}
