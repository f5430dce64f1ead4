/*
 * Checks that DataFormatter turns a vendor-shaped chat request into a ChatReadingImpl while
 * masking personal data through a PIIHandler, and that PlatformAITransformer puts masked values
 * back into a reply. The constants are single-quoted JSON, which org.json accepts: an OpenAI-style
 * request, a native request with contents, tool results and a required tool choice, and a reply
 * whose masked tokens match the ones made while formatting. The first test must pass the same
 * PIIHandler to both steps, because unmasking depends on the tokens recorded when the request was
 * read.
 */
package com.zoho.platformai.ai.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.platformai.ai.constants.PlatformAIConstants.AIVendor;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIMessageContent;
import com.zoho.platformai.ai.model.ChatReadingImpl;
import com.zoho.platformai.ai.model.Message;
import com.zoho.platformai.ai.responseparser.PlatformAITransformer;
import com.zoho.platformai.ai.responseparser.openai.OpenAINewTextGenerationImpl;
import com.zoho.platformai.constants.Endpoint;
import com.zoho.platformai.pii.PIIHandler;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DataFormatterTest {

	/**
	 * Ordinal of the CHAT endpoint, passed as the formatter's second argument.
	 */
	private static final int CHAT = Endpoint.CHAT.ordinal();
	private static final String EMAIL = "jane.doe@example.com";

	/**
	 * A system message, user text plus an image, an assistant tool call and its result; the same
	 * address appears in the text and in the call's arguments and is masked as two numbered
	 * tokens.
	 */
	private static final String OPENAI_REQUEST = "{'messages':["
			+ "{'role':'system','content':'Be terse.'},"
			+ "{'role':'user','content':[{'type':'text','text':'Mail " + EMAIL + "'},"
			+ "  {'type':'image_url','image_url':{'url':'https://img.test/a.png'}}]},"
			+ "{'role':'assistant','content':null,'tool_calls':[{'id':'call_1','type':'function',"
			+ "  'function':{'name':'send_mail','arguments':'{\"to\":\"" + EMAIL + "\"}'}}]},"
			+ "{'role':'tool','tool_call_id':'call_1','content':'sent'}],"
			+ "'tools':[{'type':'function','function':{'name':'send_mail','description':'Send','parameters':{}}}],"
			+ "'tool_choice':{'type':'function','function':{'name':'send_mail'}}}";

	private static final String NATIVE_REQUEST = "{'context':'Reply briefly.','messages':["
			+ "{'role':'user','contents':[{'type':'text','text':'Call +1 415 555 0100'},"
			+ "  {'type':'image','image':{'type':'url','url':'https://img.test/b.png'}}]},"
			+ "{'role':'assistant','tool_calls':[{'id':'c1','type':'function','function':{'name':'dial','arguments':'{}'}}]},"
			+ "{'role':'tool','tool_results':[{'id':'c1','content':'busy','name':'dial','is_success':false}]},"
			+ "{'role':'assistant','tool_calls':[{'id':'c2','type':'function','function':{'name':'dial','arguments':'{}'}}]},"
			+ "{'role':'user','content':'Thanks'}],"
			+ "'tools':[{'type':'function','function':{'name':'dial','description':'Dial','parameters':{}}}],"
			+ "'tool_choice':{'function':{'type':'required','names':['dial']}}}";

	/**
	 * Two choices: plain content holding the first masked token, and a tool call whose arguments
	 * hold the second.
	 */
	private static final String REPLY = "{'id':'chatcmpl-1','object':'chat.completion','created':1700000000,'model':'gpt-x',"
			+ "'usage':{'prompt_tokens':9,'completion_tokens':4,'total_tokens':13},'choices':["
			+ "{'index':0,'finish_reason':'stop','message':{'role':'assistant','content':'Sent to <email_address_1>.'}},"
			+ "{'index':1,'finish_reason':'tool_calls','message':{'role':'assistant','content':null,'tool_calls':["
			+ "  {'id':'call_2','type':'function','function':{'name':'send_mail','arguments':'{\"to\":\"<email_address_2>\"}'}}]}}]}";

	@Test
	void openAIRequestIsNormalisedAndReplyUnmasked() throws Exception {
		int openai = AIVendor.OPENAI.ordinal();
		PIIHandler pii = new PIIHandler();
		ChatReadingImpl chat = new ChatReadingImpl();
		// The same handler goes to the transformer below, so the reply's tokens can be mapped
		// back.
		new DataFormatter(openai, CHAT, openai, pii).getChatData(new JSONObject(OPENAI_REQUEST), chat);

		// The system message becomes the context and is not kept as a message, so four request
		// messages become 3.
		assertEquals("Be terse.", chat.getContext());
		List<Message> messages = chat.getMessages();
		assertEquals(3, messages.size());
		List<AIMessageContent> parts = messages.get(0).getContents();
		assertEquals("Mail <email_address_1>", parts.get(0).getText());
		// image_url parts come back typed "image", with the URL as the attachment data.
		assertEquals("image", parts.get(1).getType());
		assertEquals("https://img.test/a.png", parts.get(1).getAttachment().getData());
		assertEquals("{\"to\":\"<email_address_2>\"}", messages.get(1).getTools().get(0).getFunction().getArguments());
		// The tool message is kept as a tool result under its call id.
		assertEquals("call_1", messages.get(2).getToolResults().get(0).getId());
		assertEquals("send_mail", chat.getTools().get(0).getFunction().getName());
		// A tool_choice naming a function is read as that function's name.
		assertEquals("send_mail", chat.getToolChoice().getFunction());

		HashMap<String, Object> reply = new HashMap<>();
		reply.put("response", new JSONObject(REPLY).toString());
		reply.put("responseCode", 200);
		// The reply is parsed as a chat completion, then rebuilt as OpenAI-format JSON with the
		// masked values restored.
		JSONObject out = PlatformAITransformer.getOpenAIFormatData(OpenAINewTextGenerationImpl.getResponse(reply, "openai"), pii);

		JSONArray choices = out.getJSONArray("choices");
		assertEquals(13, out.getJSONObject("usage").getInt("total_tokens"));
		assertEquals("assistant", choices.getJSONObject(0).getJSONObject("message").getString("role"));
		assertEquals("Sent to " + EMAIL + ".", choices.getJSONObject(0).getJSONObject("message").getString("content"));
		JSONObject call = choices.getJSONObject(1).getJSONObject("message").getJSONArray("tool_calls").getJSONObject(0);
		assertEquals("{\"to\":\"" + EMAIL + "\"}", call.getJSONObject("function").getString("arguments"));
	}

	@Test
	void nativeRequestIsNormalised() throws Exception {
		int anthropic = AIVendor.ANTHROPIC.ordinal();
		ChatReadingImpl chat = new ChatReadingImpl();
		new DataFormatter(anthropic, CHAT, anthropic, new PIIHandler()).getChatData(new JSONObject(NATIVE_REQUEST), chat);

		List<Message> messages = chat.getMessages();
		// All five request messages are kept; in this shape the context is a separate field, not a
		// message.
		assertEquals(5, messages.size());
		// The phone number is replaced by the first numbered token of its kind.
		assertEquals("Call <phone_number_or_numberic_id_or_random_id_1>", messages.get(0).getContents().get(0).getText());
		assertEquals("https://img.test/b.png", messages.get(0).getContents().get(1).getAttachment().getData());
		// Each assistant message carries only its own calls.
		assertEquals(1, messages.get(1).getTools().size());
		assertEquals("c2", messages.get(3).getTools().get(0).getId());
		// The tool-result message is given the role user, and its is_success of false is kept.
		assertEquals("user", messages.get(2).getRole());
		assertFalse(messages.get(2).getToolResults().get(0).isSuccess());
		assertEquals("Thanks", messages.get(4).getContent());
		// A required tool choice listing one name is read as that function.
		assertEquals("dial", chat.getToolChoice().getFunction());
		assertEquals("dial", chat.getTools().get(0).getFunction().getName());
		// startsWith leaves room for text added after the request's context.
		assertTrue(chat.getContext().startsWith("Reply"));
	}

	@Test
	void nativeRequestWithoutContextKeepsItsPromptText() throws Exception {
		int anthropic = AIVendor.ANTHROPIC.ordinal();
		JSONObject request = new JSONObject("{'messages':[{'role':'user','content':'Hi'}]}");
		new DataFormatter(anthropic, CHAT, anthropic, new PIIHandler()).getChatData(request, new ChatReadingImpl());
		// With no context given, the formatter writes the message text into the request itself
		// under prompt_text.
		assertEquals("Hi", request.getString("prompt_text"));
	}

	@Test
	void openAIRequestKeepsBracketedTextAndItsJsonSchema() throws Exception {
		int openai = AIVendor.OPENAI.ordinal();
		ChatReadingImpl chat = new ChatReadingImpl();
		new DataFormatter(openai, CHAT, openai, new PIIHandler()).getChatData(new JSONObject(
				"{'messages':[{'role':'user','content':'[draft] check this [v2]'}],'response_format':{'type':'json_schema',"
						+ "'json_schema':{'name':'r','schema':{'type':'object'}}}}"), chat);
		// Bracketed words are kept exactly as written.
		assertEquals("[draft] check this [v2]", chat.getMessages().get(0).getContent());
		// The schema inside response_format.json_schema becomes the reading's response format
		// schema.
		assertEquals("object", chat.getResponseFormatSchema().getString("type"));
	}

	@Test
	void toolWithoutFunctionIsRejected() {
		int openai = AIVendor.OPENAI.ordinal();
		JSONObject request = new JSONObject("{'messages':[{'role':'user','content':'Hi'}],'tools':[{'type':'function'}]}");
		// A tool of type function with no function object makes the formatter throw AIException.
		assertThrows(AIException.class,
				() -> new DataFormatter(openai, CHAT, openai, new PIIHandler()).getChatData(request, new ChatReadingImpl()));
	}
}
