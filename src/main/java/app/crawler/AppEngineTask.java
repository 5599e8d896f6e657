package app.crawler;

import java.util.Map;

/**
 * A task for an App Engine queue: the queue, the URL it is delivered to, how, and its headers.
 */
public class AppEngineTask {

    private final String queueName;

    private final String url;

    private final HttpMethod method;

    private final Map<String, String> headers;

    /**
     * The headers map is kept as given, so later changes by the caller show through getHeaders.
     */
    public AppEngineTask(String queueName, String url, HttpMethod method, Map<String, String> headers) {
        this.queueName = queueName;
        this.url = url;
        this.method = method;
        this.headers = headers;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
