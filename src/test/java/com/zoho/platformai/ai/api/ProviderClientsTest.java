/*
 * Runs the clients that AIClientFactory builds for OpenAI, Azure OpenAI, DeepSeek, SiliconFlow,
 * Anthropic and Ollama against one StandInServer shared by the class. Each client gets its own
 * vendor configuration and authorization. Most tests check that the reply echoes the text sent and
 * that token counts follow the number of words sent. The last three tests parse hand-built replies
 * with the response parsers, or read a reply's JSON form. answer() hides which field a client
 * fills with the reply text.
 */
package com.zoho.platformai.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.platformai.ai.AIClient;
import com.zoho.platformai.ai.AIClientFactory;
import com.zoho.platformai.ai.StandInServer;
import com.zoho.platformai.ai.auth.AnthropicBasedAuthorization;
import com.zoho.platformai.ai.auth.AzureOpenAIAuthorization;
import com.zoho.platformai.ai.auth.DeepSeekAuthorization;
import com.zoho.platformai.ai.auth.EmptyAuthorization;
import com.zoho.platformai.ai.auth.OpenAIBasedAuthorization;
import com.zoho.platformai.ai.auth.SiliconFlowAuthorization;
import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.model.ChatReadingImpl;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.ReadingImpl;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.responseparser.anthropic.AnthropicTextGenerationImpl;
import com.zoho.platformai.ai.responseparser.ollama.OllamaTextGenrationImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The OpenAI-shaped, Anthropic and Ollama clients from the factory against the provider stand-in. */
class ProviderClientsTest {

	@RegisterExtension
	static final StandInServer server = StandInServer.forTestClass();

	private static ReadingImpl reading(String text) {
		ReadingImpl reading = new ReadingImpl();
		reading.setText(text);
		return reading;
	}

	/**
	 * Some results fill getContent and others only getData, so getContent is preferred and getData
	 * used when it is null.
	 */
	private static String answer(TextGeneration generation) {
		var text = generation.getData().get(0);
		return text.getContent() != null ? text.getContent() : text.getData();
	}

	@Test
	void openAIClientRunsEachOperation() throws Exception {
		// The second authorization argument is "org-1" here, while the other OpenAI clients pass
		// null.
		AIClient client = AIClientFactory.getInstance("openai", server.configuration("openai"), new OpenAIBasedAuthorization("k", "org-1", null), null);
		assertEquals("You said: hello there", answer(client.generateChats(reading("hello there"))));
		TextGeneration text = client.generateTexts(reading("count these four words"));
		assertEquals("You said: count these four words", answer(text));
		// The four prompt tokens are the four words of "count these four words".
		assertEquals(4, text.getUsage().getPrompt_tokens());
		ReadingImpl embedding = reading("apples and pears");
		embedding.setModel("text-embedding-3-small");
		EmbedGeneration one = client.generateEmbeddings(embedding);
		EmbedGeneration two = client.generateEmbeddings(embedding);
		// The same input embedded twice must give the same vector, compared as JSON strings.
		assertEquals(one.getData().get(0).getEmbeddings().toString(), two.getData().get(0).getEmbeddings().toString());
		assertTrue(client.generateImages(reading("a red boat")).getData().get(0).getURL().endsWith(".png"));
		assertTrue(client.getModels().stream().anyMatch(model -> "gpt-4o-mini".equals(model.getName())));
		// The batch text is a JSON array of two prompts, and the result holds one entry for each.
		ReadingImpl batch = reading(new JSONArray().put("first").put("second").toString());
		assertEquals(2, client.generateBatch(batch).getData().size());
	}

	@Test
	void openAIShapedProvidersRunTheirOperations() throws Exception {
		// The three providers go through the same checks, so they are built once and looped over.
		AIClient[] clients = {
				AIClientFactory.getInstance("azure_oai", server.configuration("azure_oai"), new AzureOpenAIAuthorization("k", null, null), null),
				AIClientFactory.getInstance("deepseek", server.configuration("deepseek"), new DeepSeekAuthorization("k", null, null), null),
				AIClientFactory.getInstance("siliconflow", server.configuration("siliconflow"), new SiliconFlowAuthorization("k", null, null), null)};
		for (AIClient client : clients) {
			assertEquals("You said: chat text", answer(client.generateChats(reading("chat text"))));
			assertEquals("You said: plain text", answer(client.generateTexts(reading("plain text"))));
			assertTrue(client.generateImages(reading("a green field")).getData().get(0).getURL().endsWith(".png"));
			// For these providers, the test only checks that some model is listed, not a
			// particular name.
			assertTrue(client.getModels().size() > 0);
		}
	}

