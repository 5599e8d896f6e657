package app.crawler;

import java.util.Map;

/**
 * Posts a crawl result, as form parameters, to a callback URL and returns the answer.
 */
public interface CallbackClient {

    String post(Map<String, String> params, String url, boolean flag);
}
