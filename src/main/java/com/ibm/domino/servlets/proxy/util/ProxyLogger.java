/*
 * Supplies the shared PROXY log manager that proxy classes use for entry, exit, debug and error
 * tracing.
 */
package com.ibm.domino.servlets.proxy.util;

import com.ibm.commons.log.Log;
import com.ibm.commons.log.LogMgr;

public class ProxyLogger extends Log {

	public ProxyLogger() {
	}

	/**
	 * <b>ProxyLogger.PROXY</b> <code>LogMgr</code> "Proxy servlet" attached to "com.ibm.domino.servlets.proxy".
	 */
	public static final LogMgr PROXY = load("com.ibm.domino.servlets.proxy", "Proxy servlet");
}
