package com.ibm.domino.servlets.proxy;

import static com.ibm.domino.servlets.proxy.Fixture.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.domino.servlets.proxy.Fixture.Answer;

import stubs.files.FileServer;
import stubs.host.DominoHost;

/**
 * The attachment jobs of ViewerProxy, QuickrProxy and LcFilesProxy, through the stand-in host
 * against the stand-in file server, on copies of the sample mails.
 */
public class AttachmentJobsTest {

	private static final String HTML_MAIL = "8A3F0C2E5D4B11E9A1B2C3D4E5F60718";
	private static final String TEXT_MAIL = "8A3F0C2E5D4B11E9A1B2C3D4E5F60719";
	/**
	 * These are the expected bytes of report.txt in the sample mails; every comparison with the
	 * file server's stored copy rests on this matching the sample data exactly.
	 */
	private static final byte[] REPORT = "Revenue 123\nCosts 45\n".getBytes(StandardCharsets.UTF_8);
	private static final String FORM = "multipart/form-data; boundary=b0undary";

	private static File data;
	private static FileServer files;
	private static Server echo;
	private static DominoHost host;

	@BeforeClass
	public static void start() throws Exception {
		// The data copy must exist before the host reads it. The servers started with port 0 pick
		// free ports, which url() reads back later.
		data = Fixture.copySampleData();
		files = new FileServer(Files.createTempDirectory("files").toFile());
		files.start(0);
		echo = Fixture.startTarget(null);
		host = new DominoHost(data, 0);
		host.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
		files.stop();
		echo.stop();
	}

	private static String url(String servlet, int port, String path) {
		return "http://127.0.0.1:" + host.getPort() + "/proxy/" + servlet + "/http/127.0.0.1:" + port + path;
	}

	private static String att(String unid, String name) throws Exception {
		// Encodes the whole attachment path as one query value, so its slashes and the $ of $File
		// become %2F and %24 and cannot split the parameter.
		return "atturl=" + URLEncoder.encode("/mail/user1.nsf/0/" + unid + "/$File/" + name, "UTF-8");
	}

	private static String enc(String text) throws Exception {
		// URLEncoder turns spaces into '+', so enc("renamed report.txt") sends
		// "renamed+report.txt". The stored names checked below show that the servlet decodes it
		// back.
		return URLEncoder.encode(text, "UTF-8");
	}

	private static String title(String atom) {
		Matcher m = Pattern.compile("<title[^>]*>([^<]*)</title>").matcher(atom);
		assertTrue(atom, m.find());
		return m.group(1);
	}

	@Test
	public void viewerGetsTheAttachmentOrFormAsItCame() throws Exception {
		// An empty body with atturl still stores the attachment's bytes; the stored name is read
		// from the Atom title of the 201 answer.
		Answer a = call("POST", url("ViewerProxy", files.getPort(), "/viewer?" + att(HTML_MAIL, "report.txt")), "user1", new byte[0],
				"Content-Type", "text/plain");
		assertEquals(201, a.status);
		assertArrayEquals(REPORT, files.read(title(a.body)));

		// Without atturl, the multipart form is passed on as it came, so the file server stores
		// the part as m.txt.
		Answer form = call("POST", url("ViewerProxy", files.getPort(), "/viewer"), "user1", Fixture.multipart("b0undary", "file", "m.txt", "multi"),
				"Content-Type", FORM);
		assertEquals(201, form.status);
		assertEquals("multi", new String(files.read("m.txt"), StandardCharsets.UTF_8));
	}

	@Test
	public void viewerReportsAnAttachmentThatCannotBeRead() throws Exception {
		Answer missing = call("POST", url("ViewerProxy", files.getPort(), "/viewer?" + att("00000000000000000000000000000000", "report.txt")), "user1",
				new byte[0], "Content-Type", "text/plain");
		assertEquals(500, missing.status);
		assertTrue(missing.body, missing.body.contains("\"@code\":\"3000\""));
	}

