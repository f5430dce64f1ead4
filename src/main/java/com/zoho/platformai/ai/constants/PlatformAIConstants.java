/*
 * Holds the shared vocabulary of the program: string keys in snake_case and a few in camelCase, a
 * few numeric values, and nested enums that map between a constant name, a stored integer id and a
 * display label. Most enums follow one pattern. A name is upper-cased and passed to valueOf, and
 * its ordinal becomes the id. The reverse lookup indexes values() and falls back to NA when the id
 * is out of range. Every enum except FinishReason has NA at ordinal 0. No state is shared or
 * changed after class initialisation, so the order of calls does not matter.
 */
package com.zoho.platformai.ai.constants;

/**
 * Fields declared in an interface are implicitly public, static and final, and nested enums are
 * implicitly public and static. The String and int fields are compile-time constants that javac
 * copies into every class that reads them, so a changed value reaches a caller only after that
 * caller is recompiled. The boxed Integer fields are not inlined this way.
 */
public interface PlatformAIConstants {

    /**
     * Vendor keys are lowercase. Several of them, once upper-cased, equal an AIVendor constant
     * name, so they can be passed to AIVendor.getAIVendor or getAIVendorObj. Not every key here
     * has a matching constant, and a key without one throws IllegalArgumentException from those
     * methods.
     */
    String OPENAI = "openai";
    String AZURE_OAI = "azure_oai";
    String ANTHROPIC = "anthropic";
    String GOOGLE_PALM = "google_palm";
    String GOOGLE_AI = "google_ai";
    String COHERE = "cohere";
    String GOOGLE_VERTEX = "google_vertex";
    String ZIA = "zia";
    String ZIA_CRM = "zia_crm";
    String ZOHO_ANALYTICS = "zoho_analytics";
    String IAM = "iam";
    String PURPOSE = "purpose";
    /**
     * This value is mixed-case rather than snake_case, and string matching is case-sensitive, so
     * it must be used exactly as written.
     */
    String PLATFORMAIDOMAINSPACE = "PlatformAIDomainSpace";
    String ZOHO_KEY_TYPE = "zoho_key";
    String TEXT = "text";
    String ENDPOINT = "endpoint";
    String AI_VENDOR = "ai_vendor";
    String MODEL_ID = "model_id";
    String MODEL = "model";
    String TEMPERATURE = "temperature";
    String TOP_P = "top_p";
    String TOP_K = "top_k";
    String MAX_TOKENS = "max_tokens";
    String VARIATIONS = "variations";
    String ORGANIZATION_ID = "organization_id";
    String ACCESS_TOKEN = "access_token";
    String SERVICE_ORG_TYPE = "service_org_type";
    int USER_ORG_TYPE_INT = -2;
    String CREATED_TIME = "created_time";
    String UPDATED_TIME = "updated_time";
    String SERVICE_ORG_ID = "service_org_id";
    String CONTENT = "content";
    String ROLE = "role";
    String CONTEXT = "context";
    String ROUTE = "route";
    String INTEGRATED_SERVICE = "integrated_service";
    String CREDITS = "credits";
    String USAGE = "usage";
    String CATEGORY = "category";
    String NAME = "name";
    String START_TIME = "start_time";
    String MESSAGE = "message";
    String MESSAGES = "messages";
    String PROPERTIES = "properties";
    String FUNCTION = "function";
    String SERVICE = "service";
    String TOKEN = "token";
    String ID = "id";
    String ZUID = "zuid";
    String API_KEY = "api_key";
    String IS_BYOK = "is_byok";
    String STATUS = "status";
    String SUCCESS = "success";
    String EXPIRE_TIME = "expire_time";
    String SERVICE_NAME = "service_name";
    String DAY = "day";
    String INPUT_TOKENS = "input_tokens";
    String OUTPUT_TOKENS = "output_tokens";
    String TOTAL_TOKENS = "total_tokens";
    String CACHED_TOKENS = "cached_tokens";
    String INPUT_IMAGE_TOKENS = "input_image_tokens";
    String OUTPUT_IMAGE_TOKENS = "output_image_tokens";
    String INPUT_AUDIO_TOKENS = "input_audio_tokens";
    String AI_STATS = "ai_stats";
    String USER = "user";
    String VALUE = "value";
    String REQUESTED_TIME = "requested_time";
    String BASE_MODEL = "base_model";
    String PARAMETERS = "parameters";
    String TOKEN_ID = "token_id";
    String RESPONSE = "response";
    String RESULTS = "results";
    /**
     * The value has a dot instead of an underscore, so it does not follow the snake_case pattern
     * of the keys around it.
     */
    String STREAM_CHUNK = "stream.chunk";
    String LC = "_lc";
    String TYPE = "type";
    String OBJECT = "object";
    String STREAM = "stream";
    String DATA = "data";
    String METADATA = "metadata";
    String GENERATE = "generate";
    String EVENT = "event";
    String INDEX = "index";
    String BASE_URL = "base_url";
    String CONNECTION_TIMEOUT = "connection_timeout";
    String READ_TIMEOUT = "read_timeout";
    String EXTRA_PARAMS = "extra_params";
    String ALTERNATE_URLS = "alternate_urls";
    String MAX_CONNECTIONS = "max_connections";
    String URL_WEIGHTS = "url_weights";
    String API = "api";
    String APIS = "apis";
    String ENDPOINTS = "endpoints";
    String MODELS = "models";
    String DATA_FORMAT = "data_format";
    String ANY = "any";
    String SYSTEM_FINGERPRINT = "system_fingerprint";
    String TOOL = "tool";
    String IS_VALID = "is_valid";
    String DEEPSEEK = "deepseek";
    String PARTS = "parts";
    String SILICONFLOW = "siliconflow";
    String OLLAMA = "ollama";
    String RANKER = "ranker";
    String SCORE_THRESHOLD = "score_threshold";
    String MAX_NUM_RESULTS = "max_num_results";
    String RANKING_OPTIONS = "ranking_options";
    String FILE_SEARCH = "file_search";
    String HAS_MORE = "has_more";
    String INPUT_TEXT = "input_text";
    String OUTPUT_TEXT = "output_text";
    String RELEVANCE_CHECK = "relevance_check";
    String PORTAL_ID = "portal_id";
    String SECRET_KEY = "secret_key";
    String SPACE_ID = "space_id";
    String UPDATED_ZUID = "updated_zuid";
    String USER_ID = "user_id";
    String OWNER_ID = "owner_id";
    String IS_REVISED_PROMPT = "is_revised_prompt";
    String IS_FINE_TUNED = "is_fine_tuned";
    String PLATFORM_AI_ACTIVITY_TOKEN_DELETE = "Token delete";
    String IS_TALOS_ENABLED = "is_talos_enabled";
    String PLATFORM_AI_ACTIVITY_USER_DELETE = "User delete";
    String DISPLAY_NAME = "display_name";
    String SEARCH_CONFIG = "search_config";
    String SEARCH_THRESHOLD = "search_threshold";
    String MODEL_NAME = "model_name";
    String  MODEL_TYPE = "model_type";
    String ORGANISATION_ID = "organisation_id";
    String AI_CONFIGURATIONS = "ai_configurations";
    String EXPIRY_TIME = "expiry_time";
    String SUMMARY_LENGTH = "summary_length";
    String KEYWORDS_LIMIT = "keywords_limit";
    String ERROR = "error";
    String JSON_SCHEMA = "json_schema";
    /**
     * TOKEN_STATUS holds the same string as STATUS, so reading or writing either name touches the
     * same key in a payload.
     */
    String TOKEN_STATUS = "status";
    /**
     * These are boxed Integers. Comparing them with equals, or after unboxing, gives the right
     * answer whatever the value. Using == works only because 1 and 2 fall in the range that
     * Integer.valueOf is required to cache.
     */
    Integer TOKEN_STATUS_ACTIVE = 1;
    Integer TOKEN_STATUS_INACTIVE = 2;
    /**
     * IS_INTERNAL is camelCase and INTERNAL is lowercase. They are two distinct keys, and one
     * never matches the other.
     */
    String IS_INTERNAL = "isInternal";
    String CONTENTS = "contents";
    String DOCUMENTS = "documents";
    String RANDOM = "random";
    String CKL_FINETUNE = "ckl_finetune";
    String AIVENDOR_LOGIC = "aivendor-logic";
    String COMMONKEY_LOGIC = "commonkey-logic";
    String FINETUNE_TOKEN = "finetune-token";
    String MAX_LIMIT = "max_limit";
    String DEFAULT_LIMIT = "default_limit";
    String METAINFO = "metainfo";
    String START_DATE = "start_date";
    String FINE_TUNE_TOKEN_ID = "fine_tune_token_id";
    String STEPS = "steps";
    String TRAIN_LOSS = "train_loss";
    String VALID_LOSS = "valid_loss";
    String TRAIN_MEAN_TOKEN_ACCURACY = "train_mean_token_accuracy";
    String VALID_MEAN_TOKEN_ACCURACY = "valid_mean_token_accuracy";
    /**
     * PAI_PLAYGROUND_SPACE and PLATFORMAI hold the same literal, so both names give an identical,
     * interned string.
     */
    String PAI_PLAYGROUND_SPACE = "PlatformAI";
    String PLATFORMAI = "PlatformAI";
    String SERVICES = "services";
    String SOURCE_LANGUAGE = "source_language";
    String TARGET_LANGUAGE = "target_language";
    String SYSTEM = "system";
    String OPENAI_INTERNAL = "openai-internal";
    String BASE_MODEL_ID = "base_model_id";
    String FINE_TUNE_MODEL = "fine_tune_model";
    String FINE_TUNE_MODEL_ID = "fine_tune_model_id";
    String TRAINING_FILE_ID = "training_file_id";
    String VALIDATION_FILE_ID = "validation_file_id";
    String RESULT_FILE_ID = "result_file_id";
    String FILE_ID = "file_id";
    String FILE_IDS = "file_ids";
    String SEARCHABLE_DOCUMENTS = "searchable_documents";
    String EPOCH = "epoch";
    String ORGANIZATION_NAME = "organization_name";
    String TOKENS = "tokens";
    String REPLY_FORMAT = "reply_format";
    String FILTER_MAIL_DATA = "filter_mail_data";
    String FILTER_MAP = "filter_map";
    String IS_OTHER_PORTAL = "is_other_portal";
    String OTHER_PORTAL = "other_portal";
    String SIZE = "size";
    String IMAGE = "image";
    String IMAGES = "images";
    String MASK = "mask";
    String MIME_TYPE = "mime_type";
    String IMAGE_FORMAT = "image_format";
    /**
     * Unlike URL, this value is upper-case. A lookup with the lowercase form will not find it.
     */
    String IMAGE_URL = "IMAGE_URL";
    String QUALITY = "quality";
    String STYLE = "style";
    String INTERNAL = "internal";
    String FILTERS = "filters";
    String GROUP_BY = "group_by";
    String METRICS = "metrics";
    String SORT = "sort";
    String END_TIME = "end_time";
    String END_DATE = "end_date";
    String IS_SUMMARY = "is_summary";
    String IS_FINETUNED = "is_finetuned";
    String STATS = "stats";
    String PAI_PROPERTIES = "pai_properties";
    String PAI_PRICING = "pai_pricing";
    String ASSISTANT = "assistant";
    String TOOLS = "tools";
    String EMBEDDINGS = "embeddings";
    String KEY = "key";
    String TEXT_DAVANCI_003 = "text-davinci-003";
    String GPT_INSTRUCT = "gpt-3.5-turbo-instruct";
    String OFFSET = "offset";
    String LIMIT = "limit";
    String PAGING = "paging";
    String HAS_NEXT = "has_next";
    String CHUNKING_STRATEGY = "chunking_strategy";
    String STATIC = "static";
    String MAX_CHUNK_SIZE_TOKENS = "max_chunk_size_tokens";
    String CHUNK_OVERLAP_TOKENS = "chunk_overlap_tokens";
    String SCORE = "score";
    /**
     * This group of keys uses camelCase values that begin with "has", unlike the snake_case keys
     * elsewhere, so they must be matched exactly as written.
     */
    String HAS_MATCH = "hasMatch";
    String HAS_REGEX = "hasPassRegex";
    String HAS_CHECKSUM = "hasPassChecksum";
    String HAS_CONTEXT = "hasPassContext";
    String CONVERSATIONS = "conversations";
    String HAS_DICT = "hasPassDictionary";
    String TOTAL_REQUEST = "total_request";
    String DIMENSIONS = "dimensions";
    String TRUNCATE = "truncate";
    String TASK_TYPE = "task_type";
    String CREATED_SERVICE = "created_service";
    String ZUID_PORTAL = "zuid_portal";
    /**
     * One declaration introduces two constants. Both are public static final Strings, just like
     * fields declared one per line.
     */
    String PAI_CSRF_NAME = "paicsrfparam", PAI_CSRF_COOKIE = "paicsr";
    String IS_PIDEV = "isPIDev";
    String IS_PIADMIN = "isPIAdmin";
    String IS_PAI_SERVICE_ADMIN = "isPAIServiceAdmin";
    String LABEL = "label";
    String GENERATE_FORMAT = "generate_format";
    String CONSTRAINTS = "constraints";
    String TLDS = "tlds";
    String APP = "app";
    String ACTION = "action";
    String ATTRIBUTES = "attributes";
    String NORMALIZE_EMBEDDINGS = "normalize_embeddings";
    String SENTIMENTS = "sentiments";
    String TONE = "tone";
    String VALUES = "values";
    String KEYWORDS = "keywords";
    String RULE = "rule";
    String IS_PUSHED = "isPushed";
    String TOTAL_REQUESTS = "total_requests";
    String INPUT_CREDITS = "input_credits";
    String OUTPUT_CREDITS = "output_credits";
    String TOTAL_CREDITS = "total_credits";
    String INPUT_PRICE = "input_price";
    String OUTPUT_PRICE = "output_price";
    String IS_TEMPLATE_STATS_DELETE = "is_template_stats_delete";
    String ZANALYTICS_ROWS_THRESHOLD = "zanalytics_rows_threshold";
    String COUNT = "count";
    String OUTPUT_FORMAT = "output_format";
    String INPUT_FORMAT = "input_format";
    String BACKGROUND = "background";
    String OUTPUT_COMPRESSION = "output_compression";
    String MODERATION = "moderation";
    String EXAMPLES = "examples";
    String INPUT = "input";
    String OUTPUT = "output";
    String USECASES = "usecases";
    String REQUIRED = "required";
    String NOT_REQUIRED = "not_required";
    String CURRENT_SCHEMA = "current_schema";
    String DATATYPES = "datatypes";
    String TABLE_NAME = "table_name";
    String COLUMNS = "columns";
    String CSV = "csv";
    String LANGUAGE = "language";
    String THREAD_POOL = "thread_pool";
    String VENDOR_CONFIG_ID = "vendor_config_id";
    String VENDOR_EXTRA_PARAMS = "vendor_extra_params";
    String API_ID = "api_id";
    String API_EXTRA_PARAMS = "api_extra_params";
    String LOCATION = "location";
    String PROJECT_ID = "project_id";
    String VENDOR_ID = "vendor_id";

