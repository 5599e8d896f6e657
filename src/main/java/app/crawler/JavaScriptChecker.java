package app.crawler;

/**
 * Decides whether a site is fetched with JavaScript: only when the URL-fetch plugin setting it names exists.
 */
public class JavaScriptChecker {

    private final AppContext context;

    public JavaScriptChecker(AppContext context) {
        this.context = context;
    }

    public boolean checkJavaScript(Long urlfetchPluginId) {
        // Only whether the config exists counts. Its contents are not read.
        return context.getPluginDao().getPluginConfig(urlfetchPluginId) != null;
    }
}
