/*
 * Read-only description of one crawler: identity, location, project, key, version, parameters and
 * extra data.
 */
package app.crawler;

import java.util.Map;

public interface CrawlerInfo {
	String getName();
	
	String getUrl();
	
	String getProject();
	
	Object getExtra();
	
	String getKey();
	
	Map<String,String> getParams();
	
	Long getId();
	
	String getVersion();
}
