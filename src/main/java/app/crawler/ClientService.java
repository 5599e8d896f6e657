package app.crawler;

import java.util.Map;

/**
 * The Hessian API of {@link ClientInfoService}: the crawler's version and the configuration that the web console
 * pushes.
 */
public interface ClientService {

    Map<String, String> getClientInfo(Map<String, String> params);

    void putConfig(String key, String value);

    boolean handleOwnerChange(String key);

    Map<String, String> syncConfig(Map<String, String> params);
}
