package app.crawler;

import com.evsaro.plugin.bo.HttpCookieBo;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Conversions of lists.
 */
public final class StreamHelper {

    private StreamHelper() {
    }

    /** The values as strings. */
    public static List<String> toStringList(List<?> values) {
        List<String> result = new ArrayList<String>();
        for (Object value : values) {
            // String.valueOf turns null elements into "null" instead of throwing.
            result.add(String.valueOf(value));
        }
        return result;
    }

    /** The cookies as cookie beans (name, value, domain, path). */
    public static List<HttpCookieBo> toCookieBoList(List<HttpCookie> cookies) {
        // Only name, value, domain and path are copied. Max age, the secure flag and the other
        // cookie attributes are dropped.
        List<HttpCookieBo> result = new ArrayList<HttpCookieBo>();
        for (HttpCookie cookie : cookies) {
            HttpCookieBo bo = new HttpCookieBo();
            bo.setName(cookie.getName());
            bo.setValue(cookie.getValue());
            bo.setDomain(cookie.getDomain());
            bo.setPath(cookie.getPath());
            result.add(bo);
        }
        return result;
    }

    public static List<HttpCookieBo> fromCookieSet(Set<HttpCookie> cookies) {
        // The list follows the set's iteration order, and the set has already removed duplicate
        // cookies.
        return toCookieBoList(new ArrayList<HttpCookie>(cookies));
    }
}