    String API_TYPE = "api_type";
    String CHANNELS = "channels";
    String CAMPAIGN_OBJECTIVE = "campaign_objective";
    String CAMPAIGN_TYPES = "campaign_types";
    String CAMPAIGN_DESCRIPTION = "campaign_description";
    String GENDER = "gender";
    String TARGET_MARKET = "target_market";
    String CUSTOM = "custom";
    String CUSTOM_PROMPT = "custom_prompt";
    String AGE = "age";
    String OBJECTIVE = "objective";
    String DURATION = "duration";
    String AUDIENCE = "audience";
    String AUDIENCE_TYPE = "audience_type";
    /**
     * TOOLCALLS and TOOL_CALLS differ only in case style ("toolCalls" against "tool_calls"). The
     * one chosen must match the form the payload actually uses.
     */
    String TOOLCALLS = "toolCalls";
    String TOOL_CALLS = "tool_calls";
    String THOUGHT_SIGNATURE = "thought_signature";
    String REASONING_CONTENT = "reasoning_content";
    String ARGUMENTS = "arguments";
    String PAI = "pai";
    String LENGTH = "length";
    String CREATED_BY = "created_by";
    String ZOHO = "zoho";
    String ASSISTANT_ID = "assistant_id";
    String CONVERSATION_ID = "conversation_id";
    String ASSISTANTS = "assistants";
    String DESCRIPTION = "description";
    String FILES = "files";
    String FILE = "file";
    String URL = "url";
    String FORM_NAME = "form_name";
    String FIELD_TYPES = "field_types";
    String BASE64 = "base64";
    String NUMBER_OF_WORDS = "number_of_words";
    String RESUME_CONSTRAINTS = "resume_constraints";
    String LABELS = "labels";
    String PAI_API_TYPE = "pai_api_type";
    String OLD_TASK_TYPE = "oldTaskType";
    String IS_HTML = "is_html";
    String IS_INTERNAL_IAM_OAUTH = "is_internal_iam_oauth";
    String INTERNAL_PORTAL_RESUB_THRESHOLD = "internal_portal_resub_threshold";
    String CRM_TENANT = "crm_tenant";
    String COLLECTION = "collection";
    String TENANT = "tenant";
    String CRM_COLLECTION = "crm_collection";
    String RESPONSE_FORMAT = "response_format";
    String TIMESTAMP_GRANULARITY = "timestamp_granularity";
    String WORDS = "words";
    String WORD = "word";
    String SEGMENTS = "segments";
    String PROMPT = "prompt";
    String CUSTOM_DICTIONARY = "custom_dictionary";
    String TRANSCRIPT = "transcript";
    String SEGMENT = "segment";
    String JSON = "json";
    String URL_LOAD_BALANCER = "url_load_balancer";

