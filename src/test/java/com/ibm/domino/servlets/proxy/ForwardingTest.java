/*
 * Checks what the proxy servlets send on to a target and what they hand back: methods, headers and
 * bodies, policy refusals as JSON errors, cookie renaming and expiry, realm and redirect
 * rewriting, and https. One in-process host and one echo target serve all the tests. start writes
 * an extra policy for user tester before the host starts, while user1 uses the sample data's
 * policies. Most assertions read the echo body, whose first line and header lines show exactly
 * what reached the target.
 */
package com.ibm.domino.servlets.proxy;

import static com.ibm.domino.servlets.proxy.Fixture.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.domino.servlets.proxy.Fixture.Answer;

import stubs.host.DominoHost;

/**
 * The forwarding jobs of BasicProxy and GoogleProxy, through the stand-in host on a copy of the
 * sample data, against a loopback target.
 */
public class ForwardingTest {

	private static Server target;
	private static DominoHost host;
	private static String proxy;
	/**
	 * The BasicProxy base for the echo target; tests append the target path, e.g. basic +
	 * "/echo?q=1".
	 */
	private static String basic;

	@BeforeClass
	public static void start() throws Exception {
		File data = Fixture.copySampleData();
		target = Fixture.startTarget(null);
		int port = Fixture.port(target);
		// the user "tester" may only GET below /readonly/, and use any method below /any/ and on localhost
		Files.write(new File(data, "policies/tester.properties").toPath(), ("PxyURL=http://127.0.0.1:" + port + "/readonly/*|http://127.0.0.1:" + port
				+ "/any/*|http://localhost:" + port + "/*\nPxyCtxt=*|*|*\nPxyActions=GET|*|*\nPxyCookies=*|*|*\nPxyHeaders=*|*|*\nPxyMIMETypes=*|*|*\n")
				.getBytes(StandardCharsets.UTF_8));
		host = new DominoHost(data, 0);
		host.start();
		proxy = "http://127.0.0.1:" + host.getPort() + "/proxy/";
		basic = proxy + "BasicProxy/http/127.0.0.1:" + port;
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
		target.stop();
	}

	@Test
	public void everyServletAnswersAtItsAlias() throws Exception {
		// Each servlet alias forwards a plain GET the same way, as the echo's request line shows.
		for (String servlet : new String[] { "BasicProxy", "GoogleProxy", "QuickrProxy", "LcFilesProxy", "ViewerProxy" }) {
			Answer a = call("GET", proxy + servlet + "/http/127.0.0.1:" + Fixture.port(target) + "/echo", "user1", null);
			assertEquals(servlet, 200, a.status);
			assertTrue(servlet, a.body.startsWith("GET /echo\n"));
		}
	}

	@Test
	public void getForwardsAllowedHeadersAndChecksTheMimeType() throws Exception {
		Answer a = call("GET", basic + "/echo?q=1", "user1", null, "Accept", "text/plain", "X-Unlisted", "no");
		assertEquals(200, a.status);
		// The Content-Type comes back with the charset in lower case, unlike the target's
		// text/plain;charset=UTF-8.
		assertEquals("text/plain;charset=utf-8", a.header("Content-Type"));
		assertTrue(a.body, a.body.startsWith("GET /echo?q=1\n") && a.body.contains("\nAccept: text/plain\n"));
		assertFalse(a.body, a.body.contains("X-Unlisted"));

		Answer unlisted = call("GET", basic + "/binary", "user1", null);
		// /binary answers with a content type that is refused, so the body holds code 1004 instead
		// of the byte.
		assertTrue(unlisted.body, unlisted.body.contains("\"@code\":\"1004\""));
	}

