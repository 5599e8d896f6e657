package app.crawler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * AuthFilter's answers, behind AuthenticationFilter as in web.xml, in front of a servlet that answers "passed".
 */
class AuthFilterTest {

    private static final AppContext CONTEXT = ConfigFactory.getInstance().getAppContext();

    private static final String KEY = CONTEXT.getRpcAuth();

    private static final String RPC = "{\"id\":1,\"method\":\"spider.list\",\"params\":[]}";

    private static Server server;

    private static String base;

    @BeforeAll
    static void start() throws Exception {
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // AuthenticationFilter runs before AuthFilter, in the same order as in web.xml.
        handler.addFilter(AuthenticationFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addFilter(AuthFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                res.getWriter().print("passed");
            }
        }), "/*");
        server = LocalSite.jetty(handler);
        base = LocalSite.address(server, 0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /** The status, the Location or the Set-Cookie headers, and the body. */
    private static String call(String path, String cookies, String rpcAuth, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed, so a 302 and its Location can be checked.
        c.setInstanceFollowRedirects(false);
        if (cookies != null) {
            c.setRequestProperty("Cookie", cookies);
        }
        if (rpcAuth != null) {
            c.setRequestProperty("rpcAuth", rpcAuth);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // HttpURLConnection throws on getInputStream for error codes, so the body of those is read
        // from the error stream.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        // For other codes this is the Set-Cookie list, printed as a list or as "null".
        Object header = code == 302 ? c.getHeaderField("Location") : c.getHeaderFields().get("Set-Cookie");
        return code + " " + header + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void assertPassed(String answer) {
        // The body must be exactly the servlet's "passed", which shows the request got through
        // both filters.
        assertTrue(answer.startsWith("200 ") && answer.endsWith(" passed"), answer);
    }

    @Test
    void publicAndGuestPathsPass() throws IOException {
        assertPassed(call("/index.html", null, null, null));
        assertPassed(call("/zh-cn/login.html", null, null, null));
        // A guest RPC needs neither cookies nor rpcAuth.
        assertPassed(call("/JSON-RPC/GUEST/x", null, null, RPC));
        // a path that only ends in "/" is no public path
        assertTrue(call("/JSON-RPC/MEMBER/", null, null, RPC).startsWith("401 "));
    }

    /** Logs the owner 1 in from the cookies of a member page; the session's cookie. */
    private static String login() throws IOException {
        String answer = call("/member/index.html", "NC_USERNAME=1; NC_USER=1; NC_AUTH=" + KEY, null, null);
        assertPassed(answer);
        // The first JSESSIONID=… from the printed Set-Cookie list. (?s) lets .* run across line
        // breaks.
        return answer.replaceAll("(?s).*(JSESSIONID=[^;]*).*", "$1");
    }

    @Test
    void memberRpcNeedsTheSessionsRpcAuthAndPermission() throws IOException {
        // With no owner set, the right rpcAuth alone passes and a wrong one gets 401.
        assertPassed(call("/JSON-RPC/MEMBER/x", null, KEY, RPC));
        assertTrue(call("/JSON-RPC/MEMBER/x", null, "wrong", RPC).startsWith("401 "));
        try {
            // Once an owner is set, the key alone is denied, and only a session logged in as owner
            // 1 passes. The finally block removes the property so other tests run with no owner.
            CONTEXT.getSystemConfig().setProperty("system.property.owner", "1");
            assertTrue(call("/JSON-RPC/MEMBER/x", null, KEY, RPC).contains("Permission denied."));
            assertPassed(call("/JSON-RPC/MEMBER/x", login(), KEY, RPC));
        } finally {
            CONTEXT.getSystemConfig().removeProperty("system.property.owner");
        }
    }

    @Test
    void memberPagesNeedALoginAndTheSessionsLanguage() throws IOException {
        String login = call("/member/index.html", "NC_LANG=zh_CN", null, null);
        assertTrue(login.contains("window.top.location.replace('/zh-cn/login.html')"), login);
        String wrongKey = "NC_LANG=zh_CN; NC_USERNAME=1; NC_USER=1; NC_AUTH=wrong";
        assertTrue(call("/member/index.html", wrongKey, null, null).contains("/zh-cn/login.html"));

        String cookies = "NC_LANG=zh_CN; NC_USERNAME=1; NC_USER=1; NC_AUTH=" + KEY;
        assertPassed(call("/member/index.html", cookies, null, null));
        // The language in the path is switched to the cookie's language by a redirect.
        assertTrue(call("/en/member/x", cookies, null, null).startsWith("302 " + base + "/zh-cn/member/x"));
    }

    @Test
    void logoutEndsTheLogin() throws IOException {
        try {
            CONTEXT.getSystemConfig().setProperty("system.property.owner", "1");
            String session = login();
            String answer = call("/Logout", session + "; NC_USERNAME=1; NC_AUTH=" + KEY, null, null);
            // Logout clears both cookies by setting them empty.
            assertTrue(answer.contains("NC_AUTH=;") && answer.contains("NC_USERNAME=;"), answer);
            assertTrue(answer.contains("window.top.location.replace('../')"), answer);
            // The session no longer counts as logged in, even with the right rpcAuth.
            assertTrue(call("/JSON-RPC/MEMBER/x", session, KEY, RPC).contains("Permission denied."));
        } finally {
            CONTEXT.getSystemConfig().removeProperty("system.property.owner");
        }
    }
}
