/*
 * Forwards HTTP requests arriving at this servlet to a target URL that is encoded in the request
 * path, and copies the target's answer back to the client. `service` rebuilds the target URL from
 * the path, asks a policy whether proxying is allowed, and builds a commons-httpclient method for
 * GET, POST, PUT, DELETE or HEAD. It then runs the matching `doXxx` method, which adds allowed
 * cookies and headers and executes the call. Last, `prepareResponse` copies status, headers and
 * body back, rewriting Set-Cookie, Basic realms and 302 locations so that later requests come back
 * through this servlet. Timeouts, the enabled flag and outbound proxy settings are read from the
 * Notes environment once in `init`; attachment helpers read files either from a Domino document or
 * over HTTP.
 */
package com.ibm.domino.servlets.proxy;

import com.ibm.commons.util.StringUtil;
import com.ibm.domino.osgi.core.context.ContextInfo;
import com.ibm.domino.servlets.proxy.util.ProxyLogger;
import com.ibm.domino.servlets.proxy.util.ProxyUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.EmbeddedObject;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * Per-request state lives only in locals and the HttpClient state; instance fields are written
 * only by `init`, while the static proxy host and port are shared by every instance and the last
 * `init` to run sets them.
 */
public class BasicProxy extends HttpServlet implements BaseProxy {

	private static final long serialVersionUID = 7243868522351459286L;

	/**
	 * Prefix that marks cookie names this servlet created in `prepareResponse`; a browser cookie
	 * whose name starts with it carries an encoded target name, path and domain that
	 * `prepareForwardingCookies` decodes, and `logout` deletes only cookies with this prefix.
	 */
	private static final String PASSTHRUID = "9876789"; //$NON-NLS-1$

	/**
	 * Compared with the exact path info, so only a request whose path info is this string takes
	 * the logout branch; anything longer is proxied.
	 */
	private static final String LOGOUT_PATH = "/logout"; //$NON-NLS-1$

	/**
	 * Cleared by `init` only when the environment value is exactly "0" after trimming; `getPolicy`
	 * returns null while it is false, so `service` writes nothing.
	 */
	private boolean enabled = true;

	/**
	 * In seconds; passed to `ProxyUtil.getClient` for each request, and changed only by a
	 * parseable environment value.
	 */
	private int socketReadTimeout = 120;	// Default socket read timeout to 120s

	/**
	 * In seconds; `init` multiplies it by 1000 before setting it on the connection manager, which
	 * it does only when the environment entry is present.
	 */
	private int connectionTimeout = 10; // Default connection timeout to 10s

	/**
	 * Static, so it holds the value from the most recent `init` of any instance; null when the
	 * environment entry is missing.
	 */
	private static String proxyHost = null;

	/**
	 * Stays -1 when the entry is missing or cannot be parsed as an integer.
	 */
	private static int proxyPort = -1;

	private final static String INI_PROXY_TIMEOUT = "iNotes_WA_ProxySocketReadTimeout"; //$NON-NLS-1$

	private final static String INI_PROXY_CONNECTTIMEOUT = "iNotes_WA_ProxyServletTimeout"; //$NON-NLS-1$

	/**
	 * A value of "0" turns proxying off; an empty or missing entry leaves it on.
	 */
	private static final String INI_PROXY_ENABLED = "iNotes_WA_ProxyServlet"; //$NON-NLS-1$

	private static final String INI_PROXY_PROXY_HOST = "iNotes_WA_Proxy_ProxyHost"; //$NON-NLS-1$

	private static final String INI_PROXY_PROXY_PORT = "iNotes_WA_Proxy_ProxyPort"; //$NON-NLS-1$

	// Make sure that the attachment URL passed to the proxy servlet is the one
	// as shown below.
	private static Pattern attUrlPattern = Pattern.compile("^(?:[a-z]+://[^/]+)?/(.+)/0/([^/]+)/\\$File/(.+)"); //$NON-NLS-1$

	/*
	 * (non-Javadoc)
	 * @see com.ibm.domino.servlets.proxy.BaseProxy#doDelete(javax.servlet.
	 * http.HttpServletRequest, javax.servlet.http.HttpServletResponse,
	 * com.ibm.domino.servlets.proxy.BasicProxyPolicy,
	 * org.apache.commons.httpclient.methods.DeleteMethod,
	 * org.apache.commons.httpclient.HttpClient)
	 */
	@Override
	public void doDelete(HttpServletRequest request, HttpServletResponse response, BasicProxyPolicy policy, DeleteMethod deleteMethod,
			HttpClient client) throws ServletException, IOException {

		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(this, "doPost", new Object[] { request, response, policy, client }); //$NON-NLS-1$
		}

		// Pre-process
		final boolean preProcessedOK;
		// As shown, the prepare methods always return true, so this guard only matters to
		// subclasses that override them; the response itself is copied later by `service` through
		// `prepareResponse`.
		preProcessedOK = prepareForwardingMethod(deleteMethod, request, policy, client);