	@Test
	public void quickrStoresEachFileOfAForm() throws Exception {
		Answer a = call("POST", url("QuickrProxy", files.getPort(), "/library"), "user1",
				Fixture.multipart("b0undary", "f1", "a.txt", "A", "f2", "b.txt", "B"), "Content-Type", FORM);
		// Several files in one form get a 200 page with one status field per file, numbered from 0
		// in form order.
		assertEquals(200, a.status);
		assertTrue(a.body, a.body.contains("id=\"quickr_proxy_statusCode_0\" value=\"201\"") && a.body.contains("id=\"quickr_proxy_statusCode_1\" value=\"201\""));
		assertEquals("A", new String(files.read("a.txt"), StandardCharsets.UTF_8));
		assertEquals("B", new String(files.read("b.txt"), StandardCharsets.UTF_8));

		Answer renamed = call("POST", url("QuickrProxy", files.getPort(), "/library?rename=new.txt"), "user1",
				Fixture.multipart("b0undary", "f1", "c.txt", "C", "f2", "d.txt", "D"), "Content-Type", FORM);
		// With rename and two files, only the first is stored, as new.txt. The second gets status
		// 500 and the text that ResourceHandler gives for that key.
		assertEquals("C", new String(files.read("new.txt"), StandardCharsets.UTF_8));
		assertTrue(renamed.body, renamed.body.contains("id=\"quickr_proxy_statusCode_1\" value=\"500\"")
				&& renamed.body.contains(ResourceHandler.getString("QuickrProxy.Renameparametersentandtherearemul")));

		Answer haiku = call("POST", url("QuickrProxy", files.getPort(), "/library"), "user1", Fixture.multipart("b0undary", "f1", "h.txt", "H"),
				"Content-Type", FORM, "User-Agent", "Haiku");
		// A Haiku User-Agent with one file gets the file server's 201 and Atom body directly,
		// instead of the status page.
		assertEquals(201, haiku.status);
		assertEquals("h.txt", title(haiku.body));

		Answer refused = call("POST", url("QuickrProxy", Fixture.port(echo), "/secret"), "user1",
				Fixture.multipart("b0undary", "f1", "a.txt", "A", "f2", "b.txt", "B"), "Content-Type", FORM);
		// The echo target's /secret answers 401; the proxy passes that status on and stops after
		// the first file, so no field for the second file appears.
		assertEquals(401, refused.status);
		assertFalse("the loop stopped at the 401", refused.body.contains("quickr_proxy_statusCode_1"));
	}

	@Test
	public void quickrUploadsTheAttachmentAndLinksIt() throws Exception {
		// A fresh copy is needed, since insertlink rewrites the stored mail and other tests post
		// HTML_MAIL unchanged.
		String unid = Fixture.copyMail(data, HTML_MAIL);
		String format = "<a href=\"%2$s\">%1$s</a><img src=\"/iNotes/Forms.nsf/quickr_doc.gif?OpenFileResource\">";
		Answer a = call("POST", url("QuickrProxy", files.getPort(), "/library?" + att(unid, "report.txt") + "&insertlink&linkformat=" + enc(format)),
				"user1", new byte[0], "Slug-Rename", enc("renamed report.txt"));
		assertEquals(201, a.status);
		assertArrayEquals(REPORT, files.read("renamed report.txt"));
		String parts = String.join("\n", Fixture.mailParts(data, unid));
		// The link points at the file server's entry with the space written as %20, and the
		// Forms.nsf image source has become a cid: reference.
		assertTrue(parts, parts.contains("<a href=\"http://127.0.0.1:" + files.getPort() + "/files/renamed%20report.txt/entry\">renamed report.txt</a>"
				+ "<img src=\"cid:0000000001337\">"));
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one counts
		// every occurrence. Only a Content-ID line carries the angle brackets, so exactly one part
		// must hold the image.
		assertEquals(parts, 1, parts.split("<0000000001337>", -1).length - 1);
		assertFalse(parts, parts.contains("| attachment |"));

		String text = Fixture.copyMail(data, TEXT_MAIL);
		assertEquals(201, call("POST", url("QuickrProxy", files.getPort(), "/library?" + att(text, "notes.bin") + "&insertlink&linkformat=" + enc(format)),
				"user1", new byte[0]).status);
		List<String> textParts = Fixture.mailParts(data, text);
		// A plain-text mail gains a text/html part that keeps the old text in a pre element and
		// carries the link. The link is named notes.bin because no Slug-Rename was sent.
		assertTrue(textParts.toString(), textParts.stream().anyMatch(p -> p.startsWith("text/html") && p.contains("<pre>Plain notes") && p.contains("notes.bin</a>")));
		assertFalse(textParts.toString(), textParts.toString().contains("| attachment |"));

		// an inline gif of the mail's own, without a name, is not taken for the link image
		String gif = Fixture.copyMail(data, HTML_MAIL);
		File eml = new File(data, "mail/user1.nsf/" + gif + ".eml");
		// Inserts an unnamed inline image/gif part right after the multipart/alternative closes.
		// The boundary text must match the sample mail exactly, or replace changes nothing and
		// this case goes untested.
		Files.write(eml.toPath(), new String(Files.readAllBytes(eml.toPath()), StandardCharsets.UTF_8).replace("--=_alt_0718--\n\n--=_mixed_0718\n",
				"--=_alt_0718--\n\n--=_mixed_0718\nContent-Type: image/gif\nContent-Disposition: inline\n\nGIF\n--=_mixed_0718\n").getBytes(StandardCharsets.UTF_8));
		assertEquals(201, call("POST", url("QuickrProxy", files.getPort(), "/library?" + att(gif, "report.txt") + "&insertlink&linkformat=" + enc(format)),
				"user1", new byte[0]).status);
		assertTrue(String.join("\n", Fixture.mailParts(data, gif)).contains("report.txt</a><img src=\"cid:0000000001337\">"));
	}