    String MC = "_mc";
    String WB = "_wb";
    String REDIS_POOL_NAME = "PLATFORMAI_REDIS";
    int REDISKEY_EXPIRE_TIME = 86400;
    String WL_EMAIL_REGEX_COUNT = "wl_email_regex_count";
    String WL_EMAIL_REGEX = "wl_email_regex";
    String SCHEMA_TYPE = "schema_type";
    String DDL = "ddl";
    String DATE_FORMATTING = "date_formatting";
    String TIMEZONE = "timezone";
    String TOOL_CHOICE = "tool_choice";
    String TOOL_RESULTS = "tool_results";
    String AUTO = "auto";
    String NONE = "none";
    String NAMES = "names";
    String IS_SUCCESS = "is_success";
    String STOP_SEQUENCES = "stop_sequences";
    String SEED = "seed";
    String FINISH_REASON = "finish_reason";
    String UPLOADED_FILES = "uploaded_files";
    String MODULE_SCHEMA = "module_schema";
    String QUERY = "query";
    String IS_FINAL_CHUNK = "is_final_chunk";
    String OPTIONAL_FIELDS = "optional_fields";
    String STRICT = "strict";
    String MODULE_NAME = "module_name";
    String SECTION_NAME = "section_name";

    String EMAIL_TYPE = "email_type";
    String SUBJECT = "subject";
    String SOURCE = "source";
    String INVOICE_NUMBER = "invoice_number";
    String AMOUNT_DUE = "amount_due";
    String DUE_DATE = "due_date";
    String REASON = "reason";
    String ORGANIZATION = "organization";
    String PURCHASE_HISTORY = "purchase_history";
    String PAST_NO_OF_DAYS = "past_no_of_days";
    String FORECAST_NO_OF_DAYS = "forecast_no_of_days";
    /**
     * This value is hyphenated and mixed-case, unlike the lowercase keys around it, and is
     * compared exactly as written.
     */
    String X_ZOHO_APP = "X-ZOHO-App";
    String AUDIO = "audio";
    String FREQUENCY_PENALTY = "frequency_penalty";
    String LOGIT_BIAS = "logit_bias";
    String LOGPROBS = "logprobs";
    String MAX_COMPLETION_TOKENS = "max_completion_tokens";
    String MODALITIES = "modalities";
    String N = "n";
    String PARALLEL_TOOL_CALLS = "parallel_tool_calls";
    String PREDICTION = "prediction";
    String PRESENCE_PENALTY = "presence_penalty";
    String REASONING_EFFORT = "reasoning_effort";
    String REASONING_BUDGET_TOKENS  = "reasoning_budget_tokens";
    String SERVICE_TIER = "service_tier";
    String STORE = "store";
    String STREAM_OPTIONS  = "stream_options";
    String TOP_LOGPROBS  = "top_logprobs";
    String WEB_SEARCH_OPTIONS = "web_search_options";
    String ENABLE_THINKING  = "enable_thinking";
    String CHAT_TEMPLATE_KWARGS  = "chat_template_kwargs";
    String STOP = "stop";
    String CHOICES = "choices";
    String PROMPT_TOKENS = "prompt_tokens";
    String COMPLETION_TOKENS = "completion_tokens";
    String INCLUDE_USAGE = "include_usage";
    String DELTA = "delta";
    /**
     * The value begins with a space. An exact equals on a line matches only when that leading
     * space is present in the text being compared.
     */
    String STREAM_DONE = " [DONE]";

