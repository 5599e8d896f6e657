package app.crawler;

import com.evsaro.crawler.model.Crawler_DataRulesVerTable;

import java.util.List;

/**
 * Rule versions of the sites: the methods of {@link DataRulesVerDaoImpl}.
 */
public interface DataRulesVerDao {

    boolean existsById(Long id);

    List<Crawler_DataRulesVerTable> findAll();

    List<Crawler_DataRulesVerTable> findBySiteId(Long siteId);

    List<Crawler_DataRulesVerTable> findTypeOneBySiteId(Long siteId);

    List<Crawler_DataRulesVerTable> findTypeTwoBySiteId(Long siteId);

    /**
     * Throws EntityNotFoundException rather than returning null; findDefault returns null when
     * nothing is found.
     */
    Crawler_DataRulesVerTable getById(Long id);

    Long save(Crawler_DataRulesVerTable dataRulesVerTable);

    /**
     * Returns the version named DEFAULT, creating it when the site has none.
     */
    Crawler_DataRulesVerTable getOrCreateDefault(Long siteId);

    boolean update(Crawler_DataRulesVerTable dataRulesVerTable);

    boolean isNameTaken(Long siteId, Long id, String name);

    boolean deleteById(Long id);

    boolean updateSortIndexes(Long siteId, Long[] ids);

    Crawler_DataRulesVerTable findDefault(Long siteId);

    /**
     * Drops the site's cached crawl forms so that they are built again.
     */
    void invalidate(Long siteId);
}
