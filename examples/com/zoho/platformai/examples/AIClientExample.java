/*
 * Takes a provider key, an operation and the text from the command line, then builds that key's
 * Configuration and AIClient through the factories. It fills one ReadingImpl and makes one client
 * call for the operation. The authorization method picks each key's credential type, while
 * answered and print turn a null result into a "no answer" line. For streaming, the client gets a
 * supplier of PrintingStreamHandler, and main reads that class's static printed flag after
 * generateChats returns to learn whether chunks were already shown.
 */
package com.zoho.platformai.examples;

import com.zoho.platformai.ai.AIClient;
import com.zoho.platformai.ai.AIClientFactory;
import com.zoho.platformai.ai.auth.AnthropicBasedAuthorization;
import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.auth.AzureOpenAIAuthorization;
import com.zoho.platformai.ai.auth.CohereBasedAuthorization;
import com.zoho.platformai.ai.auth.DeepSeekAuthorization;
import com.zoho.platformai.ai.auth.EmptyAuthorization;
import com.zoho.platformai.ai.auth.GoogleAIAuthorization;
import com.zoho.platformai.ai.auth.GooglePalmBasedAuthorization;
import com.zoho.platformai.ai.auth.GoogleVertexBasedAuthorization;
import com.zoho.platformai.ai.auth.OpenAIBasedAuthorization;
import com.zoho.platformai.ai.auth.SiliconFlowAuthorization;
import com.zoho.platformai.ai.auth.ZohoServiceBasedAuthorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.conf.ConfigurationFactory;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.ImageGeneration;
import com.zoho.platformai.ai.model.ReadingImpl;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.pii.PIIResponseHandler;
import com.zoho.platformai.ai.stream.StreamResponseHandler;

import org.json.JSONObject;

/**
 * Runs one operation of one provider's client and prints the answer:
 * {@code AIClientExample <provider key> <operation> <text...>}. The configuration is read from
 * {@code <server.home>/conf/PlatformAI}; the API key from the {@code ai.api.key} property, the
 * model, where the client needs one given (Ollama), from {@code ai.model}, and the task and context
 * (Zia) from {@code ai.task} and {@code ai.context}.
 */
public class AIClientExample {

	public static void main(String[] args) throws Exception {
		// Fewer than three arguments leaves no text to send; exit status 2 marks a usage error, as
		// it also does for an unknown provider key or operation below.
		if (args.length < 3) {
			System.err.println("usage: AIClientExample <provider key> <chat|stream|text|summarize|answer|insights|email|writing|embed|image|models> <text>");
			System.exit(2);
		}
		String key = args[0];
		// Every argument from the third on is joined with single spaces, so the arguments openai
		// chat hello world give the text "hello world".
		String text = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
		Configuration configuration = ConfigurationFactory.getInstance(System.getProperty("server.home", "."), key, null);
		// Without the ai.api.key property the key "local-key" is passed; the supplier returns a
		// new PrintingStreamHandler on each call.
		AIClient client = AIClientFactory.getInstance(key, configuration, authorization(key, System.getProperty("ai.api.key", "local-key")),
				() -> new PrintingStreamHandler());
		// A null client is how the factory's answer is read as an unknown provider key.
		if (client == null) {
			System.err.println("Unknown provider key: " + key);
			System.exit(2);
		}
		ReadingImpl reading = new ReadingImpl();
		reading.setText(text);
		// Unset properties leave the model, task and context null.
		reading.setModel(System.getProperty("ai.model"));
		reading.setTask(System.getProperty("ai.task"));
		reading.setContext(System.getProperty("ai.context"));
		switch (args[1]) {
			case "chat" -> print(client.generateChats(reading));
			case "stream" -> {
				reading.setStream(true);
				TextGeneration generation = client.generateChats(reading);
				// printed is static, so a chunk written by any handler instance counts; when
				// chunks were printed without a line break one is added, otherwise the whole
				// answer is printed as a non-streamed one.
				if (PrintingStreamHandler.printed) {
					System.out.println();
				} else {
					print(generation); // a client that does not stream answers at once
				}
			}
			case "text" -> print(client.generateTexts(reading));
			case "summarize" -> print(client.generateSummarize(reading));
			case "answer" -> print(client.generateAnswer(reading));
			case "insights" -> print(client.generateInsights(reading));
			case "email" -> print(client.generateEmailActions(reading));
			case "writing" -> print(client.callWritingAssistant(reading));
			case "embed" -> {
				EmbedGeneration embeddings = client.generateEmbeddings(reading);
				if (answered(embeddings)) {
					// Only the first entry of the data is printed.
					System.out.println(embeddings.getData().get(0).getEmbeddings());
				}
			}
			case "image" -> {
				ImageGeneration images = client.generateImages(reading);
				if (answered(images)) {
					System.out.println(images.getData().get(0).getURL());
				}
			}
			case "models" -> {
				ResponseList<AIModel> models = client.getModels();
				if (answered(models)) {
					models.forEach(model -> System.out.println(model.getName()));
				}
			}
			default -> {
				System.err.println("Unknown operation: " + args[1]);
				System.exit(2);
			}
		}
	}

	/** The authorization type each provider's client expects. */
	static Authorization authorization(String key, String apiKey) {
		// Any key not listed, including a mistyped one, falls to OpenAIBasedAuthorization with the
		// API key; zia and ollama are the only keys whose authorization takes no API key.
		return switch (key) {
			case "azure_oai" -> new AzureOpenAIAuthorization(apiKey, null, null);
			case "anthropic" -> new AnthropicBasedAuthorization(apiKey, null, null);
			case "cohere" -> new CohereBasedAuthorization(apiKey, null, null);
			case "google_palm" -> new GooglePalmBasedAuthorization(apiKey, null, null);
			case "google_ai" -> new GoogleAIAuthorization(apiKey, null, null);
			case "google_vertex" -> new GoogleVertexBasedAuthorization(apiKey, null, null, null);
			case "zia" -> new ZohoServiceBasedAuthorization();
			case "deepseek" -> new DeepSeekAuthorization(apiKey, null, null);
			case "siliconflow" -> new SiliconFlowAuthorization(apiKey, null, null);
			case "ollama" -> new EmptyAuthorization();
			default -> new OpenAIBasedAuthorization(apiKey, null, null);
		};
	}

	/** Prints that there is no answer when the client gave none. */
	static boolean answered(Object answer) {
		// The message is printed only for null, and the caller skips its printing whenever this
		// returns false.
		if (answer == null) {
			System.out.println("(no answer: this provider's client does not support the operation)");
		}
		return answer != null;
	}

	static void print(TextGeneration generation) {
		if (!answered(generation)) {
			return;
		}
		for (Text text : generation.getData()) {
			// A text whose content is null is printed through getData instead.
			System.out.println(text.getContent() != null ? text.getContent() : text.getData());
		}
	}

	/** Prints each streamed chunk's text as it arrives. */
	static class PrintingStreamHandler implements StreamResponseHandler {
		static boolean printed;

		@Override
		public void setServerSentEventHeaders() {
		}

		@Override
		public void writeServerSentEvents(JSONObject event) {
			// Events without a "data" object holding a "results" array print nothing and leave
			// printed unchanged; optString(0) gives an empty string when the array has no first
			// element.
			JSONObject data = event.optJSONObject("data");
			if (data != null && data.optJSONArray("results") != null) {
				System.out.print(data.getJSONArray("results").optString(0));
				printed = true;
				// Flushing makes each chunk appear at once, since print writes no line break.
				System.out.flush();
			}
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
}
