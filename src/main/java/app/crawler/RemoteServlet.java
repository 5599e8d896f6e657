/*
 * Exposes services from the context's service map over Hessian at paths under /_ah/remote/.
 * service takes the service name from the URI and looks up the bean, invokeHessian checks the
 * method and the rpcAuth header, opens a Hessian ServiceContext and hands the streams to a
 * HessianSkeleton built around the bean. Each request gets a new SerializerFactory whose class
 * allow list limits the types that incoming calls may deserialize.
 */
package app.crawler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.caucho.hessian.io.ClassFactory;
import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;
import com.caucho.services.server.ServiceContext;
import com.evsaro.common.datastore.Text;
import com.evsaro.crawler.bean.RuleBean;
import com.evsaro.crawler.model.Crawler_HttpInterTable;
import com.evsaro.crawler.model.Crawler_HttpRequestTable;
import com.evsaro.plugin.bo.HttpCookieBo;

public class RemoteServlet extends GenericServlet {
	private static final String REMOTE_PREFIX = "/_ah/remote/";

	/**
	 * Twelve characters, added to the prefix's index to reach the service name.
	 */
	private static final int REMOTE_PREFIX_LENGTH = REMOTE_PREFIX.length();

	// services that may be called without the rpcAuth header
	private static final Set<String> ALLOWED_SERVICES = new HashSet<>();
	
	static {
		// These four names pass without a matching rpcAuth header; all others need one.
		ALLOWED_SERVICES.add("API202");
		ALLOWED_SERVICES.add("API122");
		ALLOWED_SERVICES.add("API111");
		ALLOWED_SERVICES.add("API110");
	}
	
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		AppContext context = ConfigFactory.getInstance().getAppContext();
		String requestURI = ((HttpServletRequest) request).getRequestURI();
		// "/app/_ah/remote/API110" gives "API110"; with no prefix indexOf is -1, so the name
		// starts at index 11.
		String serviceName = requestURI.substring(requestURI.indexOf(REMOTE_PREFIX) + REMOTE_PREFIX_LENGTH);

		Map<String, Object> beans = context.getServiceMap();
		if (beans.containsKey(serviceName)) {
			Object bean = beans.get(serviceName);
			invokeHessian(request, response, bean.getClass(), bean, context, serviceName);
		} else {
			AppLogger.log("requestURL:" + requestURI);
			// Unknown names are logged with the URI and fail with a DataException instead of an
			// HTTP error code.
			throw new DataException(Messages.getMessage("remote.service.notfound"));
		}
	}

	public void invokeHessian(ServletRequest request, ServletResponse response,
			Class<? extends Object> apiClass, Object bean, AppContext context, String serviceName)
			throws ServletException, IOException {
		
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		String method = httpRequest.getMethod();

		// Non-POST calls get a 500 carrying the message, not 405.
		if (!method.equals("POST")) {
			httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Hessian Requires POST");
			return;
		}
		
		// The header must equal the configured secret exactly unless the service is in
		// ALLOWED_SERVICES; failures get 401.
		if(!context.getRpcAuth().equals(httpRequest.getHeader("rpcAuth")) 
				&& !ALLOWED_SERVICES.contains(serviceName)) {
			httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, "UNAUTHORIZED");
			return;
		}

		String serviceId = httpRequest.getPathInfo();

		String objectId = httpRequest.getParameter("id");
		if (objectId == null) {
			// "ejbid" is used only when no "id" parameter was sent.
			objectId = httpRequest.getParameter("ejbid");
		}

		ServiceContext.begin(httpRequest, httpResponse, serviceId, objectId);
		try {
			ServletInputStream is = request.getInputStream();
			ServletOutputStream os = response.getOutputStream();

			// Set before the skeleton writes so the type reaches the response headers.
			response.setContentType("application/x-hessian");

			invokeSkeleton(is, os, objectId, createSkeletonFactory(), apiClass, bean);
		} catch (RuntimeException e) {
			// Runtime and servlet exceptions pass through unchanged; any other throwable is
			// wrapped in ServletException.
			throw e;
		} catch (ServletException e) {
			throw e;
		} catch (Throwable e) {
			throw new ServletException(e);
		} finally {
			// Ends the context opened by begin even when the call fails.
			ServiceContext.end();
		}
	}

	private SerializerFactory createSkeletonFactory() {
		SerializerFactory skeletonFactory = new SerializerFactory();
		// only the types that the services take, besides Hessian's own list of java.* types
		ClassFactory classFactory = skeletonFactory.getClassFactory();
		// Any new argument type sent to a service must be added to the array below or it will not
		// deserialize as that type.
		classFactory.setWhitelist(true);
		for (Class<?> type : new Class<?>[] {PoolRequest.class, CrawlParams.class, CrawlSession.class, CrawlRule.class,
				HttpCookieBo.class, RuleBean.class, Crawler_HttpRequestTable.class, Crawler_HttpInterTable.class,
				Text.class}) {
			classFactory.allow(type.getName());
		}
		return skeletonFactory;
	}
	
	protected void invokeSkeleton(InputStream is, OutputStream os, String objectId,
			SerializerFactory skeletonFactory, Class<? extends Object> apiClass,
			Object bean) throws Exception {
		// apiClass is the bean's runtime class from service, so calls are dispatched against that
		// class's public methods.
		HessianSkeleton invoker = new HessianSkeleton(bean, apiClass);

		invoker.invoke(is, os, skeletonFactory);
	}

}
