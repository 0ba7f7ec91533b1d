/*
 * A servlet exception that carries an error id plus arrays of parameter names and values; each
 * constructor passes its message or cause to ServletException, and those taking an errId also set
 * the three fields.
 */
package com.ibm.domino.servlets.proxy.util;

import com.ibm.domino.servlets.proxy.ProxyConstants;

import javax.servlet.ServletException;

public class QuickrProxyException extends ServletException {
	
	private static final long serialVersionUID = -1344528160844566533L;
	
	/**
	 * Constructors without an errId keep this default, and params and values then stay null.
	 */
	private int errId = ProxyConstants.CUSTOM_ERR_QUICKR_UNEXPECTED; 
	private String[] params = null;
	private String[] values = null;

	public QuickrProxyException() {
		super();
	}

	public QuickrProxyException(String message, Throwable cause) {
		super(message, cause);		
	}

	public QuickrProxyException(String message) {
		super(message);
	}

	public QuickrProxyException(Throwable cause) {
		super(cause);
	}

	/**
	 * The arrays are stored as given, not copied, so later changes by the caller show through
	 * getParams and getValues.
	 */
	public QuickrProxyException(int errId, String[] params, String[] vals) {
		super();
		this.errId = errId;
		this.params = params;
		this.values = vals;
	}

	public QuickrProxyException(int errId, String[] params, String[] vals, String message, Throwable cause) {
		super(message, cause);
		this.errId = errId;
		this.params = params;
		this.values = vals;
	}

	public QuickrProxyException(int errId, String[] params, String[] vals, String message) {
		super(message);
		this.errId = errId;
		this.params = params;
		this.values = vals;
	}

	public QuickrProxyException(int errId, String[] params, String[] vals, Throwable cause) {
		super(cause);
		this.errId = errId;
		this.params = params;
		this.values = vals;
	}


	public int getErrId() {
		return errId;
	}

	public void setErrId(int errId) {
		this.errId = errId;
	}

	public String[] getParams() {
		return params;
	}

	public void setParams(String[] params) {
		this.params = params;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] vals) {
		this.values = vals;
	}

}
