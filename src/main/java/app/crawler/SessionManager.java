package app.crawler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The {@link SessionContext} of the current request: its values live in the HTTP session. The session's rpcAuth
 * is the crawler's own until one is set.
 */
public class SessionManager implements SessionContext {

    /**
     * Supplies the crawler's defaults for the time zone and rpcAuth when the session holds none.
     */
    private final AppContext context;

    public SessionManager(AppContext context) {
        this.context = context;
    }

    private HttpServletRequest request() {
        return RequestContext.getInstance().getRequest();
    }

    private Object get(String name) {
        // getSession(false), so that reading never creates a session. With no session every value
        // reads as null.
        HttpSession session = request().getSession(false);
        return session == null ? null : session.getAttribute(name);
    }

    private void set(String name, Object value) {
        // Writing creates the session if there is none yet.
        request().getSession(true).setAttribute(name, value);
    }

    @Override
    public void reset() {
        // Invalidating drops every value at once. No new session is started, so later reads return
        // null or the defaults until a value is set again.
        HttpSession session = request().getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }

    @Override
    public void setSessionId(String sessionId) {
        set("sessionId", sessionId);
    }

    @Override
    public void setTimeZoneId(String timeZoneId) {
        set("timeZoneId", timeZoneId);
    }

    @Override
    public TimeZone getTimeZone() {
        // With no stored id, the system config's zone applies. An id that TimeZone does not know
        // yields GMT.
        String id = (String) get("timeZoneId");
        return id == null ? context.getSystemConfig().getTimeZone() : TimeZone.getTimeZone(id);
    }

    @Override
    public String getSessionId() {
        return (String) get("sessionId");
    }

    @Override
    public String translate(String key) {
        return Messages.getString(key);
    }

    /**
     * Setting null removes the attribute, as HttpSession treats a null value. It still creates a
     * session when there is none.
     */
    @Override
    public void clearLocale() {
        set("locale", null);
    }

    @Override
    public Locale getLocale() {
        // No default here, unlike the time zone: null when nothing is set.
        return (Locale) get("locale");
    }

    @Override
    public void setLocale(Locale locale) {
        set("locale", locale);
    }

    @Override
    public String getUserName() {
        return (String) get("userName");
    }

    @Override
    public void setUserName(String userName) {
        set("userName", userName);
    }

    @Override
    public String getRegion() {
        return (String) get("region");
    }

    @Override
    public void setRegion(String region) {
        set("region", region);
    }

    @Override
    public String getRpcAuth() {
        String rpcAuth = (String) get("rpcAuth");
        // Falls back to the crawler's own rpcAuth, so a caller always gets a key while the context
        // holds one.
        return rpcAuth == null ? context.getRpcAuth() : rpcAuth;
    }

    @Override
    public void setRpcAuth(String rpcAuth) {
        set("rpcAuth", rpcAuth);
    }

    /**
     * Starts the session if there is none, and marks it as used.
     */
    @Override
    public void refresh() {
        request().getSession(true);
    }

    @Override
    public String getLanguage() {
        // Taken from the request context, not from the session.
        return RequestContext.getInstance().getLanguage();
    }

    @Override
    public String getClientIp() {
        return request().getRemoteAddr();
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // getHeader returns only the first value, so a header sent several times keeps just one
        // value in the map.
        for (String name : Collections.list(request().getHeaderNames())) {
            headers.put(name, request().getHeader(name));
        }
        return headers;
    }
}
