/*
 * Lists the AI endpoints, each with a display label. The int form of an endpoint is its ordinal.
 * getEndpoint maps a name to that number and falls back to DEFAULT. getEndpointStr and
 * getEndpointLabel map the number back to the constant name or to the label, and return "" when it
 * is out of range. Because the numbers are ordinals, inserting, removing or reordering constants
 * shifts the number of every later one. Adding new constants at the end leaves existing numbers
 * unchanged.
 */
package com.zoho.platformai.constants;

public enum Endpoint {

	/**
	 * DEFAULT is ordinal 0 and is also what getEndpoint returns for an unknown name, so a failed
	 * lookup and a real DEFAULT give the same result.
	 */
	DEFAULT("Default"), //0
	CHAT("Chat"),
	COMPLETION("Completion"),
	/**
	 * Labels are free text and nothing checks that they are unique. Lookups by name match the
	 * constant names, never the labels.
	 */
	CHECKLIST("Checklist"),
	SHORTNOTE("Short Note"),
	REPHRASE("Rephrase"),
	SUMMARY("Summary"),
	PASSIVEACTIVEVOICE("Passive Active Voice"),
	SHORTENSENTENCE("Short Sentence"),
	MINUTESOFMEETING("Minutes Of Meeting"),
	FIELDSLIST("Fields List"),
	CODE_GENERATE("Code Generation"),
	CODE_DEBUG("Code Debug"),
	CODE_EXPLAIN("Code Explain"),
	CODE_DOCUMENTATION("Code Documentation"),
	CODE_TESTCASES("Code Testcases"),
	INFORMATION_EXTRACT("Information Extract"),
	COMPLETION_BATCH("Completion Batch"),
	FOLLOWUPTASKS("Follow Up Tasks"),
	TRANSLATION("Translation"),
	/**
	 * The trailing number comments mark every tenth ordinal, e.g. PRODUCTDESC is 20. They stay
	 * correct only while no constant before them moves.
	 */
	PRODUCTDESC("Product Description"), //20
	IMAGE("Image"),
	EMAIL_REPLY("Email Reply"),
	TITLE("Title Generation"),
	GRAMMAR("Grammar Check"),
	INTENT("Intention Identifier"),
	DESK_ANSWER("Knowledge Base Bot"),
	DESK_SUMMARY("Conversation Summary"),
	DESK_KEYWORDS("Keywords"),
	DESK_TONE("Tone Sense"),
	DESK_SENTIMENT("Sentiment Sense"), //30
	EMBEDDING("Embedding"),
	RAR("Rephrase and Respond"),
	KBBOT("Knowledge Base Bot V2"),
	CONVO_SUMMARY("Conversation Summary V2"),
	CONVO_KEYWORDS("Conversation Keywords V2"),
	CONVO_TONE("Conversation Tone Sense V2"),
	CONVO_SENTIMENT("Conversation Sentiment V2"),
	EMAIL_GENERATE("Email Generation"),
	EMAIL_LABEL("Email Label"),
	ONE_WORD("One Word"), //40
	KEYWORDS("Generate Keywords"),
	HEADLINE("Generate Headline"),
	SHORTENER("Shorten Text"),
	PUNCTUATION("Punctuate sentence"),
	REPLY_TO_REVIEW("Reply to Review"),
	APPUSECASES("App Use Case Generation"),
	APPSCHEMA("App schema Generation"),
	GENERATEDATA("Data Generation"),
	SECURITY_TESTCASES("Security Testcases"),
	RULE_GUIDE("Rule Guide"), //50
	CONTENT("Content Generation"),
	TWEET("Tweet Generation"),
	STORY("Story Generation"),
	ESSAY("Essay Generation"),
	QA_GEN("QA Generation"),
	ASSISTANT_CHAT("Assistant Chat"),
	CAMPAIGNS_PLANNER("Campaigns Planner"),
	VISION("Vision"),
	CREATEFLOWCHART("Create Flow Chart"),
	INDUSTRYINFO("Industry Info"), //60
	ABBREVIATION_EXPANSION("Abbreviation Expansion"),
	MEETING_HIGHLIGHTS("Meeting Hihglights"),
	MEETING_TOPICS("Meeting Topics"),
	GENERATEINVOICE("Generate Invoice"),
	SINGULAR_FORM("Singular Form"),
	GENERATEHASHTAG("Generate hashtag"),
	GENERATEINSTACAPTION("Generate Insta Caption"),
	GENERATETWEET("Generate Tweet"),
	ISSECURITYQUESTION("Is Security Question?"),
	GENERATEREPLYCOMMENT("Generate Reply or Comment"), //70
	MODEL("Models"),
	NLA_APP("NLA App"),
    NLA_ACTION("NLA Action"),
    NLA_ATTRIBUTES("NLA Attributes"),
    RESUMESUMMARY("Resume Summary"),
    NAMED_ENTITY_EXTRACTION("Named Entity Extracion"),
    SCENARIO_SENTIMENT("Scenario Sentiment"),
    DESCRIBE_FORM_LABEL("Describe Form Label"),
    MINDMAP("Mind Map"),
    CATEGORIZE_CONTENT("Categorize Content"), //80
    CATEGORIZE_TEXTS("Categorize Texts"),
    GENERATESOCIALMEDIACONTENT("Social Media Content"),
    IMPROVEIMAGEPROMPT("Improve Image Prompt"),
    SUGGESTENDPOINT("Suggest Endpoint"),
    TRANSCRIPT_SUMMARY("Transcript summary"),
    TRANSCRIPT("Transcript"),
    HEADING_START("Heading and Starting Sentence"),
    EXTRACTKEYINFO("Extract key Information"),
    GENERATEWEBSITEOUTLINE("Generate Website Outline"),
    RERANK("Rerank"), //90
    CONTEXTUALTRANSLATION("Contextual Translation"),
    AGREEMENTDOCTEMPLATE("Agreement Document Template"),
    GENERATEWEBSITECONTENT("Generate Website Content"),
    KEY_VERIFICATION("API Key Verification"),
    TEXT_TO_SQL("Text To Sql"),
    IMAGE_EDIT("Image Edit"),
    GENERATESECTIONTAGS("Generate Section Tags"),
    DOMAIN_NAME_SUGGESTION("Domain Name Suggestion"),
    FUNCTION_CALLING("Function calling"),
    INFO_RETRIEVER("Info Retriever"), //100
    CONVERSATION_SIMILARITY("Conversation Similarity"),
    REPHRASE_QUERY("Rephrase Query"),
    FILTER_MAIL("filter_mail"),
    TRANSLATION_AUDIO("Translation  Audio"),
    FIELDSLISTSUGGESTION("Fields List Suggestion"),
    GENERATESURVEY("Generate Survey"),
    SURVEYQUESTIONCLASSIFIER("Survey Question Classifier"),
    CREATECUSTOMMODULES("Create Custom Modules"),
    CREATEMJMLTEMPLATE("Create MJML Template"),
    RELEASENOTES("Release Notes"), //110
    CREATESMSIVRTEMPLATE("Create SMS IVR Template"),
    ITEMRECOMMENDATION("Item Recommendation"),
    SALESFORECAST("Sales Forecast"),
    CREATEBLUEPRINT("Create Blue Print"),
    PROJECTINSIGHTS("Project Insights"),
    CHAT_COMPLETIONS("Chat Completions"),
    GENERATEFORM("Generate Form"),
    ELABORATE("Elaborate"),
    RESPONSES("Responses"),
    AUDIO_TTS("Audio TTS"), //120
    REALTIME("Realtime"),
    ORGANIZATION_COSTS("Organization Costs"),
    ORGANIZATION_AUDIT_LOG("Organization Audit Log"),
    
