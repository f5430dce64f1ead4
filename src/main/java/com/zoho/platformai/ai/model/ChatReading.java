/*
 * Extends Reading with chat input as content and role arrays, example arrays and a Message list.
 */
package com.zoho.platformai.ai.model;

import java.util.ArrayList;

public interface ChatReading extends Reading {
    String[] getContent();
    String[] getRoles();
    String[] getExampleContent();
    String[] getExampleRoles();
    ArrayList<Message> getMessages();
}
