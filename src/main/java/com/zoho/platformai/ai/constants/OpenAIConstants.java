/*
 * Collects the JSON keys, fixed values and header strings that OpenAI request builders and
 * response parsers use, so each name is spelled in one place. Every field is implicitly public,
 * static and final, and the nested enums are implicitly static, so callers reach them as
 * OpenAIConstants.MODEL or OpenAIConstants.FilePurpose without an instance. Most constants are
 * snake_case keys, but some, such as ASC, AUTO, PNG or CHAT_COMPLETION, are values that go into or
 * come back under those keys. FilePurpose converts between integer ids, enum names and purpose
 * labels through its static helpers.
 */
package com.zoho.platformai.ai.constants;

/**
 * Names such as MODEL, MESSAGES and ROLE also exist in PerplexityConstants and
 * SiliconFlowConstants, so a class implementing more than one of these interfaces must qualify
 * them: a simple-name reference to a field inherited from two interfaces does not compile.
 */
public interface OpenAIConstants {

    /**
     * Each String here is a compile-time constant, so its value is copied into the class files
     * that read it, and changing a value means rebuilding those classes too.
     */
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
    /**
     * The constant named DELETE holds "deleted", so it matches a key of that spelling and not
     * "delete".
     */
    String DELETE = "deleted";
    String STREAM = "stream";
    String STREAM_OPTIONS = "stream_options";
    String INCLUDE_USAGE = "include_usage";
    String LIMIT = "limit";
    String OUTPUT = "output";
    String TOOL_OUTPUTS = "tool_outputs";
    String STOP = "stop";
    String STYLE = "style";
    String MAX_TOKENS = "max_tokens";
    String JSON_OBJECT = "json_object";
    String JSON_SCHEMA = "json_schema";
    String PRESENCE_PENALTY = "presence_penalty";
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
    String OPENAI = "openai";
    String SYSTEM = "system";
    String FILE = "file";
    String FILE_DATA="file_data";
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
    String BACKGROUND = "background";
    String OUTPUT_FORMAT = "output_format";
    String OUTPUT_COMPRESSION = "output_compression";
    String MODERATION = "moderation";
    /**
     * IMAGE_LIMIT is the only int constant in this interface; like the strings, it is inlined into
     * every class that reads it.
     */
    int IMAGE_LIMIT = 10;
    String IMAGE_URL = "image_url";
    String INPUT = "input";
    String DIMENSIONS = "dimensions";
    String ENCODING_FORMAT = "encoding_format";
    String EMBEDDING = "embedding";
    String DELTA = "delta";
    /**
     * CHAT_COMP_CHUNK and CHAT_COMPLETION are dotted object-type values read under OBJECT, not
     * keys; a streamed chunk and a full completion carry different ones.
     */
    String CHAT_COMP_CHUNK = "chat.completion.chunk";
    String TEXT_COMPLETION = "text_completion";
    String THREAD_ID = "thread_id";
    String RUN_ID = "run_id";
    String VALUE = "value";
    String ASSISTANT_ID = "assistant_id";
    String REQUIRED_ACTION = "required_action";
    String FILE_IDS = "file_ids";
    String FILE_ID ="file_id";
    String TOOL_RESOURCES = "tool_resources";
    String CODE_INTERPRETER = "code_interpreter";
    String VECTOR_STORES = "vector_stores";
    String VECTOR_STORE_IDS = "vector_store_ids";
    String IMAGE_FILE = "image_file";
    String LANGUAGE = "language";
    /**
     * The brackets are part of the string itself, so this key already has its array form and needs
     * no suffix added.
     */
    String TIMESTAMP_GRANULARITIES_ARR = "timestamp_granularities[]";
    String JSON = "json";
    String VERBOSE_JSON = "verbose_json";
    String SEGMENTS = "segments";
    String WORDS = "words";
    String WORD = "word";
    String START = "start";
    String END = "end";
    /**
     * DURARTION holds the key "duration".
     */
    String DURARTION = "duration";
    String OPENAI_INTERNAL = "openai-internal";
    String TOOL_CALL_ID = "tool_call_id";
    String LENGTH = "length";
    String CONTENT_FILTER = "content_filter";
    String INSTRUCTIONS = "instructions";
    String ADDITIONAL_INSTRUCTIONS = "additional_instructions";
    String STRICT = "strict";
    String SCHEMA = "schema";
    String FILE_SEARCH = "file_search";
    String LEGACY = "legacy";
    String TOOL_RESULTS = "tool_results";
    String IS_SUCCESS = "is_success";
    String TOOL = "tool";
    String QUERY = "query";
    String MAX_NUM_RESULTS = "max_num_results";
    String REWRITE_QUERY = "rewrite_query";
    String RANKING_OPTIONS = "ranking_options";
    String RANKER = "ranker";
    String SCORE_THRESHOLD = "score_threshold";
    String FILTERS = "filters";
    String VECTOR_STORE_ID = "vector_store_id";
    String SEARCH_QUERY = "search_query";
    String INCLUDE = "include";
    String FIRST_ID = "first_id";
    String LAST_ID = "last_id";
    String STEP_DETAILS = "step_details";
    String CANCELLED_AT = "cancelled_at";
    String COMPLETED_AT = "completed_at";
    String EXPIRED_AT = "expired_at";
    String FAILED_AT = "failed_at";
    String LAST_ERROR = "last_error";
    String TOP_K = "top_k";
    String MAX_COMPLETION_TOKENS = "max_completion_tokens";
    String REASONING_EFFORT = "reasoning_effort";
    String REASONING_CONTENT = "reasoning_content";
    String REASONING = "reasoning";
    String SUMMARY_TEXT = "summary_text";
    String VOICE = "voice";
    String ANNOTATIONS = "annotations";
    String FILENAME = "filename";
    String SUMMARY = "summary";
    String QUERIES = "queries";
    String RESULTS = "results";
    String SCORE = "score";
    String CALL_ID = "call_id";
    String CONTAINER_ID = "container_id";
    String OUTPUTS = "outputs";
    String ACTION = "action";
    String OUTCOME = "outcome";
    String PENDING_SAFETY_CHECKS = "pending_safety_checks";
    String ENCRYPTED_CONTENT = "encrypted_content";
    String SERVER_LABEL = "server_label";
    String APPROVAL_REQUEST_ID = "approval_request_id";
    String APPROVE = "approve";
    String REASON = "reason";
    String ENVIRONMENT = "environment";
    String MAX_OUTPUT_LENGTH = "max_output_length";
    String STDOUT = "stdout";
    String STDERR = "stderr";
    String OPERATION ="operation";
    String DIFF = "diff";
    String LOGS = "logs";
    String COMMANDS = "commands";
    String NEXT_PAGE = "next_page";
    String RESULT = "result";
    String INPUT_TOKENS = "input_tokens";
    String OUTPUT_TOKENS = "output_tokens";
    String NUM_MODEL_REQUESTS = "num_model_requests";
    String API_KEY_ID = "api_key_id";
    String BATCH = "batch";
    String INPUT_AUDIO_TOKENS = "input_audio_tokens";
    String INPUT_CACHED_TOKENS = "input_cached_tokens";
    String OUTPUT_AUDIO_TOKENS = "output_audio_tokens";
    String PROJECT_ID = "project_id";
    String SERVICE_TIER = "service_tier";
    String USER_ID = "user_id";
    String IMAGES = "images";
    String SOURCE = "source";
    String CHARACTERS = "characters";
    String SECONDS = "seconds";
    String USAGE_BYTES = "usage_bytes";
    String NUM_SESSIONS = "num_sessions";
    String AMOUNT = "amount";
    String CURRENCY = "currency";
    String LINE_ITEM = "line_item";
    String EFFECTIVE_AT = "effective_at";
    String ACTOR = "actor";
    String SESSION = "session";
    String IP_ADDRESS = "ip_address";
    String SERVICE_ACCOUNT = "service_account";
    String EMAIL = "email";
    String API_KEY = "api_key";
    String TITLE = "title";
    String CERTIFICATE = "certificate";
    String CERTIFICATES = "certificates";
    String CONFIGS = "configs";
    String ALLOWED_IPS = "allowed_ips";
    String SCOPES = "scopes";
    String PERMISSIONS = "permissions";
    String ERROR_CODE = "error_code";
    String ERROR_MESSAGE = "error_message";
    String GROUP_NAME = "group_name";
    String FINE_TUNED_MODEL_CHECKPOINT="fine_tuned_model_checkpoint";
    String PRINCIPAL_ID = "principal_id";
    String PRINCIPAL_TYPE = "principal_type";
    String RESOURCE_ID = "resource_id";
    String RESOURCE_TYPE = "resource_type";
    String ROLE_NAME = "role_name";
    String CHANGES_REQUESTED = "changes_requested";
    String PROJECT = "project";
    String API_CALL_LOGGING = "api_call_logging";
    String API_CALL_LOGGING_PROJECT_IDS = "api_call_logging_project_ids";
    String THREADS_UI_VISIBILITY = "threads_ui_visibility";
    String USAGE_DASHBOARD_VISIBILITY = "usage_dashboard_visibility";
    String BATCH_1_DAY_MAX_INPUT_TOKENS = "batch_1_day_max_input_tokens";
    String MAX_AUDIO_MEGABYTES_PER_1_MINUTE = "max_audio_megabytes_per_1_minute";
    String MAX_IMAGES_PER_1_MINUTE = "max_images_per_1_minute";
    String MAX_REQUESTS_PER_1_DAY = "max_requests_per_1_day";
    String MAX_REQUESTS_PER_1_MINUTE = "max_requests_per_1_minute";
    String MAX_TOKENS_PER_1_MINUTE = "max_tokens_per_1_minute";
    String PERMISSIONS_ADDED = "permissions_added";
    String PERMISSIONS_REMOVED = "permissions_removed";
    String METADATA = "metadata";
    String PROMPT_CACHE_KEY = "prompt_cache_key";
    String PROMPT_CACHE_RETENTION = "prompt_cache_retention";
    String TTL = "ttl";
    /**
     * These three keys use the plural "tokens" inside, for example "prompt_tokens_details", even
     * though the constant names say TOKEN.
     */
    String PROMPT_TOKEN_DETAILS = "prompt_tokens_details";
    String INPUT_TOKEN_DETAILS = "input_tokens_details";
    String OUTPUT_TOKEN_DETAILS = "output_tokens_details";
    String CACHED_TOKENS = "cached_tokens";
    String IMAGE_TOKENS = "image_tokens";
    String AUDIO_TOKENS = "audio_tokens";
    String DUMMY_FILE_NAME = "dummyfilename.pdf";
    String IMAGE = "image";
    String MASK = "mask";
    String TRANSPARENT = "transparent";
    String OPAQUE = "opaque";
    String PNG = "png";
    String JPEG = "jpeg";
    String WEBP = "webp";
    String TEXT_TOKENS = "text_tokens";
    /**
     * The value ends in a hyphen, so it is a prefix of model ids of the form gpt-image-something
     * but not of the bare string "gpt-image".
     */
    String GPT_IMAGE_PREFIX = "gpt-image-";
    String FORMAT ="format";
    String WARNINGS ="warnings";
    String DEVELOPER = "developer";
    String INCOMPLETE = "incomplete";
    String EFFORT = "effort";
    String MCP = "mcp";
    String SERVER_URL = "server_url";
    String REQUIRE_APPROVAL = "require_approval";
    String NEVER = "never";
    String HEADERS = "headers";
    /**
     * Unlike the snake_case keys around it, AUTHORIZATION keeps the capitalised HTTP header name,
     * while AUTHORIZATION_TOKEN is a snake_case key.
     */
    String AUTHORIZATION = "Authorization";
    String AUTHORIZATION_TOKEN = "authorization_token";
    String ALLOWED_TOOLS = "allowed_tools";
    /**
     * The trailing space is part of the constant, so BEARER_PREFIX + token gives "Bearer abc" with
     * no separator to add.
     */
    String BEARER_PREFIX = "Bearer ";

