package app.crawler;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of plugins: it loads classes from the program and from the plugin jars added to it.
 */
public class PluginClassLoader extends URLClassLoader {

    public PluginClassLoader(ClassLoader parent) {
        // Starts with no URLs, so every class comes from the parent until a jar is added.
        super(new URL[0], parent);
    }

    /** Adds a jar, given by URL or by file path, to the places classes are loaded from. */
    public void loadJar(AppContext context, String url) {
        try {
            // Text containing ":/" is taken as a URL, everything else as a file path. C:\x.jar is
            // a path, but C:/x.jar counts as a URL.
            addURL(url.contains(":/") ? new URL(url) : new File(url).toURI().toURL());
        } catch (MalformedURLException e) {
            // A malformed entry is logged and skipped. The jars added before stay loaded.
            ErrorLogger.logError("Bad plugin jar: " + url, e);
        }
    }
}
