package app.crawler;

import java.io.Serializable;
import java.util.Map;

/**
 * A plugin as a crawl runs it: its setting's id, its class, its settings, the URL of its jar and the jars it needs.
 */
public class FetchRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id of the plugin's setting.
     */
    private final Long pluginId;

    private final String className;

    /**
     * The map is kept as given, so a later change by the caller shows here too.
     */
    private final Map<String, String> params;

    private final String pluginPath;

    /**
     * The array is stored and returned as is, so a change by one holder shows in all.
     */
    private final String[] extraJars;

    public FetchRequest(Long pluginId, String className, Map<String, String> params, String pluginPath,
            String[] extraJars) {
        this.pluginId = pluginId;
        this.className = className;
        this.params = params;
        this.pluginPath = pluginPath;
        this.extraJars = extraJars;
    }

    public Long getPluginId() {
        return pluginId;
    }

    public String getClassName() {
        return className;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getPluginPath() {
        return pluginPath;
    }

    public String[] getExtraJars() {
        return extraJars;
    }
}
