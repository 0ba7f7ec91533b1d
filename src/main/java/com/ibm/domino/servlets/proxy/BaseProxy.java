/*
 * Defines the contract for handling proxied HTTP requests, with one method per HTTP verb. Each
 * method receives the incoming servlet request and response, the BasicProxyPolicy for the target,
 * an HttpClient method object of the matching type and the HttpClient that can run it.
 */
package com.ibm.domino.servlets.proxy;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;

public interface BaseProxy {

	/**
	 * A GetMethod carries no request body, unlike the PostMethod and PutMethod passed to doPost
	 * and doPut.
	 */
	public abstract void doGet(HttpServletRequest req, HttpServletResponse res,
			BasicProxyPolicy policy, GetMethod method, HttpClient client)
			throws ServletException, IOException;

	public abstract void doPost(HttpServletRequest req, HttpServletResponse res,
			BasicProxyPolicy policy, PostMethod method, HttpClient client)
			throws ServletException, IOException;

	public abstract void doPut(HttpServletRequest req, HttpServletResponse res,
			BasicProxyPolicy policy, PutMethod method, HttpClient client)
			throws ServletException, IOException;

	public abstract void doDelete(HttpServletRequest req,
			HttpServletResponse res, BasicProxyPolicy policy,
			DeleteMethod method, HttpClient client) throws ServletException,
			IOException;

}
