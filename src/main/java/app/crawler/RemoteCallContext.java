package app.crawler;

/**
 * What a caller adds to the remote calls of a proxy that {@link RemoteProxyFactory} creates.
 */
public interface RemoteCallContext {

    /**
     * Sets up the builder, for instance its connection factory, as RemoteApiClient does.
     */
    void configure(RemoteCallBuilder builder);
}
