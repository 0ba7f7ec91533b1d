/*
 * Shared helpers for the HTTP tests and for servlet code called directly. copySampleData gives a
 * test class its own writable data directory, which setIni, copyMail and mailParts then edit or
 * read. startTarget runs a loopback Jetty server whose echo answer shows exactly what arrived,
 * counted in targetCalls. call sends one request and returns an Answer, and multipart builds form
 * bodies for it. request and Recorded are interface proxies that stand in for the servlet request
 * and response without a container.
 */
package com.ibm.domino.servlets.proxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import com.ibm.domino.servlets.proxy.util.ProxyUtil;

/**
 * Test support: a copy of the sample data directory, a loopback target that echoes what it
 * receives, an HTTP client call, and recording servlet requests and responses.
 */
public class Fixture {

	static {
		// the tests send Origin and Content-Length headers of their own
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
	}

	/** A copy of stubs/data in a new temporary folder. */
	public static File copySampleData() throws IOException {
		// This path is resolved against the working directory, so the tests must run from the
		// project root.
		Path from = Paths.get("stubs/data");
		Path to = Files.createTempDirectory("data");
		// Files.walk lists a directory before its contents, so each directory exists before files
		// are copied into it. The root relativizes to an empty path and resolves to the new folder
		// itself.
		for (Path p : Files.walk(from).collect(Collectors.toList())) {
			Path target = to.resolve(from.relativize(p).toString());
			if (Files.isDirectory(p)) {
				Files.createDirectories(target);
			} else {
				Files.copy(p, target);
			}
		}
		return to.toFile();
	}

