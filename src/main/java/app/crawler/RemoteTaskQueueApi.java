package app.crawler;

import java.util.Map;

/**
 * The remote task-queue service ({@code _ah/remote/API002}).
 */
public interface RemoteTaskQueueApi {

    String getServiceVersion();

    Map<String, String> exchangeHeaders(Map<String, String> cookies);

    Map<String, String> fetchQueueInfo(Long deadlineMillis, String queueName, String namespace);

    /**
     * Boxed results: a call may return null as well as true or false.
     */
    Boolean pushTask(String token, String payload);

    Boolean deleteTask(String tag, String encoded);
}
