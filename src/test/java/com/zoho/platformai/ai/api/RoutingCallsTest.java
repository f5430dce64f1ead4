/*
 * Exercises each vendor utility's static call methods with a CallConfiguration looked up from the
 * routing file that SERVER copies into its home, so every test checks both the lookup and the call
 * it drives. loadRoutes loads that file into PAIVendorConfFileFactory once before any test. route
 * then asks the factory for exactly one configuration per vendor, endpoint and model, and attaches
 * the authorization the call uses. chat and the ReadingImpl set-ups build the inputs, and answer
 * pulls out the first generated text. The bad-file test reloads the factory, whose routes all
 * later tests share, so it must restore the shipped file before it ends.
 */
package com.zoho.platformai.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.platformai.ai.StandInServer;
import com.zoho.platformai.ai.auth.AnthropicBasedAuthorization;
import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.auth.AzureOpenAIAuthorization;
import com.zoho.platformai.ai.auth.CohereBasedAuthorization;
import com.zoho.platformai.ai.auth.DeepSeekAuthorization;
import com.zoho.platformai.ai.auth.EmptyAuthorization;
import com.zoho.platformai.ai.auth.OpenAIBasedAuthorization;
import com.zoho.platformai.ai.auth.PerplexityAuthorization;
import com.zoho.platformai.ai.auth.SiliconFlowAuthorization;
import com.zoho.platformai.ai.auth.ZohoServiceBasedAuthorization;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.conf.PAIVendorConfFileFactory;
import com.zoho.platformai.ai.constants.PlatformAIConstants.AIVendor;
import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.model.ChatReadingImpl;
import com.zoho.platformai.ai.model.ReadingImpl;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.organization.auditlog.OrganizationAuditLogs;
import com.zoho.platformai.ai.model.organization.auditlog.OrganizationAuditLogsImpl;
import com.zoho.platformai.ai.model.organization.costs.OrganizationCostResult;
import com.zoho.platformai.ai.model.organization.costs.OrganizationCosts;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** The model-routing calls, configured from the shipped vendors.json, against the provider stand-in. */
class RoutingCallsTest {

    /**
     * Static, so one registered server and its home serve every test in the class; routesFile
     * below is resolved from that home when the class loads.
     */
    @RegisterExtension
    static final StandInServer SERVER = StandInServer.forTestClass();
    // The shipped routing file, copied into the server home and pointed at the stand-in's port.
    private static final Path routesFile = SERVER.serverHome.resolve("conf/PlatformAI/vendors.json");

    @BeforeAll
    static void loadRoutes() {
        // Runs once before any test; the loaded routes are held by the factory itself, which is
        // why each new PAIVendorConfFileFactory() in the tests sees them.
        PAIVendorConfFileFactory.initialize(routesFile.toString());
    }

    private static CallConfiguration route(AIVendor vendor, String endpoint, String model, Authorization authorization) throws Exception {
        // The vendor is matched by its enum ordinal, so matching follows AIVendor's declaration
        // order; the last argument is passed as null.
        CallConfiguration[] confs = new PAIVendorConfFileFactory().getMultipleConf(vendor.ordinal(), endpoint, model, null);
        // Exactly one match is required, and the message names vendor, endpoint and model, so a
        // missing or doubled entry in the file shows which route failed.
        assertEquals(1, confs.length, vendor + " " + endpoint + " " + model);
        // The authorization is set on the returned configuration rather than read from the file,
        // so each test chooses its own key.
        confs[0].setAuthorization(authorization);
        return confs[0];
    }

    /**
     * Roles and content are parallel arrays, so index 0 of each pairs the user role with the
     * question, giving a one-turn chat.
     */
    private static ChatReadingImpl chat(String model, String question) {
        ChatReadingImpl reading = new ChatReadingImpl();
        reading.setModel(model);
        reading.setRoles(new String[] {"user"});
        reading.setContent(new String[] {question});
        return reading;
    }

    private static String answer(TextGeneration generation) {
        // Reads the content of the first generated item; the Cohere and Zia replies carry their
        // text in getData instead, so those tests read it directly.
        return generation.getData().get(0).getContent();
    }

