/*
 * Checks that streamed chats reach the caller's StreamResponseHandler one chunk at a time, and
 * that each vendor's parser rebuilds a whole TextGeneration from the collected chunks. Collector
 * records the first result text of each event. stream builds a client through AIClientFactory with
 * a supplier that returns that collector, sends a streamed reading and returns what was collected.
 * streamed imitates a finished stream: it passes each event line through a parser's
 * processStreamChunk and wraps all chunks in a response map flagged "stream", which the
 * getResponse tests then parse.
 */
package com.zoho.platformai.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.platformai.ai.AIClient;
import com.zoho.platformai.ai.AIClientFactory;
import com.zoho.platformai.ai.StandInServer;
import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.auth.DeepSeekAuthorization;
import com.zoho.platformai.ai.auth.EmptyAuthorization;
import com.zoho.platformai.ai.auth.OpenAIBasedAuthorization;
import com.zoho.platformai.ai.auth.SiliconFlowAuthorization;
import com.zoho.platformai.ai.model.FunctionImpl;
import com.zoho.platformai.ai.model.ReadingImpl;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.ToolImpl;
import com.zoho.platformai.ai.pii.PIIResponseHandler;
import com.zoho.platformai.ai.responseparser.anthropic.AnthropicTextGenerationImpl;
import com.zoho.platformai.ai.responseparser.deepseek.DeepSeekTextGenrationImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAINewTextGenerationImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAITextGenerationImpl;
import com.zoho.platformai.ai.stream.StreamResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Streamed chats reach the caller's StreamResponseHandler chunk by chunk, through each client's parser. */
class StreamedChatTest {

	/**
	 * One server serves all tests; configuration(key) gives each client its vendor's settings.
	 */
	@RegisterExtension
	static final StandInServer server = StandInServer.forTestClass();

	/** Collects the text of each chunk it is given. */
	static class Collector implements StreamResponseHandler {
		/**
		 * Filled in arrival order, so joining the list gives back the streamed answer.
		 */
		final List<String> chunks = new ArrayList<>();

		@Override
		public void setServerSentEventHeaders() {
		}

		@Override
		public void writeServerSentEvents(JSONObject event) {
			// Each event must carry data.results with the chunk text at index 0; an event of any
			// other shape throws here and fails the test.
			chunks.add(event.getJSONObject("data").getJSONArray("results").getString(0));
		}

		@Override
		public void closeServerSentEvents() {
		}

		@Override
		public PIIResponseHandler getPIIHandler() {
			return null;
		}

		@Override
		public void setHeader(String key, String value) {
		}
	}

	private static List<String> stream(String key, Authorization authorization, String model) throws Exception {
		Collector collector = new Collector();
		// The supplier hands back the same collector every time, so every chunk the client writes
		// lands in the list returned below.
		AIClient client = AIClientFactory.getInstance(key, server.configuration(key), authorization, () -> collector);
		ReadingImpl reading = new ReadingImpl();
		reading.setText("stream this back");
		reading.setModel(model);
		reading.setStream(true);
		// The returned generation is ignored; only the chunks passed to the handler are checked.
		client.generateChats(reading);
		return collector.chunks;
	}

	@Test
	void chunksArriveInOrder() throws Exception {
		List<String> openai = stream("openai", new OpenAIBasedAuthorization("k", null, null), null);
		// The OpenAI route sends five chunks, which joined in order give the full echo.
		assertEquals(5, openai.size());
		assertEquals("You said: stream this back", String.join("", openai));
		assertEquals("You said: stream this back", String.join("", stream("deepseek", new DeepSeekAuthorization("k", null, null), null)));
		// Ollama's joined text is trimmed before comparing, so whitespace at either end is
		// allowed; it also needs an explicit model where the others pass null.
		assertEquals("You said: stream this back", String.join("", stream("ollama", new EmptyAuthorization(), "llama3.2")).trim());
	}

	@Test
	void aChatWithToolsIsAnsweredWhole() throws Exception {
		FunctionImpl function = new FunctionImpl();
		function.setName("lookup");
		function.setDescription("Looks a word up");
		function.setParameters(new JSONObject().put("type", "object"));
		ToolImpl tool = new ToolImpl();
		tool.setType("function");
		tool.setFunction(function);
		// keys and authorizations are parallel arrays: index i pairs a client key with its
		// vendor's authorization.
		String[] keys = {"openai", "deepseek", "siliconflow", "ollama"};
		Authorization[] authorizations = {new OpenAIBasedAuthorization("k", null, null), new DeepSeekAuthorization("k", null, null),
				new SiliconFlowAuthorization("k", null, null), new EmptyAuthorization()};
		for (int i = 0; i < keys.length; i++) {
			Collector collector = new Collector();
			ReadingImpl reading = new ReadingImpl();
			reading.setText("look this up");
			reading.setModel(keys[i].equals("ollama") ? "llama3.2" : null);
			reading.setStream(true);
			// With a tool added, the client answers whole even though stream is set, which the
			// empty collector below confirms.
			reading.setTools(List.of(tool));
			Text text = AIClientFactory.getInstance(keys[i], server.configuration(keys[i]), authorizations[i], () -> collector)
					.generateChats(reading).getData().get(0);
			// Some vendors fill content and others data, so whichever is non-null is compared; the
			// client key is the failure message.
			assertEquals("You said: look this up", text.getContent() != null ? text.getContent() : text.getData(), keys[i]);
			assertTrue(collector.chunks.isEmpty());
		}
	}

