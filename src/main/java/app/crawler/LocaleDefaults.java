package app.crawler;

import java.util.Locale;

/**
 * The locale of the web pages when the request asks for one they do not come in.
 */
public final class LocaleDefaults {

    /**
     * LocaleSettings falls back to this when the session's locale is not one that LocaleSupport
     * lists.
     */
    public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    private LocaleDefaults() {
    }
}
