package com.zoho.platformai.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.platformai.ai.AIClient;
import com.zoho.platformai.ai.AIClientFactory;
import com.zoho.platformai.ai.auth.AccessTokenImpl;
import com.zoho.platformai.ai.auth.ZohoServiceBasedAuthorization;
import com.zoho.platformai.ai.conf.ConfigurationFactory;
import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.model.ReadingImpl;
import com.zoho.platformai.ai.model.TextGeneration;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ai.AIProviderStandIn;

class ZiaClientTest {

    private static final AIProviderStandIn STAND_IN = new AIProviderStandIn();
    @TempDir
    static Path serverDir;

    @BeforeAll
    static void start() throws Exception {
        STAND_IN.start(0);
        Path conf = Files.createDirectories(serverDir.resolve("conf/PlatformAI"));
        String shipped = Files.readString(Path.of("examples/platformai/conf/PlatformAI/zia.properties"));
        Files.writeString(conf.resolve("zia.properties"), shipped.replace(":18765/", ":" + STAND_IN.getPort() + "/"));
    }

    @AfterAll
    static void stop() {
        STAND_IN.stop();
    }

    private static AIClient client(String signature) {
        ConfigurationFactory.clearRootConfigurations();
        return AIClientFactory.getInstance("zia", ConfigurationFactory.getInstance(serverDir.toString(), "zia", null),
                new ZohoServiceBasedAuthorization(signature, new AccessTokenImpl("token")), null);
    }

    private static ReadingImpl reading(String task, String text) {
        ReadingImpl reading = new ReadingImpl();
        reading.setTask(task);
        reading.setText(text);
        return reading;
    }

    private static String text(TextGeneration generation) {
        return generation.getData().get(0).getData();
    }

    @Test
    void textSummaryAndInsightsAreWorkedOutFromTheText() throws Exception {
        TextGeneration generated = client("sig").generateTexts(reading("generate", "write a haiku"));
        assertEquals("You said: write a haiku", text(generated));
        assertEquals(3, generated.getUsage().getPrompt_tokens());
        assertEquals("You said: the meeting ran long", text(client("sig").generateSummarize(reading(null, "the meeting ran long"))));
        assertEquals("positive", text(client("sig").generateInsights(reading("sentiment", "the support was great and fast"))));
        assertEquals("negative", text(client("sig").generateInsights(reading("sentiment", "the app is slow and broken"))));
    }

    @Test
    void answersComeFromTheMatchingSentenceOfTheContext() throws Exception {
        ReadingImpl question = reading(null, "When does the store open?");
        question.setContext("The store sells books. The store opens at nine every morning. Parking is free.");
        assertEquals("The store opens at nine every morning.", text(client("sig").generateAnswer(question)));
    }

    @Test
    void emailAndWritingActionsFollowTheTask() throws Exception {
        ReadingImpl label = reading("label_generation", "Where is my shipping update?");
        label.setLabels(new JSONArray().put("billing").put("shipping"));
        assertEquals("shipping", text(client("sig").generateEmailActions(label)));
        assertEquals("You said: a product launch", text(client("sig").generateEmailActions(reading("email_generation", "a product launch"))));
        assertEquals("quarterly, revenue, grew, strongly", text(client("sig").callWritingAssistant(reading("keywords", "Quarterly revenue grew strongly"))));
        assertNull(client("sig").generateNAL(reading("rephrase", "show my open deals")));
    }

    @Test
    void aMissingSignatureOrContextIsRefused() {
        AIAPIException unsigned = assertThrows(AIAPIException.class, () -> client("").generateTexts(reading("generate", "hi")));
        assertEquals(401, unsigned.getApiStatusCode());
        assertThrows(IllegalStateException.class, () -> client("sig").generateAnswer(reading(null, "a question without context")));
    }
}
