package app.crawler;

import java.net.URI;

/**
 * Checks of URLs.
 */
public final class UrlUtil {

    private UrlUtil() {
    }

    /** True for an absolute http or https URL with a host. */
    public static boolean isValidUrl(String url) {
        try {
            URI uri = new URI(url);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
