/*
 * Decides for every request whether to let it through, refuse it or send the browser elsewhere.
 * doFilter runs ordered checks: public path patterns, guest JSON-RPC calls, a matching rpcAuth
 * header, cookie-based login, logout, login enforcement, per-method permission for member RPC
 * calls, and last the language segment of the URL. matchesPattern turns each path pattern into an
 * anchored regex that also allows a leading language segment. readRpcMethodName reads the JSON-RPC
 * body to find the method whose permission is checked. Redirects are done by writing a script that
 * replaces the top window's location.
 */
package app.crawler;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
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

import org.jabsorb.JSONRPCResult;
import org.json.JSONObject;

/**
 * 访问请求权限控制过滤器
 */
public class AuthFilter implements Filter {

  /** 访客调用Ajax访问接口 */
  private static final String GUEST_RPC_PATTERN = "/JSON-RPC/GUEST/*";

  /** 会员调用Ajax访问接口 */
  private static final String MEMBER_RPC_PATTERN = "/JSON-RPC/MEMBER/*";

  /** 公共访问路径 */
  private static final String[] PUBLIC_PATHS = new String[] {
    "/index.html",                 // 会员后台首页
    "/login.html",                 // 会员后台登录页面
    "/_ah/admin",                  // 系统后台
    "/_ah/admin/datastore",        // 数据库
    "/_ah/cron/scheduling",        // 定时任务
    "/_ah/remote/*",
    "/_ah/update",
    "/static/*",                   // 默认静态资源请求路径
    "/tools/*",                    // 系统工具
    "/_ah/queue/*",                // 任务队列
    "/plugin/*",                   // 插件JS
    "/",                           // 首页
    "/language",                   // 语言选择页面
    "/header",                     // 公共头部模版
    "/works",
    "/ping",
    "/file/*",                     // 静态文件请求
    "/upload",                     // 上传文件
    "/error/*",                    // 错误页面显示
    "/i18n",                       // 国际化语言代码
    "/api/*",                      // 全局API接口
    "/install/setup",              // 系统安装
    "/_ah/update",
    "/favicon.ico",                // 网站ICO图标
  };

  /** 会员登录页面 */
  private static final String LOGIN_PAGE = "/login.html";

  /** 会员首页 */
  private static final String MEMBER_INDEX_PAGE = "/member/index.html";

  /** 会员登出页面路径 */
  private static final String LOGOUT_PATH = "/Logout";