    @Test
    void eachVendorsChatGoesToItsRoute() throws Exception {
        // Each assertion routes one vendor's chat and expects the server's echo: the question
        // prefixed with "You said: ".
        assertEquals("You said: Hello OpenAI", answer(OpenAIUtil.generateChats(chat("gpt-4o-mini", "Hello OpenAI"),
                route(AIVendor.OPENAI, "CHAT", "gpt-4o-mini", new OpenAIBasedAuthorization("sk-routing", null, null)))));
        assertEquals("You said: Hello Azure", answer(AzureUtil.generateChats(chat("gpt-4o-mini", "Hello Azure"),
                route(AIVendor.AZURE_OAI, "CHAT", "gpt-4o-mini", new AzureOpenAIAuthorization("az-key", null, null)))));
        assertEquals("You said: Hello Claude", answer(AnthropicUtil.generatePromptChats(chat("claude-haiku-4-5", "Hello Claude"),
                route(AIVendor.ANTHROPIC, "CHAT", "claude-haiku-4-5", new AnthropicBasedAuthorization("ak", null, null)))));
        assertEquals("You said: Hello DeepSeek", answer(DeepSeekUtil.generateChats(chat("deepseek-chat", "Hello DeepSeek"),
                route(AIVendor.DEEPSEEK, "CHAT", "deepseek-chat", new DeepSeekAuthorization("ds-key", null, null)))));
        assertEquals("You said: Hello Qwen", answer(SiliconFlowUtil.generateChats(chat("Qwen/Qwen2.5-7B-Instruct", "Hello Qwen"),
                route(AIVendor.SILICONFLOW, "CHAT", "Qwen/Qwen2.5-7B-Instruct", new SiliconFlowAuthorization("sf-key", null, null)))));
        // Kept in a variable because its usage is checked as well as its answer.
        TextGeneration ollama = OllamaUtil.generateChats(chat("llama3.2", "Hello Llama"),
                route(AIVendor.OLLAMA, "CHAT", "llama3.2", new EmptyAuthorization()));
        assertEquals("You said: Hello Llama", answer(ollama));
        // The prompt token count equals the number of words asked: "Hello Llama" gives 2.
        assertEquals(2, ollama.getUsage().getPrompt_tokens());
        // A model the file routes nowhere for this vendor gets no configuration.
        assertEquals(0, new PAIVendorConfFileFactory().getMultipleConf(AIVendor.OLLAMA.ordinal(), "CHAT", "gpt-4o-mini", null).length);
    }

    @Test
    void cohereAndSignedZiaCallsGoToTheirRoutes() throws Exception {
        // Cohere's reply puts its text in getData, not getContent, so answer() cannot be used
        // here.
        assertEquals("You said: Hello Cohere", CohereUtil.generateChats(chat("command-r-08-2024", "Hello Cohere"),
                route(AIVendor.COHERE, "CHAT", "command-r-08-2024", new CohereBasedAuthorization("co-key", null, null))).getData().get(0).getData());
        // Zia takes a task and plain text rather than chat roles, and is routed on the COMPLETION
        // endpoint with a signature and a null token.
        ReadingImpl reading = new ReadingImpl();
        reading.setTask("generate");
        reading.setText("write a haiku");
        reading.setModel("meerkat_1_3b");
        assertEquals("You said: write a haiku", ZiaUtil.generate(reading,
                route(AIVendor.ZIA, "COMPLETION", "meerkat_1_3b", new ZohoServiceBasedAuthorization("sig", null))).getData().get(0).getData());
    }

    @Test
    void ollamaEmbedsTheTextOfAJsonArray() throws Exception {
        // The same words are embedded twice, once as plain text and once as a one-element JSON
        // array string; equal vectors show the array form is read as its single text.
        CallConfiguration conf = route(AIVendor.OLLAMA, "EMBEDDING", "nomic-embed-text", new EmptyAuthorization());
        ReadingImpl reading = new ReadingImpl();
        reading.setModel("nomic-embed-text");
        reading.setText("hello world");
        String plain = OllamaUtil.generateEmbeddings(reading, conf).getData().get(0).getEmbeddings().toString();
        reading.setText("[\"hello world\"]");
        assertEquals(plain, OllamaUtil.generateEmbeddings(reading, conf).getData().get(0).getEmbeddings().toString());
    }

    @Test
    void perplexityListsItsModelsAndSurfacesChatErrors() throws Exception {
        // Only the name of the first listed model is checked; the first argument is passed as
        // null.
        assertEquals("sonar", PerplexityUtil.getModels(null, route(AIVendor.PERPLEXITY, "MODEL", "sonar", new PerplexityAuthorization("pplx-key", null, null))).get(0).getName());
        // A chat that succeeds answers nothing; a refused one throws the service's error.
        assertNull(PerplexityUtil.generateChats(chat("sonar", "Hello Sonar"), route(AIVendor.PERPLEXITY, "CHAT", "sonar", new PerplexityAuthorization("pplx-key", null, null))));
        // An empty key is refused, and the server's 401 status is kept on the thrown exception.
        AIAPIException refused = assertThrows(AIAPIException.class, () -> PerplexityUtil.generateChats(chat("sonar", "Hello Sonar"),
                route(AIVendor.PERPLEXITY, "CHAT", "sonar", new PerplexityAuthorization("", null, null))));
        assertEquals(401, refused.getApiStatusCode());
    }

