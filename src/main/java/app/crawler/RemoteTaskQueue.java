package app.crawler;

import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

public final class RemoteTaskQueue extends RemoteApiClient<RemoteTaskQueueApi>
        implements RemoteTaskQueueApi {

    /**
     * Path to the remote service.
     */
    private static final String SERVICE_PATH = "_ah/remote/API002";

    /**
     * Controller for querying the RemoteTaskQueue server.
     *
     * @param proxy proxy to use
     * @param address remote address to use
     */
    public RemoteTaskQueue(Proxy proxy, String address) {
        super(proxy, address, RemoteTaskQueueApi.class, SERVICE_PATH);
    }

    @Override
    public String getServiceVersion() {
        return getApi().getServiceVersion();
    }

    @Override
    public Map<String, String> exchangeHeaders(Map<String, String> cookies) {
        return getApi().exchangeHeaders(cookies);
    }

    @Override
    public Map<String, String> fetchQueueInfo(Long deadlineMillis, String queueName, String namespace) {
        return getApi().fetchQueueInfo(deadlineMillis, queueName, namespace);
    }

    @Override
    public Boolean pushTask(String token, String payload) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Cookie", RequestContext.getInstance().readCookieHeader());
        return withHeaders(headers).pushTask(token, payload);
    }

    @Override
    public Boolean deleteTask(String tag, String encoded) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Cookie", RequestContext.getInstance().readCookieHeader());
        return withHeaders(headers).deleteTask(tag, encoded);
    }


}
