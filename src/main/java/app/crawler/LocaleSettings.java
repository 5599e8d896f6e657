package app.crawler;

import java.util.Locale;

/**
 * The language and the login of the current session.
 */
public class LocaleSettings {

    private final AppContext context;

    public LocaleSettings(AppContext context) {
        this.context = context;
    }

    /**
     * Logs the user into the session when the key is the crawler's rpcAuth and the user may use the back office.
     */
    public void login(Long userId, String auth) {
        // The id is compared as decimal text. A null userId becomes "null".
        String user = String.valueOf(userId);
        // auth is dereferenced first, so a null auth throws. A failed check leaves the session
        // unchanged and raises no error.
        if (auth.equals(context.getRpcAuth()) && context.getAccessControl().isValidUser(user)) {
            context.getSessionContext().setUserName(user);
        }
    }

    /**
     * The session's language (a supported one, else the default), or null when the session has chosen none.
     */
    public LanguageInfo getCurrentLanguage() {
        Locale locale = context.getSessionContext().getLocale();
        if (locale == null) {
            return null;
        }
        // An unsupported locale, such as French, yields English. Only an unset locale yields null.
        return new LanguageInfo(LocaleSupport.isSupported(locale) ? locale : LocaleDefaults.DEFAULT_LOCALE);
    }

    public void setLocale(String language, String country) {
        // The locale is stored unchecked. getCurrentLanguage maps unsupported ones to the default.
        context.getSessionContext().setLocale(new Locale(language, country));
    }

    public boolean hasRpcPermission(String method) {
        return context.getAccessControl().isAllowed("PC", method);
    }
}
