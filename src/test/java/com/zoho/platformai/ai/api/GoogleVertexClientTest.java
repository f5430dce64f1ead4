/*
 * Runs the Google Vertex client against two local servers: the StandInServer over plain HTTP, and
 * a VertexTlsStandIn reached over HTTPS at a Vertex-style host name. start() skips the whole class
 * unless the hosts file property is set. It then makes key stores for the host name, starts the
 * TLS server, and rewrites the copied googlevertex.properties to that server's port before any
 * test reads configuration. The tests cover the predict and generateContent model families,
 * embeddings, refused requests, and one parse of a hand-built response.
 */
package com.zoho.platformai.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zoho.platformai.ai.AIClient;
import com.zoho.platformai.ai.AIClientFactory;
import com.zoho.platformai.ai.StandInServer;
import com.zoho.platformai.ai.auth.GoogleVertexBasedAuthorization;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.model.ChatReadingImpl;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.ReadingImpl;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.responseparser.googlevertex.GoogleVertexTextGenerationImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import standin.ai.VertexTlsStandIn;

/** Needs -Djdk.net.hosts.file=src/test/resources/standin-hosts in the test JVM (surefire argLine). */
class GoogleVertexClientTest {

    @RegisterExtension
    static final StandInServer SERVER = StandInServer.forTestClass();
    /**
     * Created at class load but only started in start(), which is why stop() must skip it when
     * start() bailed out.
     */
    private static final VertexTlsStandIn STAND_IN = new VertexTlsStandIn();

