package app.crawler;

import java.net.HttpCookie;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists of "name=value" strings: form parameters and cookies.
 */
public final class CookieListUtils {

    private CookieListUtils() {
    }

    /** Joins "name=value" parameters into a form body; null when there are none. */
    public static String encode(List<String> params) {
        // The parameters are joined as given; nothing is encoded here.
        return params == null || params.isEmpty() ? null : String.join("&", params);
    }

    /** The parameters as URL-encoded "name=value" form fields; a String[] value gives one field per element. */
    public static List<String> formParams(Map<String, ?> params) {
        List<String> fields = new ArrayList<String>();
        for (Map.Entry<String, ?> param : params.entrySet()) {
            Object value = param.getValue();
            // An Object[] value gives one field per element, any other value gives one field. Null
            // values and null elements give no field.
            for (Object v : value instanceof Object[] ? (Object[]) value : new Object[] {value}) {
                if (v != null) {
                    // Key and value are form-encoded as UTF-8, so a space becomes '+' and '&' or
                    // '=' inside a value is escaped.
                    fields.add(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8) + "="
                            + URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    /** Parses cookie strings ("name=value; Path=/ ...") into cookies, leaving out those that do not parse. */
    public static List<HttpCookie> normalize(List<String> cookies) {
        List<HttpCookie> result = new ArrayList<HttpCookie>();
        for (String cookie : cookies) {
            try {
                // One string may give several cookies.
                result.addAll(HttpCookie.parse(cookie));
            } catch (IllegalArgumentException e) {
                // A bad cookie is logged and skipped, so the rest still parse.
                AppLogger.warn("Bad cookie: " + cookie);
            }
        }
        return result;
    }
}