	@Test
	public void quickrDropsItsOwnParametersFromTheQuery() throws Exception {
		Answer a = call("POST", url("QuickrProxy", Fixture.port(echo), "/library?" + att(HTML_MAIL, "report.txt") + "&linkformat=x&keep=1"), "user1",
				new byte[0]);
		// The echoed request line keeps only keep=1 of the query, and the Slug header arrives as a
		// UTF-8 base64 MIME encoded word.
		assertTrue(a.body, a.body.startsWith("POST /library?keep=1\n") && a.body.contains("\nSlug: =?UTF-8?B?cmVwb3J0LnR4dA==?=\n"));
	}

	@Test
	public void filesUploadsReplacesAndLinksTheAttachment() throws Exception {
		String unid = Fixture.copyMail(data, HTML_MAIL);
		Answer a = call("POST", url("LcFilesProxy", files.getPort(), "/files/basic/api/myuserlibrary/feed?" + att(unid, "report.txt")
				+ "&insertlink&linkformat=" + enc("<a href=\"%2$s\">%1$s</a>")), "user1", new byte[0], "Slug-Rename", enc("lc report.txt"));
		assertEquals(201, a.status);
		assertArrayEquals(REPORT, files.read("lc report.txt"));
		String parts = String.join("\n", Fixture.mailParts(data, unid));
		assertTrue(parts, parts.contains("/files/lc%20report.txt/entry\">lc report.txt</a></font>"));
		assertFalse(parts, parts.contains("| attachment |"));

		// Seeds a document labelled "to replace.txt" straight on the file server, with no proxy
		// and no user, for the replace request to find.
		call("POST", "http://127.0.0.1:" + files.getPort() + "/files/basic/api/myuserlibrary/feed", null,
				("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"x\"\r\n\r\nold\r\n"
						+ "--b0undary\r\nContent-Disposition: form-data; name=\"label\"\r\n\r\nto replace.txt\r\n--b0undary--\r\n").getBytes(StandardCharsets.UTF_8),
				"Content-Type", FORM);
		// With replace, the document found by the Slug-Rename label is updated: the answer is 200
		// instead of 201, and the content becomes the attachment's.
		Answer replaced = call("POST", url("LcFilesProxy", files.getPort(), "/files/basic/api/myuserlibrary/feed?replace&nonce=7&" + att(HTML_MAIL, "report.txt")),
				"user1", new byte[0], "Slug-Rename", enc("to replace.txt"));
		assertEquals("the found document is updated", 200, replaced.status);
		assertArrayEquals(REPORT, files.read("to replace.txt"));
	}

	@Test
	public void filesNeverForwardsOrigin() throws Exception {
		Answer upload = call("POST", url("LcFilesProxy", Fixture.port(echo), "/feed?" + att(HTML_MAIL, "report.txt")), "user1", new byte[0],
				"Slug-Rename", "r.txt", "Origin", "http://elsewhere");
		// An attachment upload goes out as a multipart form with a label field, and the caller's
		// Origin header is dropped.
		assertTrue(upload.body, upload.body.startsWith("POST /feed?") && upload.body.contains("name=\"label\"") && !upload.body.contains("Origin"));

		Answer plain = call("POST", url("LcFilesProxy", Fixture.port(echo), "/feed"), "user1", "plain".getBytes(StandardCharsets.UTF_8),
				"Content-Type", "text/plain", "Origin", "http://elsewhere");
		// A plain POST without atturl reaches the target with its body unchanged, also without
		// Origin.
		assertTrue(plain.body, plain.body.startsWith("POST /feed\n") && plain.body.endsWith("\n\nplain") && !plain.body.contains("Origin"));
	}
}
