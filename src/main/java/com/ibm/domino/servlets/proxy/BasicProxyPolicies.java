package com.ibm.domino.servlets.proxy;

import com.ibm.commons.Platform;
import com.ibm.domino.osgi.core.context.ContextInfo;
import com.ibm.domino.servlets.proxy.util.ProxyLogger;
import com.ibm.domino.servlets.proxy.util.ProxyUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lotus.domino.Database;
import lotus.domino.DbDirectory;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.apache.commons.httpclient.HttpURL;

@SuppressWarnings("unchecked")
public class BasicProxyPolicies {
	public static final String RESPONSEPROVIDED = "ResponseProvided";
	/**
	 * constant string to identify the notes client platform
	 */
	public static final String NOTES_PLATFORM = "Notes";
	/**
	 * true when running on the Notes client platform
	 */
	public static boolean isClient = false;
	
	
	/**
	 * builds the policy instance from the user's proxy policy settings
	 * @param req http servlet request
	 * @return instance of policy, or null for an anonymous user
	 */
	@SuppressWarnings("unchecked")
	public static BasicProxyPolicies getInstance(HttpServletRequest req, HttpServletResponse res) {
		
		BasicProxyPolicies policy = null;
		int i;
		boolean doTrace = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		boolean doError = ProxyLogger.PROXY.isErrorEnabled();
		boolean doDebug = ProxyLogger.PROXY.isTraceDebugEnabled();
		
		if (doTrace) {
			ProxyLogger.PROXY.traceEntry(BasicProxyPolicies.class, "getInstance", new Object[] { req });
		}
		
		// Each vector is cloned because the user's values are later appended with addAll;
		// appending to the shared vectors would change ProxyUtil.staticPolicyMap for every later
		// request.
		Map policyMap = new HashMap();
		
		for (String key : ProxyUtil.staticPolicyMap.keySet()) {			
			Vector value = ProxyUtil.staticPolicyMap.get(key);
			policyMap.put(key, (Vector) value.clone());
		}
		
		Session session = ContextInfo.getUserSession();
		
		String fullUserName = null;
		
		try {
			fullUserName = session.getEffectiveUserName();
			// Anonymous users get a 401 written here and null back, so a null return means the
			// response is already written.
			if (fullUserName.equals("Anonymous")) {
				String errorMsg = ResourceHandler.getLoggingString("warn.BasicProxyPolicies.userAnonymous");
				ProxyUtil.writeErrorResponse(HttpServletResponse.SC_UNAUTHORIZED,
						ProxyConstants.CUSTOM_ERR_PROXY_USER_ANON, null, null, errorMsg, res, req);
				return null;
			}

			// Drops the attribute labels from the canonical name, e.g. "CN=User One/O=Org" becomes
			// "User One/Org".
			String userName = fullUserName.replaceAll("[^/]+=", ""); //$NON-NLS-1$ //$NON-NLS-2$
			String mailServerName = ""; //$NON-NLS-1$
			
			// On the Notes client the policy lookup uses the mail server's common name, e.g.
			// "Mail1/Org" gives "Mail1"; on the server the name stays empty.
			if (isClient) {
				Database mailDb = null;
				DbDirectory dir = session.getDbDirectory(null);
				mailDb = dir.openMailDatabase();
				mailServerName = mailDb.getServer();
				String[] values = mailServerName.split("/"); //$NON-NLS-1$
				if (values.length > 0) {
					mailServerName = values[0];
				}
				if ("".equals(mailServerName)) { //$NON-NLS-1$
					ProxyLogger.PROXY.warnp(BasicProxyPolicies.class, "getInstance",
							"unable to determine mailserver", new Object[] {}); //$NON-NLS-1$
				}
			}

			// 3 selects the proxy policy settings
			Document policyDoc = session.getUserPolicySettings(mailServerName, userName, 3);
			
			if (doDebug) {
				ProxyLogger.PROXY.traceDebugp(BasicProxyPolicies.class, "getInstance",
						"user: " + userName, new Object[] {}); //$NON-NLS-1$
				ProxyLogger.PROXY.traceDebugp(BasicProxyPolicies.class, "getInstance",
						"session.getUserName(): " + session.getUserName(), new Object[] {}); //$NON-NLS-1$
				ProxyLogger.PROXY.traceDebugp(BasicProxyPolicies.class, "getInstance",
						"session.getEffectiveUserName(): " //$NON-NLS-1$
						+ session.getEffectiveUserName(), new Object[] {});
			}

			if (ProxyLogger.PROXY.isWarnEnabled()) {
				if (session == null) {
					ProxyLogger.PROXY.warnp(BasicProxyPolicies.class, "getInstance",
							ResourceHandler.getLoggingString("warn.BasicProxyPolicies.notesSessionisnull"), //$NON-NLS-1$
							new Object[] {  });
				}
				if (policyDoc == null) {
					ProxyLogger.PROXY.warnp(BasicProxyPolicies.class, "getInstance",
							ResourceHandler.getLoggingString("warn.BasicProxyPolicies.policyDocisnull"), //$NON-NLS-1$
							new Object[] {});
				}
			}
			// Values are appended per item, so entries sharing one index across the item vectors
			// form one policy in readPolicy. An item absent from the static map takes the user's
			// vector as is.
			if (policyDoc != null) {
				for (i = 0; i < ProxyUtil.POLICY_PROPS.length; i++) {
					Vector oldValue = (Vector) policyMap.get(ProxyUtil.POLICY_PROPS[i]);
					Vector newValue = policyDoc.getItemValue(ProxyUtil.POLICY_PROPS[i]);

					if (oldValue == null) {
						policyMap.put(ProxyUtil.POLICY_PROPS[i], newValue);
					} else {
						oldValue.addAll(newValue);
					}
				}
				// Releases the document's native handle once its values have been copied into the
				// map.
				policyDoc.recycle();
			}
		} catch (NotesException e) {
			if (doError) {
				ProxyLogger.PROXY.errorp(BasicProxyPolicies.class, "getInstance", e, //$NON-NLS-1$
						ResourceHandler.getLoggingString("err.BasicProxyPolicies.NotesException"), new Object[] { req }); //$NON-NLS-1$
 			}
		} catch (Exception e) {
			if (doError) {
				ProxyLogger.PROXY.errorp(BasicProxyPolicies.class, "getInstance", e, //$NON-NLS-1$
						ResourceHandler.getLoggingString("err.BasicProxyPolicies.Exception"), new Object[] { req }); //$NON-NLS-1$
			}
		}
		
		policy = new BasicProxyPolicies(policyMap);
		if (doDebug) {
			ProxyLogger.PROXY.traceDebugp(BasicProxyPolicies.class, "getInstance", //$NON-NLS-1$
					"Storing policy object in the session.", new Object[] {}); //$NON-NLS-1$
		}
		if (doTrace) {
			ProxyLogger.PROXY.traceExit(BasicProxyPolicies.class, "getInstance", new Object[] { policy }); //$NON-NLS-1$
		}
		return policy;
	}

