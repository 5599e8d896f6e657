package app.crawler;

/**
 * The key of the login session that a site's crawl shares, or null when the site crawls without one.
 */
public class SessionKeyService {

    public String buildSessionKey(Long siteId, Integer sessionMode) {
        // Mode null or 0 means the site crawls without a shared session. For example, site 7 with
        // mode 2 gives "7:2".
        if (sessionMode == null || sessionMode.intValue() == 0) {
            return null;
        }
        return siteId + ":" + sessionMode;
    }
}
