/*
 * Mutable chat input on top of ReadingImpl: role and content arrays, example role and content
 * arrays, a Message list and a reasoning-effort string are each stored as given and returned
 * unchanged. Setters keep the caller's arrays and list by reference and do not check that role and
 * content lengths agree.
 */
package com.zoho.platformai.ai.model;

import java.util.ArrayList;

public class ChatReadingImpl extends ReadingImpl implements ChatReading
{
    private String[] roles;
    private String[] content;
    private String[] example_content;
    private String[] example_roles;

    private ArrayList<Message> messages;

    private String reasoningEffort;

    @Override
    public String[] getContent() {
        return content;
    }

    @Override
    public String[] getRoles() {
        return roles;
    }

    @Override
    public String[] getExampleContent() {
        return example_content;
    }

    @Override
    public String[] getExampleRoles() {
        return example_roles;
    }

    public void setRoles(String[] roles) {
        this.roles = roles;
    }

    public void setContent(String[] content) {
        this.content = content;
    }

    public void setExample_content(String[] example_content) {
        this.example_content = example_content;
    }

    public void setExample_roles(String[] example_roles) {
        this.example_roles = example_roles;
    }

    @Override
    public ArrayList<Message> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<Message> messages) {
        this.messages = messages;
    }

    @Override
    public String getReasoningEffort() {
        return reasoningEffort;
    }

    public void setReasoningEffort(String reasoningEffort) {
        this.reasoningEffort = reasoningEffort;
    }

}
