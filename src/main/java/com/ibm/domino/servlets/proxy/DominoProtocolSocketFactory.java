/*
 * Adapts the Domino SSL socket factory to the commons-httpclient ProtocolSocketFactory interface,
 * so HttpClient can open its connections through it.
 */
package com.ibm.domino.servlets.proxy;

import com.ibm.domino.napi.ssl.DominoSSLSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public class DominoProtocolSocketFactory extends DominoSSLSocketFactory implements ProtocolSocketFactory {

	/*
	 * The connection params are not used.
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException, UnknownHostException,
			ConnectTimeoutException {

		// Delegates to the inherited four-argument createSocket. The params argument is not passed
		// on, so connection settings held there do not reach the socket.
		return super.createSocket(host, port, localAddress, localPort);
	}

}
