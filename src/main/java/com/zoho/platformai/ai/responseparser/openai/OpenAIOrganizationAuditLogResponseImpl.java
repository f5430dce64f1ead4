/*
 * Turns the raw response map of an organization audit-log listing into an
 * OrganizationAuditLogsImpl. getResponse checks for an error, reads the paging fields and hands
 * each entry of the data array to parseAuditLogData. That method fills id, time and type, passes
 * the actor to parseActor (which uses parseActorUser for both session and API-key users) and, when
 * a type is present, calls parseEventDetails. parseEventDetails finds the per-type sub-object and
 * calls parseEventData and parseChangesRequested for its nested objects. Every helper is static
 * and keeps no state, builds a new model object, and sets a field only when its key is present, so
 * absent keys leave the model's own defaults in place.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.organization.auditlog.CertificateInfoImpl;
import com.zoho.platformai.ai.model.organization.auditlog.ConfigInfoImpl;
import com.zoho.platformai.ai.model.organization.auditlog.EventChangesRequestedImpl;
import com.zoho.platformai.ai.model.organization.auditlog.EventDataImpl;
import com.zoho.platformai.ai.model.organization.auditlog.OrganizationAuditLogActor;
import com.zoho.platformai.ai.model.organization.auditlog.OrganizationAuditLogEvent;
import com.zoho.platformai.ai.model.organization.auditlog.OrganizationAuditLogEventImpl;
import com.zoho.platformai.ai.model.organization.auditlog.OrganizationAuditLogs;
import com.zoho.platformai.ai.model.organization.auditlog.OrganizationAuditLogsData;
import com.zoho.platformai.ai.model.organization.auditlog.OrganizationAuditLogsDataImpl;
import com.zoho.platformai.ai.model.organization.auditlog.OrganizationAuditLogsImpl;
import com.zoho.platformai.ai.model.organization.auditlog.ProjectInfoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses OpenAI Organization Audit Logs API response payloads into structured audit log objects.
 */
public class OpenAIOrganizationAuditLogResponseImpl {

