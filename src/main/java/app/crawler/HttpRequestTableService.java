package app.crawler;

import com.evsaro.crawler.model.Crawler_HttpRequestTable;

import java.util.List;

/**
 * HTTP request profiles: the methods of {@link HttpRequestTableServiceImpl}.
 */
public interface HttpRequestTableService {

    boolean canAccess(Long id, Long userId, Long groupId);

    boolean isNameTaken(Long id, String name);

    /**
     * This returns a CrawlSession, not the table row; getRequest returns the row.
     */
    CrawlSession loadRequest(Long id);

    Long createRequest(String name, String encoding, String requestHeaders, String method);

    Long saveRequest(String name, String encoding, String requestHeaders, String method);

    /**
     * The update and insert methods that take an entity return a Long rather than the entity.
     */
    Long insertRequest(Crawler_HttpRequestTable crawler_HttpRequestTable);

    Long updateEncoding(Long id, String encoding, String requestHeaders);

    Long updateRequest(Crawler_HttpRequestTable crawler_HttpRequestTable);

    List<Crawler_HttpRequestTable> listRequests();

    Crawler_HttpRequestTable getRequest(Long id);

    boolean deleteRequestById(Long id);

    boolean deleteRequestByName(String name);

    boolean deleteRequest(Crawler_HttpRequestTable entity);

    boolean removeRequestById(Long id);

    boolean removeRequest(Crawler_HttpRequestTable entity);

    Crawler_HttpRequestTable findRequestByName(String name);

    /**
     * Page and size are boxed, so null is passable. What null means rests with the implementation.
     */
    List<Crawler_HttpRequestTable> listRequestPage(Integer page, Integer pageSize);

    boolean isActive(Long id, Long siteId, Long deployId);
}