    /**
     * Stored ids are ordinals: NA 0, SUBMITTED 1, VALIDATING_FILES 2, QUEUED 3, RUNNING 4,
     * SUCCEEDED 5, FAILED 6, CANCELLED 7. Inserting or reordering constants shifts every later id
     * and changes the meaning of stored values, so new statuses belong at the end. Every label
     * upper-cases to its own constant name (NA's label "Na" gives "NA"), so a label parses back to
     * its constant.
     */
    enum AIFineTuneStatus {
        NA("Na"),
        SUBMITTED("submitted"),
        VALIDATING_FILES("validating_files"),
        QUEUED("queued"),
        RUNNING("running"),
        SUCCEEDED("succeeded"),
        FAILED("failed"),
        CANCELLED("cancelled");

        private String label;
        private AIFineTuneStatus(String label) {
            this.label = label;
        }
        public String getLabel() {
            return label;
        }
        /**
         * Upper-cases the input and calls valueOf, so "running", "Running" and "RUNNING" all give
         * RUNNING. Null input, or a name that matches no constant, becomes an
         * IllegalArgumentException that carries the input in its message and keeps the valueOf
         * failure as the cause. Java keeps method names and type names apart, so this method can
         * share the enum's name and is called as AIFineTuneStatus.AIFineTuneStatus(s).
         */
        public static AIFineTuneStatus AIFineTuneStatus(String statusStr) {
            if (statusStr == null) {
                throw new IllegalArgumentException("Invalid fine-tune status: null");
            }
            try {
                return AIFineTuneStatus.valueOf(statusStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid fine-tune status: " + statusStr, e);
            }
        }
        /**
         * Does the same parse but returns the ordinal id. For example, "queued" becomes QUEUED and
         * gives 3. The overload below that takes an int goes the other way.
         */
        public static int getAIFineTuneStatus(String statusStr) {
            if (statusStr == null) {
                throw new IllegalArgumentException("Invalid fine-tune status: null");
            }
            try {
                return valueOf(statusStr.toUpperCase()).ordinal();
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid fine-tune status: " + statusStr, e);
            }
        }
        /**
         * Maps a stored id back to a constant. For example, 5 gives SUCCEEDED. A negative id, or
         * an id of 8 or more, gives NA instead of throwing, so a bad stored value reads back as
         * NA. values() returns a fresh array copy on each call.
         */
        public static AIFineTuneStatus getAIFineTuneStatus(int status) {
            if (status >= 0 && status < AIFineTuneStatus.values().length) {
                return AIFineTuneStatus.values()[status];
            }
            return NA;
        }
        /**
         * Gives the label for a stored id. For example, 6 gives "failed", and any out-of-range id
         * gives "Na".
         */
        public static String getAIFineTuneStatusLabel(int id) {
            if (id >= 0 && id < AIFineTuneStatus.values().length) {
                return AIFineTuneStatus.values()[id].label;
            }
            return NA.label;
        }
    }

