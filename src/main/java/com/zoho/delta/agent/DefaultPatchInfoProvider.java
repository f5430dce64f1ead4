package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the patches offered for the product from the patch server: the product's manifest is followed
 * through the agent manifest criteria (ResourceUtil.getManifestData) down to a "data" array of patch
 * records.
 */
public class DefaultPatchInfoProvider {

    /**
     * Empty when the location is unknown or the manifest has no patch records. The criteria map is
     * consumed while the manifest is walked.
     */
    public static List<PatchInfo> getPatches(String resourceUrl, Map<String, String> agentManifestProps, String location, String productName, ProxyProperties proxyProperties) {
        List<PatchInfo> patchInfoList = new ArrayList<>();
        // The criteria map is consumed here; a caller that needs it afterwards passes a copy.
        JSONObject patchData = ResourceUtil.getManifestData(resourceUrl, location, agentManifestProps, proxyProperties);
        // A null or empty manifest, or one without "data", gives an empty list, never null.
        if (!DeltaAgentUtil.isNullOrEmpty(patchData) && patchData.has("data")) {
            JSONArray records = patchData.getJSONArray("data");
            for (int i = 0; i < records.length(); i++) {
                // Each record is parsed with the product name; an element that is not an object
                // makes getJSONObject throw.
                patchInfoList.add(PatchInfo.parseJson(records.getJSONObject(i), productName));
            }
        }
        return patchInfoList;
    }
}
