/*
 * Keeps per-thread state for handling an HTTP request: the servlet request and response, a cookie
 * header, a language, a start time and a count of setRequest calls. getInstance gives each thread
 * its own lazily created context, and values stay until a caller overwrites them. The cookie
 * helpers read the stored request, and buildLocalizedPath turns a language choice into a
 * context-relative path.
 */
package app.crawler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Simple HTTP requests context.
 * 
 */
public class RequestContext {

	/**
	 * Incremented by each setRequest on this thread's context and never reset here.
	 */
	private int requestCount = 0;
	/**
	 * Zero until markStarted runs, so elapsedSeconds before then measures from the epoch.
	 */
	private long startTime = 0;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private String cookieHeader;
	private String language;
	
	private RequestContext() {
	}
	
	private static ThreadLocal<RequestContext> holder;
	
	/**
	 * Synchronized so that only one ThreadLocal holder is created; holder.get then builds a fresh
	 * context the first time each thread asks.
	 */
	public static synchronized RequestContext getInstance() {
		if (holder == null) {
			holder = new ThreadLocal<RequestContext>() {
				
				protected RequestContext createInstance() {
					return new RequestContext();
				}
				
				protected RequestContext initialValue() {
					return createInstance();
				}
				
			};
		}
		return holder.get();
	}
	
	public void markStarted(AppContext context) {
		startTime = System.currentTimeMillis();
	}
	
	public void clearLanguage() {
		this.language = null;
	}
	
	public String getLanguage() {
		return this.language;
	}
	
	public void setLanguage(String language) {
		this.language = language;
	}
	
	/**
	 * Compares whole seconds: with a 30-second timeout, 30.9 s truncates to 30 and is not expired,
	 * while 31 s is.
	 */
	public boolean isExpired(int timeoutSeconds) {
		long seconds = elapsedSeconds();
		return seconds > timeoutSeconds;
	}
	
	public long elapsedSeconds() {
		// Integer division truncates, e.g. 2999 ms gives 2.
		return (System.currentTimeMillis() - getStartTime()) / 1000;
	}
	
	public HttpServletRequest getRequest() {
		return request;
	}
	
	public void setRequest(HttpServletRequest request) {
		this.request = request;
		this.requestCount++;
	}
	
	public int getRequestCount() {
		return requestCount;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public HttpServletResponse getResponse() {
		return response;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public String getCookieHeader() {
		return cookieHeader;
	}

	public void setCookieHeader(String cookieHeader) {
		this.cookieHeader = cookieHeader;
	}

	public String getUserName() {
		Map<String, String> cookies = parseCookies(request);
		if (cookies == null) {
			return null;
		}
		return cookies.get("NC_USERNAME");
	}
	
	/**
	 * Gives null when no request is set, whereas buildCookieHeader would give an empty string.
	 */
	public String readCookieHeader() {
		if (request == null) {
			return null;
		} else {
			return buildCookieHeader(request);
		}
	}
	
	/**
	 * Joins cookies as name=value pairs separated by ";" with no space, e.g. a=1;b=2; with no
	 * cookies the result is "".
	 */
	private String buildCookieHeader(HttpServletRequest request) {
		if (request == null) {
			return "";
		}
		Cookie[] cookies = request.getCookies();
		String cookieHeader = "";
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				if (!"".equals(cookieHeader)) {
					cookieHeader += ";";
				}
				cookieHeader += cookie.getName() + "=" + cookie.getValue();
			}
		}
		return cookieHeader;		
	}
	
	/**
	 * When two cookies share a name, the later one overwrites the earlier in the map.
	 */
	private Map<String, String> parseCookies(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		Cookie[] cookies = request.getCookies();
		Map<String, String> result = new HashMap<String, String>();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				result.put(cookie.getName(), cookie.getValue());
			}
		}
		return result;
	}
	
	/**
	 * Takes the lang argument, else the NC_LANG cookie, else the request locale, so a request must
	 * be set; the result is split on "_", replaced by the default locale when unsupported, then
	 * written lowercased with a hyphen.
	 */
	public String buildLocalizedPath(String lang, String template) {
		if (lang == null || "".equals(lang)) {
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					Cookie cookie = cookies[i];
					if (cookie.getName().equals("NC_LANG")) {
						lang = cookie.getValue();
						break;
					}
				}
			}
		}
		if (lang == null || "".equals(lang)) {
			lang = request.getLocale().toString();
		}
		// For example "pt_BR" gives language "pt" and country "BR", and if supported the path ends
		// /pt-br plus the template; "en_US_x" keeps only "en" because the country is taken only
		// when there are exactly two parts.
		String[] arr = lang.split("_");
		String language = arr[0];
		String country = "";
		if (arr.length == 2) {
			country = arr[1];
		}
		Locale locale = new Locale(language, country);
		if (!LocaleSupport.isSupported(locale)) {
			locale = LocaleDefaults.DEFAULT_LOCALE;
		}
		lang = locale.getLanguage();
		if (locale.getCountry() != null && !"".equals(locale.getCountry())) {
			lang += "-" + locale.getCountry();
		}
		lang = lang.toLowerCase();
		String contextPath = request.getContextPath();
		// The template follows the language directly, so "/home" yields the context path, then
		// /en/home.
		return contextPath + "/" + lang + template;
	}
}
