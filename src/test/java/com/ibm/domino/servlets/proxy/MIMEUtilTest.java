/*
 * Runs MIMEUtil on mails written as raw MIME text into a temporary db.nsf folder, and checks the
 * structure that reaches the file. mail() overwrites m.eml and opens it as document m. saved()
 * saves, opens the document again and renders its Body as a content-type tree, with children in
 * brackets. Each test gets a fresh data directory from createDatabase.
 */
package com.ibm.domino.servlets.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import lotus.domino.Document;
import lotus.domino.MIMEEntity;
import lotus.domino.Session;

import org.junit.Before;
import org.junit.Test;

import com.ibm.domino.servlets.proxy.util.MIMEUtil;

/**
 * MIMEUtil on mails of the test's own, saved and read back.
 */
public class MIMEUtilTest {

	private Session session;

	@Before
	public void createDatabase() throws Exception {
		File data = Files.createTempDirectory("data").toFile();
		new File(data, "db.nsf").mkdir();
		session = new Session(data, "tester");
	}

	private Document mail(String mime) throws Exception {
		File dir = new File(session.getEnvironmentString("Directory", true), "db.nsf");
		Files.write(new File(dir, "m.eml").toPath(), ("Subject: test\r\nMIME-Version: 1.0\r\n" + mime).getBytes(StandardCharsets.UTF_8));
		return session.getDatabase("", "db.nsf").getDocumentByUNID("m");
	}

	/** The tree of content types of the saved mail, children in brackets. */
	private String saved(Document doc) throws Exception {
		doc.save();
		// This is a new document read from the file, not the saved object, so the tree shows what
		// save actually wrote.
		return tree(session.getDatabase("", "db.nsf").getDocumentByUNID("m").getMIMEEntity("Body"));
	}

	private static String tree(MIMEEntity entity) throws Exception {
		// Header values appear without parameters: text/plain; charset=UTF-8 shows as text/plain
		// in the expected trees.
		StringBuilder out = new StringBuilder(entity.getNthHeader("Content-Type").getHeaderVal());
		MIMEEntity child = entity.getFirstChildEntity();
		if (child != null) {
			out.append('[');
			for (; child != null; child = child.getNextSibling()) {
				// The bracket closes after the last sibling, so html and png under related give
				// multipart/related[text/html,image/png].
				out.append(tree(child)).append(child.getNextSibling() == null ? "]" : ",");
			}
		}
		return out.toString();
	}

	private static String related(String body) {
		return "Content-Type: multipart/related; boundary=r\r\n\r\n--r\r\n" + body + "\r\n--r--\r\n";
	}

	@Test
	public void aTextOnlyMailGetsAnEscapedHtmlAlternative() throws Exception {
		Document doc = mail("Content-Type: text/plain; charset=UTF-8\r\n\r\na<b & \"c\"\r\n");
		MIMEEntity text = doc.getMIMEEntity("Body");
		MIMEEntity html = MIMEUtil.insertHtmlPart(session, text, text);
		assertEquals("<pre>a&lt;b &amp; &quot;c&quot;\r\n</pre>", html.getContentAsText());
		// The lone text part is expected to become the first child of a new multipart/alternative,
		// with the HTML part after it.
		assertEquals("multipart/alternative[text/plain,text/html]", saved(doc));

		// the HTML part names the charset its bytes are in
		text = mail("Content-Type: text/plain; charset=ISO-8859-1\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\nCaf=E9\r\n").getMIMEEntity("Body");
		// Caf=E9 is quoted-printable in ISO-8859-1. The expected é shows the text is decoded by
		// the part's charset, not as UTF-8.
		assertEquals("<pre>Caf\u00e9\r\n</pre>", MIMEUtil.insertHtmlPart(session, text, text).getContentAsText());
	}

	@Test
	public void theInlineImageGoesUnderAnExistingOrNewRelatedParent() throws Exception {
		byte[] gif = Files.readAllBytes(new File("stubs/data/iNotes/Forms.nsf/design/quickr_doc.gif").toPath());
		Document doc = mail(related("Content-Type: text/html\r\n\r\n<p>x</p>\r\n--r\r\nContent-Type: image/png\r\n\r\npng"));
		// The HTML part already has a related parent, so the image is expected as that parent's
		// last child.
		MIMEUtil.insertInlineImage(session, doc.getMIMEEntity("Body").getFirstChildEntity(), gif);
		assertEquals("multipart/related[text/html,image/png,image/gif]", saved(doc));
		MIMEEntity image = session.getDatabase("", "db.nsf").getDocumentByUNID("m").getMIMEEntity("Body").getFirstChildEntity().getNextSibling().getNextSibling();
		// The same id is expected twice: in the Content-ID, in angle brackets, and in the file
		// name Image.<id>.gif.
		assertEquals("<0000000001337>", image.getNthHeader("Content-ID").getHeaderVal());
		assertEquals("Image.0000000001337.gif", MIMEUtil.trimQuotes(image.getNthHeader("Content-Type").getParamVal("name")));

		doc = mail("Content-Type: multipart/alternative; boundary=a\r\n\r\n--a\r\nContent-Type: text/plain\r\n\r\nx\r\n--a\r\nContent-Type: text/html\r\n\r\n<p>x</p>\r\n--a--\r\n");
		MIMEUtil.insertInlineImage(session, doc.getMIMEEntity("Body").getFirstChildEntity().getNextSibling(), gif);
		// With no related ancestor, a new multipart/related is expected to wrap the whole
		// alternative, with the image beside it rather than inside it.
		assertEquals("multipart/related[multipart/alternative[text/plain,text/html],image/gif]", saved(doc));
	}

	@Test
	public void trimQuotesRemovesOneOuterPair() {
		assertEquals("a", MIMEUtil.trimQuotes("\"a\""));
		// Only one matching pair at both ends is removed. An inner pair stays, and a lone or
		// one-sided quote is left as is.
		assertEquals("\"x\"", MIMEUtil.trimQuotes("\"\"x\"\""));
		assertEquals("\"", MIMEUtil.trimQuotes("\""));
		assertEquals("a\"", MIMEUtil.trimQuotes("a\""));
		assertNull(MIMEUtil.trimQuotes(null));
	}
}