    @BeforeAll
    static void start() throws Exception {
        // A failed assumption here marks every test in the class as skipped instead of failed.
        assumeTrue(System.getProperty("jdk.net.hosts.file") != null, "the Vertex host name needs -Djdk.net.hosts.file");
        // A trust store given on the command line is kept; otherwise the default path and
        // VertexTlsStandIn.PASSWORD are set as JVM-wide properties.
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", "target/standin-tls/truststore.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", VertexTlsStandIn.PASSWORD);
        }
        // The key stores go in the trust store's own directory, so the keystore.p12 made here sits
        // beside the trust store the JVM reads.
        Path keys = Path.of(System.getProperty("javax.net.ssl.trustStore")).toAbsolutePath().getParent();
        VertexTlsStandIn.createKeyStores(keys, "us-central1-aiplatform.standin.test");
        // Port 0 lets the TLS server take a free port, which is read back with getPort on the next
        // lines.
        STAND_IN.start(0, keys.resolve("keystore.p12"));
        Path settings = SERVER.serverHome.resolve("conf/PlatformAI/googlevertex.properties");
        // Replaces the fixed port 18766 in the copied settings with the port just taken; this must
        // run before any test calls SERVER.configuration.
        Files.writeString(settings, Files.readString(settings).replace(":18766", ":" + STAND_IN.getPort()));
    }

    @AfterAll
    static void stop() {
        // Repeats the check from start(), since STAND_IN was never started when the property is
        // missing.
        if (System.getProperty("jdk.net.hosts.file") != null) {
            STAND_IN.stop();
        }
    }

    private static AIClient client(String token) {
        return AIClientFactory.getInstance("google_vertex", SERVER.configuration("google_vertex"),
                new GoogleVertexBasedAuthorization(token, null, null, 0L), null);
    }

    /**
     * The last content item also becomes the reading's text, and the roles array is always user,
     * model, user, whatever the number of items.
     */
    private static ChatReadingImpl chat(String model, String... content) {
        ChatReadingImpl reading = new ChatReadingImpl();
        reading.setModel(model);
        reading.setText(content[content.length - 1]);
        reading.setContent(content);
        reading.setRoles(new String[] {"user", "model", "user"});
        return reading;
    }

    @Test
    void predictModelsAnswerTextsAndChats() throws Exception {
        ReadingImpl twice = new ReadingImpl();
        twice.setText("name three rivers");
        twice.setVariations(2);
        // The cast reaches getBillableCharacters on the Vertex result type.
        GoogleVertexTextGenerationImpl texts = (GoogleVertexTextGenerationImpl) client("tok").generateTexts(twice);
        assertEquals(2, texts.getData().size());
        texts.getData().forEach(text -> assertEquals("You said: name three rivers", text.getData()));
        assertEquals(3, texts.getUsage().getPrompt_tokens());
        // Seventeen billable input characters is the length of "name three rivers" with spaces
        // included: 4 + 1 + 5 + 1 + 6.
        assertEquals(17, texts.getBillableCharacters().getInputCharacters());

        assertEquals("You said: hello", client("tok").generateChats(chat(null, "hello")).getData().get(0).getData());
        // With a null model, these calls take the predict path named by the test.
        TextGeneration prompt = client("tok").generatePromptChats(chat(null, "hi", "hello, how can I help?", "tell a joke"));
        assertEquals("You said: tell a joke", prompt.getData().get(0).getData());
        // Nine tokens are the words of all three messages: 1 + 5 + 3.
        assertEquals(9, prompt.getUsage().getPrompt_tokens());
    }

    @Test
    void geminiModelsUseGenerateContent() throws Exception {
        // Naming a gemini model selects generateContent. The same three-message shape gives 5
        // prompt tokens here (1 + 1 + 3), and the model name comes back on the result.
        TextGeneration prompt = client("tok").generatePromptChats(chat("gemini-1.5-pro", "hi", "hello", "tell a joke"));
        assertEquals("You said: tell a joke", prompt.getData().get(0).getData());
        assertEquals(5, prompt.getUsage().getPrompt_tokens());
        assertEquals("gemini-1.5-pro", prompt.getModel());
        assertEquals("You said: hello", client("tok").generateChats(chat("gemini-1.5-flash", "hello")).getData().get(0).getData());
    }

    @Test
    void eachTextOfAnArrayGetsItsOwnVector() throws Exception {
        ReadingImpl reading = new ReadingImpl();
        reading.setText("[\"red apple\",\"green pear\"]");
        reading.setModel("text-embedding-004");
        EmbedGeneration embeddings = client("tok").generateEmbeddings(reading);
        assertEquals(2, embeddings.getData().size());
        assertNotEquals(embeddings.getData().get(0).getEmbeddings().toString(), embeddings.getData().get(1).getEmbeddings().toString());
        assertEquals(4, embeddings.getUsage().getPrompt_tokens());
    }

    @Test
    void aPlainTextIsEmbeddedAsAnArrayOfOneIs() throws Exception {
        // This call configuration points at the plain HTTP StandInServer under /google rather than
        // at the TLS server, so GoogleVertexUtil can be called directly, without the factory.
        CallConfiguration call = new CallConfiguration();
        call.setBaseURL("http://127.0.0.1:" + SERVER.standIn.getPort() + "/google");
        call.setAuthorization(new GoogleVertexBasedAuthorization("tok", null, null, 0L));
        for (String model : new String[] {"text-embedding-004", "multimodalembedding"}) {
            // The API path is rebuilt for each model, so each embedding model is reached through
            // its own predict endpoint.
            call.setApi("v1/projects/p/locations/us-central1/publishers/google/models/" + model + ":predict");
            ReadingImpl reading = new ReadingImpl();
            reading.setModel(model);
            // Only the text model is given a task; the multimodal model gets null.
            reading.setTask(model.startsWith("text") ? "RETRIEVAL_QUERY" : null);
            reading.setText("[\"red apple\"]");
            // The result for the one-element array is the reference that the plain text must
            // match, both through the client and through GoogleVertexUtil; the model name serves
            // as the failure message.
            String array = client("tok").generateEmbeddings(reading).getData().get(0).getEmbeddings().toString();
            reading.setText("red apple");
            assertEquals(array, client("tok").generateEmbeddings(reading).getData().get(0).getEmbeddings().toString(), model);
            assertEquals(array, GoogleVertexUtil.generateEmbeddings(reading, call).getData().get(0).getEmbeddings().toString(), model);
        }
    }

    @Test
    void aMissingTokenOrAnEmptyTextIsRefusedByTheService() {
        assertEquals(401, assertThrows(AIAPIException.class, () -> client("").generateChats(chat(null, "hi"))).getApiStatusCode());
        // A text of a single space is refused with 400, while the empty token above is refused
        // with 401.
        assertEquals(400, assertThrows(AIAPIException.class, () -> client("tok").generateChats(chat(null, " "))).getApiStatusCode());
    }

    @Test
    void geminiThoughtsAreLeftOutOfTheAnswer() throws Exception {
        String reply = "{\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[{\"text\":\"Let me count.\",\"thought\":true},{\"text\":\"Four.\"}]}}]}";
        // The response map is built by hand with a status, a final URL naming a gemini model and
        // the raw reply, so getResponse runs without any server.
        HashMap<String, Object> response = new HashMap<>(Map.of("responseCode", 200, "finalURL", "https://vertex/models/gemini-2.5-flash:generateContent", "response", reply));
        // The part marked as a thought is dropped, and only "Four." is returned as the answer.
        assertEquals("Four.", GoogleVertexTextGenerationImpl.getResponse(response, "google_vertex").getData().get(0).getData());
    }
}
