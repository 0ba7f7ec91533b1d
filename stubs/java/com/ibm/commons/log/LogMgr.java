/*
 * Stand-in for the host's logger (not the real API), handing on to java.util.logging: errors at
 * SEVERE, warnings at WARNING, debug traces at FINE and entry/exit traces at FINER. The
 * parameters fill {0} places in the message.
 */
package com.ibm.commons.log;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Every method funnels into log, which returns early unless the wrapped logger takes the level,
 * then builds a LogRecord whose source class is the given Class itself or else the object's class;
 * entry and exit traces pass their values inside the message text, with no parameters.
 */
public class LogMgr {

	private final Logger logger;

	LogMgr(String name, String description) {
		logger = Logger.getLogger(name);
	}

	public boolean isErrorEnabled() {
		return logger.isLoggable(Level.SEVERE);
	}

	public boolean isWarnEnabled() {
		return logger.isLoggable(Level.WARNING);
	}

	public boolean isTraceDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public boolean isTraceEntryExitEnabled() {
		return logger.isLoggable(Level.FINER);
	}

	public void error(Throwable t, String msg, Object... params) {
		log(Level.SEVERE, null, null, t, msg, params);
	}

	public void errorp(Object clazz, String method, Throwable t, String msg, Object... params) {
		log(Level.SEVERE, clazz, method, t, msg, params);
	}

	public void warnp(Object clazz, String method, Throwable t, String msg, Object... params) {
		log(Level.WARNING, clazz, method, t, msg, params);
	}

	public void warnp(Object clazz, String method, String msg, Object... params) {
		log(Level.WARNING, clazz, method, null, msg, params);
	}

	public void traceDebug(String msg, Object... params) {
		log(Level.FINE, null, null, null, msg, params);
	}

	public void traceDebugp(Object clazz, String method, String msg, Object... params) {
		log(Level.FINE, clazz, method, null, msg, params);
	}

	public void traceDebugp(Object clazz, String method, Throwable t, String msg, Object... params) {
		log(Level.FINE, clazz, method, t, msg, params);
	}

	public void traceEntry(Object clazz, String method, Object... params) {
		log(Level.FINER, clazz, method, null, "ENTRY " + Arrays.deepToString(params), null);
	}

	public void traceExit(Object clazz, String method) {
		log(Level.FINER, clazz, method, null, "RETURN", null);
	}

	public void traceExit(Object clazz, String method, Object result) {
		log(Level.FINER, clazz, method, null, "RETURN " + Arrays.deepToString(new Object[] { result }), null);
	}

	private void log(Level level, Object clazz, String method, Throwable t, String msg, Object[] params) {
		if (!logger.isLoggable(level)) {
			return;
		}
		LogRecord record = new LogRecord(level, msg);
		record.setLoggerName(logger.getName());
		if (clazz != null) {
			record.setSourceClassName(clazz instanceof Class ? ((Class<?>) clazz).getName() : clazz.getClass().getName());
		}
		record.setSourceMethodName(method);
		record.setThrown(t);
		record.setParameters(params);
		logger.log(record);
	}
}