		// Process if pre-processing is ok
		if (preProcessedOK) {
			// Any IOException here goes up to `service`, which maps a ConnectException to 503 and
			// everything else to the generic proxy error.
			executeMethod(client, deleteMethod);
		}

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceExit(this, "doPost"); //$NON-NLS-1$
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.domino.servlets.proxy.BaseProxy#doGet(javax.servlet.http.
	 * HttpServletRequest, javax.servlet.http.HttpServletResponse,
	 * com.ibm.domino.servlets.proxy.BasicProxyPolicy,
	 * org.apache.commons.httpclient.methods.GetMethod,
	 * org.apache.commons.httpclient.HttpClient)
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response, BasicProxyPolicy policy, GetMethod getMethod,
			HttpClient client) throws ServletException, IOException {

		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(this, "doGet", new Object[] { request, response, policy, client }); //$NON-NLS-1$
		}

		// Pre-process
		final boolean preProcessedOK;
		preProcessedOK = prepareForwardingMethod(getMethod, request, policy, client);

		// Process if pre-processing is ok
		if (preProcessedOK) {
			executeMethod(client, getMethod);
		}

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceExit(this, "doGet"); //$NON-NLS-1$
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.domino.servlets.proxy.BaseProxy#doPost(javax.servlet.http.
	 * HttpServletRequest, javax.servlet.http.HttpServletResponse,
	 * com.ibm.domino.servlets.proxy.BasicProxyPolicy,
	 * org.apache.commons.httpclient.methods.PostMethod,
	 * org.apache.commons.httpclient.HttpClient)
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response, BasicProxyPolicy policy, PostMethod postMethod,
			HttpClient client) throws ServletException, IOException {

		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(this, "doPost", new Object[] { request, response, policy, client }); //$NON-NLS-1$
		}

		// Pre-process
		final boolean processedOK;
		// No prepareForwardingContent call is needed here, because `service` has already attached
		// the whole request input stream as the POST entity before calling this method.
		processedOK = prepareForwardingMethod(postMethod, request, policy, client);

		// Process if pre-processing is ok
		if (processedOK) {
			executeMethod(client, postMethod);
		}

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceExit(this, "doPost"); //$NON-NLS-1$
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.domino.servlets.proxy.BaseProxy#doPut(javax.servlet.http.
	 * HttpServletRequest, javax.servlet.http.HttpServletResponse,
	 * com.ibm.domino.servlets.proxy.BasicProxyPolicy,
	 * org.apache.commons.httpclient.methods.PutMethod,
	 * org.apache.commons.httpclient.HttpClient)
	 */
	@Override
	public void doPut(HttpServletRequest request, HttpServletResponse response, BasicProxyPolicy policy, PutMethod putMethod,
			HttpClient client) throws ServletException, IOException {

		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(this, "doPut", new Object[] { request, response, policy, client }); //$NON-NLS-1$
		}

		// Pre-process
		boolean preProcessedOK;
		// Cookies and headers are set first, then the body, since only a PUT without its entity
		// would be forwarded if the content step were skipped.
		preProcessedOK = prepareForwardingMethod(putMethod, request, policy, client);
		if (preProcessedOK) {
			// Attaches the body only when the declared content length is positive; a length of -1
			// (not known, as with chunked input) or 0 forwards no entity.
			preProcessedOK = prepareForwardingContent(putMethod, request);
		}

		// Process if pre-processing is ok
		if (preProcessedOK) {
			executeMethod(client, putMethod);
		}

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceExit(this, "doPut"); //$NON-NLS-1$
		}
	}

	public void doHead(HttpServletRequest request, HttpServletResponse response, BasicProxyPolicy policy, HeadMethod headMethod,
			HttpClient client) throws ServletException, IOException {

		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(this, "doGet", new Object[] { request, response, policy, client }); //$NON-NLS-1$
		}

		// Pre-process
		final boolean preProcessedOK;
		preProcessedOK = prepareForwardingMethod(headMethod, request, policy, client);

		// Process if pre-processing is ok
		if (preProcessedOK) {
			executeMethod(client, headMethod);
		}

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceExit(this, "doGet"); //$NON-NLS-1$
		}
	}

	/**
	 * Runs once per servlet instance; every failure is logged and swallowed, so the servlet always
	 * starts, keeping whatever defaults were not overwritten.
	 */
	@Override
	public void init() throws ServletException {
		super.init();

		final boolean errorLog = ProxyLogger.PROXY.isErrorEnabled();
		final boolean warnLog = ProxyLogger.PROXY.isWarnEnabled();
		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(this, "init"); //$NON-NLS-1$
		}

		// The Notes session calls below need a Notes context on this thread; the finally block
		// ends it whichever way the try exits.
		ContextInfo.initNotesContext();
		try {
			// Get time out values from Notes.ini and set properties of
			// HttpConnectionManager parameters appropriately
			final Session session = ContextInfo.getUserSession();
			ProxyUtil.readPropertiesFile();
			String enabledString = session.getEnvironmentString(INI_PROXY_ENABLED, true);
			String socketReadTimeoutString = session.getEnvironmentString(INI_PROXY_TIMEOUT, true);
			String connectionTimeoutString = session.getEnvironmentString(INI_PROXY_CONNECTTIMEOUT, true);
			proxyHost = session.getEnvironmentString(INI_PROXY_PROXY_HOST, true);
			String proxyPortString = session.getEnvironmentString(INI_PROXY_PROXY_PORT, true);

			// Null and blank values both become "", which the checks below treat as "not
			// configured".
			String enabledStr = enabledString == null ? "" : enabledString.trim(); //$NON-NLS-1$

			String socketReadTimeoutStr = socketReadTimeoutString == null ? "" : socketReadTimeoutString.trim(); //$NON-NLS-1$

			String connectionTimeoutStr = connectionTimeoutString == null ? "" : connectionTimeoutString.trim(); //$NON-NLS-1$

			String proxyPortStr = proxyPortString == null ? "" : proxyPortString.trim(); //$NON-NLS-1$

			// A value such as "abc" makes parseInt throw; the warning is logged and the 120 s
			// default stays.
			if (!socketReadTimeoutStr.equals("")) { //$NON-NLS-1$
				try {
					socketReadTimeout = Integer.parseInt(socketReadTimeoutStr, 10);
				} catch (Throwable t) {
					if (warnLog) {
						ProxyLogger.PROXY.warnp(this, "init", t, t.getMessage(), new Object[0]); //$NON-NLS-1$
					}
				}
			}

			// Example: an entry of "30" gives connectionTimeout 30 and a connection-manager
			// timeout of 30000 ms; with no entry the manager keeps its own setting.
			if (!connectionTimeoutStr.equals("")) { //$NON-NLS-1$
				try {
					connectionTimeout = Integer.parseInt(connectionTimeoutStr, 10);
				} catch (Throwable t) {
					if (warnLog) {
						ProxyLogger.PROXY.warnp(this, "init", t, t.getMessage(), new Object[0]); //$NON-NLS-1$
					}
				}

				// Runs even when the parse above failed, pushing the unchanged field value (10 s
				// unless set earlier) to the manager.
				ProxyUtil.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout * 1000);
			}

			// The host is stored as read above, but the port is parsed only here; a bad port
			// leaves -1 while the host may still be set.
			if (!proxyPortStr.equals("")) { //$NON-NLS-1$
				try {
					proxyPort = Integer.parseInt(proxyPortStr);
				} catch (Throwable t) {
					if (warnLog) {
						ProxyLogger.PROXY.warnp(this, "init", t, t.getMessage(), new Object[0]); //$NON-NLS-1$
					}
				}
			}

			// String comparison, not numeric: "0" disables, while "00", "false" or an empty string
			// all leave the proxy enabled.
			enabled = (enabledStr.trim().compareTo("0") != 0); //$NON-NLS-1$

			// Register the DominoProtocolSocketFactory for HTTPS connections
			final Protocol https = new Protocol("https", new DominoProtocolSocketFactory(), 443); //$NON-NLS-1$
			// Protocol.registerProtocol changes the JVM-wide registry, so every commons-httpclient
			// call for "https" on port 443 then uses the Domino socket factory; an exception
			// earlier in this block skips the registration.
			Protocol.registerProtocol("https", https); //$NON-NLS-1$
		} catch (NotesException noe) {
			// NotesException is caught apart from other exceptions only so both can be logged;
			// both leave the fields at their defaults or at whatever was set before the failure.
			if (errorLog) {
				ProxyLogger.PROXY.errorp(this, "init", noe, noe.getMessage(), new Object[0]); //$NON-NLS-1$
			}
		} catch (Exception e) {
			if (errorLog) {
				ProxyLogger.PROXY.errorp(this, "init", e, e.getMessage(), new Object[0]); //$NON-NLS-1$
			}
		} finally {
			ContextInfo.termNotesContext();
		}

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceExit(this, "init"); //$NON-NLS-1$
		}
	}

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(this, "service", new Object[] { request, response }); //$NON-NLS-1$
		}

		// Check to see if we're being asked for the logout Cookie
		final String fullPathInfo = request.getPathInfo();

		// Handled before any Notes context is created, because logout only rewrites cookies on the
		// client and needs no Domino access.
		if (LOGOUT_PATH.equals(fullPathInfo)) {
			logout(request, response);
			return;
		}

		// Ended in the outer finally, so the context is released even on the early returns and
		// errors below.
		ContextInfo.initNotesContext();
		try {
			// Maps the servlet path to the target URL; when the path cannot be parsed as a URI
			// this is null, and it is passed on to the policy lookup as is.
			final HttpURL url = getRequestURL(request);
			String method = request.getMethod();
			HttpClient client;
			HttpMethodBase methodBase = null;
			// Always true here, so prepareResponse copies the body unless a disallowed mime type
			// clears its own copy of the flag.
			final boolean needsResponse = true;
			BasicProxyPolicy policy;

			// A null policy (proxy disabled, or no policy for this URL) skips the whole block: no
			// status, header or body is written.
			policy = getPolicy(url, request, response);
			if (policy != null) {
				try {
					// Failure to build the client is reported to the caller as the custom
					// unexpected-error response, and the method returns before any request object
					// exists.
					client = ProxyUtil.getClient(getSocketReadTimeout());
				} catch (Exception e) {
					if (ProxyLogger.PROXY.isTraceDebugEnabled()) {
						ProxyLogger.PROXY.traceDebugp(this.getClass(), "service", "Issue creating client " + e, new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
					}
					ProxyUtil.writeErrorResponse(ProxyConstants.CUSTOM_ERR_PROXY_UNEXPECTED, new String[] { "exception" }, new String[] { e.toString() }, //$NON-NLS-1$
							response, request);
					return;
				}
				try {
					// Method names are compared case-sensitively; each branch sets methodBase
					// first so the finally block can release the connection even if the call
					// fails.
					if (method.equals("GET")) { //$NON-NLS-1$
						GetMethod getMeth = new GetMethod();
						methodBase = getMeth;
						getMeth.setURI(url);
						getMeth.setFollowRedirects(true);
						doGet(request, response, policy, getMeth, client);
						// Runs after doGet, so the proxied response has been fully executed before
						// its status and headers are copied; redirects are followed by the client,
						// so the copied response is the final one.
						prepareResponse(getMeth, request, response, policy, needsResponse);
					} else if (method.equals("POST")) { //$NON-NLS-1$
						PostMethod postMeth = new PostMethod();
						methodBase = postMeth;
						postMeth.setURI(url);
						// The raw input stream is handed over without reading it; it is consumed
						// when the client sends the request inside executeMethod.
						InputStream postInput = request.getInputStream();
						InputStreamRequestEntity postInputEntity = new InputStreamRequestEntity(postInput);
						postMeth.setRequestEntity(postInputEntity);
						doPost(request, response, policy, postMeth, client);
						prepareResponse(postMeth, request, response, policy, needsResponse);
					} else if (method.equals("DELETE")) { //$NON-NLS-1$
						DeleteMethod deleteMeth = new DeleteMethod();
						methodBase = deleteMeth;
						deleteMeth.setURI(url);
						doDelete(request, response, policy, deleteMeth, client);
						prepareResponse(deleteMeth, request, response, policy, needsResponse);
					} else if (method.equals("PUT")) { //$NON-NLS-1$
						PutMethod putMeth = new PutMethod();
						methodBase = putMeth;
						putMeth.setURI(url);
						// Unlike POST, the PUT entity is attached inside doPut through
						// prepareForwardingContent.
						doPut(request, response, policy, putMeth, client);
						prepareResponse(putMeth, request, response, policy, needsResponse);
					} else if (method.equals("HEAD")) { //$NON-NLS-1$
						HeadMethod headMeth = new HeadMethod();
						methodBase = headMeth;
						headMeth.setURI(url);
						doHead(request, response, policy, headMeth, client);
						prepareResponse(headMeth, request, response, policy, needsResponse);
					} else {
						// The ServletException thrown here is caught by the generic catch below
						// and turned into the custom unexpected-error response rather than
						// reaching the container.
						throwServletException(ResourceHandler.getString("BasicProxy.IllegalmethodshouldbeGETPUTPOSTor")); //$NON-NLS-1$
					}
				} catch (ConnectException e) {
					ProxyLogger.PROXY.error(e, e.getMessage(), new Object[0]);
					// A refused or failed connection to the target becomes a 503 for both the
					// status and the error code of the error page.
					ProxyUtil.writeErrorResponse(HttpServletResponse.SC_SERVICE_UNAVAILABLE, HttpServletResponse.SC_SERVICE_UNAVAILABLE, new String[] { "exception" }, new String[] { e.toString() }, "", response, //$NON-NLS-1$ //$NON-NLS-2$
							request);
				} catch (Exception e) {
					ProxyLogger.PROXY.error(e, e.getMessage(), new Object[0]);
					// Covers URI errors, other IOExceptions and the unsupported-method case.
					ProxyUtil.writeErrorResponse(ProxyConstants.CUSTOM_ERR_PROXY_UNEXPECTED, new String[] { "exception" }, //$NON-NLS-1$
							new String[] { e.toString() }, response, request);

				} finally {
					// Returns the pooled connection whatever happened; by then prepareResponse has
					// already copied the body stream, which needs the connection still open.
					if (methodBase != null) {
						methodBase.releaseConnection();
					}
				}
			}
		} finally {
			ContextInfo.termNotesContext();
		}

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceExit(this, "service"); //$NON-NLS-1$
		}
	}

	public boolean prepareForwardingMethod(HttpMethodBase method, HttpServletRequest request, BasicProxyPolicy policy, HttpClient client) {
		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(getClass(), "prepareForwardingMethod", new Object[] { method, request, policy }); //$NON-NLS-1$
		}

		boolean preProcessedOK;
		// Headers are added only after cookies succeed, so an override that rejects cookies also
		// stops header forwarding.
		preProcessedOK = prepareForwardingCookies(method, request, policy, client);
		if (preProcessedOK) {
			preProcessedOK = prepareForwardingHeaders(method, request, policy);
		}

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceExit(this, "prepareForwardingMethod", Boolean.valueOf(preProcessedOK)); //$NON-NLS-1$
		}
		return preProcessedOK;
	}

	public boolean prepareForwardingCookies(HttpMethodBase method, HttpServletRequest request, BasicProxyPolicy policy, HttpClient client) {
		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(getClass(), "prepareForwardingCookies", new Object[] { method, request, policy, client }); //$NON-NLS-1$
		}

		// Browser cookies carry only name and value, so domain and path are usually null here and
		// get defaults below; getCookies returns null when the request has none.
		final Cookie[] cookies = request.getCookies();
		final HttpState httpState = client.getState();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				org.apache.commons.httpclient.Cookie newClientCookie = null;
				if (cookie != null) {
					String cookieName = cookie.getName();
					String cookieValue = cookie.getValue();

					// If this is one of our passthru cookies, decode the real
					// cookie info
					if (cookieName.startsWith(PASSTHRUID)) {
						// Decodes the part after the prefix into name, path and domain in that
						// order; a cookie whose decoding fails or is incomplete is dropped rather
						// than forwarded under its encoded name.
						String[] decodedCookieInfo = ProxyUtil.decodeCookieNameAndPath(cookieName.substring(PASSTHRUID.length()));
						if (decodedCookieInfo != null) {
							String decodedName = decodedCookieInfo[0];
							String decodedPath = decodedCookieInfo[1];
							String decodedDomain = decodedCookieInfo[2];
							// The cookie is given back the target's real name, domain and path, so
							// HttpClient sends it to the host that first set it; pass-through
							// cookies bypass the policy check.
							if (decodedName != null && decodedPath != null && decodedDomain != null) {
								newClientCookie = new org.apache.commons.httpclient.Cookie(decodedDomain, decodedName, cookieValue);
								newClientCookie.setPath(decodedPath);
								httpState.addCookie(newClientCookie);
							}
						}
					}
					// Otherwise...
					else {
						// ...check the policy to see if its allowed
						if (cookieName != null && policy.isCookieAllowed(cookieName)) {
							// A non-prefixed cookie is sent to the target host, with its domain
							// taken from the target when the browser gave none.
							String cookieDomain = cookie.getDomain();
							if (cookieDomain == null) {
								try {
									// Example: a target host "srv.a.b" gives domain ".a.b", which
									// also matches sibling hosts; "localhost" has no dot and is
									// used whole.
									String domain = method.getURI().getHost();
									// a target name without a dot, e.g. localhost, is the cookie's own domain
									cookieDomain = domain.indexOf('.') < 0 ? domain : domain.substring(domain.indexOf('.'));
								} catch (Exception e) {
									// Falls back to an empty domain when the method URI cannot be
									// read.
									cookieDomain = ""; //$NON-NLS-1$
									if (ProxyLogger.PROXY.isTraceDebugEnabled()) {
										ProxyLogger.PROXY.traceDebugp(this.getClass(), "prepareForwardingCookies", //$NON-NLS-1$
												"Got exception attempting to use method uri for domain 1", new Object[0]); //$NON-NLS-1$
									}
								}
							}
							// Defaults to the root path so the cookie matches every path on the
							// target.
							String cookiePath = cookie.getPath();
							if (cookiePath == null) {
								cookiePath = "/"; //$NON-NLS-1$
							}
							// Max age and secure flag are copied as the container reports them;
							// the value comes straight from the browser.
							newClientCookie = new org.apache.commons.httpclient.Cookie(cookieDomain, cookieName, cookie.getValue(), cookiePath,
									cookie.getMaxAge(), cookie.getSecure());
							httpState.addCookie(newClientCookie);
						}
					}
				}
			}
		}

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceExit(this, "prepareForwardingCookies"); //$NON-NLS-1$
		}
		// Always true in this implementation; the boolean return lets overrides stop the
		// forwarding chain.
		return true;
	}

	public boolean prepareForwardingHeaders(HttpMethodBase method, HttpServletRequest request, BasicProxyPolicy policy) {
		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(getClass(), "prepareForwardingHeaders", new Object[] { method, request, policy }); //$NON-NLS-1$
		}

		// getHeader below returns only the first value of a header that appears more than once, so
		// later values of repeated headers are not forwarded.
		Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			// Cookie is left out because cookies travel through the client's HttpState set up in
			// prepareForwardingCookies; Via is also never forwarded, whatever the policy says.
			if (policy.isHeaderAllowed(headerName) && !headerName.equalsIgnoreCase("cookie") && !headerName.equalsIgnoreCase("via")) { //$NON-NLS-1$ //$NON-NLS-2$
				String headerValue = request.getHeader(headerName);
				method.addRequestHeader(headerName, headerValue);
				if (ProxyLogger.PROXY.isTraceDebugEnabled()) {
					ProxyLogger.PROXY.traceDebugp(this.getClass(), "prepareForwardingHeaders", //$NON-NLS-1$
							"Adding Request Header [" + headerName + "] : " + headerValue, new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceExit(this, "prepareForwardingHeaders"); //$NON-NLS-1$
		}

		return true;
	}

	public boolean prepareForwardingContent(EntityEnclosingMethod method, HttpServletRequest request) throws IOException {
		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(getClass(), "prepareForwardingContent", new Object[] { method, request }); //$NON-NLS-1$
		}

		// getContentLength returns -1 when the length is unknown, so such a body is not attached.
		if (request.getContentLength() > 0) {
			InputStream input = request.getInputStream();
			InputStreamRequestEntity requestEntity = new InputStreamRequestEntity(input);
			method.setRequestEntity(requestEntity);
		}

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceExit(this, "prepareForwardingContent"); //$NON-NLS-1$
		}
		return true;
	}

	public void executeMethod(HttpClient client, HttpMethodBase method) throws ServletException, IOException {
		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(getClass(), "executeMethod", new Object[] { client, method }); //$NON-NLS-1$
		}

		try {
			// Blocks until the status line and headers arrive; the body stays on the connection
			// for prepareResponse to stream.
			int statusCode = client.executeMethod(method);
			if (ProxyLogger.PROXY.isTraceDebugEnabled()) {
				ProxyLogger.PROXY.traceDebugp(this.getClass(), "executeMethod", "-= Reading response =- ", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
				ProxyLogger.PROXY.traceDebugp(this.getClass(), "executeMethod", " STATUS: " + statusCode, new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Empties the cookie store after the call, so cookies added for this request are gone
			// from the client state before it is used again.
			client.getState().clearCookies();
			if (traceEntryExit) {
				ProxyLogger.PROXY.traceExit(this, "executeMethod"); //$NON-NLS-1$
			}
		} catch (IOException e) {
			if (ProxyLogger.PROXY.isTraceDebugEnabled()) {
				ProxyLogger.PROXY.traceDebug("executeMethod", new Object[] { e }); //$NON-NLS-1$
			}
			// Rethrown unchanged; the cookie clearing above is skipped on this path.
			throw e;
		}

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceExit(this, "executeMethod"); //$NON-NLS-1$
		}
		return;
	}

	protected int getStatusCode(HttpMethodBase method, HttpServletResponse response) {
		// Stays 500 if reading the status from the method throws.
		int statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

		try {
			statusCode = method.getStatusCode();
		} catch (Exception e) {
			if (ProxyLogger.PROXY.isTraceDebugEnabled()) {
				ProxyLogger.PROXY.traceDebugp(getClass(), "getStatusCode", //$NON-NLS-1$
						"Threw exception attempting to get statusCode from method: " + e, new Object[0]); //$NON-NLS-1$
			}
		}

		return statusCode;
	}

	/**
	 * Copies the status, headers and body of the proxied response to the
	 * servlet response, rewriting cookies, realms and redirect locations.
	 * @param method the executed proxied method
	 * @param request the incoming request
	 * @param response the response to the client
	 * @param policy the policy applying to the proxied URL
	 * @param bNeedsResponse whether the response body should be copied
	 * @throws URIException
	 * @throws IOException
	 */
	public void prepareResponse(HttpMethodBase method, HttpServletRequest request, HttpServletResponse response, BasicProxyPolicy policy,
			boolean bNeedsResponse) throws URIException, IOException {

		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(getClass(), "prepareResponse", new Object[] { method, request, response }); //$NON-NLS-1$
		}

		// Only write the proxied response if no other response was provided
		if (request.getAttribute("DWAStatus") == null && request.getAttribute("ResponseProvided") == null) {
			// Nothing is written if another component has already set either request attribute, so
			// this proxied response never overwrites it.
			int statusCode = getStatusCode(method, response);

			response.setStatus(statusCode);

			Header[] responseHeaders = method.getResponseHeaders();

			String domain;
			String path;
			String serverName = request.getServerName();
			// a name without a dot, e.g. localhost, has no parent domain: the cookies keep to it
			domain = serverName.indexOf('.') < 0 ? serverName : serverName.substring(serverName.indexOf('.'));

			// Example: context path "/ctx" and servlet path "/proxy" give "/ctx/proxy", cut at the
			// last slash to "/ctx"; the combined path must contain a slash, or substring throws.
			path = request.getContextPath() + request.getServletPath();
			path = path.substring(0, path.lastIndexOf("/")); //$NON-NLS-1$

			// Headers are processed in the order the target sent them; a rejected content type
			// stops the loop, so later headers are not copied.
			for (int i = 0; i < responseHeaders.length; i++) {
				Header header = responseHeaders[i];
				String headerName = header.getName();
				if (headerName.equalsIgnoreCase("Set-Cookie")) { //$NON-NLS-1$
					String setCookieString = header.getValue();
					if (setCookieString != null) {
						String[][] cookieValuePairs;
						String cookieDomain = null;
						String cookiePath = null;

						// get an array of name value pairs. The first pair is
						// always the cookie string
						// so skip it
						cookieValuePairs = getCookieStrings(setCookieString);
						// Domain and path values are taken out and nulled, so they are left out of
						// the rewritten cookie and replaced by this server's domain and path.
						for (int j = 1; j < cookieValuePairs.length; j++) {
							if ("domain".equalsIgnoreCase(cookieValuePairs[j][0])) { //$NON-NLS-1$
								cookieDomain = cookieValuePairs[j][1];
								cookieValuePairs[j][1] = null;
							} else if ("path".equalsIgnoreCase(cookieValuePairs[j][0])) { //$NON-NLS-1$
								cookiePath = cookieValuePairs[j][1];
								cookieValuePairs[j][1] = null;
							}
						}

						// Without a domain attribute the cookie belonged to the exact target host,
						// so that host is what gets encoded.
						if (cookieDomain == null) {
							cookieDomain = method.getURI().getHost();
						}
						if (cookiePath == null) {
							cookiePath = "/"; //$NON-NLS-1$
						}
						// Folds the original name, path and domain into the new cookie name;
						// prepareForwardingCookies reverses this when the browser returns the
						// cookie.
						String encodedName = ProxyUtil.encodeCookieNameAndPath(cookieValuePairs[0][0], cookiePath, cookieDomain);

						String encodedCookie = PASSTHRUID + encodedName;
						StringBuffer cookieString = new StringBuffer(encodedCookie);
						cookieString.append('=');
						// Example: "SID=abc; Path=/app; Domain=srv.a.b; HttpOnly" becomes prefix
						// plus encoded name, "=abc; HttpOnly; domain=.a.b; path=/ctx" (attribute
						// spacing kept as parsed).
						cookieString.append(cookieValuePairs[0][1]);
						// Attributes whose value was nulled above are skipped; attributes with an
						// empty value, such as HttpOnly or Secure, are written by name alone.
						for (int j = 1; j < cookieValuePairs.length; j++) {
							String name = cookieValuePairs[j][0];
							String value = cookieValuePairs[j][1];
							if (value != null) {
								cookieString.append("; ").append(name); //$NON-NLS-1$
								// Not every cookie value will have a value
								// (case of not equal to)
								// If the value is not blank, use it
								if (!cookieValuePairs[j][1].equals("")) { //$NON-NLS-1$
									cookieString.append('=').append(value);
								}
							}
						}
						// The target's domain and path no longer apply on the client, so every
						// rewritten cookie uses this server's domain and path so it comes back to
						// this servlet.
						cookieString.append("; domain=").append(domain); //$NON-NLS-1$
						cookieString.append("; path=").append(path); //$NON-NLS-1$

						// Add the rewritten cookie header that will be
						// returned to the client's browser
						response.addHeader(headerName, cookieString.toString());
					}
				}

				else if (!headerName.equalsIgnoreCase("Transfer-Encoding")) { //$NON-NLS-1$
					// Transfer-Encoding is never copied, because the body is re-sent through this
					// servlet's own output stream, which is framed by the container.
					String headerValue = header.getValue();
					if (ProxyLogger.PROXY.isTraceDebugEnabled()) {
						ProxyLogger.PROXY
								.traceDebugp(this.getClass(), "prepareResponse", "   Adding Response Header [" + headerName + "] : " + headerValue, //$NON-NLS-1$ //$NON-NLS-2$
										new Object[0]);
					}
					if (headerName.equalsIgnoreCase("content-type")) { //$NON-NLS-1$
						// Only supply the mime type of the content and none of
						// the optional parameters
						// Example of content-type header string that might be
						// encountered:
						//   Content-Type: text/html; charset=ISO-8859-4
						// We need only the "text/html" part from the content-type  string, the
						// "extraInfo" is not required.
						String mimeType ;
						// Example: "text/html; charset=ISO-8859-4" has its semicolon at 9, giving
						// "text/html"; a value with no semicolon, or one starting with a
						// semicolon, is checked whole.
						int semicolPos = headerValue.indexOf(';');
						if(semicolPos > 0) {
							mimeType = headerValue.substring(0, semicolPos).trim();
						} else {
							mimeType = headerValue;
						}
						
						// The full original value, parameters included, is sent on when the bare
						// mime type is allowed.
						if (policy.isMimeTypeAllowed(mimeType)) {
							 response.setHeader(headerName, headerValue);
						} else {
							// Clearing the local flag stops the body copy below; the error page
							// replaces the proxied content.
							bNeedsResponse = false;
							ProxyUtil.writeErrorResponse(ProxyConstants.CUSTOM_ERR_PROXY_RETURN_TYPE, new String[] { "url", //$NON-NLS-1$
									headerName, "message" }, new String[] { method.getURI().getEscapedURI(), //$NON-NLS-1$
									headerValue, "Mime type not allowed by proxy settings" }, //$NON-NLS-1$
									response, request);
							// Leaves the header loop at once; headers already set stay on the
							// response.
							break;
						}
					} else if (statusCode == HttpServletResponse.SC_UNAUTHORIZED && headerName.equalsIgnoreCase("WWW-Authenticate")) { //$NON-NLS-1$
						// Only applies to 401 responses; a 401 challenge that is not Basic, or
						// whose path info has fewer than two segments, is dropped rather than
						// copied.
						if (headerValue.indexOf("Basic") != -1) { //$NON-NLS-1$
							// Scope the Basic realm to the proxied path
							String pathInfo = request.getPathInfo();
							if (pathInfo.startsWith("/")) { //$NON-NLS-1$
								pathInfo = pathInfo.substring(1);
							}
							String[] values = pathInfo.split("/"); //$NON-NLS-1$
							// Example: path info "/http/t.c/x" splits into "http", "t.c", "x",
							// giving realm "/ctx/proxy/http/t.c" for context "/ctx" and servlet
							// path "/proxy", so credentials are scoped to one target host.
							if (values.length > 1) {
								StringBuffer realm = new StringBuffer("Basic realm=\""); //$NON-NLS-1$
								realm.append(request.getContextPath());
								realm.append(request.getServletPath());
								realm.append('/');
								realm.append(values[0]);
								realm.append('/');
								realm.append(values[1]);
								realm.append('"');
								response.setHeader(headerName, realm.toString());
							}
						}
					} else if (method.getStatusCode() == HttpServletResponse.SC_MOVED_TEMPORARILY && headerName.equalsIgnoreCase("location")) { //$NON-NLS-1$
						StringBuffer requestURL = request.getRequestURL();
						int index = requestURL.indexOf(request.getPathInfo());
						StringBuffer location = new StringBuffer();
						// The +1 keeps the slash that starts the path info, so the rewritten
						// target can be appended without adding one.
						location.append(requestURL.substring(0, index + 1));
						location.append(URLDecoder.decode(headerValue, "UTF-8").replaceFirst("://", "/").replaceFirst("/$", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						response.setHeader(headerName, location.toString());
					} else {
						response.setHeader(headerName, headerValue);
					}
				}
			}

			// A null body stream, as for HEAD, gets an explicit zero Content-Length instead of a
			// copy.
			if (bNeedsResponse) {
				InputStream in = method.getResponseBodyAsStream();
				if (in != null) {
					ProxyUtil.copy(in, response.getOutputStream());
				} else {
					// Set after the loop, so it replaces any Content-Length copied from the
					// target.
					response.setHeader("Content-Length", "0"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

			if (traceEntryExit) {
				ProxyLogger.PROXY.traceExit(this, "prepareResponse"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Logs the message and cause before throwing; the one-argument variant below throws without
	 * logging.
	 */
	public void throwServletException(String message, Throwable cause) throws ServletException {
		ProxyLogger.PROXY.error(cause, message, new Object[0]);
		throw new ServletException(message, cause);
	}

	public void throwServletException(String message) throws ServletException {
		throw new ServletException(message);
	}

	/**
	 * Looks up the proxy policy for the given URL.
	 * @param url the proxied URL
	 * @param request
	 * @param response
	 * @return the matching policy, or null if the proxy is disabled or none applies
	 */
	protected BasicProxyPolicy getPolicy(HttpURL url, HttpServletRequest request, HttpServletResponse response) {
		final boolean trace = ProxyLogger.PROXY.isTraceDebugEnabled();

		BasicProxyPolicy policy = null;
		// The flag from init is checked first, so no policy lookup happens at all while the proxy
		// is disabled.
		if (enabled) {
			final BasicProxyPolicies pols = BasicProxyPolicies.getInstance(request, response);
			if (pols != null) {
				policy = pols.getPolicy(url, request, response);
			}
		} else {
			if (trace) {
				ProxyLogger.PROXY.traceDebugp(this, "getPolicy", "Proxy disabled.", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return policy;
	}

	/**
	 * Splits a Set-Cookie value into name/value pairs.
	 * @param cookieStr the Set-Cookie header value
	 * @return an array of two-element name/value arrays
	 */
	private String[][] getCookieStrings(String cookieStr) {
		// String.split drops trailing empty parts, so "a=b;" yields one pair; the first element is
		// always the cookie's own name and value.
		String[] cookieArr = cookieStr.split(";"); //$NON-NLS-1$
		String[][] cookieDat = new String[cookieArr.length][];
		for (int i = 0; i < cookieArr.length; i++) {
			String cookieData = cookieArr[i];
			cookieDat[i] = new String[2];
			// Splits at the first '=' only, so a value that itself contains '=' is kept whole.
			int idx = cookieData.indexOf('=');
			// A part without '=' keeps its original spacing as the name and gets "" as value,
			// which prepareResponse writes as a bare attribute.
			if (idx < 0) {
				cookieDat[i][0] = cookieData;
				cookieDat[i][1] = ""; //$NON-NLS-1$
			} else {
				cookieDat[i][0] = cookieData.substring(0, idx).trim();
				cookieDat[i][1] = cookieData.substring(idx + 1).trim();
			}
		}
		return cookieDat;

	}

	/**
	 * Deletes the passthru cookies set by this proxy on the client.
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void logout(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(this, "logout", new Object[] { request, response }); //$NON-NLS-1$
		}

		// Null when the browser sent no cookies; the status below is still set to 200.
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			String domain;
			String path;
			String serverName = request.getServerName();
			// the domain prepareResponse gives the pass-through cookies
			domain = serverName.indexOf('.') < 0 ? serverName : serverName.substring(serverName.indexOf('.'));

			path = request.getContextPath() + request.getServletPath();
			// the path prepareResponse gives the pass-through cookies
			path = path.substring(0, path.lastIndexOf("/")); //$NON-NLS-1$
			for (int i = 0; i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				String cookieName = cookie.getName();
				// Only delete those that belong to this realm
				// by matching the PASSTHRUID
				if (cookieName.startsWith(PASSTHRUID)) {
					// Domain and path must be the same as those prepareResponse wrote, or the
					// browser keeps the old cookie instead of replacing it.
					cookie.setDomain(domain);
					cookie.setPath(path);
					cookie.setValue(""); // Clear the value of the cookie.
					// Setting the max age to zero
					cookie.setMaxAge(0);

					// Sending the cookie will delete it from the client.
					response.addCookie(cookie);
				}
			}
		}

		// Only the status is set; no body is written.
		response.setStatus(HttpServletResponse.SC_OK);

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceExit(this, "logout", new Object[] { request, response }); //$NON-NLS-1$
		}
	}

	/**
	 * Get the URI path missing the prefix of the contextPath, servletPath etc.
	 * @param request HttpServletRequest
	 * @return HttpURL
	 */
	protected HttpURL getRequestURL(HttpServletRequest request) {
		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		final boolean errorLog = ProxyLogger.PROXY.isErrorEnabled();

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(this, "getRequestURL", new Object[] { request }); //$NON-NLS-1$
		}

		HttpURL proxiedUrl = null;
		boolean isSecure = false;

		// For now, keep this assumption. The request should have the form
		// "http(s)/protocol....
		final String fullProxyURI = request.getRequestURI().toString();
		// Example: "/ctx/proxy/http/t.c/x" finds "/http/" at 10; "/https/" is looked for only when
		// "/http/" is absent, since "/http/" cannot match inside "/https/".
		int whereProtocol = fullProxyURI.indexOf("/http/"); //$NON-NLS-1$
		if (whereProtocol == -1) {
			// Only a match on "/https/" makes isSecure true, which picks the HttpsURL class below.
			whereProtocol = fullProxyURI.indexOf("/https/"); //$NON-NLS-1$
			if (whereProtocol != -1) {
				isSecure = true;
			}
		}

		// We've found something. Let's get rid of the path info.
		final String rawProxiedURI;
		// A match at position 0, or no match at all, keeps the whole URI; the rewrite below then
		// treats its first segment as the scheme.
		if (whereProtocol > 0) {
			rawProxiedURI = fullProxyURI.substring(whereProtocol);
		} else {
			rawProxiedURI = fullProxyURI;
		}

		// Reformat proxied URL with '://' in '/proxiedUrl/}'
		try {
			final String transformedProxiedURI = rawProxiedURI.substring(1).replaceFirst("\\/", "://").replaceAll("\\[", "%5B").replaceAll("\\]", "%5D"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (isSecure) {
				proxiedUrl = new HttpsURL(transformedProxiedURI.toCharArray());
			} else {
				proxiedUrl = new HttpURL(transformedProxiedURI.toCharArray());
			}
			// The query string is copied as received, already escaped; a null query leaves the URL
			// without one.
			proxiedUrl.setEscapedQuery(request.getQueryString());
		} catch (URIException e) {
			if (errorLog) {
				ProxyLogger.PROXY.errorp(this, "getRequestURL", e, e.getMessage(), new Object[0]); //$NON-NLS-1$
			}
		}

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceExit(this, "getRequestURL", proxiedUrl); //$NON-NLS-1$
		}

		// Null when the URI could not be parsed; the error is only logged.
		return proxiedUrl;
	}

	/**
	 * 
	 * @return socket read time out in seconds
	 */
	public int getSocketReadTimeout() {
		// The value used for every client created in service; it changes only in init.
		return socketReadTimeout;
	}

	/**
	 * Get the proxy host address as defined in notes.ini parameter
	 * iNotes_WA_Proxy_ProxyHost
	 * @return Proxy host address
	 */
	public static String getProxyHost() {
		// Static, so it reports the last value read by any instance's init, or null before init.
		return proxyHost;
	}

	/**
	 * Get the proxy port number as defined in notes.ini parameter
	 * iNotes_WA_Proxy_ProxyPort
	 * @return Proxy port number
	 */
	public static int getProxyPort() {
		// -1 when no valid port was configured.
		return proxyPort;
	}

	/**
	 * Struct-like class for holding information about files
	 */
	protected class FileInfo {
		/**
		 * The fields are filled once in the constructor; callers read them directly and must call
		 * cleanup when done with the stream.
		 */
		protected String dbname;

		protected String docid;

		protected String filename;

		protected InputStream in;

		protected EmbeddedObject attObj;

		protected int contentsize;

		/**
		 * Set only when the stream came from an HTTP response, so cleanup can release that
		 * connection.
		 */
		private GetMethod gmethod;

		/**
		 * @param dbname
		 * @param docid
		 * @param filename
		 * @param attObj
		 * @param in
		 * @param size
		 */
		public FileInfo(String dbname, String docid, String filename, EmbeddedObject attObj, InputStream in, int size) {
			this.dbname = dbname;
			this.docid = docid;
			this.filename = filename;
			this.attObj = attObj;
			this.in = in;
			contentsize = size;
			gmethod = null;
		}

		/**
		 * Sets the value
		 * @param gmethod argument to set
		 */
		private void setGetMethod(GetMethod gmethod) {
			this.gmethod = gmethod;
		}

		/**
		 * Frees up resources currently used by this FileInfo object
		 */
		public void cleanup() {
			// The connection is released first; the stream is closed afterwards in the try below.
			if (gmethod != null) {
				gmethod.releaseConnection();
			}
			try {
				// Both constructors' callers pass a non-null stream; any failure in close or
				// recycle is logged and not rethrown, and an exception from close skips the
				// recycle.
				in.close();
				if (attObj != null) {
					// recycle frees the native Domino handle behind the attachment object.
					attObj.recycle();
				}
			} catch (Exception e) {
				if (ProxyLogger.PROXY.isErrorEnabled()) {
					ProxyLogger.PROXY.errorp(this, "cleanup", e, e.getMessage(), new Object[0]); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Gets file info from iNotes
	 * @param url the url for the file whose info is to be retrieved
	 * @return The file info for the given file, or null if it could not be
	 *         retrieved
	 */
	protected FileInfo getFileInfo(HttpServletRequest request, HttpClient client, BasicProxyPolicy policy, String url) {

		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		final boolean trace = ProxyLogger.PROXY.isTraceDebugEnabled();
		final boolean errorLog = ProxyLogger.PROXY.isErrorEnabled();

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(this, "getFileInfo", new Object[] { url }); //$NON-NLS-1$
		}

		Session userSession;
		FileInfo retFileInfo = null;

		// A null URL gives a null result without touching the session.
		if (url != null) {
			Database db = null;
			String dbFilepath = null;
			String docId = null;
			String fName = null;

			String filename;
			EmbeddedObject attObj;
			InputStream in;
			Document doc;
			userSession = ContextInfo.getUserSession();
			GetMethod gmethod = null;

			try {
				// Obtain the file path, document id and file name from the
				// provided URL
				Matcher m = attUrlPattern.matcher(url);
				// Example: "/mail/u.nsf/0/ABCD/$File/a.txt" gives path "mail/u.nsf", id "ABCD" and
				// file "a.txt"; the scheme must be lowercase, and on no match all three stay null.
				if (m.matches()) {
					dbFilepath = m.group(1);
					docId = m.group(2);
					fName = m.group(3);
				}

				// The empty server name means the local server; getDatabase with false does not
				// create anything.
				db = userSession.getDatabase("", dbFilepath, false); //$NON-NLS-1$

				if (db == null) {
					// When the path names no database, the user's mail database is used, and its
					// real file path replaces the one from the URL.
					db = userSession.getDbDirectory(null).openMailDatabase();
					if (db == null) {
						if (trace) {
							ProxyLogger.PROXY.traceDebugp(this, "getFileInfo", "db is not found!", new Object[0]); //$NON-NLS-1$
						}
					}
					// Use the file path of the mail database instead
					dbFilepath = db.getFilePath();
				}

				// The second group must be a document UNID in that database; a null document ends
				// up in the generic exception handler and the result stays null.
				doc = db.getDocumentByUNID(docId);

				if (doc != null && trace) {
					ProxyLogger.PROXY.traceDebugp(this, "getFileInfo", "Document: " + doc.toString(), new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
				}

				filename = ProxyUtil.convertCharacterEntities(fName);
				if (trace) {
					ProxyLogger.PROXY.traceDebugp(this, "getFileInfo", "filename: " + filename, new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// The name from the URL has its character entities converted first, so the lookup
				// uses the attachment's real file name.
				attObj = doc.getAttachment(filename);
				in = null;
				try {
					in = attObj.getInputStream();
				} catch (NotesException e) {
					// Fall back to fetching the attachment over HTTPS
					if (url.startsWith("https://")) { //$NON-NLS-1$
						// Only an absolute https URL gets this HTTP fallback; any other URL leaves
						// the stream null and the method returns null.
						try {
							gmethod = new GetMethod();
							gmethod.setURI(new HttpsURL(url));
							prepareForwardingCookies(gmethod, request, policy, client);
							// The browser's cookies are added to the shared client state so the
							// fetch runs as the same user; only a 200 status gives a body stream.
							if (client.executeMethod(gmethod) == HttpServletResponse.SC_OK) {
								in = gmethod.getResponseBodyAsStream();
							} else {
								if (errorLog) {
									String msg = StringUtil.format(ResourceHandler.getLoggingString("err.BasicProxy.executeMethodFailed"), //$NON-NLS-1$
											new Object[] { gmethod.getStatusLine(), e.getMessage() });
									ProxyLogger.PROXY.errorp(this, "getFileInfo", e, msg, new Object[0]); //$NON-NLS-1$
								}
								// On a non-200 status the connection is released at once, because
								// no FileInfo will own it.
								gmethod.releaseConnection();
							}
						} catch (Exception exc) {
							if (ProxyLogger.PROXY.isTraceDebugEnabled()) {
								ProxyLogger.PROXY.traceDebug("getFileInfo", new Object[] { exc }); //$NON-NLS-1$
							}
							if (gmethod != null) {
								gmethod.releaseConnection();
							}
						}
					}
				}
				// The size always comes from the attachment object, even when the bytes are read
				// over HTTP.
				if (in != null) {
					if (trace) {
						ProxyLogger.PROXY.traceDebugp(this, "getFileInfo", "got inputstream", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
					}
					int fSize = attObj.getFileSize();
					retFileInfo = new FileInfo(dbFilepath, docId, filename, attObj, in, fSize);
					// Ownership of the open GET passes to the FileInfo, and cleanup releases it.
					if (gmethod != null) { // the stream came from the HTTP request
						retFileInfo.setGetMethod(gmethod);
					}
				}
			} catch (NotesException e) {
				if (errorLog) {
					ProxyLogger.PROXY.errorp(this, "getFileInfo", e, e.getMessage(), new Object[0]); //$NON-NLS-1$
				}
			} catch (Exception e) {
				if (errorLog) {
					ProxyLogger.PROXY.errorp(this, "getFileInfo", e, e.getMessage(), new Object[0]); //$NON-NLS-1$
				}
			}
		}

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(this, "getFileInfo", new Object[] { retFileInfo }); //$NON-NLS-1$
		}

		return retFileInfo;
	}

	/**
	 * Gets file info from iNotes
	 * @param url the url for the file whose info is to be retrieved
	 * @return The file info for the given file, or null if it could not be
	 *         retrieved
	 */
	protected FileInfo getFileInfo_new(HttpServletRequest request, HttpClient client, BasicProxyPolicy policy, String url) {

		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		final boolean trace = ProxyLogger.PROXY.isTraceDebugEnabled();
		final boolean errorLog = ProxyLogger.PROXY.isErrorEnabled();

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(this, "getFileInfo", new Object[] { url }); //$NON-NLS-1$
		}

		Session userSession;
		FileInfo retFileInfo = null;

		// Unlike getFileInfo, this variant never opens the attachment through Domino; it fetches
		// the file over HTTP with the browser's own Cookie header.
		if (url == null) {
			return null;
		}

		// The request cookies belong to this server, so only send them there
		if (!isRequestServerUrl(url, request)) {
			if (trace) {
				ProxyLogger.PROXY.traceDebugp(this, "getFileInfo", "url does not refer to the requested server", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return null;
		}

		Database db = null;
		String dbFilepath = null;
		String docId = null;
		String fName = null;

		String filename;
		InputStream in;
		URLConnection uc;

		// Obtain the file path, document id and file name from the provided
		// URL
		Matcher m = attUrlPattern.matcher(url);
		// Same pattern and groups as in getFileInfo; a non-matching URL leaves the path, id and
		// name null.
		if (m.matches()) {
			dbFilepath = m.group(1);
			docId = m.group(2);
			fName = m.group(3);
		}

		userSession = ContextInfo.getUserSession();
		try {
			// The database lookup only refines the path stored in the result; the file bytes do
			// not depend on it.
			db =  userSession.getDatabase("", dbFilepath, false);
			if (db == null) {
				db = userSession.getDbDirectory(null).openMailDatabase();
				// if the db found is null then try the user's db business logic
				if (db == null) {
					// A third source, tried only when both the named database and the mail
					// database are missing.
					db = ContextInfo.getUserDatabase();
				}
				if (db == null) {
					if (trace) {
						ProxyLogger.PROXY.traceDebugp(this, "getFileInfo", "db is not found!", new Object[0]); //$NON-NLS-1$
					}
				}
				// Use the file path of the database found instead
				else {
					dbFilepath = db.getFilePath();
				}
			}		
		} catch (NotesException e1) {
			e1.printStackTrace();
		}


		// The decoded name is URL-encoded again below before it is passed to ProxyUtil.fixUrl.
		filename = ProxyUtil.convertCharacterEntities(fName);
		if (trace) {
			ProxyLogger.PROXY.traceDebugp(this, "getFileInfo", "filename: " + filename, new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
		}

		in = null;
		try {
			// The Cookie header is passed as sent by the browser, which is why isRequestServerUrl
			// must accept the URL first.
			uc = ProxyUtil.httpGet(request.getHeader("Cookie"), ProxyUtil.fixUrl(url, URLEncoder.encode(filename, "UTF-8")));

			// URLConnection returns -1 when the response has no Content-Length, and that -1 is
			// stored as the FileInfo size.
			int size = uc.getContentLength();
			in = uc.getInputStream();

			if (in != null) {
				if (trace) {
					ProxyLogger.PROXY.traceDebugp(this, "getFileInfo", "got inputstream", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// No attachment object exists here, so cleanup only closes the stream.
				retFileInfo = new FileInfo(dbFilepath, docId, filename, null, in, size);
			}
		} catch (Exception e) {
			if (errorLog) {
				ProxyLogger.PROXY.errorp(this, "getFileInfo", e, e.getMessage(), new Object[0]); //$NON-NLS-1$
			}
		}

		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(this, "getFileInfo", new Object[] { retFileInfo }); //$NON-NLS-1$
		}

		return retFileInfo;
	}

	/**
	 * Checks whether the given URL is relative to, or names, the server that
	 * received the request.
	 */
	private static boolean isRequestServerUrl(String url, HttpServletRequest request) {
		String host;
		try {
			// A scheme-relative URL such as "//h.a.b/x" is parsed with "http:" in front only to
			// get its host, "h.a.b".
			if (url.startsWith("//")) { //$NON-NLS-1$
				host = new URL("http:" + url).getHost(); //$NON-NLS-1$
			} else if (url.startsWith("/")) { //$NON-NLS-1$
				// A path such as "/mail/u.nsf/..." has no host of its own and always refers to the
				// requested server.
				return true;
			} else {
				// An absolute URL uses its own host; a relative form without a leading slash, such
				// as "a/b", has no scheme and ends in the catch below.
				host = new URL(url).getHost();
			}
		} catch (MalformedURLException e) {
			// Any URL Java cannot parse is treated as belonging to another server.
			return false;
		}
		return host != null && host.equalsIgnoreCase(request.getServerName());
	}
}
