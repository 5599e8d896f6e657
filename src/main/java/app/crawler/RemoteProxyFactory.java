package app.crawler;

import java.net.MalformedURLException;
import java.util.Map;

/**
 * Factory methods for creating remote proxies.
 */
public class RemoteProxyFactory {
  /**
   * Defaults used by the overloads that take no timeouts: 45 seconds to connect and 120 seconds to
   * read.
   */
  public static final long CONNECT_TIMEOUT_MS = 45000L;
  public static final long READ_TIMEOUT_MS = 120000L;

  /**
   * Creates a remote proxy that sends credentials and no extra headers.
   *
   * @param apiInterface the remote interface.
   * @param apiUrl the url of the endpoint.
   * @return the remote service.
   */
  public static <T> T createRemoteProxy(Class<T> apiInterface, String apiUrl) throws MalformedURLException {
    // Passes a null header map, so only the builder's own headers are sent.
    return createRemoteProxyWithHeaders(apiInterface, apiUrl, true /*sendCredentials*/, null /*headerMap*/);
  }

  /**
   * Creates a remote proxy with the default timeouts.
   *
   * @param apiInterface the remote interface.
   * @param apiUrl the url of the endpoint.
   * @param sendCredentials whether to include credentials in the RPC request.
   * @param headerMap a map containing additional http headers to include
   *        in the rpc call.
   *        
   * @return the remote service.
   */
  public static <T> T createRemoteProxyWithHeaders(Class<T> apiInterface, String apiUrl,
      Boolean sendCredentials, Map<String,String> headerMap) throws MalformedURLException {
    return createRemoteProxyWithTimeouts(apiInterface, apiUrl, sendCredentials, headerMap, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
  }

  /**
   * Creates a remote proxy without a call context.
   *
   * @param apiInterface the remote interface.
   * @param apiUrl the url of the endpoint.
   * @param sendCredentials whether to include credentials in the RPC request.
   * @param headerMap a map containing additional http headers to include
   *        in the rpc call.
   * @param connectTimeoutMs the number of milliseconds to wait for a connection to
   *        be established.
   * @param readTimeoutMs the number of milliseconds to wait to receive a result.
   *
   * @return the remote service.
   */
  public static <T> T createRemoteProxyWithTimeouts(Class<T> apiInterface, String apiUrl,
      Boolean sendCredentials, Map<String,String> headerMap, long connectTimeoutMs, long readTimeoutMs
      )
      throws MalformedURLException {
    // A null context skips the context configuration step in createRemoteProxyWithContext.
    return createRemoteProxyWithContext(null /*ctx*/, apiInterface, apiUrl, sendCredentials, headerMap, connectTimeoutMs, readTimeoutMs);
  }

  /**
   * Creates a remote proxy.
   *
   * @param ctx the context for the remote RPC call; may be null.
   * @param apiInterface the remote interface.
   * @param apiUrl the url of the endpoint.
   * @param sendCredentials whether to include credentials in the RPC request.
   * @param headerMap a map containing additional http headers to include
   *        in the rpc call.
   * @param connectTimeoutMs the number of milliseconds to wait for a connection to
   *        be established.
   * @param readTimeoutMs the number of milliseconds to wait to receive a result.
   *
   * @return the remote service.
   */
  public static <T> T createRemoteProxyWithContext(RemoteCallContext ctx, Class<T> apiInterface,
      String apiUrl, Boolean sendCredentials, Map<String,String> headerMap, long connectTimeoutMs, long readTimeoutMs)
      throws MalformedURLException {
    RemoteCallBuilder builder = new RemoteCallBuilder();

    if (ctx != null) {
      // The context configures the builder first. The timeouts, credential flag and headers set
      // afterwards override anything it set for those values.
      ctx.configure(builder);
      builder.setContext(ctx);
    }
    builder.setConnectTimeout(connectTimeoutMs);
    builder.setReadTimeout(readTimeoutMs);
    builder.setSendCredentials(sendCredentials);
    builder.setHeaders(headerMap);
    
    // The cast to T is unchecked under erasure. If the built object does not implement
    // apiInterface, the ClassCastException surfaces at the caller's assignment, not here.
    return (T) builder.build(apiInterface, apiUrl);
  }





}
