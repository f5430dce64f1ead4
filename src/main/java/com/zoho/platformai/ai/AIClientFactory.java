/*
 * Maps a provider name to a client implementation and constructs it by reflection. The static
 * initializer loads every implementation class from its fully qualified name and caches its public
 * (Configuration, Authorization, Supplier) constructor. Each implementation must therefore declare
 * exactly that public signature. getInstance then picks the cached constructor by name and passes
 * its three arguments straight through. The implementation classes are named only by strings, so
 * this class has no compile-time dependency on them.
 */
package com.zoho.platformai.ai;

import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.stream.StreamResponseHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.function.Supplier;

public final class AIClientFactory {

    /**
     * One cached constructor per provider, resolved once when the class is initialised and shared
     * by all later getInstance calls.
     */
    private static final Constructor OPENAI_CLIENT;
    private static final Constructor ANTHROPIC_CLIENT;
    private static final Constructor GOOGLE_PALM_CLIENT;
    private static final Constructor COHERE_CLIENT;
    private static final Constructor GOOGLE_VERTEX_CLIENT;
    private static final Constructor ZIA_CLIENT;
    private static final Constructor AZURE_OAI_CLIENT;
    private static final Constructor GOOGLE_AI_CLIENT;
    private static final Constructor DEEPSEEK_CLIENT;
    private static final Constructor SILICONFLOW_CLIENT;
    private static final Constructor OLLAMA_CLIENT;


    static {
        Class openai;
        Class anthorpic;
        Class googlePalm;
        Class cohere;
        Class googleVertex;
        Class zia;
        Class azureOai;
        Class googleAi;
        Class deepseek;
        Class siliconflow;
        Class ollama;
        // If any class cannot be loaded, the AssertionError escapes class initialisation. The
        // first use of AIClientFactory then fails with ExceptionInInitializerError, and later uses
        // fail with NoClassDefFoundError.
        try {
            openai = Class.forName("com.zoho.platformai.ai.api.OpenAIChatGPTImpl");
            anthorpic = Class.forName("com.zoho.platformai.ai.api.AnthropicImpl");
            googlePalm = Class.forName("com.zoho.platformai.ai.api.GooglePalmImpl");
            cohere = Class.forName("com.zoho.platformai.ai.api.CohereImpl");
            googleVertex = Class.forName("com.zoho.platformai.ai.api.GoogleVertexImpl");
            zia = Class.forName("com.zoho.platformai.ai.api.ZiaImpl");
            azureOai = Class.forName("com.zoho.platformai.ai.api.AzureOpenAIImpl");
            googleAi = Class.forName("com.zoho.platformai.ai.api.GoogleAIImpl");
            deepseek = Class.forName("com.zoho.platformai.ai.api.DeepSeekImpl");
            siliconflow = Class.forName("com.zoho.platformai.ai.api.SiliconFlowImpl");
            ollama = Class.forName("com.zoho.platformai.ai.api.OllamaImpl");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // getConstructor finds only public constructors, so a non-public or differently typed
        // constructor also ends in an AssertionError here.
        try {
            OPENAI_CLIENT = openai.getConstructor(Configuration.class, Authorization.class, Supplier.class);
            ANTHROPIC_CLIENT = anthorpic.getConstructor(Configuration.class, Authorization.class, Supplier.class);
            GOOGLE_PALM_CLIENT = googlePalm.getConstructor(Configuration.class, Authorization.class, Supplier.class);
            COHERE_CLIENT = cohere.getConstructor(Configuration.class, Authorization.class, Supplier.class);
            GOOGLE_VERTEX_CLIENT = googleVertex.getConstructor(Configuration.class, Authorization.class, Supplier.class);
            ZIA_CLIENT = zia.getConstructor(Configuration.class, Authorization.class, Supplier.class);
            AZURE_OAI_CLIENT = azureOai.getConstructor(Configuration.class, Authorization.class, Supplier.class);
            GOOGLE_AI_CLIENT = googleAi.getConstructor(Configuration.class, Authorization.class, Supplier.class);
            DEEPSEEK_CLIENT = deepseek.getConstructor(Configuration.class, Authorization.class, Supplier.class);
            SILICONFLOW_CLIENT = siliconflow.getConstructor(Configuration.class, Authorization.class, Supplier.class);
            OLLAMA_CLIENT = ollama.getConstructor(Configuration.class, Authorization.class, Supplier.class);
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * aiType is matched exactly and case-sensitively: "anthropic" builds an AnthropicImpl,
     * "Anthropic" returns null, and a null aiType throws NullPointerException from the String
     * switch. Each call creates a new instance.
     */
    public static AIClient getInstance(String aiType, Configuration configuration, Authorization authorization,Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        try {
            switch (aiType) {
                case "openai":
                    // The arguments are passed in constructor order; the supplier is not invoked
                    // here, only handed on.
                    return (AIClient) OPENAI_CLIENT.newInstance(configuration, authorization,streamResponseHandlerSupplier);
                case "anthropic":
                    return (AIClient) ANTHROPIC_CLIENT.newInstance(configuration, authorization,streamResponseHandlerSupplier);
                case "google_palm":
                    return (AIClient) GOOGLE_PALM_CLIENT.newInstance(configuration, authorization,streamResponseHandlerSupplier);
                case "google_ai":
                    return (AIClient) GOOGLE_AI_CLIENT.newInstance(configuration, authorization,streamResponseHandlerSupplier);
                case "cohere":
                    return (AIClient) COHERE_CLIENT.newInstance(configuration, authorization,streamResponseHandlerSupplier);
                case "google_vertex":
                    return (AIClient) GOOGLE_VERTEX_CLIENT.newInstance(configuration, authorization,streamResponseHandlerSupplier);
                case "zia":
                    return (AIClient) ZIA_CLIENT.newInstance(configuration, authorization,streamResponseHandlerSupplier);
                case "azure_oai":
                    return (AIClient) AZURE_OAI_CLIENT.newInstance(configuration, authorization,streamResponseHandlerSupplier);
                case "deepseek":
                    return (AIClient) DEEPSEEK_CLIENT.newInstance(configuration, authorization,streamResponseHandlerSupplier);
                case "siliconflow":
                    return (AIClient) SILICONFLOW_CLIENT.newInstance(configuration, authorization,streamResponseHandlerSupplier);
                case "ollama":
                    return (AIClient) OLLAMA_CLIENT.newInstance(configuration, authorization,streamResponseHandlerSupplier);
                default:
                    return null;
            }

        } catch (InstantiationException e) {
            throw new AssertionError(e);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        } catch (InvocationTargetException e) {
            throw new AssertionError(e);
        }
    }
}
