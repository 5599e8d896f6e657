package app.crawler;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists of "name=value" strings: form parameters and cookies.
 */
public final class CookieListUtils {

    private CookieListUtils() {
    }

    /** Joins "name=value" parameters into a form body; null when there are none. */
    public static String encode(List<String> params) {
        return params == null || params.isEmpty() ? null : String.join("&", params);
    }

    /** Parses cookie strings ("name=value; Path=/ ...") into cookies, leaving out those that do not parse. */
    public static List<HttpCookie> normalize(List<String> cookies) {
        List<HttpCookie> result = new ArrayList<HttpCookie>();
        for (String cookie : cookies) {
            try {
                result.addAll(HttpCookie.parse(cookie));
            } catch (IllegalArgumentException e) {
                AppLogger.warn("Bad cookie: " + cookie);
            }
        }
        return result;
    }
}