	/**
	 * constructor
	 * 
	 * @param policyMap
	 *            map of policy items
	 */
	private BasicProxyPolicies(Map<String, Vector<Object>> policyMap) {
		super();
		boolean doTrace = ProxyLogger.PROXY.isTraceEntryExitEnabled();

		if (doTrace) {
			ProxyLogger.PROXY.traceEntry(this, "BasicProxyPolicies", new Object[] {}); //$NON-NLS-1$
		}
		this.readProperties(policyMap);
		if (doTrace) {
			ProxyLogger.PROXY.traceExit(this, "BasicProxyPolicies", null); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the "best" policy based on the proxy info, or null if there are none or it does not
	 * allow the request's method; the error response is written then.
	 * 
	 * @param fullURL
	 *            URL of the proxy request
	 * @param httpReq
	 *            http servlet request
	 * @param httpResp
	 *            http servlet response
	 * @return policy for proxy request
	 */
	public BasicProxyPolicy getPolicy(HttpURL fullURL,
			HttpServletRequest httpReq, HttpServletResponse httpResp) {

		BasicProxyPolicy policy = null;
		String errorResponse = null;
		boolean doTrace = ProxyLogger.PROXY.isTraceEntryExitEnabled();

		if (doTrace) {
			ProxyLogger.PROXY.traceEntry(this, "getPolicy", new Object[] {}); //$NON-NLS-1$
		}
		try {
			// The context path gets a trailing "/" to line up with stored contexts, which the
			// BasicProxyPolicy constructor gives a trailing "/", e.g. "/app" + "/proxy" gives
			// "/app/proxy/".
			String url = fullURL.getURI();
			String context = null;
			if (isClient) {
				context = new StringBuilder(httpReq.getServletPath()).append('/').toString();
			} else {
				context = new StringBuilder(httpReq.getContextPath()).append(httpReq.getServletPath()).append('/').toString();
			}
			policy = findPolicy(context, url);
			// No matching policy writes a 403 with the URL-not-listed code.
			if (policy == null) {
				ProxyLogger.PROXY.warnp(getClass(), "getPolicy", "Policy does not allow request for " + httpReq.getRequestURI(), new Object[] {});
				ProxyLogger.PROXY.warnp(getClass(), "getPolicy", "Allowed URLs are: " + this.toString(), new Object[] {});
				errorResponse = writeErrorResponse(ProxyConstants.CUSTOM_ERR_PROXY_URL_NOT_LISTED, new String[] { "url", "message" },
						new String[] { url, "Request not allowed by policy settings."}, 
						httpResp, httpReq);
			} else {
				if (!(policy.isActionAllowed(httpReq.getMethod()))) {
					if (ProxyLogger.PROXY.isTraceDebugEnabled()) {
						ProxyLogger.PROXY.traceDebugp(getClass(), "getPolicy",
							"Policy does not allow method " + httpReq.getMethod() + " on url " + httpReq.getRequestURI(), new Object[] {});
					}
					errorResponse = writeErrorResponse(
							ProxyConstants.CUSTOM_ERR_PROXY_METHOD_NOT_ALLOWED,
							new String[] { "url", "method" }, 
							new String[] { url, httpReq.getMethod() }, 
							httpResp, httpReq);
					// the error is written: nothing may be forwarded
					policy = null;
				}
			}
		} catch (Exception e) {
			if (ProxyLogger.PROXY.isTraceDebugEnabled()) {
				ProxyLogger.PROXY.traceDebugp(getClass(), "getPolicy", "Proxy info was null " + e.toString(), new Object[] {});
			}
			errorResponse = writeErrorResponse(
					ProxyConstants.CUSTOM_ERR_PROXY_NO_PROXY_INFO, new String[] {
							"url", "exception" }, new String[] {
							httpReq.getRequestURI(), e.toString() }, httpResp, httpReq);
		}
		if (doTrace) {
			ProxyLogger.PROXY.traceExit(this, "getPolicy", errorResponse); //$NON-NLS-1$
		}
		return policy;
	}

	/**
	 * Returns a well formatted error response based on a message code. If the code has no resource entry, a text describing the missing resource is used instead.
	 * 
	 * This calls the static function directly.
	 * 
	 * @param code
	 *            message code
	 * @param tags
	 *            substitution labels
	 * @param values
	 *            replacement values for tags
	 * @return the string to serve up in the HTTP stream
	 */
	public String writeErrorResponse(int code, String[] tags, String[] values, HttpServletResponse httpResp, HttpServletRequest httpReq) {
		// Always answers 403; the text comes from the "policy.error.<code>" resource for the
		// default locale.
		String message = "";
		boolean doTrace = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		Locale l = Locale.getDefault();

		if (doTrace) {
			ProxyLogger.PROXY.traceEntry(this, "writeErrorResponse", new Object[] {
					code, tags, values, l }); //$NON-NLS-1$
		}
		
		try {
			ResourceBundle rb = ResourceHandler.getResourceBundle(l);
			message = ResourceHandler.getString("policy.error." + Integer.toString(code), rb); //$NON-NLS-1$
		} catch (Exception e) {
			// A missing resource falls back to a text naming the code and key, so an error
			// response is still written.
			StringBuffer buf = new StringBuffer();
			buf.append("Missing resource for error texts-error ");  //$NON-NLS-1$
			buf.append(code);
			buf.append("\n") //$NON-NLS-1$
				.append(e.getMessage())
				.append("\n") //$NON-NLS-1$
				.append("policy.error." + code); //$NON-NLS-1$
			message = buf.toString();
		}
		
		message = ProxyUtil.writeErrorResponse(HttpServletResponse.SC_FORBIDDEN, code, tags, values, message, httpResp, httpReq);
		if (doTrace) {
			ProxyLogger.PROXY.traceExit(this, "writeErrorResponse", message); //$NON-NLS-1$
		}
		return message;
	}

	/**
	 * Extracts a single policy from a policy map.
	 * 
	 * @param policyMap
	 *            the map of policy documents over which to search (by prop name)
	 * @param index
	 *            the sequential number of the policy referencing both the URL and context vector to reference
	 * @return the policy, or null if there is no URL at that index
	 */
	private BasicProxyPolicy readPolicy(Map<String, Vector<Object>> policyMap, int index) {
		BasicProxyPolicy policy = null;
		Vector tempVector;
		Map<String, String> newMap;
		boolean doDebug = ProxyLogger.PROXY.isTraceDebugEnabled();
		boolean doTrace = ProxyLogger.PROXY.isTraceEntryExitEnabled();

		if (doTrace) {
			ProxyLogger.PROXY.traceEntry(this, "readPolicy", new Object[] {
					policyMap, Integer.toString(index) });
		}
		/**
		 * Initialize a new URL property map
		 */
		tempVector = policyMap.get("PxyURL"); //$NON-NLS-1$
		if (tempVector != null) {
			if (index < tempVector.size()) {
				/**
				 * A matching policy is available, so extract it
				 */
				String url = (String) tempVector.get(index);
				// Index 0 of POLICY_PROPS is taken to be "PxyURL": it is set here and the loop
				// below starts at 1.
				newMap = new HashMap<String, String>(
						ProxyUtil.POLICY_PROPS.length);
				newMap.put("PxyURL", url); //$NON-NLS-1$
				for (int i = 1; i < ProxyUtil.POLICY_PROPS.length; i++) {
					tempVector = policyMap.get(ProxyUtil.POLICY_PROPS[i]);
					String newItem = ""; //$NON-NLS-1$
					// A vector shorter than the URL vector gives "" for that item at this index.
					if (index < tempVector.size()) {
						newItem = (String) tempVector.get(index);
					}
					newMap.put(ProxyUtil.POLICY_PROPS[i], newItem);
				}
				if (doDebug) {
					StringBuffer buf = new StringBuffer();
					for (int i = 0; i < ProxyUtil.POLICY_PROPS.length; i++) {
						buf.append(newMap.get(ProxyUtil.POLICY_PROPS[i]));
						buf.append(" - ");
					}
					ProxyLogger.PROXY.traceDebugp(this, "readPolicy",
							buf.toString(), new Object[] { policyMap });
				}
				policy = new BasicProxyPolicy(newMap);
			}
		}

		if (doTrace) {
			ProxyLogger.PROXY.traceExit(this, "readPolicy", policy);
		}
		return policy;
	}

	/**
	 * Parses the proxy policy from the incoming map of Vectors.
	 * 
	 * @param policyMap
	 *            HashMap of policy document item names that point to Vectors of item values
	 */
	private void readProperties(Map<String, Vector<Object>> policyMap) {
		TreeSet<BasicProxyPolicy> policySet = null;
		int j;
		boolean doTrace = ProxyLogger.PROXY.isTraceEntryExitEnabled();

		if (doTrace) {
			ProxyLogger.PROXY.traceEntry(this, "readProperties", new Object[] { policyMap }); //$NON-NLS-1$
		}

		/**
		 * Policies are stored in descending order of context, then URI, which is the order used when searching for a match.
		 */
		policySet = new TreeSet<BasicProxyPolicy>(new Comparator<BasicProxyPolicy>() {
			public int compare(BasicProxyPolicy o1, BasicProxyPolicy o2) {
				/*
				 * 1 = should go later in list -1 = should go earlier in list
				 */
				int result = 0;
				/**
				 * Compare contexts first
				 */
				result = o2.getContext().compareTo(o1.getContext());
				if (result == 0) {
					/**
					 * Then compare URIs
					 */
					result = o2.getURI().compareTo(o1.getURI());
				}
				return result;
			}

			public boolean equals(BasicProxyPolicy o1, BasicProxyPolicy o2) {
				/**
				 * Equality means context and uri match
				 */
				if (o2.getContext().equals(o1.getContext()) && o2.getURI().equals(o1.getURI())) {
					return true;
				}
				return false;
			}
		});
		// Entries that compare equal on context and URI are kept once: the TreeSet drops any later
		// one.
		if (policyMap.size() > 0) {
			int policyCount = policyMap.get("PxyURL").size(); //$NON-NLS-1$
			/**
			 * Read each policy and merge the settings of overlapping policies
			 */
			for (j = 0; j < policyCount; j++) {
				BasicProxyPolicy policy = readPolicy(policyMap, j);
				/**
				 * A null value signals a shorter vector than expected from the full complement of policy settings.
				 */
				if (policy != null) {
					// When one policy's URI and context patterns cover the other's, the covering
					// policy takes the other's settings through addContext.
					for (BasicProxyPolicy curPolicy : policySet) {
						String uri = policy.getURI();
						String context = policy.getContext();
						if (policy.isPolicyMatch(curPolicy.getURI(),
								curPolicy.getContext())) {
							policy.addContext(curPolicy);
						} else if (curPolicy.isPolicyMatch(uri, context)) {
							curPolicy.addContext(policy);
						}
					}
					policySet.add(policy);
				}
			}
			//add for each policy a field with a default port
			List<BasicProxyPolicy> newp = new ArrayList<BasicProxyPolicy>();
			for (BasicProxyPolicy pol : policySet) {
				try {
					URL url = new URL(pol.getURI());
					if (url.getPort()==-1) {
						StringBuffer sb = new StringBuffer();
						sb.append(url.getProtocol()).append("://").append(url.getHost()).append(":").append(url.getDefaultPort()); //$NON-NLS-1$
						sb.append(url.getPath());
						newp.add(pol.copy(sb.toString()));
					}
				} catch (MalformedURLException mue) {
					ProxyLogger.PROXY.traceDebugp(this, "readProperties", "failed to default port for "+pol.getURI(), new Object[] {}); //$NON-NLS-1$
				}
				
			}
			// Copies are added after the loop; adding to the TreeSet while iterating it would
			// throw ConcurrentModificationException.
			policySet.addAll(newp);
		}
		/**
		 * Now move the policies out of the TreeSet and into a policy[]
		 */
		policies = new BasicProxyPolicy[policySet.size()];
		policySet.toArray(policies);

		if (doTrace) {
			ProxyLogger.PROXY.traceExit(this, "readProperties", null); //$NON-NLS-1$
		}
	}

	/**
	 * Return the first match on the URL, restricted within context. If no matches are found, then return null.
	 * 
	 * @param context
	 *            the context to match
	 * @param proxyURL
	 *            the URL to match
	 * @return policy the first match on both context and URL, or null if none
	 */
	private BasicProxyPolicy findPolicy(String context, String proxyURL) {

		if (policies != null) {
			int policyTotal = policies.length;
			BasicProxyPolicy curPolicy = null;
			String url = proxyURL.replace('?', '/').toLowerCase();

			// The array is in comparator order, so the first hit is the most specific match.
			for (int i = 0; i < policyTotal; i++) {
				curPolicy = policies[i];
				if (curPolicy.isPolicyMatch(url, context)) {
					return curPolicy;
				}
			}
			return null; // no matches
		}
		return null;
	}

	/**
	 * Outputs formatted string of the policy settings, which may be used for reference or debug.
	 * 
	 * @return String a string representation of the policies, one per line
	 */
	@Override
	public String toString() {
		String output = ""; //$NON-NLS-1$
		if (policies == null) {
			return output;
		}

		String newline = java.lang.System.getProperty("line.separator"); //$NON-NLS-1$

		// Loop through the policies, and write each in the proper order.
		for (BasicProxyPolicy element : policies) {
			output += element.toString() + newline;
		}

		return output;
	}

	/**
	 * List of individual policy, sorted in descending order of match priority.
	 */
	private BasicProxyPolicy[] policies = null;
	
	static {
		// Evaluated once at class load; all request handling uses this value.
		isClient = Platform.getInstance().getName().equals(NOTES_PLATFORM);
	}
}
