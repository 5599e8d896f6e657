package app.crawler;

import java.io.Serializable;

/**
 * An HTTP proxy that a crawl form names for its fetches; it is read with the form, as JSON.
 */
public class HttpProxy implements Serializable {

    private static final long serialVersionUID = 1L;

    private String host;

    /**
     * fillResult unboxes the port, so both host and port must be present.
     */
    private Integer port;

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }
}
