package app.crawler;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes a spider out of the loaded pool ({@link SpiderPool}).
 */
public final class BotCleanupHelper {

    private BotCleanupHelper() {
    }

    public static void cleanup(AppContext context, String url) {
        List<PoolEntry> entries = context.getSpiderPool().loadPool();
        // When no pool is loaded, nothing is saved.
        if (entries == null) {
            return;
        }
        List<PoolEntry> kept = new ArrayList<PoolEntry>();
        for (PoolEntry entry : entries) {
            // Every entry with the URL is dropped, not only the first; url must not be null.
            if (!url.equals(entry.getUrl())) {
                kept.add(entry);
            }
        }
        context.getSpiderPool().savePool(kept);
    }
}
