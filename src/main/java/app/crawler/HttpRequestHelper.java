/*
 * Sends callback data through a CallbackClient remote proxy created for the parameters' url on
 * each call, after merging the parameters' headers into the submitted map.
 */
package app.crawler;

import java.net.MalformedURLException;
import java.util.Map;

/**
 * 回调请求辅助类
 * 
 */
public final class HttpRequestHelper {

    /**
     * 发送回调请求
     * 
     * @param params 回调参数
     * @param parameterMap 提交参数
     * @param requestUrl 请求地址
     * @return 请求返回
     * @throws MalformedURLException 地址异常
     */
    public String request(final CrawlCallbackParams params, Map<String, String> parameterMap, String requestUrl)
            throws MalformedURLException {

        // 设置HTTP头
        if (params.getHeaders() != null && !params.getHeaders().isEmpty()) {
            // With a null map the headers map itself is posted; otherwise headers overwrite
            // same-named entries in the caller's map, which the caller can see afterwards.
            if (parameterMap == null) {
                parameterMap = params.getHeaders();
            } else {
                parameterMap.putAll(params.getHeaders());
            }
        }

        // 创建回调
        CallbackClient callbackClient = RemoteProxyFactory.createRemoteProxyWithHeaders(CallbackClient.class,
                params.getUrl(), true, null);

        // 发送请求，获取回调结果
        return callbackClient.post(parameterMap, requestUrl, true);
    }
}
