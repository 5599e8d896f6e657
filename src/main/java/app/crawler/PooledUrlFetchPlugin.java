package app.crawler;

import com.evsaro.plugin.UrlFetchPlugin;
import com.evsaro.plugin.bo.HttpCookieBo;
import com.evsaro.plugin.bo.UrlFetchPluginBo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A URL-fetch plugin setting run through the plugin pool ({@link UrlFetchPluginCache}): the site's plugin, else the
 * default one. The settings of a call are added to the plugin's own.
 */
public class PooledUrlFetchPlugin implements UrlFetchPlugin {

    private final AppContext context;

    private final Long pluginId;

    public PooledUrlFetchPlugin(AppContext context, Long pluginId) {
        this.context = context;
        // A null id is resolved once, here, to the default plugin, and every later call reuses
        // that id.
        this.pluginId = pluginId != null ? pluginId : context.getPluginDao().findPluginId(null);
    }

    /** The page as the plugin fetched it: "content", "encoding" and "realURL". */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, String> execute(UrlFetchPluginBo bo) {
        // Looked up on each call, so changes to the setting apply to the next fetch. A missing
        // setting gives null, which throws at getParams.
        FetchRequest plugin = context.getPluginDao().findPlugin(pluginId);
        Map<String, String> settings = new HashMap<String, String>();
        if (plugin.getParams() != null) {
            settings.putAll(plugin.getParams());
        }
        // The call's settings go in last, so on a shared name they override the plugin's own.
        settings.putAll(bo.getConfigProperties());
        FetchCallback fetched = new FetchCallback();
        // A new FetchRequest carries the merged map, so the looked-up setting's own params are not
        // changed.
        context.getUrlFetchPluginCache().fetchWithPlugin(fetched, new FetchRequest(plugin.getPluginId(),
                plugin.getClassName(), settings, plugin.getPluginPath(), plugin.getExtraJars()), bo.getUrl(),
                bo.getProxyUrl(), bo.getHeaders(), bo.getCookies(), bo.getPageParams(),
                (List<HttpCookieBo>) bo.getLoginCookies());
        Map<String, String> result = new HashMap<String, String>();
        result.put("content", fetched.getBody());
        result.put("encoding", fetched.getEncoding());
        result.put("realURL", fetched.getFinalUrl());
        return result;
    }

    /** The pool keeps the plugin instances. */
    @Override
    public void destory() {
    }
}
