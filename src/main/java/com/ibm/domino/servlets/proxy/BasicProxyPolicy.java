package com.ibm.domino.servlets.proxy;

import com.ibm.domino.servlets.proxy.util.ProxyLogger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * One allow-list entry: a URI pattern and context pattern plus sets of allowed actions, cookies,
 * headers and MIME types.
 */
public class BasicProxyPolicy {

	/**
	 * Determine checking parameters, and determine if the values match.
	 * 
	 * @param pattern
	 *            the pattern to test against
	 * @param value
	 *            the test string itself
	 * @return boolean indicating is the pattern matches the test string
	 */
	public static boolean doesMatch(String pattern, String value) {
		boolean hasWC;
		if (pattern == null || value == null) {
			return false;
		}
		// Only the value is lowercased; stored patterns are already lowercased by the constructor
		// and extractHash.
		value = value.toLowerCase();
		
		if (pattern.equals(PROP_VAL_ALL)) {
			return true;
		}
		
		hasWC = pattern.endsWith(PROP_VAL_ALL);
		if (hasWC) {
			/**
			 * Trim off the trailing *, and see if the new value matches
			 */
			return value.startsWith(pattern.substring(0, pattern.length() - 1));
		}
		return value.equals(pattern);
	}

	/**
	 *   * Populate the properties from a Map.
	 *    
	 *     @param Map map of property values
	 */
	
	public BasicProxyPolicy(Map<String, String> map) {
		 	  uri = map.get("PxyURL"); //$NON-NLS-1$
		 	  if (!uri.endsWith(PROP_VAL_ALL)) {
		 	  	uri = uri + PROP_VAL_ALL;
		 	  }
		 	  uri = uri.toLowerCase(Locale.ENGLISH).trim();
		 	
		 	  context = map.get("PxyCtxt"); //$NON-NLS-1$
		 	 /**
		 	  * Ensures that /pba can only match on /pba and all *subcontexts
		 	  */
		 	  if (context == null) {
		 		  context = PROP_VAL_ALL;
		 	  } else {
		 		  if (!(context.endsWith("*") || context.endsWith("/"))) {
		 			  context = context + "/"; //$NON-NLS-1$
		 		  }
		 	  }
		 	  context = context.toLowerCase(Locale.ENGLISH).trim();
		 	
		 	  this.actions = this.extractHash(map.get("PxyActions")); //$NON-NLS-1$
		 	  this.cookies = this.extractHash(map.get("PxyCookies")); //$NON-NLS-1$
		 	  this.headers = this.extractHash(map.get("PxyHeaders")); //$NON-NLS-1$
		 	  this.mime_types = this.extractHash(map.get("PxyMIMETypes")); //$NON-NLS-1$

	}
	  /**
	   * Used internally when copying a policy
	   */

	public BasicProxyPolicy() {
	}
	
	/**
	 * The sets are cloned so merges into the copy do not alter this policy. The URI is stored as
	 * given, without the constructor's normalization.
	 */
	public BasicProxyPolicy copy(String uri) {
		BasicProxyPolicy p = new BasicProxyPolicy();
		p.uri = uri;
		p.context = this.context;
		if (this.actions != null) p.actions = (HashSet) this.actions.clone();
		if (this.cookies != null) p.cookies = (HashSet) this.cookies.clone();
		if (this.headers != null) p.headers = (HashSet) this.headers.clone();
		if (this.mime_types != null) p.mime_types = (HashSet) this.mime_types.clone();
		return p;
	}
	/**
	 * Adds the most generic policy overrides to the current policy context.
	 * 
	 * @param policy
	 *            incoming policy with potentially higher level override settings
	 */
	public void addContext(BasicProxyPolicy policy) {
		// A null set means allow all, so a null in the incoming policy makes this set null, and a
		// null here stays null.
		if(policy.actions==null){
			this.actions = null;
		}
		else {
			if(this.actions != null) this.actions.addAll(policy.actions);
		}
		if(policy.cookies==null){
			this.cookies = null;
		}
		else {
			if(this.cookies != null) this.cookies.addAll(policy.cookies);
		}
		if(policy.headers==null){
			this.headers = null;
		}
		else {
			if(this.headers != null)  this.headers.addAll(policy.headers);
		}
		if(policy.mime_types==null){
			this.mime_types = null;
		}
		else {
			if(this.mime_types != null) this.mime_types.addAll(policy.mime_types);
		}

	}

	/**
	 * Is the proposed URL and context matching this policy's individual record match criteria?
	 * 
	 * @param testURI
	 *            the URI to test
	 * @param testContext
	 *            the context to test
	 * @return boolean indicating if this policy match for the passed in URI & Context
	 */
	public boolean isPolicyMatch(String testURI, String testContext) {
		if (doesMatch(this.uri, testURI)&& doesMatch(this.context, testContext))
			return true;
		return false;
	}

