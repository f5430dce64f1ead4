/*
 * Gathers string constants in an interface, where every field is implicitly public, static and
 * final, so classes read them as ZiaConstants.NAME or inherit them by implementing the interface.
 * Most values are lowercase snake_case keys, a few are camelCase or capitalised, and the nested
 * Roles enum carries role labels that repeat the USER and ASSISTANT string constants.
 */
package com.zoho.platformai.ai.constants;

public interface ZiaConstants {
    String ZIA = "zia";
    String PROMPT = "prompt";
    String USER_PROMPT = "user_prompt";
    String CONSTRAINTS="constraints";

    String SUMMARY = "summary";
    String TLDR="tldr";
    String BULLET_POINTS = "bullet_points";

    String CONTEXT="context";

    String CONTENT = "content";

    String QUESTION="question";

    String TASKS = "tasks";
    String TASK = "task";

    String SENTIMENT = "sentiment";
    String TONE = "tone";

    String VALUES = "values";

    String RETRIEVED_NODES = "retrieved_nodes";

    String ANSWER = "answer";

    String SUCCESS = "success";

    String KEYWORDS = "keywords";

    String TEXT = "text";

    String CRM_DI_RAG_1_0 = "crm-di-rag-1.0";
    String MODEL = "model";
    /**
     * These values are camelCase rather than snake_case like most others here; Java string
     * matching is case-sensitive, so the exact spelling matters wherever they are compared.
     */
    String NO_OF_COMPLETIONS = "numberOfCompletions";
    String API_KEY = "apiKey";

    String TOTAL_TOKENS = "total_tokens";

    String RESPONSE = "response";

    String RESPONSES = "responses";
    String IMAGE_SIZE="imgSize";
    String IMAGE_RESPONSE_FORMAT="imgRespFormat";

    /**
     * Nested enums in an interface are implicitly static, so this is referenced as
     * ZiaConstants.Roles; each constant keeps its lowercase string in label, for example
     * TOOL.label is "tool".
     */
    public enum Roles
    {
        NA("na"),
        USER("user"),
        ASSISTANT("assistant"),
        TOOL("tool");

        /**
         * Holds the lowercase string given to the constructor; reading Roles.X.label gives that
         * raw value, whereas name() gives the uppercase constant name such as USER.
         */
        public String label;

        Roles(String lable)
        {
            this.label=lable;
        }
    }

    /**
     * ROLE, USER and ASSISTANT are plain strings; USER and ASSISTANT equal Roles.USER.label and
     * Roles.ASSISTANT.label but are separate literals, so editing one does not update the other.
     */
    String ROLE = "role";
    String USER = "user";
    String ASSISTANT = "assistant";

    String URL = "url";
    String TYPE = "type";
    String EMAIL_GENERATION = "email_generation";
    String KB_BOT = "kb_bot";
    String GENERAL_SUMMARY = "general_summary";
    String CONVERSATIONAL_INSIGHTS = "conversational_insights";
    String TOPIC = "topic";
    String REPLY_GENERATION = "reply_generation";
    String LABEL_GENERATION = "label_generation";

    String LABELS = "labels";
    String LABEL = "label";

    /**
     * The values join words without underscores, unlike the constant names, so a value cannot be
     * rebuilt by lowercasing the name.
     */
    String SINGLE_WORD = "singleword";
    String HEAD_LINE = "headline";
    String MAKE_SHORTER = "makeshorter";

    String PUNCTUATE = "punctuate";
    String REPHRASE = "rephrase";
    String GENERATE = "generate";

    String GENERATE_PRODUCT_DESCRIPTION = "generate_product_description";
    String PRODUCT_NAME = "product_name";

    String REPLY_TO_REVIEW = "reply_to_review";

    String RULE_GUIDE="rule_guide";
    String RULE = "rule";

    String GENERATE_CONTENT = "generate_content";

    String GENERATE_TWEET="generate_tweet";
    String GENERATE_STORY="generate_story";
    String GENERATE_ESSAY="generate_essay";
    String GENERATE_TITLE="generate_title";

    String QA_MAKER = "qa_maker";

    String ID = "id";
    String MESSAGES = "messages";
    String STATUS = "status";
    String STATUS_DETAILS = "status_details";
    /**
     * Unlike most values, FAILURE and FAILED start with a capital letter, so equals comparisons
     * against all-lowercase text will not match them.
     */
    String FAILURE = "Failure";

    String FAILED = "Failed";

    String DESCRIPTION = "description";

    String LIMIT = "limit";

    String LENGTH = "length";
    String RESULT = "result";

    String QUERY = "query";

    String REFERENCE_CONTEXT = "reference_context";
    String SYSTEM_PROMPT = "system_prompt";