	@Test
	public void postPutDeleteAndHeadReachTheTarget() throws Exception {
		byte[] body = "payload".getBytes(StandardCharsets.UTF_8);
		for (String method : new String[] { "POST", "PUT" }) {
			Answer a = call(method, basic + "/echo", "user1", body, "Content-Type", "text/plain");
			assertEquals(200, a.status);
			// The echo puts the body after a blank line, so endsWith shows that it arrived
			// unchanged.
			assertTrue(a.body, a.body.startsWith(method + " /echo\n") && a.body.endsWith("\n\npayload"));
		}
		assertTrue(call("DELETE", basic + "/echo", "user1", null).body.startsWith("DELETE /echo\n"));
		Answer head = call("HEAD", basic + "/echo", "user1", null);
		assertEquals(200, head.status);
		assertEquals("text/plain;charset=utf-8", head.header("Content-Type"));
		// HEAD keeps the status and Content-Type but carries no body.
		assertEquals("", head.body);
	}

	@Test
	public void httpsTargetsAreReachedWithTheJvmsTrust() throws Exception {
		File store = new File(Files.createTempDirectory("tls").toFile(), "target.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "target",
				"-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(store.getPath());
		ssl.setKeyStorePassword("secret");
		Server tls = Fixture.startTarget(ssl);
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			trusted.load(in, "secret".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		// The same store serves as trust store. setDefault changes the SSL context for the whole
		// JVM and is not restored, so the proxy's outgoing call in this JVM trusts the target.
		SSLContext.setDefault(context);
		try {
			// user1's own policy settings allow https targets on loopback
			Answer a = call("GET", proxy + "BasicProxy/https/127.0.0.1:" + Fixture.port(tls) + "/echo", "user1", null);
			assertEquals(200, a.status);
			assertTrue(a.body, a.body.startsWith("GET /echo\n"));
		} finally {
			tls.stop();
		}
	}

	@Test
	public void policiesRefuseWithJsonErrors() throws Exception {
		// localhost is not among user1's allowed URLs, so the answer is 403 with code 1001.
		Answer notListed = call("GET", proxy + "BasicProxy/http/localhost:" + Fixture.port(target) + "/echo", "user1", null);
		assertEquals(403, notListed.status);
		assertTrue(notListed.body, notListed.body.contains("\"@code\":\"1001\""));

		// the most specific policy wins: GET only below /readonly/, though the general one allows POST
		assertEquals(200, call("GET", basic + "/readonly/x", "tester", null).status);
		// targetCalls is shared by every target and test, so the count is compared before and
		// after the refused POST; equal counts show the refusal happened before anything was sent
		// on.
		int calls = Fixture.targetCalls.get();
		Answer notAllowed = call("POST", basic + "/readonly/x", "tester", new byte[] { 1 });
		assertEquals(403, notAllowed.status);
		assertTrue(notAllowed.body, notAllowed.body.contains("\"@code\":\"1002\""));
		assertEquals("the target saw nothing", calls, Fixture.targetCalls.get());

		Answer anonymous = call("GET", basic + "/echo", null, null);
		assertEquals(401, anonymous.status);
		assertTrue(anonymous.body, anonymous.body.contains("\"@code\":\"1005\""));

		Answer options = call("OPTIONS", basic + "/any/x", "tester", null);
		// OPTIONS below /any/, where tester's policy allows every method, still ends in code 1000.
		assertTrue(options.body, options.body.contains("\"@code\":\"1000\""));

		int closed;
		// Binding port 0 and closing the socket yields a port that was free a moment ago, so the
		// proxy cannot connect and answers 503.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertEquals(503, call("GET", proxy + "BasicProxy/http/127.0.0.1:" + closed + "/echo", "user1", null).status);
	}

	@Test
	public void targetCookiesPassThroughAndGoBack() throws Exception {
		Answer set = call("GET", basic + "/cookies", "user1", null);
		List<String> cookies = new ArrayList<String>();
		for (String cookie : set.headers("Set-Cookie")) {
			assertTrue(cookie, cookie.startsWith("9876789") && cookie.contains("; domain=.0.0.1; path=/proxy"));
			cookies.add(cookie.substring(0, cookie.indexOf(';')));
		}
		assertEquals(2, cookies.size());

		// The path lies below /app, the Path the target gave the first cookie. plain=x was never
		// set through the proxy.
		Answer back = call("GET", basic + "/app/echo", "user1", null, "Cookie", String.join("; ", cookies) + "; plain=x");
		String sent = back.body.substring(0, back.body.indexOf("\n\n"));
		// The target gets one Cookie header per cookie, each starting with $Version=0 and using
		// the original names.
		assertTrue(sent, sent.contains("Cookie: $Version=0; first=1") && sent.contains("Cookie: $Version=0; second=2") && sent.contains("Cookie: $Version=0; plain=x"));

		// a target name without a dot gets the plain cookies too
		Answer local = call("GET", proxy + "BasicProxy/http/localhost:" + Fixture.port(target) + "/echo", "tester", null, "Cookie", "plain=x");
		assertTrue(local.body, local.body.contains("Cookie: $Version=0; plain=x"));
	}

	@Test
	public void logoutExpiresThePassThroughCookies() throws Exception {
		HttpCookie given = HttpCookie.parse(call("GET", basic + "/cookies", "user1", null).header("Set-Cookie")).get(0);
		Answer a = call("GET", proxy + "BasicProxy/logout", "user1", null, "Cookie", given.getName() + "=1; other=2");
		assertEquals(200, a.status);
		// Only the pass-through cookie is expired; other=2 was never set through the proxy and
		// gets no Set-Cookie.
		assertEquals(1, a.headers("Set-Cookie").size());
		HttpCookie expired = HttpCookie.parse(a.header("Set-Cookie")).get(0);
		assertEquals(given.getName(), expired.getName());
		assertEquals(0, expired.getMaxAge());
		// a browser deletes only the cookie with the same name, domain and path
		assertEquals(given.getDomain(), expired.getDomain());
		assertEquals(given.getPath(), expired.getPath());

		// a server name without a dot scopes the cookies to itself, and logout expires them there
		String local = "http://localhost:" + host.getPort() + "/proxy/BasicProxy";
		Answer set = call("GET", local + "/http/127.0.0.1:" + Fixture.port(target) + "/cookies", "user1", null);
		assertEquals(200, set.status);
		given = HttpCookie.parse(set.header("Set-Cookie")).get(0);
		assertEquals("localhost", given.getDomain());
		Answer out = call("GET", local + "/logout", "user1", null, "Cookie", given.getName() + "=1");
		assertEquals(200, out.status);
		assertEquals("localhost", HttpCookie.parse(out.header("Set-Cookie")).get(0).getDomain());
	}

	@Test
	public void realmsAndRedirectsAreMappedOntoTheProxy() throws Exception {
		Answer secret = call("GET", basic + "/secret", "user1", null);
		assertEquals(401, secret.status);
		// The target's realm is replaced by the proxy path up to the target host and port.
		assertEquals("Basic realm=\"/proxy/BasicProxy/http/127.0.0.1:" + Fixture.port(target) + "\"", secret.header("WWW-Authenticate"));

		Answer moved = call("POST", basic + "/form", "user1", new byte[] { 1 });
		assertEquals(302, moved.status);
		// The target's absolute Location to /done is mapped onto the same proxy base.
		assertEquals(basic + "/done", moved.header("Location"));
	}

	@Test
	public void googleProxySendsRequestsAsTheyCame() throws Exception {
		String google = proxy + "GoogleProxy/http/127.0.0.1:" + Fixture.port(target);
		Answer get = call("GET", google + "/echo", "user1", null, "Accept", "text/plain", "Cookie", "plain=x");
		assertEquals(200, get.status);
		assertTrue(get.body, get.body.startsWith("GET /echo\n"));
		// GoogleProxy passes neither the Accept header nor cookies on to the target.
		assertFalse(get.body, get.body.contains("Accept: text/plain") || get.body.contains("Cookie"));

		Answer post = call("POST", google + "/echo", "user1", "g=1".getBytes(StandardCharsets.UTF_8));
		// A POST body still reaches the target unchanged.
		assertTrue(post.body, post.body.startsWith("POST /echo\n") && post.body.endsWith("\n\ng=1"));
	}
}
