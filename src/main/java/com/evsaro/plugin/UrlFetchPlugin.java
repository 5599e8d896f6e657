package com.evsaro.plugin;

import com.evsaro.plugin.bo.UrlFetchPluginBo;

import java.io.IOException;
import java.util.Map;

/**
 * A plugin that fetches a page in place of the built-in HTTP fetch. Its result map holds "content", "encoding",
 * "realURL", "cookies" (a list of cookie strings) and "exceptionURL" (URLs that failed).
 */
public interface UrlFetchPlugin {

    /**
     * Raw because the values differ in type: strings for most keys, a list for "cookies".
     */
    @SuppressWarnings("rawtypes")
    Map execute(UrlFetchPluginBo bo) throws IOException;

    /** Releases what the plugin holds; called when the pool drops it. */
    void destory();
}