	/** What the network client hands a parser once a stream ends: every event's chunks, flagged "stream". */
	private static HashMap<String, Object> streamed(Function<JSONArray, JSONArray> parser, String... events) {
		JSONArray chunks = new JSONArray();
		for (String event : events) {
			// Each event is prefixed "data: " like a server-sent event line and parsed alone, and
			// every chunk the parser returns is appended, so several events build one array.
			parser.apply(new JSONArray().put("data: " + event)).forEach(chunks::put);
		}
		// Map.of is copied into a HashMap because getResponse takes a HashMap; responseCode 200
		// and the "stream" flag mark a finished stream.
		return new HashMap<>(Map.of("responseCode", 200, "response", new JSONObject().put("stream", true).put("data", chunks).toString()));
	}

	@Test
	void aRebuiltOpenAIStreamKeepsTheUsageOfItsLastChunk() throws Exception {
		// The first chunk carries the text and the second only usage with empty choices; the total
		// of 4 (3 prompt plus 1 completion) must survive the rebuild.
		TextGeneration chat = OpenAINewTextGenerationImpl.getResponse(streamed(OpenAINewTextGenerationImpl::processStreamChunk,
				"{\"object\":\"chat.completion.chunk\",\"model\":\"gpt-4o\",\"choices\":[{\"index\":0,\"delta\":{\"content\":\"Hi\"}}]}",
				"{\"object\":\"chat.completion.chunk\",\"model\":\"gpt-4o\",\"choices\":[],\"usage\":{\"prompt_tokens\":3,\"completion_tokens\":1,\"total_tokens\":4}}"), "openai");
		assertEquals(4, chat.getUsage().getTotal_tokens());
	}

	@Test
	void aRebuiltChatCompletionStreamKeepsItsUsageChunkWithoutForwardingIt() throws Exception {
		String usage = "{\"object\":\"chat.completion.chunk\",\"model\":\"gpt-4o\",\"choices\":[],\"usage\":{\"prompt_tokens\":3,\"completion_tokens\":1,\"total_tokens\":4}}";
		TextGeneration chat = OpenAITextGenerationImpl.getResponse(streamed(OpenAITextGenerationImpl::processStreamChunk,
				"{\"object\":\"chat.completion.chunk\",\"model\":\"gpt-4o\",\"choices\":[{\"index\":0,\"delta\":{\"content\":\"Hi\"}}]}", usage), "openai");
		assertEquals(4, chat.getUsage().getTotal_tokens());
		// Parsed alone, the usage-only chunk yields an entry without "data", so it gives a
		// caller's handler no text.
		assertFalse(OpenAITextGenerationImpl.processStreamChunk(new JSONArray().put("data: " + usage)).getJSONObject(0).has("data"));
	}

	@Test
	void aRebuiltDeepSeekStreamCutOffWhileReasoningGivesTheReasoning() throws Exception {
		// Only reasoning_content arrives before the stream ends, and the rebuilt reply still
		// carries it.
		TextGeneration chat = DeepSeekTextGenrationImpl.getResponse(streamed(DeepSeekTextGenrationImpl::processStreamChunk,
				"{\"object\":\"chat.completion.chunk\",\"created\":1700000000,\"model\":\"deepseek-reasoner\",\"choices\":[{\"index\":0,\"delta\":{\"reasoning_content\":\"Hmm.\"}}]}"), "deepseek");
		assertEquals("Hmm.", chat.getData().get(0).getReasoning_content());
	}

	@Test
	void aRebuiltAnthropicStreamWithThinkingGivesTheMessage() throws Exception {
		// The thinking delta at index 0 comes before the text delta at index 1, yet the rebuilt
		// message content is the text alone.
		TextGeneration chat = AnthropicTextGenerationImpl.getResponse(streamed(AnthropicTextGenerationImpl::processStreamChunk,
				"{\"type\":\"message_start\",\"message\":{\"id\":\"msg_1\",\"type\":\"message\",\"model\":\"claude\",\"usage\":{\"input_tokens\":3}}}",
				"{\"type\":\"content_block_delta\",\"index\":0,\"delta\":{\"type\":\"thinking_delta\",\"thinking\":\"Hmm.\"}}",
				"{\"type\":\"content_block_delta\",\"index\":1,\"delta\":{\"type\":\"text_delta\",\"text\":\"Hello\"}}"), "anthropic");
		assertEquals("Hello", chat.getData().get(0).getContent());
	}
}