    String CHAT_COMPLETION = "chat.completion";
    String FUNCTION_CALL_OUTPUT = "function_call_output";
    String MAX_OUTPUT_TOKENS = "max_output_tokens";
    String STORE = "store";
    String RESPONSE = "response";
    String OUTPUT_TEXT = "output_text";
    String INPUT_TEXT  = "input_text";
    String INPUT_IMAGE  = "input_image";
    String DETAIL = "detail";

    /**
     * Each role carries the lowercase string in label, which matches the USER, ASSISTANT and TOOL
     * string constants; NA has "na", not an empty string. The label is a public field and is read
     * directly, since there is no getter.
     */
    enum Roles {
        NA("na"), USER("user"), ASSISTANT("assistant"), TOOL("tool");
        public String label;

        Roles(String lable) {
            this.label = lable;
        }
    }

    /**
     * AssistantStatus has no labels, so its only string form is the constant name, such as
     * REQUIRES_ACTION; valueOf is case-sensitive, so a lowercase status such as "requires_action"
     * must be upper-cased first.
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
     * The helpers use ordinals as ids, so declaration order fixes the meaning of every id:
     * inserting or reordering constants changes which purpose an id kept outside the JVM names.
     * CHAT_FINE_TUNE and COMPLETION_FINE_TUNE share the label "fine-tune", so a label alone cannot
     * tell them apart.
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
         * Indexes values() by ordinal and falls back to "NA" when id is negative or past the last
         * of the six constants: 3 gives "assistants", both 1 and 2 give "fine-tune", and 6 or -1
         * give "NA".
         */
        public static String getFilePurposeLabel(int id) {
            if (id >= 0 && id < FilePurpose.values().length) {
                return FilePurpose.values()[id].label;
            }
            return FilePurpose.NA.label;
        }

        public static int getFilePurposeID(String purpose) {
            try {
                // Matches the upper-cased input against constant names, not labels. "vision" gives
                // 4 and "chat_fine_tune" gives 1, but the labels "assistants" and "fine-tune"
                // match no name, so valueOf throws and the catch returns 0 for NA. A null purpose
                // throws NullPointerException from toUpperCase, which this catch does not handle.
                return FilePurpose.valueOf(purpose.toUpperCase()).ordinal();
            } catch (IllegalArgumentException e) {
                return NA.ordinal();
            }
        }

        /**
         * Returns the constant name, not the label, because toString is not overridden: 1 gives
         * "CHAT_FINE_TUNE" and out-of-range ids give "NA". Passing that name back to
         * getFilePurposeID returns the same id, which a label cannot do.
         */
        public static String getFilePurpose(int purposeId) {
            if (purposeId >= 0 && purposeId < FilePurpose.values().length) {
                return FilePurpose.values()[purposeId].toString();
            }
            return FilePurpose.NA.toString();
        }
    }
}