	@Test
	void promptChatsCarryTheConversation() throws Exception {
		ChatReadingImpl chat = new ChatReadingImpl();
		chat.setContext("Be brief.");
		// Roles and content are parallel arrays, with one role per message in order.
		chat.setRoles(new String[] {"user", "assistant", "user"});
		chat.setContent(new String[] {"first question", "first answer", "second question"});
		AIClient openai = AIClientFactory.getInstance("openai", server.configuration("openai"), new OpenAIBasedAuthorization("k", null, null), null);
		TextGeneration generation = openai.generatePromptChats(chat);
		assertEquals("You said: second question", answer(generation));
		// Eight tokens include the context: two words in "Be brief." plus two in each of the three
		// messages.
		assertEquals(8, generation.getUsage().getPrompt_tokens());
		AIClient anthropic = AIClientFactory.getInstance("anthropic", server.configuration("anthropic"), new AnthropicBasedAuthorization("k", null, null), null);
		// The same ChatReadingImpl is sent unchanged to Anthropic and gets back the same echoed
		// last question.
		assertEquals("You said: second question", answer(anthropic.generatePromptChats(chat)));
	}

	@Test
	void anthropicAndOllamaAnswerChats() throws Exception {
		AIClient anthropic = AIClientFactory.getInstance("anthropic", server.configuration("anthropic"), new AnthropicBasedAuthorization("k", null, null), null);
		assertEquals("You said: hi claude", answer(anthropic.generateChats(reading("hi claude"))));
		// The text reply is trimmed before comparing, so whitespace around it does not fail the
		// check.
		assertEquals("You said: legacy prompt", answer(anthropic.generateTexts(reading("legacy prompt"))).trim());
		AIClient ollama = AIClientFactory.getInstance("ollama", server.configuration("ollama"), new EmptyAuthorization(), null);
		ReadingImpl local = reading("hi llama");
		// The Ollama reading names a model; without one the call fails, as
		// mistakesComeBackAsErrors shows.
		local.setModel("llama3.2");
		TextGeneration generation = ollama.generateChats(local);
		assertEquals("You said: hi llama", answer(generation));
		// The two prompt tokens are the two words of "hi llama".
		assertEquals(2, generation.getUsage().getPrompt_tokens());
	}

	@Test
	void mistakesComeBackAsErrors() {
		AIClient noKey = AIClientFactory.getInstance("openai", server.configuration("openai"), new OpenAIBasedAuthorization("", null, null), null);
		AIAPIException error = assertThrows(AIAPIException.class, () -> noKey.generateChats(reading("hello")));
		// An empty OpenAI key is refused with 401, which comes back as an AIAPIException.
		assertEquals(401, error.getApiStatusCode());
		AIClient ollama = AIClientFactory.getInstance("ollama", server.configuration("ollama"), new EmptyAuthorization(), null);
		// The missing Ollama model gives an IllegalStateException, a different type from the
		// service errors checked above.
		assertThrows(IllegalStateException.class, () -> ollama.generateChats(reading("no model given")));
	}

	@Test
	void openAIAndAzureChatRepliesKeepTheirContentInJson() throws Exception {
		AIClient openai = AIClientFactory.getInstance("openai", server.configuration("openai"), new OpenAIBasedAuthorization("k", null, null), null);
		AIClient azure = AIClientFactory.getInstance("azure_oai", server.configuration("azure_oai"), new AzureOpenAIAuthorization("k", null, null), null);
		for (AIClient client : new AIClient[] {openai, azure}) {
			// optString yields an empty string when content is missing, so a reply without it
			// fails the comparison rather than throwing.
			assertEquals("You said: hi", client.generateChats(reading("hi")).getData().get(0).toJson().optString("content"));
		}
	}

	@Test
	void anOllamaToolCallEndingInStopKeepsItsFinishReason() throws Exception {
		String reply = "{\"model\":\"llama3.2\",\"message\":{\"role\":\"assistant\",\"content\":\"\",\"tool_calls\":[{\"function\":"
				+ "{\"name\":\"weather\",\"arguments\":{\"city\":\"Paris\"}}}]},\"done\":true,\"done_reason\":\"stop\"}";
		// The reply says done_reason stop but carries tool_calls, and the expected finish reason
		// is tool_calls.
		assertEquals("tool_calls", OllamaTextGenrationImpl.getResponse(new HashMap<>(Map.of("responseCode", 200, "response", reply)), "ollama").getData().get(0).getFinish_reason());
	}

	@Test
	void anAnthropicReplyInSeveralTextBlocksKeepsThemAll() throws Exception {
		String reply = "{\"type\":\"message\",\"model\":\"claude\",\"content\":[{\"type\":\"text\",\"text\":\"The store opens \"},"
				+ "{\"type\":\"text\",\"text\":\"at nine.\"}],\"stop_reason\":\"end_turn\"}";
		// Both text blocks are joined in order with nothing added between them: "The store opens "
		// plus "at nine.".
		assertEquals("The store opens at nine.", answer(AnthropicTextGenerationImpl.getResponse(new HashMap<>(Map.of("responseCode", 200, "response", reply)), "anthropic")));
	}
}
