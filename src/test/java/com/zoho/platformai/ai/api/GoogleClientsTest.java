/*
 * Runs the Google AI and Google PaLM clients through the same checks against the StandInServer.
 * Each client is built with client(vendor, key), which pairs the vendor key with its own
 * authorization class. Parameterized tests repeat the text, chat, prompt-chat, token and error
 * checks for both vendors. One further test covers the Google AI chat form that takes a JSON array
 * of generateContent turns. The expected token counts follow the number of words sent.
 */
package com.zoho.platformai.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.platformai.ai.AIClient;
import com.zoho.platformai.ai.AIClientFactory;
import com.zoho.platformai.ai.StandInServer;
import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.auth.GoogleAIAuthorization;
import com.zoho.platformai.ai.auth.GooglePalmBasedAuthorization;
import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.model.ChatReadingImpl;
import com.zoho.platformai.ai.model.ReadingImpl;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TokenGeneration;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** The Google AI and Google PaLM clients (near copies of each other) against the provider stand-in. */
class GoogleClientsTest {

    @RegisterExtension
    static final StandInServer SERVER = StandInServer.forTestClass();

    private static AIClient client(String vendor, String key) {
        // Any vendor other than "google_ai" falls through to the PaLM authorization, so only the
        // two vendor strings used below are meaningful.
        Authorization authorization = "google_ai".equals(vendor) ? new GoogleAIAuthorization(key, null, null)
                : new GooglePalmBasedAuthorization(key, null, null);
        return AIClientFactory.getInstance(vendor, SERVER.configuration(vendor), authorization, null);
    }

    /**
     * The context is fixed and each argument becomes one message; calling it with no arguments
     * builds the empty chat used by the error test.
     */
    private static ChatReadingImpl promptChat(String... content) {
        ChatReadingImpl reading = new ChatReadingImpl();
        reading.setContext("be brief");
        reading.setContent(content);
        return reading;
    }

    @ParameterizedTest
    @CsvSource({"google_ai, gemini-1.5-flash", "google_palm, chat-bison-001"})
    void textAndChatsEchoTheLastMessage(String vendor, String model) throws Exception {
        ReadingImpl twice = new ReadingImpl();
        twice.setText("name three rivers");
        twice.setVariations(2);
        TextGeneration texts = client(vendor, "key").generateTexts(twice);
        assertEquals(2, texts.getData().size());
        texts.getData().forEach(text -> assertEquals("You said: name three rivers", text.getContent()));
        // The three prompt tokens are the three words of "name three rivers".
        assertEquals(3, texts.getUsage().getPrompt_tokens());

        ReadingImpl chat = new ReadingImpl();
        chat.setText("hello there");
        chat.setTemperature(0.2f);
        assertEquals("You said: hello there", client(vendor, "key").generateChats(chat).getData().get(0).getContent());

        TextGeneration prompt = client(vendor, "key").generatePromptChats(promptChat("hello", "how are you today"));
        // Only the last message is echoed, so the reply repeats "how are you today" and not
        // "hello".
        assertEquals("You said: how are you today", prompt.getData().get(0).getContent());
        // Seven tokens count every word sent: two in the context "be brief", one in "hello" and
        // four in "how are you today".
        assertEquals(7, prompt.getUsage().getPrompt_tokens());
        assertEquals(model, prompt.getModel());
    }

    @Test
    void googleAIChatsTakeGenerateContentTurns() throws Exception {
        ReadingImpl chat = new ReadingImpl();
        chat.setTemperature(0.2f);
        // Turns written in the generateContent shape, each with a role and parts, are passed as
        // the chat text, and the reply echoes the last user turn.
        chat.setText("[{\"role\":\"user\",\"parts\":[{\"text\":\"first question\"}]},{\"role\":\"model\",\"parts\":[{\"text\":\"an answer\"}]},"
                + "{\"role\":\"user\",\"parts\":[{\"text\":\"second question\"}]}]");
        TextGeneration turns = client("google_ai", "key").generateChats(chat);
        assertEquals("You said: second question", turns.getData().get(0).getContent());
        // Six tokens are two words from each of the three turns, the model's turn included.
        assertEquals(6, turns.getUsage().getPrompt_tokens());
    }

    @ParameterizedTest
    @ValueSource(strings = {"google_ai", "google_palm"})
    void tokensAreCountedForInputAndOutput(String vendor) throws Exception {
        TokenGeneration tokens = client(vendor, "key").generateTokens(new JSONObject().put("input_text", "one two three").put("output_text", "four five"));
        assertEquals(3, tokens.getInputTokens());
        assertEquals(2, tokens.getOutputTokens());
        assertEquals(5, tokens.getTotalTokens());
    }

    @ParameterizedTest
    @ValueSource(strings = {"google_ai", "google_palm"})
    void aMissingKeyOrAnEmptyChatIsRefusedByTheService(String vendor) {
        // A blank key gets 403, and the error object, read from getErrorObj as a JSONObject, keeps
        // the service's status string.
        AIAPIException noKey = assertThrows(AIAPIException.class, () -> client(vendor, "").generatePromptChats(promptChat("hi")));
        assertEquals(403, noKey.getApiStatusCode());
        assertEquals("PERMISSION_DENIED", ((JSONObject) noKey.getErrorObj()).getString("status"));
        // With a valid key, a chat with no messages is refused as a bad request.
        AIAPIException empty = assertThrows(AIAPIException.class, () -> client(vendor, "key").generatePromptChats(promptChat()));
        assertEquals(400, empty.getApiStatusCode());
    }
}