	/**
	 * 
	 * @return String a string representation of the single policy with no line breaks
	 */
	@Override
	public String toString() {
		return this.context + ":" + this.uri; //$NON-NLS-1$
	}
	
	
	/**
	 * Get the context string for this policy.
	 */
	public String getContext() {
		return this.context;
	}

	/**
	 * Get the URI constituting this policy's primary key under the context.
	 * 
	 * @return String the URI pattern of this policy
	 */
	public String getURI() {
		return this.uri;
	}


	/**
	 * is a particular device action is allowed under this policy?
	 * 
	 * @param lookup
	 *            the action to test
	 * @return boolean is the action allowed?
	 */
	public boolean isActionAllowed(String lookup) {
		return this.checkAllowed(actions, lookup);
	}

	/**
	 * is a particular device cookie is allowed under this policy?
	 * 
	 * @param lookup
	 *            the cookie name to test
	 * @return boolean is the cookie allowed?
	 */
	public boolean isCookieAllowed(String lookup) {
		return this.checkAllowed(cookies, lookup);
	}

	/**
	 * is a particular header is allowed under this policy?
	 * 
	 * @param lookup
	 *            the header name to test
	 * @return boolean is the header allowed?
	 */
	public boolean isHeaderAllowed(String lookup) {
		return this.checkAllowed(headers, lookup);
	}

	/**
	 * is a particular MIME type is allowed under this policy?
	 * 
	 * @param mimeType
	 *            the MIME type to test
	 * @return boolean is the MIME type allowed?
	 */
	public boolean isMimeTypeAllowed(String mimeType) {
		boolean ok = checkAllowed(mime_types, mimeType);
		
		if (!ok) {
			Iterator<String> it = mime_types.iterator();
			while (!ok && it.hasNext()) {
				String pattern = it.next();
				ok = doesMatch(pattern, mimeType);
			}
		}
		
		return ok;
	}

	/**
	 * Determines if a matching item is contained within the relevant list. If no list is provided, then all items are considered allowed.
	 * 
	 * @param list
	 *            lookup list
	 * @param lookup
	 *            the item to match
	 * @return boolean true if the item is contained within the given list
	 */
	private boolean checkAllowed(HashSet<String> list, String lookup) {
		if (list == null)
			return true;
		/**
		 * Set entries are stored lowercased and trimmed, so the lookup is normalized the same way.
		 */
		return list.contains(lookup.toLowerCase(Locale.ENGLISH).trim());
	}

	/**
	 * Parse the incoming string as a comma dlimited string into a HashSet lookup array.
	 * 
	 * @param unparsedString
	 *            the comma delimited string to build a lookup table for
	 */
	private HashSet<String> extractHash(String unparsedString) {
		String[] items;
		boolean doTrace = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		HashSet<String> retVal = null;
		
		if (doTrace) {
			ProxyLogger.PROXY.traceEntry(this, "extractHash", new Object[] { unparsedString }); //$NON-NLS-1$
		}

		// Null or empty allows nothing (empty set), while "*" alone allows everything (null), e.g.
		// "GET, Post" gives {"get", "post"}.
		if (unparsedString == null || unparsedString.equals("")) { //$NON-NLS-1$
			retVal = new HashSet<String>();
		} else if (unparsedString.equals(PROP_VAL_ALL)) {
			retVal = null;
		} else {
			retVal = new HashSet<String>();
			
			items = unparsedString.split(","); //$NON-NLS-1$
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null && !items[i].equals("")) { //$NON-NLS-1$
					/**
					 * Items should always be lowercase on the way in.
					 */
					retVal.add(items[i].toLowerCase(Locale.ENGLISH).trim());
				}
			}
		}
		if (doTrace) {
			ProxyLogger.PROXY.traceExit(this, "extractHash", retVal); //$NON-NLS-1$
		}
		return retVal;
	}
	

	/**
	 * Hashmap of policy actions. Each action must be listed in order to be allowed. If this map is empty, then no actions are allowed. If this map is
	 * null, then all actions are allowed.
	 */
	private HashSet<String> actions;
	/**
	 * Hashmap of policy cookies to allow or disallow. If this map is empty, then no cookies will be allowed. If this map is null, then all cookies are
	 * allowed.
	 */
	private HashSet<String> cookies;
	/**
	 * Hashmap of policy headers to allow or disallow. If this map is empty, then no headers will be allowed. If this map is null,
	 * then all headers are allowed.
	 */
	private HashSet<String> headers;
	/**
	 * Hashmap of policy MIME types to allow or disallow. If this map is empty, then no MIME types will be allowed. If this map is null, then all MIME
	 * types are allowed.
	 */
	private HashSet<String> mime_types;

	private String context;
	private String uri;
	private static String PROP_VAL_ALL = "*"; //$NON-NLS-1$
}
