/*
 * Calls ZiaCrmUtil's static methods directly, each with a CallConfiguration built from SERVER's
 * "zia_crm" settings, the api name of the call and a signature. reading wraps the input text, and
 * text reads the first generated item. Tests set further fields, such as task, length, variations,
 * context or a JSON table schema, where a call needs them.
 */
package com.zoho.platformai.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.platformai.ai.StandInServer;
import com.zoho.platformai.ai.auth.ZohoServiceBasedAuthorization;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.model.ReadingImpl;
import com.zoho.platformai.ai.model.TextGeneration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The CRM text calls, configured from the shipped zia_crm.properties, against the stand-in. */
class ZiaCrmUtilTest {

    @RegisterExtension
    static final StandInServer SERVER = StandInServer.forTestClass();

    private static CallConfiguration call(String api, String signature) {
        // A new configuration is built for every call, so the api and authorization set on one do
        // not reach another.
        CallConfiguration configuration = new CallConfiguration(SERVER.configuration("zia_crm"));
        configuration.setApi(api);
        // A null signature is passed through unchanged for the unsigned test; the token is always
        // null here.
        configuration.setAuthorization(new ZohoServiceBasedAuthorization(signature, null));
        return configuration;
    }

    private static ReadingImpl reading(String text) {
        ReadingImpl reading = new ReadingImpl();
        reading.setText(text);
        return reading;
    }

    private static String text(TextGeneration generation) {
        return generation.getData().get(0).getData();
    }

    @Test
    void rephraseInsightsAndAnswersAreWorkedOutFromTheText() throws Exception {
        TextGeneration rephrased = ZiaCrmUtil.generateRephrase(reading("the deal closed today"), call("rephrase", "sig"));
        assertEquals("You said: the deal closed today", text(rephrased));
        // "the deal closed today" is four words, giving 4 prompt tokens.
        assertEquals(4, rephrased.getUsage().getPrompt_tokens());

        ReadingImpl keywords = reading("Quarterly revenue grew strongly in Europe");
        keywords.setTask("keywords");
        // Length "2" limits the result to two keywords: the first two words, lowercased and joined
        // by a comma with no space.
        keywords.setLength("2");
        assertEquals("quarterly,revenue", text(ZiaCrmUtil.generateInsights(keywords, call("insights", "sig"))));

        ReadingImpl question = reading("When does the store open?");
        question.setContext("The store sells books. The store opens at nine every morning.");
        assertEquals("The store opens at nine every morning.", text(ZiaCrmUtil.generateFAQ(question, call("faq", "sig"))));
    }

    @Test
    void generatedTextAndSqlFollowThePrompt() throws Exception {
        ReadingImpl prompt = reading("draft a follow-up note");
        // Two variations give two data items; the first one is checked.
        prompt.setVariations(2);
        TextGeneration generated = ZiaCrmUtil.generate(prompt, call("generate", "sig"));
        assertEquals(2, generated.getData().size());
        assertEquals("You said: draft a follow-up note", text(generated));

        ReadingImpl sql = reading("show the name of every prospect");
        // A schema of two tables, where Leads lists "prospect" as a synonym, so the question about
        // prospects is answered from Leads and its Name column.
        sql.setJsonSchema(new JSONArray().put(new JSONObject().put("table_name", "Deals").put("columns", new JSONObject().put("Amount", new JSONObject().put("datatype", "number"))))
                .put(new JSONObject().put("table_name", "Leads").put("synonyms", new JSONArray().put("prospect"))
                        .put("columns", new JSONObject().put("Name", new JSONObject().put("datatype", "text")).put("City", new JSONObject().put("datatype", "text")))));
        assertEquals("SELECT Name FROM Leads", text(ZiaCrmUtil.generateSQL(sql, call("sql", "sig"))));
    }

    @Test
    void anUnsignedCallOrEmptySchemaIsRefused() {
        AIAPIException unsigned = assertThrows(AIAPIException.class, () -> ZiaCrmUtil.generateRephrase(reading("hello"), call("rephrase", null)));
        // The error object is a JSONObject whose message names the missing signature.
        assertEquals("Invalid or missing ISC signature", ((JSONObject) unsigned.getErrorObj()).getString("message"));
        // A SQL reading with no schema throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ZiaCrmUtil.generateSQL(reading("all leads"), call("sql", "sig")));
    }
}
