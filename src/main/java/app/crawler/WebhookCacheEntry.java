package app.crawler;

import java.io.Serializable;

/**
 * The cached configuration of a webhook ({@link WebhookDao#getHookConfig(Long)}): the URL it reports to.
 */
public class WebhookCacheEntry implements Serializable {

    /**
     * Changing this makes cached entries unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
