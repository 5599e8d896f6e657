package app.crawler;

/**
 * The spider pool of {@link SpiderPoolApiImpl}: the remote crawler nodes that this server hands crawls to.
 */
public interface SpiderPoolApi {

    String listAllJson();

    boolean deletePool(Long id);

    Long createPool(PoolRequest form);

    boolean updatePool(PoolRequest form);

    Integer countPools();

    Integer countByUrl(String name);

    String listPagedJson(String name, Integer pageIndex, Integer pageSize);

    boolean recountBots();
}
