/*
 * Proxy handler that overrides only GET and POST. Each override hands the prepared HttpClient
 * method straight to the inherited executeMethod and does not read the request, response or policy
 * arguments.
 */
package com.ibm.domino.servlets.proxy;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * doPut and doDelete are not overridden here, so they keep the behaviour inherited from
 * BasicProxy.
 */
public class GoogleProxy extends BasicProxy {

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res,
			BasicProxyPolicy policy, GetMethod method, HttpClient client)
			throws ServletException, IOException {
		// the GET request is sent unchanged
		executeMethod(client, method);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res,
			BasicProxyPolicy policy, PostMethod method, HttpClient client)
			throws ServletException, IOException {
		// the POST request is sent unchanged
		executeMethod(client, method);
	}
	
	/**
	 * Fixed serialization id; keep it unchanged if instances serialized earlier must still be
	 * read.
	 */
	private static final long serialVersionUID = -7269760286924266572L;
}