    /**
     * The lone semicolon ends the constant list. Adding constants directly above it keeps all
     * existing ordinals.
     */
    ;
	
	/**
	 * The human-readable name returned by getLabel and getEndpointLabel; no lookup uses it.
	 */
	private String label;
	
	private Endpoint(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}

	/**
	 * The input is upper-cased and must then match a constant name exactly. For example, "chat"
	 * gives CHAT, which is 1, and "code_debug" gives CODE_DEBUG, which is 12. "Chat Completions"
	 * fails because of the space and yields 0. A null categoryStr throws NullPointerException,
	 * which this method does not catch.
	 */
	public static int getEndpoint(String categoryStr) {
		try {
			return valueOf(categoryStr.toUpperCase()).ordinal();
		} catch (IllegalArgumentException e) {
			// valueOf throws IllegalArgumentException for a name that matches no constant.
			return DEFAULT.ordinal();

		}

	}

	/**
	 * This reverses getEndpoint by ordinal. For example, 12 gives "CODE_DEBUG", the constant name
	 * from toString and not the label. -1, or any value at least values().length, gives "". Each
	 * call takes a fresh copy of the array from values().
	 */
	public static String getEndpointStr(int category) {
		Endpoint[] endpoints = Endpoint.values();
		if (category >= 0 && category < endpoints.length) {
			return endpoints[category].toString();
		}
		return "";
	}
	
	/**
	 * Applies the same bounds check as getEndpointStr but returns the label, e.g. 12 gives "Code
	 * Debug". Out-of-range ids give "".
	 */
	public static String getEndpointLabel(int id) {
		Endpoint[] endpoints = Endpoint.values();
		if (id >= 0 && id < endpoints.length) {
			return endpoints[id].label;
		}
		return "";
	}
	
}
