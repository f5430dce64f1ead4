/*
 * Nested static classes mirror the actor's JSON tree: the actor holds a session and an API key, a
 * session holds a user, and an API key holds a user and a service account. Each toJson builds a
 * fresh JSONObject and calls toJson on its set children, so serialising the actor walks the whole
 * tree top-down. The type field is stored as given and does not decide which of session and apiKey
 * is written; each is written whenever it is set.
 */
package com.zoho.platformai.ai.model.organization.auditlog;

import org.json.JSONObject;

/**
 * Who performed an audited action: a session user, an API key, or both as given. toJson writes
 * only the fields that are set, with snake_case keys.
 */
public class OrganizationAuditLogActor {

    private String type;
    private ActorSession session;
    private ActorApiKey apiKey;

    /**
     * Session-based actor detail; its user is optional and left out of the JSON when null.
     */
    public static class ActorSession {
        private String ipAddress;
        private ActorUser user;

        public String getIpAddress() {
            return ipAddress;
        }

        public void setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        public ActorUser getUser() {
            return user;
        }

        public void setUser(ActorUser user) {
            this.user = user;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            if (ipAddress != null) {
                json.put("ip_address", ipAddress);
            }
            if (user != null) {
                json.put("user", user.toJson());
            }
            return json;
        }
    }

    public static class ActorUser {
        private String id;
        private String email;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            if (id != null) {
                json.put("id", id);
            }
            if (email != null) {
                json.put("email", email);
            }
            return json;
        }
    }

    /**
     * Key-based actor detail; its own type field is separate from the actor's type, and both may
     * be written.
     */
    public static class ActorApiKey {
        private String id;
        private String type;
        private ActorUser user;
        private ActorServiceAccount serviceAccount;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public ActorUser getUser() {
            return user;
        }

        public void setUser(ActorUser user) {
            this.user = user;
        }

        public ActorServiceAccount getServiceAccount() {
            return serviceAccount;
        }

        public void setServiceAccount(ActorServiceAccount serviceAccount) {
            this.serviceAccount = serviceAccount;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            if (id != null) {
                json.put("id", id);
            }
            if (type != null) {
                json.put("type", type);
            }
            if (user != null) {
                json.put("user", user.toJson());
            }
            // A service account is written only when its id is set, as an object holding just that
            // id; one with a null id is left out entirely rather than written as an empty object,
            // unlike a user with no fields, which still appears as {}.
            if (serviceAccount != null && serviceAccount.getId() != null) {
                json.put("service_account", new JSONObject().put("id", serviceAccount.getId()));
            }
            return json;
        }
    }

    /**
     * Has no toJson of its own; ActorApiKey writes its id directly.
     */
    public static class ActorServiceAccount {
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ActorSession getSession() {
        return session;
    }

    public void setSession(ActorSession session) {
        this.session = session;
    }

    public ActorApiKey getApiKey() {
        return apiKey;
    }

    public void setApiKey(ActorApiKey apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Children are serialised at call time, so the result reflects them as they are now; a session
     * with no fields set still appears as "session": {}.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        if (type != null) {
            json.put("type", type);
        }
        if (session != null) {
            json.put("session", session.toJson());
        }
        if (apiKey != null) {
            json.put("api_key", apiKey.toJson());
        }
        return json;
    }
}
