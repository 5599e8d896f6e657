package app.crawler;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The locales that the web pages come in: /zh-cn/, /zh-tw/ and /en/.
 */
public final class LocaleSupport {

    private static final List<Locale> SUPPORTED = Arrays.asList(Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE,
            Locale.ENGLISH);

    private LocaleSupport() {
    }

    /**
     * Matches language and country exactly: zh_CN passes, while plain zh and en_US do not.
     */
    public static boolean isSupported(Locale locale) {
        return SUPPORTED.contains(locale);
    }
}
