package com.zoho.platformai.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.platformai.ai.AIClient;
import com.zoho.platformai.ai.AIClientFactory;
import com.zoho.platformai.ai.auth.GoogleAIAuthorization;
import com.zoho.platformai.ai.conf.ConfigurationFactory;
import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.model.ChatReadingImpl;
import com.zoho.platformai.ai.model.ReadingImpl;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TokenGeneration;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ai.AIProviderStandIn;

class GoogleAIClientTest {

    private static final AIProviderStandIn STAND_IN = new AIProviderStandIn();
    @TempDir
    static Path serverDir;

    @BeforeAll
    static void start() throws Exception {
        STAND_IN.start(0);
        Path conf = Files.createDirectories(serverDir.resolve("conf/PlatformAI"));
        String shipped = Files.readString(Path.of("examples/platformai/conf/PlatformAI/googleai.properties"));
        Files.writeString(conf.resolve("googleai.properties"), shipped.replace(":18765/", ":" + STAND_IN.getPort() + "/"));
    }

    @AfterAll
    static void stop() {
        STAND_IN.stop();
    }

    private static AIClient client(String key) {
        ConfigurationFactory.clearRootConfigurations();
        return AIClientFactory.getInstance("google_ai", ConfigurationFactory.getInstance(serverDir.toString(), "google_ai", null),
                new GoogleAIAuthorization(key, null, null), null);
    }

    private static ChatReadingImpl promptChat(String... content) {
        ChatReadingImpl reading = new ChatReadingImpl();
        reading.setContext("be brief");
        reading.setContent(content);
        return reading;
    }

    @Test
    void textAndChatsEchoTheLastUserMessage() throws Exception {
        ReadingImpl twice = new ReadingImpl();
        twice.setText("name three rivers");
        twice.setVariations(2);
        TextGeneration texts = client("ai-key").generateTexts(twice);
        assertEquals(2, texts.getData().size());
        texts.getData().forEach(text -> assertEquals("You said: name three rivers", text.getContent()));
        assertEquals(3, texts.getUsage().getPrompt_tokens());

        ReadingImpl chat = new ReadingImpl();
        chat.setText("hello there");
        chat.setTemperature(0.2f);
        assertEquals("You said: hello there", client("ai-key").generateChats(chat).getData().get(0).getContent());
        chat.setText("[{\"role\":\"user\",\"parts\":[{\"text\":\"first question\"}]},{\"role\":\"model\",\"parts\":[{\"text\":\"an answer\"}]},"
                + "{\"role\":\"user\",\"parts\":[{\"text\":\"second question\"}]}]");
        TextGeneration turns = client("ai-key").generateChats(chat);
        assertEquals("You said: second question", turns.getData().get(0).getContent());
        assertEquals(6, turns.getUsage().getPrompt_tokens());

        TextGeneration prompt = client("ai-key").generatePromptChats(promptChat("hello", "how are you today"));
        assertEquals("You said: how are you today", prompt.getData().get(0).getContent());
        assertEquals(7, prompt.getUsage().getPrompt_tokens());
        assertEquals("gemini-1.5-flash", prompt.getModel());
    }

    @Test
    void tokensAreCountedForInputAndOutput() throws Exception {
        TokenGeneration tokens = client("ai-key").generateTokens(new JSONObject().put("input_text", "one two three").put("output_text", "four five"));
        assertEquals(3, tokens.getInputTokens());
        assertEquals(2, tokens.getOutputTokens());
        assertEquals(5, tokens.getTotalTokens());
    }

    @Test
    void aMissingKeyOrAnEmptyChatIsRefusedByTheService() {
        AIAPIException noKey = assertThrows(AIAPIException.class, () -> client("").generatePromptChats(promptChat("hi")));
        assertEquals(403, noKey.getApiStatusCode());
        assertEquals("PERMISSION_DENIED", ((JSONObject) noKey.getErrorObj()).getString("status"));
        AIAPIException empty = assertThrows(AIAPIException.class, () -> client("ai-key").generatePromptChats(promptChat()));
        assertEquals(400, empty.getApiStatusCode());
    }
}