  /**
   * 执行过滤器过滤请求
   *
   * @param req 请求对象
   * @param res 响应对象
   * @param chain 过滤链
   */
  @Override
  public void doFilter(ServletRequest req,
          ServletResponse res, FilterChain chain)
          throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) res;
    String path = request.getRequestURI();

    try {
      // 1. 判断请求是否为公共访问请求
      if (path.indexOf("/member/") == -1) {
        String tpath = null;
        for (int i = 0; i < PUBLIC_PATHS.length; i++) {
          tpath = PUBLIC_PATHS[i];
          if (tpath != null && !"".equals(tpath)) {
            // 公共资源访问直接放行
            if (matchesPattern(tpath, path)) {
              chain.doFilter(req, res);
              return;
            }
          }
        }
      }

      // 2. 访客调用Ajax请求接口，直接放行
      if (matchesPattern(GUEST_RPC_PATTERN, path)) {
        // The matched pattern is handed to RequestContext.setCookieHeader before the chain
        // continues; the member RPC branches in steps 3 and 7 do the same with the member pattern.
        RequestContext rc = RequestContext.getInstance();
        rc.setCookieHeader(GUEST_RPC_PATTERN);
        chain.doFilter(req, res);
        return;
      }

      // 3. 请求头中的rpcAuth与Session一致时，调用Ajax方法可以直接访问
      AppContext ctx = ConfigFactory.getInstance().getAppContext();
      String valid_rpc = request.getHeader("rpcAuth");
      // A non-empty rpcAuth header equal to the session's value skips cookie login and logout
      // handling entirely; only member RPC paths are then permission-checked, and every other path
      // goes straight down the chain.
      if (valid_rpc != null && !"".equals(valid_rpc)
              && valid_rpc.equals(ctx.getSessionContext().getRpcAuth())) {

        // 3.1 如果是访问Ajax操作请求，则需要判断是否有对应的权限
        if (matchesPattern(MEMBER_RPC_PATTERN, path)) {
          // 3.2 判断是否有权限
          if (!hasPermission(request, ctx)) {
            // 401-未授权
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Permission denied.");
            return;
          }

          RequestContext rc = RequestContext.getInstance();
          rc.setCookieHeader(MEMBER_RPC_PATTERN);
        }

        // 3.3 继续执行过滤链
        chain.doFilter(req, res);

        return;
      }

      // 4. 非会员身份或未登录状态，查找存在Cookie中的登入信息
      Map<String, String> cookies = parseCookies(request);

      // 4.1 判断用户是否已登入
      if (!isLoggedIn(ctx, cookies)) {
        // 4.2 未登录用户处理，清空Session中的缓存
        ctx.getSessionContext().reset();
        // The session context is reset before any cookie-based restore is tried; with no cookies,
        // nothing else happens in this step.
        if (cookies != null && !cookies.isEmpty()) {
          // 4.3 获取Cookie中的语言信息，并保存到Session中
          if (cookies.containsKey("NC_LANG")) {
            String language = cookies.get("NC_LANG");
            request.getLocale();
            if(language != null && !"".equals(language)){
            	// A value such as zh_CN gives Locale("zh","CN"), en gives Locale("en",""), and a
            	// value with three or more parts keeps only its first part with an empty country.
            	String[] parts = language.split("_");
            	String locale = parts[0];
            	String country = "";
            	if(parts.length == 2){
            		country = parts[1];
            	}
            	
            	Locale loc =new Locale(locale,country);
            	ctx.getSessionContext().setLocale(loc);
            }
          }
          // 4.4 使用Cookie中的登入信息登录
          String username = cookies.get("NC_USER");
          String auth = cookies.get("NC_AUTH");
          if (username != null && !"".equals(username) && auth != null && !"".equals(auth)) {
            // NC_USER must hold a numeric user id; a non-numeric value makes Long.valueOf throw
            // NumberFormatException, which leaves doFilter as a RuntimeException.
            Long userId = Long.valueOf(username);
            ctx.getLocaleSettings().login(userId, auth);
          }
        }
      }

      // 5. 会员登出请求链接处理
      if (matchesPattern(LOGOUT_PATH, path)) {
        // 5.1 使Session失效
        request.getSession(true).invalidate();
        // 5.2 清除Cookie中的登入信息
        Cookie cookie = new Cookie("NC_AUTH", null);
        // A cookie with path / and max age 0 tells the browser to drop its cookie of that name and
        // path.
        cookie.setPath("/");
        cookie.setMaxAge(0);
        response.addCookie(cookie);
        cookie = new Cookie("NC_USERNAME", null);
        cookie.setPath("/");
        cookie.setMaxAge(0);
        response.addCookie(cookie);
        // 5.3 跳转到上级路径
        String home = "../";
        // ../ is resolved against the logout URL, so the browser lands one level above it.
        sendRedirectScript(request, response, home);
        return;
      }

      // 6. 判断用户是否登录了
      if (!isLoggedIn(ctx, cookies)) {
        // 6.1 如果是访问Ajax操作请求，则返回相应状态码
        if (matchesPattern(MEMBER_RPC_PATTERN, path)) {
          // 401-未授权
          response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "UNAUTHORIZED");
          // Login is checked again here, after the cookie login attempt in step 4; a member RPC
          // call gets a bare 401, while any other request is sent to the login page.
          return;
        }

        // 6.2 跳转到会员登录页面
        redirectToLogin(request, res, path);
        return;
      }

      // 7. 判断用户是否有访问权限
      if (matchesPattern(MEMBER_RPC_PATTERN, path)) {
        // 7.1 判断是否有权限
        if (!hasPermission(request, ctx)) {
          // 写输出响应错误信息
          String msg = Messages.get("common.no.permissions");
          // A logged-in user calling a member RPC method without permission gets a JSON-RPC error
          // body with code 590 and a localized message, unlike the HTTP 401 used in step 3.2.
          JSONRPCResult result = new JSONRPCResult(590, null, msg);
          byte[] data = result.toString().getBytes("UTF-8");

          res.setContentType("application/json;charset=utf-8");
          OutputStream out = res.getOutputStream();
          // Content-Length is the byte count of the UTF-8 encoding, not the string's character
          // count.
          response.setIntHeader("Content-Length", data.length);
          out.write(data);
          out.flush();
          out.close();

          return;
        }

        // 7.2 更新请求上下文
        RequestContext rc = RequestContext.getInstance();
        rc.setCookieHeader(MEMBER_RPC_PATTERN);
      }

      // 9. 判断请求URL中的语言路径是否与当前语言一致
      // 语言路径为 /zh-cn/, /zh-tw/, /en/
      Pattern pattern = Pattern.compile("/(zh-cn|zh-tw|en)(/.*)$");
      // group(1) is the language segment and group(2) is everything after it; for /en/works with
      // current language path zh-cn, the request is redirected to the context path plus
      // /zh-cn/works.
      Matcher matcher = pattern.matcher(path);
      if (matcher.find()) {
        String locale = matcher.group(1);
        LocaleSettings lset = ctx.getLocaleSettings();
        LanguageInfo l = lset.getCurrentLanguage();
        // Without a current language, the URL's language segment is accepted as it stands.
        if (l != null) {
          String curLocale = l.getLanguagePath();
          if (!locale.equals(curLocale)) {
            // 9.1 重设语言信息
            lset.setLocale(l.getLocaleLanguage(), l.getLocaleCountry());
            // 9.2 重定向到当前语言版本
            String path2 = request.getContextPath();
            // The target is rebuilt from the context path, so only the part after the matched
            // language segment is kept from the request URI.
            path2 += "/" + curLocale + matcher.group(2);
            response.sendRedirect(path2);
            return;
          }
        }
      }

      // 11. 返回过滤链，继续执行下一过滤器
      chain.doFilter(req, res);
    } catch (RuntimeException ex) {
      throw ex;
    } catch (ServletException ex) {
      throw ex;
    } catch (IOException ex) {
      throw ex;
    }
  }

  /**
   * 获取调用方法的权限
   *
   * @param request Http请求对象
   * @param ctx 应用上下文
   * @return 是否有权限
   */
  private boolean hasPermission(HttpServletRequest request, AppContext ctx) {
    String method = this.readRpcMethodName(request);
    return ctx.getLocaleSettings().hasRpcPermission(method);
  }

  /**
   * 读取方法请求参数名
   *
   * @param request 请求对象
   * @return 方法名
   */
  private String readRpcMethodName(HttpServletRequest request) {
    try {
      // Falls back to UTF-8 when the request names no character encoding.
      String charset = request.getCharacterEncoding();
      if (charset == null) {
        charset = "UTF-8";
      }

      BufferedReader bin = new BufferedReader(new InputStreamReader(request.getInputStream(), charset));
      CharArrayWriter caw = new CharArrayWriter();
      char[] buf = new char[4096];
      int ret;
      while ((ret = bin.read(buf, 0, buf.length)) != (-1)) {
        caw.write(buf, 0, ret);
      }

      String json = caw.toString();
      // The input stream can be read only once, so the raw body is kept on the request under this
      // attribute name.
      request.setAttribute("_jabsorb_beenHere", json);
      JSONObject value = new JSONObject(json);
      return value.getString("method");
    } catch (Exception ex) {
      // Any failure here, whether reading, JSON parsing or a missing method key, is rethrown as
      // EntityNotFoundException carrying the localized system-error message.
      throw new EntityNotFoundException(Messages.get("common.system.errors"), ex);
    }
  }

  /**
   * 获取Cookie信息
   *
   * @param request 请求对象
   * @return Map<String, String> Cookie集合
   */
  private Map<String, String> parseCookies(HttpServletRequest request) {
    Cookie[] cookies = request.getCookies();
    Map<String, String> list = new HashMap<String, String>();

    // getCookies may return null when the request carries none; the result is then an empty map,
    // never null. A repeated cookie name keeps its last value.
    if (cookies != null) {
      for (int i = 0; i < cookies.length; i++) {
        Cookie cookie = cookies[i];
        list.put(cookie.getName(), cookie.getValue());
      }
    }

    return list;
  }

  /**
   * 跳转到登录页面处理
   *
   * @param request 请求对象
   * @param response 响应对象
   * @param path 请求路径
   */
  private void redirectToLogin(HttpServletRequest request,  ServletResponse response, String path) throws IOException {
    // 获取登录页面路径
    RequestContext rc = RequestContext.getInstance();
    String url = rc.buildLocalizedPath(null, LOGIN_PAGE);

    // Any path containing /i18n gets a bare JavaScript statement instead of an HTML page, whatever
    // its X-Requested-With header says.
    if (path.indexOf("/i18n") != -1) {
      response.setContentType("application/javascript");
      response.setCharacterEncoding("UTF-8");
      PrintWriter writer = response.getWriter();
      writer.print("window.top.location.replace(\"" + url + "\");");
      return;
    }

    // 跳转到登录页面的JS脚本
    this.sendRedirectScript(request, response, url);
  }

  /**
   * 输出跳转脚本
   *
   * @param request 请求对象
   * @param response 响应对象
   * @param location 跳转链接URL
   */
  private void sendRedirectScript(HttpServletRequest request, ServletResponse response, String location) throws IOException {
    // 判断是否为Ajax请求
    String isXhr = request.getHeader("X-Requested-With");

    // Ajax requests, marked by an X-Requested-With header containing XMLHttpRequest, get only the
    // script; other requests get a small no-cache HTML page whose script does the same top-window
    // replace.
    if (isXhr != null && isXhr.indexOf("XMLHttpRequest") != -1) {
      response.setContentType("application/javascript");
      response.setCharacterEncoding("UTF-8");
      PrintWriter writer = response.getWriter();
      writer.print("window.top.location.replace(\"" + location + "\");");
    } else {
      response.setContentType("text/html");
      response.setCharacterEncoding("UTF-8");
      PrintWriter writer = response.getWriter();
      writer.print("<!DOCTYPE html><html>");
      writer.print("<meta charset='utf-8'>");
      writer.print("<meta http-equiv='cache-control' content='max-age=0' />");
      writer.print("<meta http-equiv='cache-control' content='no-cache' />");
      writer.print("<meta http-equiv='expires' content='0' />");
      writer.print("<meta http-equiv='expires' content='Tue, 01 Jan 1980 1:00:00 GMT' />");
      writer.print("<meta http-equiv='pragma' content='no-cache' />");
      writer.print("<body>");
      writer.print("<script type='text/javascript'>window.top.location.replace('" + location + "');");
      writer.print("</script></body></html>");
    }

    // 完成输出
    response.getWriter().close();
  }

  /**
   * 判断用户是否已经登入
   *
   * @param ctx 应用上下文
   * @param cookies Cookie集合
   */
  private boolean isLoggedIn(AppContext ctx, Map<String, String> cookies) {
    // A missing or blank NC_USERNAME means not logged in without consulting access control; a
    // present name must also pass isValidUser, and access control must report isEnabled.
    String username = cookies.get("NC_USERNAME");
    boolean loggedIn = true;

    // 判断用户状态
    if (username == null || "".equals(username.trim())) {
      loggedIn = false;
    } else {
      // 判断用户是否为有效的用户
      boolean isValid = ctx.getAccessControl().isValidUser(username.toString());
      if (!isValid) {
        loggedIn = false;
      } else if (!ctx.getAccessControl().isEnabled()) {
        loggedIn = false;
      }
    }

    return loggedIn;
  }

  /**
   * 匹配资源路径
   *
   * @param pattern 匹配模式
   * @param resPath 资源路径
   * @return 是否匹配
   */
  private boolean matchesPattern(String pattern, String resPath) {
    // 将路径中的 /* 替换为正则通配
    String regex = "^(/(zh-cn|zh-tw|en))?" + pattern.replaceAll("/\\*", ".*?") + "$";
    // 编译正则模式
    Pattern compiledPattern = Pattern.compile(regex);
    // 匹配路径是否符合规则
    Matcher matcher = compiledPattern.matcher(resPath);
    if (matcher.find()) {
      return true;
    }

    return false;
  }

  /**
   * Filter初始化处理
   */
  @Override
  public void init(FilterConfig config) { }

  /**
   * 销毁处理
   */
  @Override
  public void destroy() { }
}