    /**
     * Ids are ordinals from NA 0 up to the last constant at 12. Inserting a constant in the middle
     * shifts all later ids. Several labels contain spaces or differ in case from the constant
     * name, so a label does not upper-case into a name and cannot be parsed back by the string
     * lookups. Only constant names can.
     */
    enum AIVendor {
        NA("Na"),
        OPENAI("OpenAI"),
        ANTHROPIC("Anthropic"),
        COHERE("Cohere"),
        GOOGLE_AI("Google AI"),
        GOOGLE_VERTEX("Google Vertex"),
        ZIA("Zia"),
        AZURE_OAI("Azure"),
        DEEPSEEK("DeepSeek"),
        SILICONFLOW("SiliconFlow"),
        PERPLEXITY("Perplexity"),
        AWS_BEDROCK("AWS Bedrock"),
        OLLAMA("ollama");
        private String label;
        private AIVendor(String label) {
            this.label = label;
        }
        /**
         * Upper-cases the input and returns the ordinal. For example, "na" and the label "Na" both
         * become "NA" and give 0. Null input, or a name that matches no constant, is rethrown as
         * IllegalArgumentException with the original exception as the cause.
         */
        public static int getAIVendor(String getAIVendorName) {
            if (getAIVendorName == null) {
                throw new IllegalArgumentException("Invalid vendor name: null");
            }
            try {
                return valueOf(getAIVendorName.toUpperCase()).ordinal();
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid vendor name: " + getAIVendorName, e);
            }
        }
        public String getLabel() {
            return label;
        }
        /**
         * Returns the constant name from the enum's default toString, not the label. So
         * getAIVendor(getAIVendor(name)) gives back the upper-cased name. An out-of-range id gives
         * "NA".
         */
        public static String getAIVendor(int getAIVendorID) {
            if (getAIVendorID >= 0 && getAIVendorID < AIVendor.values().length) {
                return AIVendor.values()[getAIVendorID].toString();
            }
            return NA.toString();
        }
        /**
         * Uses the same bounds check as the int lookup above but returns the constant itself, with
         * NA for an out-of-range id.
         */
        public static AIVendor getAIVendorObj(int getAIVendorID) {
            if (getAIVendorID >= 0 && getAIVendorID < AIVendor.values().length) {
                return AIVendor.values()[getAIVendorID];
            }
            return NA;
        }
        /**
         * Scans values() and compares each constant name with equalsIgnoreCase, so it accepts the
         * same names as getAIVendor(String). Here, though, a name with no match throws an
         * exception that has no cause attached. Null still throws before the loop runs.
         */
        public static AIVendor getAIVendorObj(String vendorName) {
            if (vendorName == null) {
                throw new IllegalArgumentException("Invalid vendor name: null");
            }
            for (AIVendor vendor : AIVendor.values()) {
                if (vendor.name().equalsIgnoreCase(vendorName)) {
                    return vendor;
                }
            }
            throw new IllegalArgumentException("Invalid vendor name: " + vendorName);
        }
        /**
         * Gives the display label for an id, or NA's label "Na" when the id is out of range.
         */
        public static String getAIVendorLabel(int id) {
            if (id >= 0 && id < AIVendor.values().length) {
                return AIVendor.values()[id].label;
            }
            return NA.label;
        }
        /**
         * Returns the same label as getLabel.
         */
        public String toValue() {
            return label;
        }
    }