    String TOP_P = "top_p";
    String TOP_K = "top_k";
    String MAX_TOKENS = "max_tokens";
    String TEMPERATURE = "temperature";
    String SAMPLING_PARAMS = "sampling_params";

    String PROMPT_TOKENS = "prompt_tokens";
    String COMPLETION_TOKENS = "completion_tokens";
    String USAGE = "usage";
    String FLOW_NLA = "flow_nla";
    String ACTION_QUERY = "action_query";

    String CONVERSATION = "conversation";
    String NEXT_QUERY = "next_query";

    String FUNCTION_CALLING = "function_call";
    String NAME = "name";
    String PARAMETERS = "parameters";

    String APP = "app";
    String ACTION="action";

    String ATTRIBUTES="attributes";

    String QUERIES="queries";

    String DIMENSION = "dimension";

    String TASK_TYPE = "task_type";

    String MODEL_NAME = "model_name";

    String NORMALIZE_EMBEDDINGS = "normalize_embeddings";

    String DATA = "data";

    String CODE = "code";

    String MESSAGE = "message";

    String EMBEDDINGS = "embeddings";

    String MODEL_CONFIG  = "model_config";

    String TOTAL_TOKEN_COUNT = "total_token_count";

    String BEST_OF = "best_of";

    String CREATED_TIME = "created_time";
    String SENTENCES = "sentences";

    String SOURCE_LANGUAGE = "source_language";
    String TARGET_LANGUAGE = "target_language";
    String SKIP_PREPROCESS = "skip_preprocess";
    String AUTO="auto";

    String ERROR = "error";

    String TRANSLATION = "translation";
    String TRANSLATE = "translate";
    String INSIGHTS = "insights";

    String MAIL_REPLY = "mail_reply";
    String REPLY_MAIL = "reply_mail";
    /**
     * A hyphenated, mixed-case value, unlike the snake_case keys around it.
     */
    String X_ZOHO_APP = "X-ZOHO-App";

    String TOPICS = "topics";
    String INFO = "info";
    String HIGHLIGHTS = "highlights";
    String FOLLOW_UP = "follow_up";

    String HEADING_START = "heading_start";
    String MEETING_INSIGHTS = "meeting_insights";
    String NUM_OF_WORDS = "num_of_words";
    String DOCUMENTS = "documents";
    String DOCUMENT = "document";
    String SCORE = "score";

    String RETRIEVAL_DOCUMENT = "retrieval_document";
    String TABLE_NAME = "table_name";
    String COLUMNS = "columns";
    String SYNONYMS = "synonyms";
    String SCHEMA = "schema";
    String DATE_FORMATTING = "date_formatting";
    String TIMEZONE = "timezone";

    String SQL = "sql";
    String DB_SCHEMA = "db_schema";
    String DATATYPE = "datatype";
    /**
     * The explicit public here changes nothing, since every interface field is already public,
     * static and final.
     */
    public String LOOKUP = "lookup";
    /**
     * Upper-case twin of LOOKUP; String.equals is case-sensitive, so code that should accept both
     * forms must test each or use equalsIgnoreCase. OWNERLOOKUP and OWNERLOOKUP_CAPS follow the
     * same pattern.
     */
    public String LOOKUP_CAPS = "LOOKUP";
    String IS_FOREIGN_KEY = "is_foreign_key";
    String REFERENCE = "reference";

    public String ENUM = "enum";
    public String OWNERLOOKUP = "ownerlookup";
    public String OWNERLOOKUP_CAPS = "OWNERLOOKUP";

    /**
     * Mixed-case, hyphenated value, unlike the snake_case keys; its exact case must be kept
     * wherever it is compared with equals.
     */
    public String ZS_SYSTEMAUTHORIZATION= "ZS-SystemAuthorization";
    public String SYSTEMAUTH= "SystemAuth";

    String INFO_RETRIEVER = "info_retreiver";

    String INSTRUCTION = "instruction";

    String DONE = "done";
    String DONE_REASON = "done_reason";
    String STOP="stop";
    String STREAM = "stream";
    String CHOICES = "choices";
    String FINISH_REASON = "finish_reason";
    String INDEX = "index";
    String FUNCTION = "function";
    String TOOL_CHOICE = "tool_choice";
    String TOOLS = "tools";
    String ENABLE_AUTO_TOO_CHOICE = "enable_auto_tool_choice";
    String CONTENT_FILTER = "content_filter";
    String TOOL_CALLS = "tool_calls";
    String JSON_SCHEMA = "json_schema";
    String RESPONSE_FORMAT = "response_format";
    String ASSISTANT_PROMPT = "assistant_prompt";
    String PRESENCE_PENALTY = "presence_penalty";
    String FREQUENCY_PENALTY = "frequency_penalty";
    String REPETITION_PENALTY = "repetition_penalty";
}
