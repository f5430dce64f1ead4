/*
 * Stand-in for the security library's URL validator (com.zoho.security.validator.url.URLValidatorAPI),
 * outside code that no registry serves. The JDK's URI parser splits the URL; each part must then hold
 * only letters, digits, "-._~" and the characters its scheme allows. In "error" mode, the only mode
 * the stand-in takes, a URL that breaks a rule is refused with MalformedURLException.
 * Only the members this project calls are here.
 */
package com.zoho.security.validator.url;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class URLValidatorAPI {

    private final boolean allowRelative;
    private final Map<String, Scheme> schemes = new LinkedHashMap<>();

    public URLValidatorAPI(boolean allowRelative) {
        this.allowRelative = allowRelative;
    }

    public void setMode(String mode) {
        if (!"error".equals(mode)) {
            throw new IllegalArgumentException("Unsupported validation mode " + mode);
        }
    }

    public void addScheme(Scheme scheme) {
        schemes.put(scheme.name.toLowerCase(Locale.ROOT), scheme);
    }

    public ValidatedURL getValidatedURLObject(String url) throws MalformedURLException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException | NullPointerException e) {
            throw new MalformedURLException("Invalid URL " + url);
        }
        if (uri.getScheme() == null) {
            if (!allowRelative) {
                throw new MalformedURLException("URL has no scheme: " + url);
            }
            return new ValidatedURL(uri.normalize().toString());
        }
        Scheme scheme = schemes.get(uri.getScheme().toLowerCase(Locale.ROOT));
        if (scheme == null || uri.getRawAuthority() == null) {
            throw new MalformedURLException("URL scheme or host not allowed: " + url);
        }
        check(uri.getRawAuthority(), scheme.authorityChars, "authority", url);
        check(uri.getRawPath(), scheme.pathChars, "path", url);
        check(uri.getRawQuery(), scheme.queryChars, "query", url);
        check(uri.getRawFragment(), scheme.fragmentChars, "fragment", url);
        return new ValidatedURL(uri.normalize().toString());
    }

    private static void check(String part, char[] allowed, String partName, String url) throws MalformedURLException {
        if (part == null) {
            return;
        }
        for (char c : part.toCharArray()) {
            if (!(c < 128 && Character.isLetterOrDigit(c)) && "-._~".indexOf(c) < 0 && new String(allowed).indexOf(c) < 0) {
                throw new MalformedURLException("Character '" + c + "' not allowed in the " + partName + " of " + url);
            }
        }
    }

    /** A URL that passed validation. */
    public static final class ValidatedURL {

        private final String safeURL;

        ValidatedURL(String safeURL) {
            this.safeURL = safeURL;
        }

        public String getSafeURL() {
            return safeURL;
        }
    }
}