    /**
     * Ids are ordinals: NA 0, STANDARD 1, HD 2, LOW 3, MEDIUM 4, HIGH 5, AUTO 6. isLegacy covers
     * STANDARD and HD, and isGptImage covers LOW, MEDIUM, HIGH and AUTO. NA falls into neither
     * group, so both methods return false for it.
     */
    enum Quality {
        NA,
        STANDARD,
        HD,
        LOW,
        MEDIUM,
        HIGH,
        AUTO;

        /**
         * Has no null guard, so null input throws NullPointerException from toUpperCase. An
         * unknown name throws valueOf's own IllegalArgumentException without being wrapped. For
         * example, "hd" gives 2.
         */
        public static int getQualityID(String quality) {
            return Quality.valueOf(quality.toUpperCase()).ordinal();
        }

        /**
         * Indexes values() directly, so an id outside 0 to 6 throws ArrayIndexOutOfBoundsException
         * instead of falling back to NA. For example, 3 gives "LOW".
         */
        public static String getQuality(int qualityID) {
            return Quality.values()[qualityID].toString();
        }

        public boolean isLegacy() {
            return this == STANDARD || this == HD;
        }

        public boolean isGptImage() {
            return this == LOW || this == MEDIUM || this == HIGH || this == AUTO;
        }

        /**
         * Gives the lowercase quality string for each constant, mapping STANDARD onto "medium" and
         * HD onto "high". So ids 1 and 4 both produce "medium", and ids 2 and 5 both produce
         * "high". NA reaches the default branch and returns null, which callers must handle.
         */
        public String toGptImage() {
            switch (this) {
                case STANDARD:
                    return "medium";
                case HD:
                    return "high";
                case LOW:
                    return "low";
                case MEDIUM:
                    return "medium";
                case HIGH:
                    return "high";
                case AUTO:
                    return "auto";
                default:
                    return null;
            }
        }
    }

    /**
     * Ids are ordinals: NA 0, URL 1, B64_JSON 2. Parsing upper-cases the input, so "b64_json"
     * gives 2. Null or unknown input throws a wrapped IllegalArgumentException.
     */
    enum Format {
        NA,
        URL,
        B64_JSON;

        public static int getFormatID(String format) {
            if (format == null) {
                throw new IllegalArgumentException("Invalid format: null");
            }
            try {
                return Format.valueOf(format.toUpperCase()).ordinal();
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid format: " + format, e);
            }
        }

        /**
         * Gives the constant name for an id. For example, 1 gives "URL", and any out-of-range id
         * gives "NA".
         */
        public static String getFormat(int formatId) {
            if (formatId >= 0 && formatId < Format.values().length) {
                return Format.values()[formatId].toString();
            }
            return NA.toString();
        }
    }

    /**
     * getModelLabel and toValue return the same label. Each label is the constant name in
     * lowercase, except NA, whose label is "Na".
     */
    enum ModelType {
        NA("Na"),
        COMPLETION("completion"),
        CHAT("chat"),
        IMAGE("image"),
        MULTIMODEL("multimodel"),
        EMBEDDING("embedding"),
        TRANSLATION("translation"),
        AUDIO("audio"),
        RERANK("rerank");
        private String label;
        private ModelType(String label) {
            this.label = label;
        }
        public String getModelLabel() {
            return label;
        }
        public String toValue() {
            return label;
        }
    }

