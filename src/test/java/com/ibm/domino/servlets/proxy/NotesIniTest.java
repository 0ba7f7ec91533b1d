/*
 * Starts a DominoHost on a copied sample data directory with one notes.ini setting changed, sends
 * a GET through BasicProxy, and checks how that setting shaped the forwarding. The Jetty echo
 * target is shared by the class. get() starts and stops a host per call, so init reads each test's
 * own settings.
 */
package com.ibm.domino.servlets.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.domino.servlets.proxy.Fixture.Answer;

import stubs.host.DominoHost;

/**
 * The notes.ini settings that BasicProxy.init reads; each test starts the host on its own
 * settings.
 */
public class NotesIniTest {

	private static Server echo;

	@BeforeClass
	public static void start() throws Exception {
		echo = Fixture.startTarget(null);
	}

	@AfterClass
	public static void stop() throws Exception {
		echo.stop();
	}

	private static Answer get(File data, String target) throws Exception {
		DominoHost host = new DominoHost(data, 0);
		host.start();
		try {
			return Fixture.call("GET", "http://127.0.0.1:" + host.getPort() + "/proxy/BasicProxy/http/" + target + "/echo", "user1", null);
		} finally {
			host.stop();
		}
	}

	@Test
	public void callsGoThroughTheUpstreamProxy() throws Exception {
		File data = Fixture.copySampleData();
		Fixture.setIni(data, "iNotes_WA_Proxy_ProxyHost", "127.0.0.1");
		Fixture.setIni(data, "iNotes_WA_Proxy_ProxyPort", Integer.toString(Fixture.port(echo)));
		int closed;
		// Binding port 0 and closing the socket yields a port that very likely has no listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// nothing listens at the target: the answer can only come from the upstream proxy
		Answer a = get(data, "127.0.0.1:" + closed);
		assertEquals(200, a.status);
		// A GET whose Host header still names the closed port shows the request went to the
		// upstream proxy, the echo target, and not to that port.
		assertTrue(a.body, a.body.startsWith("GET ") && a.body.contains("\nHost: 127.0.0.1:" + closed + "\n"));
	}

	@Test
	public void aDisabledProxyForwardsNothing() throws Exception {
		File data = Fixture.copySampleData();
		Fixture.setIni(data, "iNotes_WA_ProxyServlet", "0");
		int calls = Fixture.targetCalls.get();
		Answer a = get(data, "127.0.0.1:" + Fixture.port(echo));
		// An empty body and an unchanged call count show that the disabled servlet never reached
		// the target.
		assertEquals("", a.body);
		assertEquals(calls, Fixture.targetCalls.get());
	}
}
