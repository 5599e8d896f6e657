package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * AuthenticationFilter binds each request to the RequestContext; its NC_ENCRYPTAUTH cookie is RSA-encrypted with the
 * private key and read with the public one.
 */
class AuthenticationFilterTest {

    @Test
    void bindsTheRequestAndItsLanguageForTheChain() throws Exception {
        String[] seen = new String[2];
        new AuthenticationFilter().doFilter(RequestContextTest.request(Locale.US, new Cookie("NC_LANG", "en"),
                new Cookie("NC_USERNAME", "bob")), null, (req, res) -> {
                    // Read inside the chain, because the request is bound only while the chain
                    // runs.
                    seen[0] = RequestContext.getInstance().getUserName();
                    seen[1] = RequestContext.getInstance().getLanguage();
                });
        assertEquals("bob", seen[0]);
        assertEquals("en", seen[1]);
        // Unbound again once doFilter returns.
        assertNull(RequestContext.getInstance().getLanguage());
    }

    /** The status the filter sends for a cookie-less request to the path, 0 when it hands the request on. */
    private static int status(String uri) throws Exception {
        int[] sent = new int[1];
        // Every call on this response is taken as sending a status, so its first argument must be
        // an Integer.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
                AuthenticationFilterTest.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    sent[0] = (Integer) args[0];
                    return null;
                });
        boolean[] passed = new boolean[1];
        new AuthenticationFilter().doFilter(RequestContextTest.request(uri, Locale.US), response,
                (req, res) -> passed[0] = true);
        // 0 when the chain was reached, and otherwise the status that was sent.
        return passed[0] ? 0 : sent[0];
    }

    @Test
    void onceAnOwnerIsSetOnlyTheExemptRemotePathsPassWithoutTheOwnersCookie() throws Exception {
        SystemConfig config = ConfigFactory.getInstance().getAppContext().getSystemConfig();
        config.setProperty("system.property.owner", "owner-1");
        try {
            // Only the exact exempt path passes. A longer name, or the path nested in another
            // path, gets 403.
            assertEquals(0, status("/_ah/remote/API202"));
            assertEquals(0, status("/index.html"));
            assertEquals(403, status("/_ah/remote/API002"));
            assertEquals(403, status("/_ah/remote/API2021"));
            assertEquals(403, status("/_ah/remote/API002/_ah/remote/API110"));
        } finally {
            config.removeProperty("system.property.owner");
        }
        // With no owner set, every path passes.
        assertEquals(0, status("/_ah/remote/API002"));
    }

    @Test
    void cookieEncryptedWithThePrivateKeyDecryptsWithThePublicKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // PKCS#1 padding on a 1024-bit key allows at most 128 − 11 = 117 plaintext bytes, so the
        // cookie value must stay that short.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The private key encrypts here. CipherUtil.decrypt takes the Base64 of the X.509-encoded
        // public key.
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        String cookie = Base64.getEncoder().encodeToString(cipher.doFinal("user-42".getBytes(StandardCharsets.UTF_8)));

        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        assertEquals("user-42", new String(CipherUtil.decrypt(publicKey, cookie), StandardCharsets.UTF_8));
    }
}