    /**
     * This is the only enum here whose ordinal 0 is DEFAULT rather than NA. The MAXTOKENS label is
     * "maxtokens" with no underscore, so it is not the same string as the MAX_TOKENS key
     * "max_tokens".
     */
    enum FinishReason {
        DEFAULT("default"),
        STOP("stop"),
        MAXTOKENS("maxtokens"),
        STOP_SEQUENCE("stop_sequence"),
        CONTENT_FILTER("content_filter"),
        TOOL_CALLS("tool_calls"),
        PAUSE_TURN("pause_turn");
        private String label;
        private FinishReason(String label) {
            this.label = label;
        }
        public String getLabel() {
            return label;
        }
    }

    /**
     * Ids are ordinals: NA 0, BYOK 1, ZKS 2, INTERNAL_API_ZKS 3. Parsing takes the constant name,
     * so "internal_api_zks" gives 3. Labels are display text containing spaces and do not parse
     * back.
     */
    enum PaiApiType {
        NA("None"),
        BYOK("Bring Your Own Key"),
        ZKS("Zoho Key Service"),
        INTERNAL_API_ZKS("Internal API (ZKS)");
        private String label;
        private PaiApiType(String label) {
            this.label = label;
        }
        /**
         * Null input, or a name that matches no constant, is rethrown as IllegalArgumentException
         * that keeps the input in the message and the valueOf failure as the cause.
         */
        public static int getPaiApiTypeId(String paiApiType) {
            if (paiApiType == null) {
                throw new IllegalArgumentException("Invalid PAI API type: null");
            }
            try {
                return PaiApiType.valueOf(paiApiType.toUpperCase()).ordinal();
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid PAI API type: " + paiApiType, e);
            }
        }
        /**
         * Gives the constant name for an id, such as "BYOK" for 1. Any out-of-range id gives "NA".
         */
        public static String getPaiApiType(int paiApiTypeId) {
            if (paiApiTypeId >= 0 && paiApiTypeId < PaiApiType.values().length) {
                return PaiApiType.values()[paiApiTypeId].toString();
            }
            return NA.toString();
        }
        /**
         * Gives the display label for an id. Any out-of-range id gives NA's label "None".
         */
        public static String getPaiApiTypeLabel(int id) {
            if (id >= 0 && id < PaiApiType.values().length) {
                return PaiApiType.values()[id].label;
            }
            return NA.label;
        }
    }

    /**
     * Ids are ordinals from NA 0 through the last constant at 6, and new services belong at the
     * end to keep stored ids stable. Parsing works on the upper-cased constant name. Labels
     * contain spaces or use different casing, so they do not parse back.
     */
    enum IntegratedServiceID {
        NA("None"),
        ZOHO_WRITER("Zoho Writer"),
        ZOHO_SHEET("Zoho Sheet"),
        ZOHO_SHOW("Zoho Show"),
        ZIA_AGENT_STUDIO("Zia Agent Studio"),
        ZOHO_GC("Zoho GC"),
        APPSTUDIO("AppStudio");

        private String label;

        private IntegratedServiceID(String label) {
            this.label = label;
        }

        /**
         * Upper-cases the input and returns the ordinal. For example, "na" gives 0. Null input or
         * an unknown name becomes a wrapped IllegalArgumentException.
         */
        public static int getIntegratedServiceId(String integratedService) {
            if (integratedService == null) {
                throw new IllegalArgumentException("Invalid integrated service name: null");
            }
            try {
                return IntegratedServiceID.valueOf(integratedService.toUpperCase()).ordinal();
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid integrated service name: " + integratedService, e);
            }
        }

        /**
         * Gives the constant name for an id, with "NA" when the id is out of range.
         */
        public static String getIntegratedService(int integratedServiceId) {
            if (integratedServiceId >= 0 && integratedServiceId < IntegratedServiceID.values().length) {
                return IntegratedServiceID.values()[integratedServiceId].toString();
            }
            return NA.toString();
        }

        /**
         * Gives the display label for an id, with "None" when the id is out of range.
         */
        public static String getIntegratedServiceIDLabel(int id) {
            if (id >= 0 && id < IntegratedServiceID.values().length) {
                return IntegratedServiceID.values()[id].label;
            }
            return NA.label;
        }
    }

    /**
     * Ids are ordinals: NA 0, VIVID 1, NATURAL 2. For example, "natural" parses to 2 and the id 1
     * reads back as "VIVID". A null or unknown style throws a wrapped IllegalArgumentException,
     * and an out-of-range id reads back as "NA".
     */
    enum Style {
        NA,
        VIVID,
        NATURAL;

        public static int getStyleID(String style) {
            if (style == null) {
                throw new IllegalArgumentException("Invalid style: null");
            }
            try {
                return Style.valueOf(style.toUpperCase()).ordinal();
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid style: " + style, e);
            }
        }

        public static String getStyle(int styleID) {
            if (styleID >= 0 && styleID < Style.values().length) {
                return Style.values()[styleID].toString();
            }
            return NA.toString();
        }
    }

