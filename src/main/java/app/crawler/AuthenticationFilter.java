/*
 * Binds each request and response to the RequestContext, rejects unauthorized requests with 403,
 * and applies the language cookie for the rest of the chain. Only URIs under /_ah/remote that are
 * not in the exempt list need a caller identity; that identity comes from decrypting the
 * NC_ENCRYPTAUTH cookie with an embedded public key and is matched against the owner and user list
 * in the system config.
 */
package app.crawler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class AuthenticationFilter implements Filter {
	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		AppContext appContext = ConfigFactory.getInstance().getAppContext();
		
		RequestContext reqContext = RequestContext.getInstance();
		reqContext.setRequest((HttpServletRequest) req);
		reqContext.setResponse((HttpServletResponse) res);

		reqContext.markStarted(appContext);
		Map<String,String>cookies = parseCookies(reqContext.getRequest());
		// Authorization runs before the chain, so a rejected request never reaches later filters
		// or the servlet.
		if(!isAuthorized(cookies, reqContext.getRequest(), reqContext.getResponse(), appContext)){
			reqContext.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		if(cookies!=null && !cookies.isEmpty()){
			if(cookies.containsKey("NC_LANG")){
				String language = cookies.get("NC_LANG");
				reqContext.setLanguage(language);
			}
		}
		
		// The language taken from NC_LANG is cleared in finally, so it does not carry over even
		// when the chain throws.
		try {
			chain.doFilter(req,res);
		} finally {
			reqContext.clearLanguage();
		}
	}
	
	/**
	 * Exact URIs under /_ah/remote that pass without a cookie check; matchesPattern treats each as
	 * a regex with no wildcard.
	 */
	private static final String[]exemptPaths = new String[]{
		"/_ah/remote/API110",
		"/_ah/remote/API111",
		"/_ah/remote/API130",
		"/_ah/remote/API201",
		"/_ah/remote/API202",
		"/_ah/remote/API122",
	};
	
	protected boolean isAuthorized(Map<String,String>cookieMap,HttpServletRequest request,HttpServletResponse response, AppContext appContext){
		boolean result = true;
		String requestUri = request.getRequestURI();
		// The pattern becomes "/_ah/remote.*?", so any URI starting with /_ah/remote is checked
		// unless it matches an exempt path; all other URIs are allowed.
		if(matchesPattern("/_ah/remote/*",requestUri)){
			result = false;
			for(String exemptPath:exemptPaths){
				if(!StringUtils.isNotEmpty(exemptPath))
					continue;
				if(matchesPattern(exemptPath,requestUri)){
					result = true;
					break;
				}
			}
		}
		if(!result){
			String publickey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCX3in6jf6meBnVoObNSuljkPBaUIpaZj1ZsZTOCzpD0QCHNmwxMdVfrit0nsSlln39+4OIBO5DVfR+kv0Ajom5b7DHqdkgfPZnj3eS3ov/Gaew7psPF8Jmkw0k1R8fL4Flc5OAlHL7Hrsm+5E+UKy07DVdVQsZLSzzNCP+B6SFhQIDAQAB";
			String softUserId = null;
			if(cookieMap!=null && !cookieMap.isEmpty()){
				if(cookieMap.containsKey("NC_ENCRYPTAUTH") && publickey!=null){
					try{
						softUserId = new String(CipherUtil.decrypt(publickey,cookieMap.get("NC_ENCRYPTAUTH")));
					}catch(Exception e){
						AppLogger.logError(e.getMessage());
						// A cookie that fails to decrypt denies access at once, before the config
						// is read.
						return false;
					}
				}
			}
			
			String ownerSoftUserId = appContext.getSystemConfig().getProperty("system.property.owner");
			String authorisedSoftUserIds = appContext.getSystemConfig().getProperty("system.property.users");
			
			boolean ownerValidated = false;
			// A blank or missing owner lets every caller through, even one with no cookie;
			// otherwise the decrypted id must equal the owner ignoring case, and a null id never
			// does.
			if(ownerSoftUserId==null || "".equals(ownerSoftUserId.trim())||ownerSoftUserId.equalsIgnoreCase(softUserId)){
				ownerValidated = true;
			}
			
			boolean authorisedUserValidated = false;
			if(!ownerValidated){
				if(authorisedSoftUserIds==null || "".equals(authorisedSoftUserIds.trim())){
					authorisedUserValidated = false;
				}else if("*".equals(authorisedSoftUserIds)){
					authorisedUserValidated = true;
				}else{
					String []userIdItems = authorisedSoftUserIds.split("\r\n|\n|\r");
					for(String userIdItem:userIdItems){
						if(userIdItem==null)
							continue;
						userIdItem = userIdItem.trim();
						if("".equals(userIdItem))
							continue;
						if(userIdItem.equalsIgnoreCase(softUserId)){
							authorisedUserValidated = true;
						}
					}
				}
			}
			
			result = ownerValidated || authorisedUserValidated;
		}
		
		return result;
	}

	protected Map<String,String> parseCookies(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		Map<String,String> ccookies = new HashMap<String,String>();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				ccookies.put(cookie.getName(), cookie.getValue());
			}
		}
		return ccookies;
	}
	
	private boolean matchesPattern(String pattern,String requestUri){
		pattern = pattern.replaceAll("/\\*", ".*?");
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(requestUri);
		return m.matches();
	}
}
