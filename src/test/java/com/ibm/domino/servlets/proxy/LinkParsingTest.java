package com.ibm.domino.servlets.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.eclipse.jetty.server.Server;
import org.junit.Test;

import com.ibm.domino.servlets.proxy.util.LcFilesUtil;
import com.ibm.domino.servlets.proxy.util.QuickrUtil;

/**
 * Reading the file servers' answers: the Atom entries that links are made from, and the status
 * meta tag of a Files answer.
 */
public class LinkParsingTest {

	private static final String FORMAT = "%1$s|%2$s|%3$s";

	@Test
	public void quickrLinksComeFromTheAtomEntry() {
		String entry = "<entry xmlns='http://www.w3.org/2005/Atom' xml:base='http://q.example/lib'><title>a.txt</title>"
				+ "<link rel='alternate' href='http://q.example/page/a.txt'/><link rel='enclosure' href='/dm/atom/library/x/document/a.txt/media'/></entry>";
		assertEquals("a.txt|http://q.example/page/a.txt|http://q.example/lib/dm/atom/library/x/document/a.txt/media|quickr://q.example/lib/library/x/document/a.txt",
				QuickrUtil.parseQuickrLink(new ByteArrayInputStream(entry.getBytes(StandardCharsets.UTF_8)), FORMAT + "|%4$s", Locale.ENGLISH));
		// A cut-off document gives null rather than an exception.
		assertNull(QuickrUtil.parseQuickrLink(new ByteArrayInputStream("<entry".getBytes(StandardCharsets.UTF_8)), FORMAT, Locale.ENGLISH));
	}

	@Test
	public void filesLinksComeFromTheEntryWhereverItSits() throws Exception {
		// Links are picked by rel, not by order, and the feed's own title is skipped. The relative
		// /files/b.txt resolves against xml:base, while the absolute enclosure stays as given.
		String feed = "<feed xmlns='http://www.w3.org/2005/Atom' xml:base='http://f.example'><title>feed</title><entry><title>b.txt</title>"
				+ "<link rel='enclosure' href='http://cdn.example/b.txt'/><link rel='alternate' href='/files/b.txt'/></entry></feed>";
		assertEquals("b.txt|http://f.example/files/b.txt|http://cdn.example/b.txt", LcFilesUtil.parseFilesLink(feed, FORMAT, Locale.ENGLISH));
	}

	@Test
	public void filesStatusIsReadFromTheMetaTagOfAnHtmlAnswer() throws Exception {
		Server echo = Fixture.startTarget(null);
		try {
			PostMethod post = new PostMethod("http://127.0.0.1:" + Fixture.port(echo) + "/echo");
			post.setRequestEntity(new StringRequestEntity("<html><meta name=\"status\" content=\"409\"/></html>", "text/html", "UTF-8"));
			// The transport status is 200, so the 409 below can only come from the meta tag in the
			// answer's body.
			assertEquals(200, new HttpClient().executeMethod(post));
			LcFilesProxy proxy = new LcFilesProxy();
			assertEquals(409, proxy.getStatusCode(post, new Fixture.Recorded("text/html").response));
			assertEquals("a response without a type keeps the status line", 200, proxy.getStatusCode(post, new Fixture.Recorded(null).response));
		} finally {
			echo.stop();
		}
	}
}
