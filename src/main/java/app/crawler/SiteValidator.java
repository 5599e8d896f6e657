package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

/**
 * Checks that a site can be crawled, that is that it has extraction rules, and builds its crawl form, so that the
 * site holds the form's digest.
 */
public class SiteValidator {

    private final AppContext context;

    public SiteValidator(AppContext context) {
        this.context = context;
    }

    public void check(Crawler_SiteTable site, Long rulesVerId) {
        // The rules are checked first, so a site without rules throws before any form is built.
        if (!context.getDataRulesRepository().hasRulesForSite(site.getId())) {
            throw new EntityNotFoundException(Messages.getMessage("crawldata.site.notfound.rules", site.getName()));
        }
        // The returned form is not used. The call is made so the form gets built and the site
        // holds its digest.
        context.getCrawlDataCache().getCrawlDataForm(site, rulesVerId);
    }
}
