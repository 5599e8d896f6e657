/*
 * Reads and writes data-rules-version rows for a site through the PersistenceDao taken from the
 * context, building each query as text against the entity class. Each site can have one row named
 * DEFAULT: findDefault returns null when it is absent, while getOrCreateDefault creates and saves
 * it. Sort order comes from three places: save places new rows at index 1000, the created default
 * gets index 1, and updateSortIndexes renumbers every row of a site by array position inside one
 * transaction. invalidate evicts the site from the cache manager so dependent state is rebuilt
 * after a change.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_DataRulesVerTable;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;

public final class DataRulesVerDaoImpl implements DataRulesVerDao {
    /**
     * Supplies the DAO, the cache manager and nothing else to every method; set once in the
     * constructor.
     */
    private AppContext context;

	/**
	 * Name that marks a site's default version; always bound as the nameParam query parameter
	 * rather than concatenated.
	 */
	private static final String DEFAULT_NAME = "DEFAULT";
    
    public DataRulesVerDaoImpl(AppContext context) {
        this.context = context;
    }
    
	@Override
	public boolean existsById(Long id) {
        String sql = "select from " + Crawler_DataRulesVerTable.class.getName() + " where id==" + id;
        PersistenceDao dataAccess = context.getDao();
        // True when the count query finds at least one row with this id.
        long count = dataAccess.countByQuery(sql);
        if (count > 0L) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public List<Crawler_DataRulesVerTable> findAll() {
        String sql = "select from " + Crawler_DataRulesVerTable.class.getName();
        PersistenceDao dataAccess = context.getDao();
        return dataAccess.findByQuery(sql);
    }
    
	@Override
	public List<Crawler_DataRulesVerTable> findBySiteId(Long siteId) {
        // Rows come back grouped by type and then by sortIndex within each type.
        String sql = "select from " + Crawler_DataRulesVerTable.class.getName() + " where siteId==" + siteId 
        		+ " order by type asc, sortIndex asc";
        PersistenceDao dataAccess = context.getDao();
        return dataAccess.findByQuery(sql);
    }
    
	@Override
	public List<Crawler_DataRulesVerTable> findTypeOneBySiteId(Long siteId) {
        // Only type 1 rows, ordered by sortIndex; findTypeTwoBySiteId is the same query for type
        // 2.
        String sql = "select from " + Crawler_DataRulesVerTable.class.getName() + " where siteId==" + siteId 
        		+ " & type==" + 1 + " order by sortIndex asc";
        PersistenceDao dataAccess = context.getDao();
        return dataAccess.findByQuery(sql);
    }
	@Override
	public List<Crawler_DataRulesVerTable> findTypeTwoBySiteId(Long siteId) {
        String sql = "select from " + Crawler_DataRulesVerTable.class.getName() + " where siteId==" + siteId 
        		+ " & type==" + 2 + " order by sortIndex asc";
        PersistenceDao dataAccess = context.getDao();
        return dataAccess.findByQuery(sql);
    }
    
	@Override
	public Crawler_DataRulesVerTable getById(Long id) {
        PersistenceDao dataAccess = context.getDao();
        Crawler_DataRulesVerTable dataRulesVerTable = dataAccess.findById(Crawler_DataRulesVerTable.class, id);             
        // Unlike findDefault, a missing row is reported by throwing EntityNotFoundException with
        // the id in the message, never by returning null.
        if (dataRulesVerTable == null) {
            throw new EntityNotFoundException((new StringBuilder("Object[dataRulesVerTable]")).append(" with id \"").append(id).append("\" not found ! ").toString());
        } else {
            return dataRulesVerTable;
        }
    }
    
	@Override
	public Long save(Crawler_DataRulesVerTable dataRulesVerTable) {
        dataRulesVerTable.setCreateDate(new Date());
        // Index 1000 keeps a new row after rows renumbered by updateSortIndexes, which assigns 0
        // to n-1, as long as fewer than 1000 ids were ordered.
        dataRulesVerTable.setSortIndex(1000);
        PersistenceDao dataAccess = context.getDao();
        dataAccess.saveOrUpdate(dataRulesVerTable);
        // The id is read back from the object after saveOrUpdate.
        return dataRulesVerTable.getId();
    }
    
	@Override
	public Crawler_DataRulesVerTable getOrCreateDefault(Long siteId) {
        PersistenceDao dataAccess = context.getDao();
        String sql = "select from " + Crawler_DataRulesVerTable.class.getName() + " where siteId==" + siteId + " & name==nameParam parameters String nameParam";
        List<Crawler_DataRulesVerTable> list = dataAccess.findByQueryWithParams(sql, DEFAULT_NAME);
        // With several DEFAULT rows for the site, the first one returned by the query wins.
        if (!(list == null || list.isEmpty())) {
            return list.get(0);
        }
        
        // No default exists yet, so one is built as type 1 with sortIndex 1 and saved before it is
        // returned.
        Crawler_DataRulesVerTable dataRulesVerTable = new Crawler_DataRulesVerTable();
        dataRulesVerTable.setName(DEFAULT_NAME);
        dataRulesVerTable.setSiteId(siteId);
        dataRulesVerTable.setSortIndex(1);
        dataRulesVerTable.setType(1);
        dataRulesVerTable.setCreateDate(new Date());
        dataAccess.saveOrUpdate(dataRulesVerTable);
        
        return dataRulesVerTable;
    }
    
	@Override
	public boolean update(Crawler_DataRulesVerTable dataRulesVerTable) {
        // Stamps updateDate before writing; the method returns true whenever update does not
        // throw.
        dataRulesVerTable.setUpdateDate(new Date());
        PersistenceDao dataAccess = context.getDao();
        dataAccess.update(dataRulesVerTable);
        return true;
    }
    
	@Override
	public boolean isNameTaken(Long siteId, Long id, String name) {
        // A name counts as taken if another row of the site uses it. With matching rows whose ids
        // are {5}: id 5 gives false because the row keeps its own name, id 7 gives true, and a
        // null id (a new row) gives true.
        PersistenceDao dataAccess = context.getDao();
        String sql = "select from " + Crawler_DataRulesVerTable.class.getName() + " where siteId==" + siteId + " & name==nameParam parameters String nameParam";
        List<Crawler_DataRulesVerTable> list = dataAccess.findByQueryWithParams(sql, name);
        if (list == null || list.isEmpty()) {
            return false;
        }
        
        if (id == null) {
            return true;
        }
        
        for (Crawler_DataRulesVerTable dataRulesVerTable : list) {
            if (!dataRulesVerTable.getId().equals(id)) {
                return true;
            }
        }
        
        return false;
    }
    
	@Override
	public boolean deleteById(Long id) {
        PersistenceDao dataAccess = context.getDao();
        dataAccess.deleteById(Crawler_DataRulesVerTable.class, id);
        return true;
    }
    
	@Override
	public boolean updateSortIndexes(Long siteId, Long[] ids) {
        int len = ids.length;
        // Maps each id to its position, so ids [42, 17] give 42 to 0 and 17 to 1.
        Map<Long, Integer> map = new HashMap<Long, Integer>(len);
        for (int i = 0; i < len; i++) {
            map.put(ids[i], i);
        }
        
        String sql = "select from " + Crawler_DataRulesVerTable.class.getName() + " where siteId==" + siteId;
        PersistenceDao dataAccess = context.getDao();
        SpiderSessionProvider provider = SpiderSessionProvider.getInstance();
        // The rows are loaded through this session's manager inside the transaction, so the
        // setSortIndex calls are written at commit and need no separate update call.
        PersistenceSession session = provider.getSession(dataAccess.getPersistenceManagerFactory());
        PersistenceManager pm = session.getManager();
        try {
            session.begin();
            List<Crawler_DataRulesVerTable> dataRulesTables = dataAccess.doFindByQuery(pm, sql);
            for (Crawler_DataRulesVerTable dataRulesVerTable : dataRulesTables) {
                // A row of the site whose id is missing from ids gets null from map.get, and that
                // null is passed to setSortIndex.
                Integer sortIndex = map.get(dataRulesVerTable.getId());
                dataRulesVerTable.setSortIndex(sortIndex);
            }
            
            session.commit();
        } catch (Exception e) {
            if (session.isActive()) {
                session.rollback();
            }
            
            ErrorLogger.log(e);
            return false;
        } finally {
            session.close();
        }

        return true;
    }

	@Override
	public Crawler_DataRulesVerTable findDefault(Long siteId) {
        // Uses the same lookup as getOrCreateDefault but never creates a row.
        String sql = "select from " + Crawler_DataRulesVerTable.class.getName() + " where siteId==" + siteId + " & name==nameParam parameters String nameParam";
        PersistenceDao dataAccess = context.getDao();
        List<Crawler_DataRulesVerTable> list = dataAccess.findByQueryWithParams(sql, DEFAULT_NAME);
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        }
        
        return null;
    }

    /** The rules of the site changed: its crawl forms are built again. */
    @Override
    public void invalidate(Long siteId) {
        context.getCacheManager().evictSite(siteId);
    }

}