	/** Sets name=value in the data directory's notes.ini. */
	public static void setIni(File data, String name, String value) throws IOException {
		Path ini = data.toPath().resolve("notes.ini");
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(ini)) {
			// Drops every existing name= line, then appends one at the end: lines A=1 and B=3 with
			// setIni(data, "A", "2") become B=3 and A=2.
			if (!line.startsWith(name + "=")) {
				lines.add(line);
			}
		}
		lines.add(name + "=" + value);
		Files.write(ini, lines);
	}

	/** A copy of a sample mail under a new UNID in the mail database. */
	public static String copyMail(File data, String unid) throws IOException {
		// A random UUID without hyphens, in upper case, gives 32 hex digits, the same shape as the
		// sample UNIDs.
		String copy = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		Path db = data.toPath().resolve("mail/user1.nsf");
		Files.copy(db.resolve(unid + ".eml"), db.resolve(copy + ".eml"));
		return copy;
	}

	/**
	 * The parts of a saved mail, depth first, one line each: content type, disposition,
	 * Content-ID and, for text, the decoded text.
	 */
	public static List<String> mailParts(File data, String unid) throws Exception {
		List<String> parts = new ArrayList<String>();
		try (InputStream in = Files.newInputStream(data.toPath().resolve("mail/user1.nsf/" + unid + ".eml"))) {
			addParts(new MimeMessage(null, in), parts);
		}
		return parts;
	}

	private static void addParts(Part part, List<String> parts) throws Exception {
		String[] id = ((MimePart) part).getHeader("Content-ID");
		// Whitespace in the content type is collapsed so folded headers stay on one line. A
		// missing disposition or Content-ID prints as null, and only the first Content-ID value is
		// shown.
		parts.add(part.getContentType().replaceAll("\\s+", " ") + " | " + part.getDisposition() + " | " + (id == null ? null : id[0])
				+ (part.isMimeType("text/*") ? " | " + part.getContent() : ""));
		// Children are added after their parent, which gives depth-first document order.
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				addParts(multipart.getBodyPart(i), parts);
			}
		}
	}

	/** The number of requests the echo target has received. */
	public static final AtomicInteger targetCalls = new AtomicInteger();

	/**
	 * A loopback target: /cookies sets two cookies, /secret answers 401 with a Basic realm,
	 * /form redirects to /done, /binary answers an unlisted type; anything else is echoed as
	 * "METHOD URI", the header lines, a blank line and the body.
	 */
	public static Server startTarget(SslContextFactory.Server ssl) throws Exception {
		Server server = new Server();
		// No port is set, so the connector binds a free one, which port() reads back.
		ServerConnector connector = ssl == null ? new ServerConnector(server) : new ServerConnector(server, ssl);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		server.setHandler(new AbstractHandler() {
			public void handle(String path, Request base, HttpServletRequest req, HttpServletResponse res) throws IOException {
				// Marking the request handled keeps Jetty from adding its own 404. The counter
				// rises before any branch, so every path counts.
				base.setHandled(true);
				targetCalls.incrementAndGet();
				if (path.equals("/cookies")) {
					res.addHeader("Set-Cookie", "first=1; Path=/app");
					res.addHeader("Set-Cookie", "second=2");
				} else if (path.equals("/secret")) {
					res.setStatus(401);
					res.setHeader("WWW-Authenticate", "Basic realm=\"target\"");
					res.setContentType("text/html");
				} else if (path.equals("/form")) {
					res.setStatus(302);
					// The Location points back at this same target, so a proxy's rewriting of it
					// can be checked.
					res.setHeader("Location", "http://127.0.0.1:" + req.getLocalPort() + "/done");
				} else if (path.equals("/binary")) {
					res.setContentType("application/x-unlisted");
					res.getOutputStream().write(1);
				} else {
					StringBuilder echo = new StringBuilder(req.getMethod() + " " + req.getRequestURI());
					// The first echo line is the method and URI, plus ?query when present, e.g.
					// "GET /echo?q=1"; tests match it with startsWith.
					echo.append(req.getQueryString() == null ? "" : "?" + req.getQueryString()).append('\n');
					for (String name : Collections.list(req.getHeaderNames())) {
						for (String value : Collections.list(req.getHeaders(name))) {
							echo.append(name).append(": ").append(value).append('\n');
						}
					}
					res.setContentType("text/plain;charset=UTF-8");
					// A blank line ends the header lines, then the request body is copied
					// unchanged, so tests check it with endsWith("\n\n" + body).
					res.getOutputStream().write(echo.append('\n').toString().getBytes(StandardCharsets.UTF_8));
					ProxyUtil.copy(req.getInputStream(), res.getOutputStream());
				}
			}
		});
		server.start();
		return server;
	}

	public static int port(Server server) {
		// Only one connector is ever added, so index 0 is that connector.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** An answer: status, headers and body. */
	public static class Answer {
		public int status;
		public Map<String, List<String>> headers;
		public String body;

		public String header(String name) {
			List<String> values = headers(name);
			return values.isEmpty() ? null : values.get(0);
		}

		public List<String> headers(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				// Names compare case-insensitively; the null key that HttpURLConnection uses for
				// the status line never matches.
				if (name.equalsIgnoreCase(e.getKey())) {
					return e.getValue();
				}
			}
			return Collections.emptyList();
		}
	}

	/**
	 * Calls url with method as user (null: none), headers given as name/value pairs, and body
	 * (null: none).
	 */
	public static Answer call(String method, String url, String user, byte[] body, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		// Redirects are not followed, so tests can inspect a 302 and its Location themselves.
		c.setInstanceFollowRedirects(false);
		if (user != null) {
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
		}
		// Headers come as name/value pairs; addRequestProperty keeps repeated names as separate
		// values.
		for (int i = 0; i < headers.length; i += 2) {
			c.addRequestProperty(headers[i], headers[i + 1]);
		}
		// An empty array still sends the method with a zero-length body; null sends no body at
		// all.
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		Answer answer = new Answer();
		answer.status = c.getResponseCode();
		answer.headers = c.getHeaderFields();
		// getInputStream throws for error statuses, so from 400 up the error stream is read. That
		// stream can be null, which leaves the body empty.
		InputStream in = answer.status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			ProxyUtil.copy(in, bytes);
		}
		answer.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		return answer;
	}

	/** A multipart/form-data body of file parts (field, file name, text) and its boundary. */
	public static byte[] multipart(String boundary, String... parts) {
		StringBuilder body = new StringBuilder();
		// Parts come as field, file name, text triples. multipart("b", "f", "a.txt", "A") gives
		// --b, the part headers, a blank line and A, then --b--, all with CRLF. A count not
		// divisible by three fails with an index error.
		for (int i = 0; i < parts.length; i += 3) {
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(parts[i])
					.append("\"; filename=\"").append(parts[i + 1]).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(parts[i + 2]).append("\r\n");
		}
		return body.append("--").append(boundary).append("--\r\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A servlet request answering the given method, context path, servlet path and URI only. */
	public static HttpServletRequest request(String method, String servletPath, String uri) {
		return (HttpServletRequest) Proxy.newProxyInstance(Fixture.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
			// Every other method returns null, so a method with a primitive result, such as
			// getContentLength, throws NullPointerException.
			switch (m.getName()) {
			case "getMethod": return method;
			case "getContextPath": return "";
			case "getServletPath": return servletPath;
			case "getRequestURI": return uri;
			default: return null;
			}
		});
	}

	/** A servlet response of the given content type that records its status and body. */
	public static class Recorded {
		public int status;
		/**
		 * Collects every byte written through the response's output stream, across all writes.
		 */
		public final ByteArrayOutputStream body = new ByteArrayOutputStream();
		public final HttpServletResponse response;

		public Recorded(String contentType) {
			ServletOutputStream out = new ServletOutputStream() {
				public void write(int b) {
					body.write(b);
				}

				public boolean isReady() {
					return true;
				}

				public void setWriteListener(WriteListener listener) {
				}
			};
			response = (HttpServletResponse) Proxy.newProxyInstance(Fixture.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
				switch (m.getName()) {
				// Only setStatus(int) is recorded; every other call returns null and has no
				// effect.
				case "setStatus": status = (Integer) a[0]; return null;
				case "getOutputStream": return out;
				case "getContentType": return contentType;
				default: return null;
				}
			});
		}
	}
}
