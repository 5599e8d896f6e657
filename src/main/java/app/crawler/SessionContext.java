/*
 * Per-session state for the current user: session id, locale and time zone, user name, region,
 * client IP, headers, and the RPC auth token that BaseRpcService compares with the rpcAuth request
 * header.
 */
package app.crawler;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public interface SessionContext {
	void reset();
	void setSessionId(String sessionId);
	void setTimeZoneId(String timeZoneId);
	TimeZone getTimeZone();
	String getSessionId();
	String translate(String key);
	void clearLocale();
	Locale getLocale();
	void setLocale(Locale locale);
	String getUserName();
	void setUserName(String userName);
	String getRegion();
	void setRegion(String region);
	String getRpcAuth();
	void setRpcAuth(String rpcAuth);
	void refresh();
	String getLanguage();
	String getClientIp();
	Map<String, String> getHeaders();
}
