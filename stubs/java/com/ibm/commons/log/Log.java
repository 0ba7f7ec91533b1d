/*
 * Stand-in for the host's logging base class (not the real API): Log.load hands out one LogMgr
 * per name, each writing to the java.util.logging logger of that name.
 */
package com.ibm.commons.log;

import java.util.HashMap;
import java.util.Map;

public class Log {

	private static final Map<String, LogMgr> LOGGERS = new HashMap<String, LogMgr>();

	protected Log() {
	}

	public static synchronized LogMgr load(String name, String description) {
		LogMgr mgr = LOGGERS.get(name);
		if (mgr == null) {
			mgr = new LogMgr(name, description);
			LOGGERS.put(name, mgr);
		}
		return mgr;
	}
}