    @Test
    void organizationCostsAndAuditLogCountTheKeysCalls() throws Exception {
        OpenAIBasedAuthorization auth = new OpenAIBasedAuthorization("sk-admin", "org-1", null);
        // This chat is what the costs below are counted from, so it must run first under the same
        // key.
        OpenAIUtil.generateChats(chat("gpt-4o", "one two three"), route(AIVendor.OPENAI, "CHAT", "gpt-4o", auth));

        CallConfiguration costsConf = route(AIVendor.OPENAI, "ORGANIZATION_COSTS", "gpt-4o", auth);
        // start_time goes as a URL parameter, and the first cost bucket echoes it back; without it
        // the server answers 400, as the next test shows.
        costsConf.putUrlParams("start_time", "1700000000");
        OrganizationCosts costs = OpenAIUtil.getOrganizationCosts(null, costsConf);
        assertEquals(1700000000L, costs.getOrganizationCostData().get(0).getStartTime());
        // Line items begin with the model name and a comma; the first gpt-4o item is taken, and
        // orElseThrow fails the test if there is none.
        OrganizationCostResult gpt4o = costs.getOrganizationCostData().get(0).getOrgCostResult().stream()
                .filter(r -> r.getLineItem().startsWith("gpt-4o,")).findFirst().orElseThrow();
        // 3 words asked, 5 answered ("You said: one two three"), at $2 per million tokens
        assertEquals(8 * 0.000002, gpt4o.getAmount().getValue(), 1e-12);

        OrganizationAuditLogs logs = OpenAIUtil.getOrganizationAuditLog(null, route(AIVendor.OPENAI, "ORGANIZATION_AUDIT_LOG", "gpt-4o", auth));
        // Passes if any entry is an api_key.created event whose actor names an API key.
        assertTrue(logs.getData().stream().anyMatch(d -> "api_key.created".equals(d.getType()) && d.getActor().getApiKey() != null));
    }

    @Test
    void costsWithoutAStartTimeGetTheProvidersError() throws Exception {
        CallConfiguration conf = route(AIVendor.OPENAI, "ORGANIZATION_COSTS", "gpt-4o-mini", new OpenAIBasedAuthorization("sk-admin", null, null));
        // No start_time parameter is added, so the server refuses with 400 and the utility raises
        // that as an AIAPIException.
        AIAPIException e = assertThrows(AIAPIException.class, () -> OpenAIUtil.getOrganizationCosts(null, conf));
        assertEquals(400, e.getApiStatusCode());
    }

    @Test
    void aBadRoutingFileAnswersNoRoute(@TempDir Path dir) throws Exception {
        // Starts from the shipped file, so all of its good entries are still present.
        JSONObject routes = new JSONObject(Files.readString(routesFile));
        // The good entries load first; the last one lacks its "apis".
        routes.getJSONArray("data").put(new JSONObject().put("base_url", "http://127.0.0.1:1").put("read_timeout", 1)
                .put("connection_timeout", 1).put("ai_vendor", "OPENAI"));
        // Files.writeString returns the path it wrote in the JUnit temp dir, and that path is
        // loaded in place of the shipped routes.
        PAIVendorConfFileFactory.initialize(Files.writeString(dir.resolve("bad.json"), routes.toString()).toString());
        try {
            // The gpt-4o-mini chat route from the good entries is no longer found once the file
            // also holds the entry without apis.
            assertEquals(0, new PAIVendorConfFileFactory().getMultipleConf(AIVendor.OPENAI.ordinal(), "CHAT", "gpt-4o-mini", null).length);
        } finally {
            // Restored in finally, so even a failed assertion leaves the shipped routes for the
            // other tests, which share the factory's loaded state.
            PAIVendorConfFileFactory.initialize(routesFile.toString());
        }
        // route asserts exactly one match, so this confirms the restore brought the routes back.
        route(AIVendor.OPENAI, "CHAT", "gpt-4o-mini", new EmptyAuthorization());
    }

    @Test
    void anAuditLogEntryKeepsItsOwnIdInItsJson() throws Exception {
        // The log is fetched under a fresh key and cast to its implementation class so that its
        // JSON form can be read.
        OrganizationAuditLogs logs = OpenAIUtil.getOrganizationAuditLog(null, route(AIVendor.OPENAI, "ORGANIZATION_AUDIT_LOG", "gpt-4o",
                new OpenAIBasedAuthorization("sk-audit", null, null)));
        // The "api_key.created" details merged into the entry hold the key's own id.
        assertTrue(((OrganizationAuditLogsImpl) logs).toJson().getJSONArray("data").getJSONObject(0).getString("id").startsWith("audit_log-"));
    }
}
