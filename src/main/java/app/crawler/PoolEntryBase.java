/*
 * Serializable holder of one pool entry's values, filled through protected setters and read
 * through the CrawlerInfo getters.
 */
package app.crawler;

import java.io.Serializable;
import java.util.Map;

public abstract class PoolEntryBase implements Serializable, CrawlerInfo {
	private String key;
	private String url;
	private String rate;
	private String rpcAuth;
	private Map<String,String> headers;
	private Long id;
	private String sortKey;
	
	
	protected void setKey(String key) {
		this.key = key;
	}
	
	protected void setUrl(String url) {
		sortKey = url;
		this.url = url;
	}
	
	protected void setRate(String rate) {
		this.rate = rate;
	}

	
	protected void setRpcAuth(String rpcAuth) {
		this.rpcAuth = rpcAuth;
	}
	
	protected void setHeaders(Map<String,String> params) {
		this.headers = params;
	}
	
	/**
	 * A non-null id replaces the url-based sortKey, so id 42 gives ">42". A later setUrl resets it
	 * to the url.
	 */
	protected void setId(Long id) {
		this.id = id;
		if(this.id!=null) {
			this.sortKey = ">" + this.id;
		}
	}
	
	
	/**
	 * The getters map fields under other names: getName returns key, getProject rate, getKey
	 * rpcAuth and getVersion sortKey.
	 */
	@Override
	public String getName() {
		return key;
	}
	
	@Override
	public String getUrl() {
		return url;
	}
	
	@Override
	public String getProject() {
		return rate;
	}

	@Override
	public String getKey() {
		return rpcAuth;
	}
	@Override
	public Map<String,String> getParams(){
		return headers;
	}
	@Override
	public Long getId() {
		return id;
	}
	@Override
	public String getVersion() {
		return sortKey;
	}
	
	
	
}
