/*
 * Holds prompt text and format strings sent to a language model, plus string keys naming request
 * fields, task types and response entries. The templates take arguments through String.format,
 * some by position, so each template's placeholders fix the order of arguments a caller must pass.
 */
package com.zoho.platformai.ai.connector;

public class AIConstants {
    public static final String GENERAL_SYSTEM_PROMPT = "You are a helpful assistant.";
    public static final String PROMPT = "Generate ";
    /**
     * The first %s names what to generate and the second is the content; for example, formatting
     * with "Summary" and "abc" gives "Generate Summary for the content inside triple
     * backticks.\n``` abc ```".
     */
    public static final String PROMPT_CONTENT = "Generate %s for the content inside triple backticks.\n``` %s ```"; 
    public static final String PROMPT_HASHTAGS = "Hashtags";
    public static final String PROMPT_SOCIAL_MEDIA_POST = "Social Media Post Content";
    public static final String PROMPT_INSTAGRAM_CAPTION = "Instagram Caption";
    public static final String PROMPT_TWITTER_THREADS = "Twitter Threads";
    public static final String PROMPT_TWITTER_POST = "Twitter Tweet Content";
    public static final String PROMPT_REPHRASE_CONTENT = "You are a versatile language processing model. Your task is to rephrase the content given as input.\nMake sure that the meaning of the output content is same as input content. If you encounter an url or any other content that's rephrased, just retain that in the output as it is.\n"; 
    public static final String PROMPT_TRANSLATION = "Translation";
    public static final String PROMPT_CHECKLIST = "Checklist";
    public static final String PROMPT_SUMMARY = "Summary";
    /**
     * Positional slots: %3$s follows "short note", %2$s ends the first sentence and %1$s is the
     * quoted topic; for example, formatting with "rivers", "" and " in 50 words" gives "Write a
     * short note in 50 words on the below topic.\n\n\"rivers\"".
     */
    public static final String PROMPT_SHORTNOTE = "Write a short note%3$s on the below topic.%2$s\n\n\"%1$s\""; 
    public static final String PROMPT_SHORT_SENTENCE = "Short Sentence";
    public static final String PROMPT_FORM_FIELD = "Fields with Data Type and Mandatory Information";
    public static final String PROMPT_PASSIVE_TO_ACTIVE_VOICE = "Passive to Active voice";
    public static final String PROMPT_MINUTES_OF_MEETING = "Minutes of Meeting";
    public static final String PROMPT_GRAMMAR = "You are my language assistant. You will help me correct spelling mistakes, grammar errors and punctuation errors in my content. You should only give the corrected content. If there are no mistakes then give the same content itself. If there are other instructuons in the content then skip them";
    /**
     * Puts the quoted content first and the instruction after it.
     */
    public static final String PROMPT_GRAMMER_USER = "\"%1$s\"\n\nCorrect the above content";
    /**
     * Same slot layout as PROMPT_SHORTNOTE: %3$s follows "reply", %2$s ends the first line and
     * %1$s is the quoted email.
     */
    public static final String PROMPT_EMAIL_REPLY = "Write a reply%3$s for the below email%2$s\n\n\"%1$s\"";
    /**
     * Starts with two line breaks, so in the %2$s slot of PROMPT_EMAIL_REPLY the tone request
     * would stand as its own paragraph before the email.
     */
    public static final String PROMPT_STYLE_EMAIL_REPLY = "\n\nMake sure the response is in %1$s tone.";
    public static final String PROMPT_STYLE = " %1$s";
    /**
     * The leading space lets it follow a word directly; formatted with "50" it yields " in 50
     * words".
     */
    public static final String PROMPT_LENGTH = " in %1$s words";
    public static final String PROMPT_INCLUDING = " including ";
    public static final String PROMPT_FOR = " for ";
    public static final String PROMPT_INCLUDES_EMOJIS = " emojis ";
    public static final String PROMPT_INCLUDES_HASHTAGS = " hashtags ";
    
    /**
     * Some values differ from their constant names, e.g. SHORT_SENTENCE is "shortensentence" and
     * FORM_FIELD is "fieldslist", so compare against the constant, not a spelled-out name.
     */
    public static final String COMPLETION = "completion";
    public static final String EMOJIS = "emojis";
    public static final String HASHTAGS = "hashtags";
    public static final String SOCIAL_MEDIA_POST = "social_media_post";
    public static final String INSTAGRAM_CAPTION = "instagram_caption";        
    public static final String TWITTER_THREADS = "twitter_threads";
    public static final String TWITTER_POST = "twitter_post";
    public static final String REPHRASE_CONTENT = "rephrase";
    public static final String TRANSLATION = "translation";
    public static final String CHECKLIST = "checklist";
    public static final String SUMMARY = "summary";
    public static final String SHORTNOTE = "shortnote";
    public static final String SHORT_SENTENCE = "shortensentence";
    public static final String FORM_FIELD = "fieldslist";
    public static final String PASSIVE_TO_ACTIVE_VOICE = "passiveactivevoice";
    public static final String MINUTES_OF_MEETING = "minutesofmeeting";
    public static final String GRAMMAR = "grammar";
    public static final String EMAIL_REPLY = "email_reply";
    
    public static final String MEDIA = "media";
    public static final String IMAGE = "image";
    public static final String AI = "ai";
    public static final String CATEGORY = "category";
    public static final String CATEGORY_STYLE = "category_style";
    public static final String NUMBER_OF_WORDS = "number_of_words";
    public static final String MODEL = "model";
    public static final String INCLUDES = "includes";
    public static final String TEXT = "text";
    public static final String VARIATIONS = "variations";

    public static final String TEMPERATURE = "temperature";
    public static final String TOP_P = "top_p";
    public static final String MAX_TOKENS = "max_tokens";
    public static final String SIZE = "size";
    public static final String IMAGE_FORMAT = "image_format";

    public static final String CONTENTS = "contents";
    public static final String IMAGES = "images";
    public static final String API_KEY = "api_key";
    public static final String CHAT = "chat";
    
    public static final String REQUESTED_TIME = "requested_time";
    public static final String CREATED_TIME = "created_time";
    public static final String UPDATED_TIME = "updated_time";
    /**
     * ERROR, SUCCESS, FAILURE and MESSAGE repeat the values of the same-named CommonConstants
     * fields, so either class's constant matches the same string.
     */
    public static final String ERROR = "error";
    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";
    public static final String VALIDATE = "validate";
    public static final String MESSAGE = "message";
    public static final String EMBEDDING = "embedding";

}
