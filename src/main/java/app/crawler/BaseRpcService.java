/*
 * Helpers for RPC services that read the current HTTP request from the RequestContext singleton.
 * They check an rpcAuth header against the session's stored token, read the user name, test
 * access-control rules and extract the called method name. Subclasses supply the AppContext that
 * holds the session and access-control state.
 */
package app.crawler;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public abstract class BaseRpcService {
	protected abstract AppContext getAppContext();
	
	protected boolean passRpcAuth() {
		final HttpServletRequest request = RequestContext.getInstance().getRequest();
		final String rpcAuth = request.getHeader("rpcAuth");
		// A missing or empty header is rejected before any comparison with the session token.
		return rpcAuth != null && !"".equals(rpcAuth) && rpcAuth.equals(getAppContext().getSessionContext().getRpcAuth());
	}
	
	protected String getUserName() {
		return RequestContext.getInstance().getUserName();
	}
	
	protected boolean contains(final String rule) {
		boolean contained = false;
		try {
			contained = getAppContext().getAccessControl().getRules().contains(rule);
		} catch (Exception e) {
			// lookup failures count as not contained
		}
		return contained;
	}
	
	protected Object getModule() {
		try {
			final HttpServletRequest request = RequestContext.getInstance().getRequest();
			final String _jabsorb_beenHere = (String) request.getAttribute("_jabsorb_beenHere");
			final JSONObject json = new JSONObject(_jabsorb_beenHere);
			final String method = json.getString("method");
			// The method name is returned only if it is allowed under the PC scope. A missing
			// attribute, malformed JSON or failed lookup also returns null.
			if (getAppContext().getAccessControl().isAllowed("PC", method)) {
				return method;
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}
}
