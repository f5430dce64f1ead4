/*
 * Runs the Cohere client from AIClientFactory against the local server that StandInServer starts,
 * covering text, chat, summary, token counting and embeddings, plus two refused requests. The
 * shared SERVER supplies the "cohere" configuration pointed at its port and is stopped after the
 * class. Each check builds a fresh client through client(key), so the key is the only thing that
 * varies between calls.
 */
package com.zoho.platformai.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.platformai.ai.AIClient;
import com.zoho.platformai.ai.AIClientFactory;
import com.zoho.platformai.ai.StandInServer;
import com.zoho.platformai.ai.auth.CohereBasedAuthorization;
import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.ReadingImpl;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TokenGeneration;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class CohereClientTest {

    /**
     * Registered as an extension so that its afterAll stops the server and clears the root
     * configurations once every test in the class has run.
     */
    @RegisterExtension
    static final StandInServer SERVER = StandInServer.forTestClass();

    private static AIClient client(String key) {
        return AIClientFactory.getInstance("cohere", SERVER.configuration("cohere"), new CohereBasedAuthorization(key, null, null), null);
    }

    private static ReadingImpl reading(String text) {
        ReadingImpl reading = new ReadingImpl();
        reading.setText(text);
        return reading;
    }

    @Test
    void textChatAndSummaryEchoTheTextWithBilledTokens() throws Exception {
        ReadingImpl twice = reading("name three rivers");
        // Two variations ask for two results, and the loop below checks that each carries the same
        // echoed text.
        twice.setVariations(2);
        TextGeneration texts = client("co-key").generateTexts(twice);
        assertEquals(2, texts.getData().size());
        texts.getData().forEach(text -> assertEquals("You said: name three rivers", text.getData()));

        TextGeneration chat = client("co-key").generateChats(reading("hello there"));
        assertEquals("You said: hello there", chat.getData().get(0).getData());
        // The expected counts match word counts: two words in "hello there" for the prompt, four
        // in "You said: hello there" for the completion, and their sum of six for the total.
        assertEquals(2, chat.getUsage().getPrompt_tokens());
        assertEquals(4, chat.getUsage().getCompletion_tokens());
        assertEquals(6, chat.getUsage().getTotal_tokens());

        assertEquals("You said: a long report", client("co-key").generateSummarize(reading("a long report")).getData().get(0).getData());
    }

    @Test
    void tokensAreCountedForInputAndOutput() throws Exception {
        TokenGeneration tokens = client("co-key").generateTokens(new JSONObject().put("category", "completion")
                .put("input_text", "one two three").put("output_text", "four five"));
        assertEquals(3, tokens.getInputTokens());
        assertEquals(2, tokens.getOutputTokens());
        assertEquals(5, tokens.getTotalTokens());
        // The string list keeps the input tokens in order, so index 2 of "one two three" is
        // "three".
        assertEquals("three", tokens.getInputTokensStringList().getString(2));
    }

    @Test
    void eachTextOfAnArrayGetsItsOwnVector() throws Exception {
        // A JSON array in the text is embedded element by element, giving one vector for each of
        // the two strings.
        ReadingImpl reading = reading("[\"red apple\",\"green pear\"]");
        reading.setModel("embed-english-v3.0");
        EmbedGeneration embeddings = client("co-key").generateEmbeddings(reading);
        assertEquals(2, embeddings.getData().size());
        assertEquals(8, embeddings.getData().get(0).getEmbeddings().length());
        assertNotEquals(embeddings.getData().get(0).getEmbeddings().toString(), embeddings.getData().get(1).getEmbeddings().toString());
        // The four prompt tokens are the two words of each of the two strings.
        assertEquals(4, embeddings.getUsage().getPrompt_tokens());
    }

    @Test
    void aMissingKeyOrModelIsRefusedByTheService() {
        // An empty key is refused by the service, and its status code and message come back on the
        // AIAPIException.
        AIAPIException noKey = assertThrows(AIAPIException.class, () -> client("").generateChats(reading("hi")));
        assertEquals(401, noKey.getApiStatusCode());
        assertEquals("no api key supplied", noKey.getMessage());
        // A reading with no model set is refused for embeddings, while the text calls above
        // succeed without one.
        assertThrows(AIAPIException.class, () -> client("co-key").generateEmbeddings(reading("no model given")));
    }
}
