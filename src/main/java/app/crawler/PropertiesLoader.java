package app.crawler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Loads a properties file from the class path, and writes it back to the file it was loaded from.
 */
public final class PropertiesLoader {

    private PropertiesLoader() {
    }

    public static Properties load(String resource) throws IOException {
        // A path without a leading slash resolves against this class's package.
        InputStream in = PropertiesLoader.class.getResourceAsStream(resource);
        if (in == null) {
            // A missing resource throws here instead of giving empty properties.
            throw new FileNotFoundException(resource);
        }
        Properties properties = new Properties();
        try (InputStream stream = in) {
            properties.load(stream);
        }
        return properties;
    }

    public static void save(String resource, Properties properties) {
        // Works only when the resource is a plain file, not an entry in a jar. Any failure, a
        // missing resource too, is logged and not thrown.
        try (OutputStream out = new FileOutputStream(new File(PropertiesLoader.class.getResource(resource).toURI()))) {
            properties.store(out, null);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }
}
