package app.crawler;

/**
 * A spider handed out by the pool ({@link SpiderPool}): key, rate, URL, id and rpcAuth of a bot.
 */
public class PoolEntry extends PoolEntryBase {

    private static final long serialVersionUID = 1L;

    /**
     * This kind of entry carries no extra data.
     */
    @Override
    public Object getExtra() {
        return null;
    }
}
