/*
 * Converts bodies from Zia CRM text endpoints (rephrase, insights, FAQ and generate) into
 * TextGeneration results. Each method first lets ZiaUtil.checkCRMError reject error bodies, then
 * parses the JSON string. It pulls the text from the place that endpoint uses and sets model and
 * usage on a ZiaTextGenerationImp. The first three read only the first element of response.data,
 * while generate reads every element of a top-level data array. When the body names no model, the
 * first three fall back to the model in the Reading.
 */
package com.zoho.platformai.ai.responseparser.zia;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.Usage;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaCrmTextGenerationImpl {
    private static final Logger LOGGER = Logger.getLogger(ZiaCrmTextGenerationImpl.class.getName());

    /**
     * Takes "content" from the first element of response.data and ignores later elements; an empty
     * data array throws JSONException. If response or data is missing, no data is set at all, not
     * even an empty list.
     */
    public static TextGeneration getRephraseResponse(String response, Reading reading) throws AIException {
        ZiaUtil.checkCRMError(response);
        ZiaTextGenerationImp textGeneration = new ZiaTextGenerationImp();
        List<Text> texts = new ArrayList<>();
        JSONObject responseObj = new JSONObject(response);
        if (responseObj.has("response")) {
            JSONObject res = responseObj.getJSONObject("response");
            if (res.has("data")) {
                JSONArray data = res.getJSONArray("data");
                TextImpl text = new TextImpl(data.getJSONObject(0).getString("content"));
                texts.add(text);
                textGeneration.setData(texts);
            }
        }

        if (responseObj.has("model")) {
            textGeneration.setModel(responseObj.getString("model"));
        } else {
            textGeneration.setModel(reading.getModel());
        }

        // Usage is built only when the body has a usage object; otherwise the result's usage is
        // left unset.
        if (responseObj.has("usage")) {
            Usage usage = new ZiaUsageImpl(responseObj.getJSONObject("usage"));
            textGeneration.setUsage(usage);
        }
        return textGeneration;
    }

    /**
     * Reads response.data[0].insights[task], where task is the Reading's task name. For "keywords"
     * the result is an array joined with commas and no spaces, so ["crm","sales"] becomes
     * "crm,sales". Every other task expects result to be a single string, and getString throws
     * otherwise.
     */
    public static TextGeneration getInsightsResponse(String response, Reading reading) throws AIException {
        ZiaUtil.checkCRMError(response);
        ZiaTextGenerationImp textGeneration = new ZiaTextGenerationImp();
        List<Text> texts = new ArrayList<>();
        JSONObject responseObj = new JSONObject(response);
        if (responseObj.has("response")) {
            JSONObject res = responseObj.getJSONObject("response");
            if (res.has("data")) {
                JSONArray data = res.getJSONArray("data");
                JSONObject d = data.getJSONObject(0);
                if (d.has("insights")) {
                    JSONObject insights = d.getJSONObject("insights");
                    if (insights.has(reading.getTask())) {
                        JSONObject taskObj = insights.getJSONObject(reading.getTask());
                        if (reading.getTask().equals("keywords")) {
                            StringBuilder sb = new StringBuilder();
                            JSONArray resultArr = taskObj.getJSONArray("result");
                            for (int i = 0; i < resultArr.length(); i++) {
                                sb.append(resultArr.getString(i));
                                if (i != resultArr.length() - 1) {
                                    sb.append(",");
                                }
                            }
                            texts.add(new TextImpl(sb.toString()));
                        } else {
                            texts.add(new TextImpl(taskObj.getString("result")));
                        }
                    }
                }
            }
        }
        // Unlike rephrase and FAQ, data is set here even when the expected path was missing, so
        // such a body gives an empty list rather than no data.
        textGeneration.setData(texts);
        textGeneration.setModel(reading.getModel());

        if (responseObj.has("model")) {
            textGeneration.setModel(responseObj.getString("model"));
        } else {
            textGeneration.setModel(reading.getModel());
        }

        if (responseObj.has("usage")) {
            Usage usage = new ZiaUsageImpl(responseObj.getJSONObject("usage"));
            textGeneration.setUsage(usage);
        }
        return textGeneration;
    }

    /**
     * Follows the same path as rephrase but reads "answer" from the first element of
     * response.data. A missing answer throws JSONException.
     */
    public static TextGeneration getFAQResponse(String response, Reading reading) throws AIException {
        ZiaUtil.checkCRMError(response);
        ZiaTextGenerationImp textGeneration = new ZiaTextGenerationImp();
        List<Text> texts = new ArrayList<>();
        JSONObject responseObj = new JSONObject(response);
        if (responseObj.has("response")) {
            JSONObject res = responseObj.getJSONObject("response");
            if (res.has("data")) {
                JSONArray data = res.getJSONArray("data");
                TextImpl text = new TextImpl(data.getJSONObject(0).getString("answer"));
                texts.add(text);
                textGeneration.setData(texts);
            }
        }

        if (responseObj.has("model")) {
            textGeneration.setModel(responseObj.getString("model"));
        } else {
            textGeneration.setModel(reading.getModel());
        }

        if (responseObj.has("usage")) {
            Usage usage = new ZiaUsageImpl(responseObj.getJSONObject("usage"));
            textGeneration.setUsage(usage);
        }
        return textGeneration;
    }

    /**
     * Expects a top-level data array whose elements each hold their text under their own "data"
     * key, kept in response order. Unlike the other methods, it leaves the model unset when the
     * body has none, and it copies created_time when present.
     */
    public static TextGeneration getGenerateResponse(String response, Reading reading) throws AIException {
        ZiaUtil.checkCRMError(response);
        ZiaTextGenerationImp textGeneration = new ZiaTextGenerationImp();
        List<Text> texts = new ArrayList<>();
        JSONObject responseObj = new JSONObject(response);
        // Logs the whole body at SEVERE level on every call, including successful ones.
        LOGGER.log(Level.SEVERE, "respone :: {0}", new String[]{response});
        if (responseObj.has("data")) {
            JSONArray responseArr = responseObj.getJSONArray("data");
            responseArr.forEach(d -> {
                // Each element is cast to JSONObject, so a string or number element throws
                // ClassCastException.
                JSONObject data = (JSONObject) d;
                Text text = new TextImpl(data.getString("data"));
                texts.add(text);
            });
            textGeneration.setData(texts);
        }
        if (responseObj.has("created_time")) {
            textGeneration.setCreatedTime(responseObj.getLong("created_time"));
        }
        if (responseObj.has("model")) {
            textGeneration.setModel(responseObj.getString("model"));
        }
        if (responseObj.has("usage")) {
            Usage usage = new ZiaUsageImpl(responseObj.getJSONObject("usage"));
            textGeneration.setUsage(usage);
        }
        return textGeneration;
    }
}
