/*
 * Carrier for a batch operation: the key is fixed to REMOVE_DATA and the url to the DEFAULT query
 * mode, while a string-keyed map holds the filter and its values and a row handler processes the
 * matched rows. getExtra exposes the map to consumers.
 */
package app.crawler;

import java.util.HashMap;
import java.util.Map;

/**
 * 批量操作通用参数
 */
public final class QueryParams extends PoolEntryBase 
{
	private static final long serialVersionUID = 1950495544545907845L;
    private CleanupJob rowHandler;
    private Map<String, Object> params;
    
    public QueryParams(){
    	setKey(ActionType.REMOVE_DATA.name());
    	setUrl(QueryMode.DEFAULT.name());
    	params = new HashMap<String, Object>();
    }
    
    public CleanupJob getRowHandler() {
		return rowHandler;
	}
	public void setRowHandler(CleanupJob rowHandler) {
		this.rowHandler = rowHandler;
	}
    
    public void putParam(String key, Object value){
    	params.put(key, value);
    }

	/**
	 * Replaces the map, so later putParam calls write into the caller's map.
	 */
	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public Map<String, Object> getParamMap() {
		return params;
	}
	
    @Override
    public Object getExtra() {
        return getParamMap();
    }

}
