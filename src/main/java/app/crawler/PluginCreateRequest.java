package app.crawler;

/**
 * What a new plugin setting is made of: the plugin it configures, its name, URL, properties and text, and its site.
 */
public class PluginCreateRequest {

    private Long pluginId;

    private String name;

    private String pluginUrl;

    private String properties;

    private String text;

    private Long siteId;

    public PluginCreateRequest(Long pluginId, String name, String pluginUrl, String properties, String text,
            Long siteId) {
        this.pluginId = pluginId;
        this.name = name;
        this.pluginUrl = pluginUrl;
        this.properties = properties;
        this.text = text;
        this.siteId = siteId;
    }

    public Long getPluginId() {
        return pluginId;
    }

    public String getName() {
        return name;
    }

    public String getPluginUrl() {
        return pluginUrl;
    }

    public String getProperties() {
        return properties;
    }

    public String getText() {
        return text;
    }

    public Long getSiteId() {
        return siteId;
    }
}
