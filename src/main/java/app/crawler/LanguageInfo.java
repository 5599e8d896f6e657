package app.crawler;

import java.util.Locale;

/**
 * A language of the web pages: its locale and its path segment (zh-cn, zh-tw, en).
 */
public class LanguageInfo {

    private final Locale locale;

    public LanguageInfo(Locale locale) {
        this.locale = locale;
    }

    /**
     * Language, then a hyphen and the country when there is one, all lower-cased. zh_CN gives
     * "zh-cn", and ENGLISH, which has no country, gives "en".
     */
    public String getLanguagePath() {
        String path = locale.getLanguage();
        if (!"".equals(locale.getCountry())) {
            path += "-" + locale.getCountry();
        }
        return path.toLowerCase();
    }

    public String getLocaleLanguage() {
        return locale.getLanguage();
    }

    public String getLocaleCountry() {
        return locale.getCountry();
    }
}
