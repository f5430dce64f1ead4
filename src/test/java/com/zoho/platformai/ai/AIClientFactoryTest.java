/*
 * Checks that AIClientFactory.getInstance maps each vendor key to its client class, pairing each
 * key with the authorization class that client expects. Every call shares one bare
 * CallConfiguration and passes null as the last argument, so nothing here sends a request. Only
 * three things are checked: the returned type, the null for an unknown key, and the error from a
 * mismatched authorization.
 */
package com.zoho.platformai.ai;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.platformai.ai.api.AnthropicImpl;
import com.zoho.platformai.ai.api.AzureOpenAIImpl;
import com.zoho.platformai.ai.api.CohereImpl;
import com.zoho.platformai.ai.api.DeepSeekImpl;
import com.zoho.platformai.ai.api.GoogleAIImpl;
import com.zoho.platformai.ai.api.GooglePalmImpl;
import com.zoho.platformai.ai.api.GoogleVertexImpl;
import com.zoho.platformai.ai.api.OllamaImpl;
import com.zoho.platformai.ai.api.OpenAIChatGPTImpl;
import com.zoho.platformai.ai.api.SiliconFlowImpl;
import com.zoho.platformai.ai.api.ZiaImpl;
import com.zoho.platformai.ai.auth.AccessTokenImpl;
import com.zoho.platformai.ai.auth.AnthropicBasedAuthorization;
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
import com.zoho.platformai.ai.conf.CallConfiguration;

import org.junit.jupiter.api.Test;

class AIClientFactoryTest {

    /**
     * A default CallConfiguration with nothing set is enough, because these tests only look at
     * which class comes back.
     */
    private final CallConfiguration conf = new CallConfiguration();

    @Test
    void everyKeyGivesItsClientAndAnUnknownKeyNone() {
        // Any non-empty key works here, since only the returned type is asserted and no request is
        // made.
        assertInstanceOf(OpenAIChatGPTImpl.class, AIClientFactory.getInstance("openai", conf, new OpenAIBasedAuthorization("k", null, null), null));
        assertInstanceOf(AzureOpenAIImpl.class, AIClientFactory.getInstance("azure_oai", conf, new AzureOpenAIAuthorization("k", null, null), null));
        assertInstanceOf(AnthropicImpl.class, AIClientFactory.getInstance("anthropic", conf, new AnthropicBasedAuthorization("k", null, null), null));
        assertInstanceOf(CohereImpl.class, AIClientFactory.getInstance("cohere", conf, new CohereBasedAuthorization("k", null, null), null));
        assertInstanceOf(GooglePalmImpl.class, AIClientFactory.getInstance("google_palm", conf, new GooglePalmBasedAuthorization("k", null, null), null));
        assertInstanceOf(GoogleAIImpl.class, AIClientFactory.getInstance("google_ai", conf, new GoogleAIAuthorization("k", null, null), null));
        assertInstanceOf(GoogleVertexImpl.class, AIClientFactory.getInstance("google_vertex", conf, new GoogleVertexBasedAuthorization("k", null, null, 0L), null));
        // The Zia client takes a different authorization shape from the others: a signature string
        // plus an AccessTokenImpl instead of a key with two optional slots.
        assertInstanceOf(ZiaImpl.class, AIClientFactory.getInstance("zia", conf, new ZohoServiceBasedAuthorization("sig", new AccessTokenImpl("t")), null));
        assertInstanceOf(DeepSeekImpl.class, AIClientFactory.getInstance("deepseek", conf, new DeepSeekAuthorization("k", null, null), null));
        assertInstanceOf(SiliconFlowImpl.class, AIClientFactory.getInstance("siliconflow", conf, new SiliconFlowAuthorization("k", null, null), null));
        // Ollama is paired with EmptyAuthorization, so this key needs no credentials at all.
        assertInstanceOf(OllamaImpl.class, AIClientFactory.getInstance("ollama", conf, new EmptyAuthorization(), null));
        // A key outside the known set returns null rather than throwing, so callers must check the
        // result.
        assertNull(AIClientFactory.getInstance("perplexity", conf, new EmptyAuthorization(), null));
    }

    @Test
    void aWrongAuthorizationTypeFailsInsideTheConstructor() {
        // Handing the Anthropic key an EmptyAuthorization makes getInstance end in an
        // AssertionError, which the test name places inside the client's constructor; other vendor
        // and authorization mismatches are not covered.
        assertThrows(AssertionError.class, () -> AIClientFactory.getInstance("anthropic", conf, new EmptyAuthorization(), null));
    }
}
