package app.crawler;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Resolves URLs against a base URL.
 */
public final class UrlBuilder {

    private UrlBuilder() {
    }

    /** The URL of the relative reference against the base, or null when either is malformed. */
    public static String build(String base, String relative) {
        try {
            return new URL(new URL(base), relative).toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
