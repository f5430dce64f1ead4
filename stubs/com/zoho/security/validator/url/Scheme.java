/*
 * Stand-in for the security library's URL scheme rule (com.zoho.security.validator.url.Scheme), outside
 * code that no registry serves. A scheme names the characters each URL part may hold besides letters,
 * digits and "-._~". Only the members this project calls are here.
 */
package com.zoho.security.validator.url;

public class Scheme {

    final String name;
    char[] authorityChars = new char[0];
    char[] pathChars = new char[0];
    char[] queryChars = new char[0];
    char[] fragmentChars = new char[0];

    public Scheme(String name) {
        this.name = name;
    }

    public void setURLComponents(char[] authorityChars, char[] pathChars, char[] queryChars, char[] fragmentChars) {
        this.authorityChars = authorityChars.clone();
        this.pathChars = pathChars.clone();
        this.queryChars = queryChars.clone();
        this.fragmentChars = fragmentChars.clone();
    }
}
