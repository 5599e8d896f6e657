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

    /**
     * With this constructor, fields left unset stay null.
     */
    public PluginCreateRequest() {
    }

    /**
     * Arguments are in field order.
     */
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

    public void setPluginId(Long pluginId) {
        this.pluginId = pluginId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPluginUrl() {
        return pluginUrl;
    }

    public void setPluginUrl(String pluginUrl) {
        this.pluginUrl = pluginUrl;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }
}
