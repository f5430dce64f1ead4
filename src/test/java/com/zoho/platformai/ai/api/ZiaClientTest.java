/*
 * Drives the Zia client from AIClientFactory through each of its text calls against SERVER and
 * checks the echoed or derived answers. client builds a new client for every call with the given
 * signature, a fixed access token and no stream handler; reading pairs a task with input text;
 * text reads the first item's data. The last test parses a fixed embedding reply directly, with no
 * server call.
 */
package com.zoho.platformai.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.platformai.ai.AIClient;
import com.zoho.platformai.ai.AIClientFactory;
import com.zoho.platformai.ai.StandInServer;
import com.zoho.platformai.ai.auth.AccessTokenImpl;
import com.zoho.platformai.ai.auth.ZohoServiceBasedAuthorization;
import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.model.ReadingImpl;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.responseparser.zia.ZiaEmbedGenerationImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class ZiaClientTest {

    @RegisterExtension
    static final StandInServer SERVER = StandInServer.forTestClass();

    private static AIClient client(String signature) {
        // The null last argument means no stream handler; every call here expects a whole reply.
        return AIClientFactory.getInstance("zia", SERVER.configuration("zia"), new ZohoServiceBasedAuthorization(signature, new AccessTokenImpl("token")), null);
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
        // "write a haiku" is three words, matching the 3 prompt tokens.
        assertEquals(3, generated.getUsage().getPrompt_tokens());
        assertEquals("You said: the meeting ran long", text(client("sig").generateSummarize(reading(null, "the meeting ran long"))));
        // Sentiment follows the words of the text: the praise gets positive, the complaint
        // negative.
        assertEquals("positive", text(client("sig").generateInsights(reading("sentiment", "the support was great and fast"))));
        assertEquals("negative", text(client("sig").generateInsights(reading("sentiment", "the app is slow and broken"))));
    }

    @Test
    void answersComeFromTheMatchingSentenceOfTheContext() throws Exception {
        ReadingImpl question = reading(null, "When does the store open?");
        question.setContext("The store sells books. The store opens at nine every morning. Parking is free.");
        // The answer is the context sentence that matches the question, here the second of three.
        assertEquals("The store opens at nine every morning.", text(client("sig").generateAnswer(question)));
    }

    @Test
    void emailAndWritingActionsFollowTheTask() throws Exception {
        ReadingImpl label = reading("label_generation", "Where is my shipping update?");
        label.setLabels(new JSONArray().put("billing").put("shipping"));
        // With labels given, the result is one of them: the text mentions shipping, so "shipping"
        // is picked over "billing".
        assertEquals("shipping", text(client("sig").generateEmailActions(label)));
        assertEquals("You said: a product launch", text(client("sig").generateEmailActions(reading("email_generation", "a product launch"))));
        // Keywords come back lowercased and comma-separated, one per word of the input.
        assertEquals("quarterly, revenue, grew, strongly", text(client("sig").callWritingAssistant(reading("keywords", "Quarterly revenue grew strongly"))));
        assertEquals("You said: show my open deals", text(client("sig").generateNAL(reading("rephrase", "show my open deals"))));
    }

    @Test
    void aMissingSignatureOrContextIsRefused() {
        // An empty signature is refused with the server's 401, and a question with no context
        // throws IllegalStateException.
        AIAPIException unsigned = assertThrows(AIAPIException.class, () -> client("").generateTexts(reading("generate", "hi")));
        assertEquals(401, unsigned.getApiStatusCode());
        assertThrows(IllegalStateException.class, () -> client("sig").generateAnswer(reading(null, "a question without context")));
    }

    @Test
    void aPlainTextIsReadAsOneEmbedding() throws Exception {
        String reply = "{\"data\":{\"embeddings\":{\"0\":[0.1,0.2]},\"total_token_count\":1},\"status\":{\"code\":200,\"message\":\"success\"}}";
        // The embeddings map holds one vector under key "0", so a plain text input yields one data
        // item.
        assertEquals(1, ZiaEmbedGenerationImpl.getResponse(new HashMap<>(Map.of("response", reply)), reading(null, "hello")).getData().size());
    }
}