    /**
     * Parses an organization audit logs response payload.
     *
     * @param responseMap Raw response container returned by the OpenAI client.
     * @return Parsed organization audit logs model object.
     * @throws AIException If the response contains an OpenAI error payload.
     */
    public static OrganizationAuditLogs getResponse(HashMap<String, Object> responseMap) throws AIException {

        // The error check runs first; everything after it assumes the map holds a successful body
        // under "response".
        OpenAIUtil.checkError(responseMap);

        // The body is re-parsed from its string form; if the entry is absent, String.valueOf gives
        // "null", which the JSONObject constructor rejects with a JSONException.
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));

        OrganizationAuditLogsImpl auditLogs = new OrganizationAuditLogsImpl();

        // Each paging field is set only when its key exists, so a missing key leaves the setter
        // uncalled; a key holding JSON null still passes has() and stores the opt default, false
        // or null.
        if(responseObj.has("has_more")) {
            auditLogs.setHasMore(responseObj.optBoolean("has_more", false));
        }
        if(responseObj.has("first_id")) {
            auditLogs.setFirstId(responseObj.optString("first_id", null));
        }
        if(responseObj.has("last_id")) {
            auditLogs.setLastId(responseObj.optString("last_id", null));
        }
        if(responseObj.has("object")) {
            auditLogs.setObject(responseObj.optString("object", null));
        }

        if(responseObj.has("data")) {
            JSONArray dataArray = responseObj.optJSONArray("data");
            // An empty data array, or a data value that is not an array, leaves setData uncalled,
            // so the result carries whatever the model holds by default rather than an empty list.
            if(Objects.nonNull(dataArray) && !dataArray.isEmpty()) {
                List<OrganizationAuditLogsData> dataList = new ArrayList<>();

                for(int i = 0; i < dataArray.length(); i++) {
                    // Elements that are not JSON objects are skipped, so the list can be shorter
                    // than the array, while the remaining entries keep their order.
                    JSONObject dataObj = dataArray.optJSONObject(i);
                    if(Objects.nonNull(dataObj)) {
                        OrganizationAuditLogsDataImpl dataImpl = parseAuditLogData(dataObj);
                        dataList.add(dataImpl);
                    }
                }
                auditLogs.setData(dataList);
            }
        }

        return auditLogs;
    }

    /**
     * Parses a single audit log data object from the response.
     *
     * @param dataObj The JSON object containing audit log data.
     * @return Parsed audit log data model.
     */
    private static OrganizationAuditLogsDataImpl parseAuditLogData(JSONObject dataObj) {
        OrganizationAuditLogsDataImpl data = new OrganizationAuditLogsDataImpl();

        if(dataObj.has("id")) {
            data.setId(dataObj.optString("id", null));
        }
        if(dataObj.has("effective_at")) {
            // effective_at is read as a long; a present value that is null or not numeric is
            // stored as 0.
            data.setEffectiveAt(dataObj.optLong("effective_at", 0));
        }
        if(dataObj.has("type")) {
            data.setType(dataObj.optString("type", null));
        }

        // Parse actor
        if(dataObj.has("actor")) {
            JSONObject actorObj = dataObj.optJSONObject("actor");
            if(Objects.nonNull(actorObj)) {
                OrganizationAuditLogActor actor = parseActor(actorObj);
                // The actor is attached only when actor holds a JSON object; a string or null
                // value leaves it unset.
                data.setActor(actor);
            }
        }

        // Parse event-specific details
        String eventType = data.getType();
        // The type names the sub-object that holds the event's fields, so without a type the event
        // details are never set; with a type an event object is always set, even when no matching
        // sub-object exists and it stays empty.
        if(Objects.nonNull(eventType)) {
            OrganizationAuditLogEventImpl eventDetails = parseEventDetails(dataObj, eventType);
            data.setEventDetails(eventDetails);
        }

        return data;
    }

    /**
     * Parses the actor (who performed the action).
     *
     * @param actorObj The JSON object containing actor information.
     * @return Parsed actor model.
     */
    private static OrganizationAuditLogActor parseActor(JSONObject actorObj) {
        // Type, session and api_key are read independently and not chosen by the type value, so an
        // actor can come back with both a session and an API key, or with neither.
        OrganizationAuditLogActor actor = new OrganizationAuditLogActor();

        if(actorObj.has("type")) {
            actor.setType(actorObj.optString("type", null));
        }

        // Parse session-based actor
        if(actorObj.has("session")) {
            JSONObject sessionObj = actorObj.optJSONObject("session");
            if(Objects.nonNull(sessionObj)) {
                // The session is attached even when it carries neither ip_address nor user.
                OrganizationAuditLogActor.ActorSession session = new OrganizationAuditLogActor.ActorSession();

                if(sessionObj.has("ip_address")) {
                    session.setIpAddress(sessionObj.optString("ip_address", null));
                }

                if(sessionObj.has("user")) {
                    JSONObject userObj = sessionObj.optJSONObject("user");
                    if(Objects.nonNull(userObj)) {
                        OrganizationAuditLogActor.ActorUser user = parseActorUser(userObj);
                        session.setUser(user);
                    }
                }
                actor.setSession(session);
            }
        }

        // Parse API key-based actor
        if(actorObj.has("api_key")) {
            JSONObject apiKeyObj = actorObj.optJSONObject("api_key");
            if(Objects.nonNull(apiKeyObj)) {
                OrganizationAuditLogActor.ActorApiKey apiKey = new OrganizationAuditLogActor.ActorApiKey();

                if(apiKeyObj.has("id")) {
                    apiKey.setId(apiKeyObj.optString("id", null));
                }
                if(apiKeyObj.has("type")) {
                    apiKey.setType(apiKeyObj.optString("type", null));
                }

                // The same parseActorUser handles users under session and under api_key, so both
                // paths yield ActorUser objects of the same shape.
                if(apiKeyObj.has("user")) {
                    JSONObject userObj = apiKeyObj.optJSONObject("user");
                    if(Objects.nonNull(userObj)) {
                        OrganizationAuditLogActor.ActorUser user = parseActorUser(userObj);
                        apiKey.setUser(user);
                    }
                }

                if(apiKeyObj.has("service_account")) {
                    JSONObject saObj = apiKeyObj.optJSONObject("service_account");
                    if(Objects.nonNull(saObj)) {
                        // Only the service account's id is read; any other keys in that object are
                        // ignored.
                        OrganizationAuditLogActor.ActorServiceAccount sa = new OrganizationAuditLogActor.ActorServiceAccount();
                        if(saObj.has("id")) {
                            sa.setId(saObj.optString("id", null));
                        }
                        apiKey.setServiceAccount(sa);
                    }
                }

                actor.setApiKey(apiKey);
            }
        }

        return actor;
    }

    /**
     * Parses actor user details.
     *
     * @param userObj The JSON object containing user information.
     * @return Parsed user model.
     */
    private static OrganizationAuditLogActor.ActorUser parseActorUser(JSONObject userObj) {
        // Only id and email are copied; a key holding JSON null passes has() but stores null.
        OrganizationAuditLogActor.ActorUser user = new OrganizationAuditLogActor.ActorUser();

        if(userObj.has("id")) {
            user.setId(userObj.optString("id", null));
        }
        if(userObj.has("email")) {
            user.setEmail(userObj.optString("email", null));
        }

        return user;
    }

    /**
     * Parses event-specific details based on event type.
     *
     * @param dataObj   The JSON object containing the audit log data.
     * @param eventType The type of event being audited.
     * @return Parsed event details model.
     */
    private static OrganizationAuditLogEventImpl parseEventDetails(JSONObject dataObj, String eventType) {
        // The returned event is never null: when no sub-object matches the type, it comes back
        // with no fields set.
        OrganizationAuditLogEventImpl event = new OrganizationAuditLogEventImpl();

        // Event details are keyed by the type itself, or by the type with dots replaced by underscores
        String eventKey = eventType.replace(".", "_");
        // For type "project.created" the first lookup uses "project.created" and the fallback uses
        // "project_created"; for a type without dots both lookups use the same key. optJSONObject
        // returns null when the key is missing or holds a non-object, which triggers the fallback.
        JSONObject eventObj = dataObj.optJSONObject(eventType);

        if(Objects.isNull(eventObj)) {
            eventObj = dataObj.optJSONObject(eventKey);
        }

        // All scalar fields are copied by key name from the one sub-object whatever the event
        // type, so a field is set only when that event's payload carries it.
        if(Objects.nonNull(eventObj)) {
            // Parse common fields
            if(eventObj.has("id")) {
                event.setId(eventObj.optString("id", null));
            }
            if(eventObj.has("name")) {
                event.setName(eventObj.optString("name", null));
            }
            if(eventObj.has("title")) {
                event.setTitle(eventObj.optString("title", null));
            }
            if(eventObj.has("role")) {
                event.setRole(eventObj.optString("role", null));
            }
            if(eventObj.has("email")) {
                event.setEmail(eventObj.optString("email", null));
            }
            if(eventObj.has("certificate")) {
                event.setCertificate(eventObj.optString("certificate", null));
            }
            if(eventObj.has("error_code")) {
                event.setErrorCode(eventObj.optString("error_code", null));
            }
            if(eventObj.has("error_message")) {
                event.setErrorMessage(eventObj.optString("error_message", null));
            }
            if(eventObj.has("project_id")) {
                event.setProjectId(eventObj.optString("project_id", null));
            }
            if(eventObj.has("group_name")) {
                event.setGroupName(eventObj.optString("group_name", null));
            }
            if(eventObj.has("fine_tuned_model_checkpoint")) {
                event.setFineTunedModelCheckpoint(eventObj.optString("fine_tuned_model_checkpoint", null));
            }
            if(eventObj.has("description")) {
                event.setDescription(eventObj.optString("description", null));
            }

            // Parse principal, resource and role fields
            if(eventObj.has("principal_id")) {
                event.setPrincipalId(eventObj.optString("principal_id", null));
            }
            if(eventObj.has("principal_type")) {
                event.setPrincipalType(eventObj.optString("principal_type", null));
            }
            if(eventObj.has("resource_id")) {
                event.setResourceId(eventObj.optString("resource_id", null));
            }
            if(eventObj.has("resource_type")) {
                event.setResourceType(eventObj.optString("resource_type", null));
            }
            if(eventObj.has("role_name")) {
                event.setRoleName(eventObj.optString("role_name", null));
            }

            // Parse scopes array
            if(eventObj.has("scopes")) {
                JSONArray scopesArray = eventObj.optJSONArray("scopes");
                if(Objects.nonNull(scopesArray)) {
                    List<String> scopes = new ArrayList<>();
                    for(int i = 0; i < scopesArray.length(); i++) {
                        // optString turns each element into text: a JSON null element becomes an
                        // empty string and a number its text form, so the list always has one
                        // entry per array slot.
                        scopes.add(scopesArray.optString(i));
                    }
                    event.setScopes(scopes);
                }
            }

            // Parse allowed_ips array
            if(eventObj.has("allowed_ips")) {
                JSONArray ipsArray = eventObj.optJSONArray("allowed_ips");
                if(Objects.nonNull(ipsArray)) {
                    List<String> allowedIps = new ArrayList<>();
                    for(int i = 0; i < ipsArray.length(); i++) {
                        // Same element handling as scopes: every slot yields one string, nulls as
                        // empty strings.
                        allowedIps.add(ipsArray.optString(i));
                    }
                    event.setAllowedIps(allowedIps);
                }
            }

            // Parse permissions array
            if(eventObj.has("permissions")) {
                JSONArray permissionsArray = eventObj.optJSONArray("permissions");
                if(Objects.nonNull(permissionsArray)) {
                    List<String> permissions = new ArrayList<>();
                    for(int i = 0; i < permissionsArray.length(); i++) {
                        permissions.add(permissionsArray.optString(i));
                    }
                    event.setPermissions(permissions);
                }
            }

            // Parse certificates array
            if(eventObj.has("certificates")) {
                JSONArray certsArray = eventObj.optJSONArray("certificates");
                if(Objects.nonNull(certsArray)) {
                    List<OrganizationAuditLogEvent.CertificateInfo> certificates = new ArrayList<>();
                    for(int i = 0; i < certsArray.length(); i++) {
                        // Non-object entries are skipped, so the certificate list can be shorter
                        // than the array; only id and name of each entry are read.
                        JSONObject certObj = certsArray.optJSONObject(i);
                        if(Objects.nonNull(certObj)) {
                            CertificateInfoImpl cert = new CertificateInfoImpl();
                            if(certObj.has("id")) {
                                cert.setId(certObj.optString("id", null));
                            }
                            if(certObj.has("name")) {
                                cert.setName(certObj.optString("name", null));
                            }
                            certificates.add(cert);
                        }
                    }
                    event.setCertificates(certificates);
                }
            }

            // Parse configs array
            if(eventObj.has("configs")) {
                JSONArray configsArray = eventObj.optJSONArray("configs");
                if(Objects.nonNull(configsArray)) {
                    List<OrganizationAuditLogEvent.ConfigInfo> configs = new ArrayList<>();
                    for(int i = 0; i < configsArray.length(); i++) {
                        // Configs follow the same rule as certificates: non-object entries are
                        // dropped and only id and name are kept.
                        JSONObject configObj = configsArray.optJSONObject(i);
                        if(Objects.nonNull(configObj)) {
                            ConfigInfoImpl config = new ConfigInfoImpl();
                            if(configObj.has("id")) {
                                config.setId(configObj.optString("id", null));
                            }
                            if(configObj.has("name")) {
                                config.setName(configObj.optString("name", null));
                            }
                            configs.add(config);
                        }
                    }
                    event.setConfigs(configs);
                }
            }

            // Parse data object
            if(eventObj.has("data")) {
                JSONObject dataObjInner = eventObj.optJSONObject("data");
                if(Objects.nonNull(dataObjInner)) {
                    // The nested data object has its own smaller parser that covers a subset of
                    // the outer string fields plus scopes.
                    EventDataImpl eventData = parseEventData(dataObjInner);
                    event.setData(eventData);
                }
            }

            // Parse changes_requested
            if(eventObj.has("changes_requested")) {
                JSONObject changesObj = eventObj.optJSONObject("changes_requested");
                if(Objects.nonNull(changesObj)) {
                    // changes_requested goes to its own parser because it carries numeric limits,
                    // permission deltas and raw metadata that the event level does not read.
                    EventChangesRequestedImpl changes = parseChangesRequested(changesObj);
                    event.setChangesRequested(changes);
                }
            }

            // Parse project
            if(eventObj.has("project")) {
                JSONObject projectObj = eventObj.optJSONObject("project");
                if(Objects.nonNull(projectObj)) {
                    // A ProjectInfoImpl is attached even when neither id nor name is present.
                    ProjectInfoImpl project = new ProjectInfoImpl();
                    if(projectObj.has("id")) {
                        project.setId(projectObj.optString("id", null));
                    }
                    if(projectObj.has("name")) {
                        project.setName(projectObj.optString("name", null));
                    }
                    event.setProject(project);
                }
            }
        }

        return event;
    }

    /**
     * Parses the data object within event details.
     *
     * @param dataObj The JSON object containing event data.
     * @return Parsed event data model.
     */
    private static EventDataImpl parseEventData(JSONObject dataObj) {
        // Copies the same string keys as the event level, but into EventDataImpl; a scopes value
        // that is not an array is ignored and leaves scopes unset.
        EventDataImpl eventData = new EventDataImpl();

        if(dataObj.has("name")) {
            eventData.setName(dataObj.optString("name", null));
        }
        if(dataObj.has("title")) {
            eventData.setTitle(dataObj.optString("title", null));
        }
        if(dataObj.has("role")) {
            eventData.setRole(dataObj.optString("role", null));
        }
        if(dataObj.has("email")) {
            eventData.setEmail(dataObj.optString("email", null));
        }
        if(dataObj.has("group_name")) {
            eventData.setGroupName(dataObj.optString("group_name", null));
        }
        if(dataObj.has("fine_tuned_model_checkpoint")) {
            eventData.setFineTunedModelCheckpoint(dataObj.optString("fine_tuned_model_checkpoint", null));
        }
        if(dataObj.has("project_id")) {
            eventData.setProjectId(dataObj.optString("project_id", null));
        }
        if(dataObj.has("scopes")) {
            JSONArray scopesArray = dataObj.optJSONArray("scopes");
            if(Objects.nonNull(scopesArray)) {
                List<String> scopes = new ArrayList<>();
                for(int i = 0; i < scopesArray.length(); i++) {
                    scopes.add(scopesArray.optString(i));
                }
                eventData.setScopes(scopes);
            }
        }

        return eventData;
    }

    /**
     * Parses the changes_requested object within event details.
     *
     * @param changesObj The JSON object containing changed fields.
     * @return Parsed changes model.
     */
    private static EventChangesRequestedImpl parseChangesRequested(JSONObject changesObj) {
        EventChangesRequestedImpl changes = new EventChangesRequestedImpl();

        if(changesObj.has("name")) {
            changes.setName(changesObj.optString("name", null));
        }
        if(changesObj.has("title")) {
            changes.setTitle(changesObj.optString("title", null));
        }
        if(changesObj.has("role")) {
            changes.setRole(changesObj.optString("role", null));
        }
        if(changesObj.has("description")) {
            changes.setDescription(changesObj.optString("description", null));
        }
        if(changesObj.has("group_name")) {
            changes.setGroupName(changesObj.optString("group_name", null));
        }
        if(changesObj.has("role_name")) {
            changes.setRoleName(changesObj.optString("role_name", null));
        }
        if(changesObj.has("resource_id")) {
            changes.setResourceId(changesObj.optString("resource_id", null));
        }
        if(changesObj.has("resource_type")) {
            changes.setResourceType(changesObj.optString("resource_type", null));
        }
        if(changesObj.has("api_call_logging")) {
            // The api_call_logging keys are read with optString, so a boolean or array value
            // arrives as its text form, for example true becomes "true" and an array becomes its
            // JSON text.
            changes.setApiCallLogging(changesObj.optString("api_call_logging", null));
        }
        if(changesObj.has("api_call_logging_project_ids")) {
            changes.setApiCallLoggingProjectIds(changesObj.optString("api_call_logging_project_ids", null));
        }
        if(changesObj.has("threads_ui_visibility")) {
            changes.setThreadsUiVisibility(changesObj.optString("threads_ui_visibility", null));
        }
        if(changesObj.has("usage_dashboard_visibility")) {
            changes.setUsageDashboardVisibility(changesObj.optString("usage_dashboard_visibility", null));
        }
        if(changesObj.has("batch_1_day_max_input_tokens")) {
            // Limits are read with optLong and a default of 0: a present key holding null or a
            // non-numeric string stores 0, and a numeric string such as "100" parses to 100.
            changes.setBatch1DayMaxInputTokens(changesObj.optLong("batch_1_day_max_input_tokens", 0));
        }
        if(changesObj.has("max_audio_megabytes_per_1_minute")) {
            // The JSON keys say per_1_minute and per_1_day while the setters drop the 1; the
            // mapping is still one to one, for example max_requests_per_1_day goes to
            // setMaxRequestsPerDay.
            changes.setMaxAudioMegabytesPerMinute(changesObj.optLong("max_audio_megabytes_per_1_minute", 0));
        }
        if(changesObj.has("max_images_per_1_minute")) {
            changes.setMaxImagesPerMinute(changesObj.optLong("max_images_per_1_minute", 0));
        }
        if(changesObj.has("max_requests_per_1_day")) {
            changes.setMaxRequestsPerDay(changesObj.optLong("max_requests_per_1_day", 0));
        }
        if(changesObj.has("max_requests_per_1_minute")) {
            changes.setMaxRequestsPerMinute(changesObj.optLong("max_requests_per_1_minute", 0));
        }
        if(changesObj.has("max_tokens_per_1_minute")) {
            changes.setMaxTokensPerMinute(changesObj.optLong("max_tokens_per_1_minute", 0));
        }
        if(changesObj.has("scopes")) {
            JSONArray scopesArray = changesObj.optJSONArray("scopes");
            if(Objects.nonNull(scopesArray)) {
                List<String> scopes = new ArrayList<>();
                for(int i = 0; i < scopesArray.length(); i++) {
                    scopes.add(scopesArray.optString(i));
                }
                changes.setScopes(scopes);
            }
        }
        // Added and removed permissions are kept as separate lists, each with one string per array
        // slot.
        if(changesObj.has("permissions_added")) {
            JSONArray permArray = changesObj.optJSONArray("permissions_added");
            if(Objects.nonNull(permArray)) {
                List<String> perms = new ArrayList<>();
                for(int i = 0; i < permArray.length(); i++) {
                    perms.add(permArray.optString(i));
                }
                changes.setPermissionsAdded(perms);
            }
        }
        if(changesObj.has("permissions_removed")) {
            JSONArray permArray = changesObj.optJSONArray("permissions_removed");
            if(Objects.nonNull(permArray)) {
                List<String> perms = new ArrayList<>();
                for(int i = 0; i < permArray.length(); i++) {
                    perms.add(permArray.optString(i));
                }
                changes.setPermissionsRemoved(perms);
            }
        }
        if(changesObj.has("metadata")) {
            // metadata is stored as the raw org.json value, which may be a JSONObject, JSONArray,
            // string, number, boolean or JSONObject.NULL, so callers must check its type before
            // use.
            changes.setMetadata(changesObj.opt("metadata"));
        }

        return changes;
    }
}
