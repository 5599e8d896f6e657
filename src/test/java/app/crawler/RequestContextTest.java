package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * The localized page path that AuthFilter redirects to: NC_LANG cookie, else the browser locale, else the default.
 */
class RequestContextTest {

    @Test
    void localizedPathTakesTheCookieThenTheBrowserLocaleThenTheDefault() {
        // One shared instance, so each setRequest replaces the request used by the next call.
        RequestContext rc = RequestContext.getInstance();
        rc.setRequest(request(Locale.US, new Cookie("NC_LANG", "zh_TW")));
        // The cookie zh_TW wins over the US locale and becomes "zh-tw" after the context path
        // "/ctx".
        assertEquals("/ctx/zh-tw/login.html", rc.buildLocalizedPath(null, "/login.html"));
        rc.setRequest(request(Locale.SIMPLIFIED_CHINESE));
        // A null or an empty first argument gives the same result.
        assertEquals("/ctx/zh-cn/login.html", rc.buildLocalizedPath("", "/login.html"));
        rc.setRequest(request(Locale.US));
        assertEquals("/ctx/en/login.html", rc.buildLocalizedPath(null, "/login.html"));
    }

    static HttpServletRequest request(Locale locale, Cookie... cookies) {
        return request("/ctx/", locale, cookies);
    }

    static HttpServletRequest request(String uri, Locale locale, Cookie... cookies) {
        // Only these four methods answer. Any other returns null, which throws on unboxing for a
        // method with a primitive result.
        return (HttpServletRequest) Proxy.newProxyInstance(RequestContextTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getCookies" -> cookies;
                    case "getContextPath" -> "/ctx";
                    case "getRequestURI" -> uri;
                    case "getLocale" -> locale;
                    default -> null;
                });
    }
}