    /**
     * Each label is the constant name in lowercase, except NA, whose label is "Na". The accessor
     * is spelled getLable, and callers must use that spelling.
     */
    enum EmbedTaskType {
        NA("Na"),
        RETRIEVAL_DOCUMENT("retrieval_document"),
        RETRIEVAL_QUERY("retrieval_query"),
        CLASSIFICATION("classification"),
        CLUSTERING("clustering"),
        SEMANTIC_SIMILARITY("semantic_similarity");
        private String label;
        private EmbedTaskType(String label) {
            this.label = label;
        }
        public String getLable() {
            return label;
        }
    }

    /**
     * Token purpose ids by ordinal. A purpose name such as "fine_tune" gives 3.
     */
    enum TokenPurpose {
        NA,
        AI_CALLS,
        ASSISTANT,
        FINE_TUNE;

        /**
         * Null input, or a name that matches no constant, is rethrown as IllegalArgumentException
         * with the original as the cause. For example, "ai_calls" gives 1.
         */
        public static int getTokenPurposeID(String purpose) {
            if (purpose == null) {
                throw new IllegalArgumentException("Invalid token purpose: null");
            }
            try {
                return TokenPurpose.valueOf(purpose.toUpperCase()).ordinal();
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid token purpose: " + purpose, e);
            }
        }

        /**
         * Gives the constant name for an id. For example, 2 gives "ASSISTANT", while 9 or -1 gives
         * "NA".
         */
        public static String getTokenPurpose(int purposeId) {
            if (purposeId >= 0 && purposeId < TokenPurpose.values().length) {
                return TokenPurpose.values()[purposeId].toString();
            }
            return NA.toString();
        }
    }

    /**
     * Ids are ordinals: NA 0, CHAT_FINE_TUNE 1, COMPLETION_FINE_TUNE 2, ASSISTANT 3, VISION 4,
     * BATCH 5, VECTOR_STORE 6. Appending keeps stored ids stable, but inserting shifts every later
     * id.
     */
    enum FilePurpose {
        NA,
        CHAT_FINE_TUNE,
        COMPLETION_FINE_TUNE,
        ASSISTANT,
        VISION,
        BATCH,
        VECTOR_STORE;

        /**
         * Upper-cases the input before valueOf. For example, "chat_fine_tune" gives 1. Null or
         * unknown input becomes a wrapped IllegalArgumentException.
         */
        public static int getFilePurposeID(String purpose) {
            if (purpose == null) {
                throw new IllegalArgumentException("Invalid file purpose: null");
            }
            try {
                return FilePurpose.valueOf(purpose.toUpperCase()).ordinal();
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid file purpose: " + purpose, e);
            }
        }

        /**
         * Gives the constant name for an id, such as "VECTOR_STORE" for 6. Any out-of-range id
         * gives "NA".
         */
        public static String getFilePurpose(int purposeId) {
            if (purposeId >= 0 && purposeId < FilePurpose.values().length) {
                return FilePurpose.values()[purposeId].toString();
            }
           return NA.toString();
        }
    }

    /**
     * Ids are ordinals: NA 0, USER 1, ASSISTANT 2, TOOL 3. Only these four names parse. Any other
     * role string, including the value of the SYSTEM key, throws IllegalArgumentException.
     */
    enum Role {
        NA,
        USER,
        ASSISTANT,
        TOOL;

        public static int getRoleID(String role) {
            if (role == null) {
                throw new IllegalArgumentException("Invalid role: null");
            }
            try {
                return Role.valueOf(role.toUpperCase()).ordinal();
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid role: " + role, e);
            }
        }

        /**
         * Gives the constant name for a role id, such as "TOOL" for 3. Any out-of-range id gives
         * "NA".
         */
        public static String getRole(int roleId) {
            if (roleId >= 0 && roleId < Role.values().length) {
                return Role.values()[roleId].toString();
            }
            return NA.toString();
        }
    }

    /**
     * This enum has no helper methods. Its ids come straight from ordinal(): NA 0, ACTIVE 1,
     * INACTIVE 2, DELETED 3.
     */
    enum PortalStatus {
        NA,
        ACTIVE,
        INACTIVE,
        DELETED
    }

    /**
     * Ids are ordinals: NA 0, JSON_OBJECT 1, JSON_SCHEMA 2. The JSON_SCHEMA key "json_schema"
     * upper-cases to a constant name here, so passing that key to getReplyFormatID gives 2.
     */
    enum ReplyFormat {
        NA,
        JSON_OBJECT,
        JSON_SCHEMA;

        public static int getReplyFormatID(String replyFormat) {
            if (replyFormat == null) {
                throw new IllegalArgumentException("Invalid reply format: null");
            }
            try {
                return ReplyFormat.valueOf(replyFormat.toUpperCase()).ordinal();
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid reply format: " + replyFormat, e);
            }
        }

        /**
         * Gives the constant name for an id. Any out-of-range id gives "NA" rather than throwing.
         */
        public static String getReplyFormat(int replyFormatId) {
            if (replyFormatId >= 0 && replyFormatId < ReplyFormat.values().length) {
                return ReplyFormat.values()[replyFormatId].toString();
            }
            return NA.toString();
        }
    }


}
