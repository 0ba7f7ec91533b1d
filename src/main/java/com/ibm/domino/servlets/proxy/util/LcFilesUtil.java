/*
 * Turns the Atom XML the Files API returns after an upload into a link in a format the caller
 * chooses. The body is parsed namespace-aware, and XPath expressions over the first atom:entry
 * read the title, the alternate and enclosure hrefs, and the closest xml:base. Relative hrefs get
 * that base put in front, and java.util.Formatter fills the format with title, alternate and
 * enclosure as arguments 1 to 3. QuickrNamespaceContext supplies the atom and xml prefixes the
 * expressions use.
 */
package com.ibm.domino.servlets.proxy.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the Files API's answer to an upload.
 */
public class LcFilesUtil {

	/**
	 * Any text with a scheme before "://" counts as absolute.
	 */
	private static final Pattern absoluteUrlPattern = Pattern.compile("^[^:]+://.*"); //$NON-NLS-1$

	/**
	 * Formats linkFormat with the title (1), the alternate link (2) and the enclosure link (3) of
	 * the first Atom entry of the answer, wherever it sits in the document; relative links are
	 * resolved against the nearest xml:base.
	 * @param body the Files API's answer
	 * @param linkFormat a java.util.Formatter format
	 * @param l the locale of the formatting
	 * @return the formatted link
	 */
	public static String parseFilesLink(String body, String linkFormat, Locale l) throws XPathExpressionException,
			ParserConfigurationException, SAXException, IOException {

		boolean bTracing = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		if (bTracing) ProxyLogger.PROXY.traceEntry(LcFilesUtil.class, "parseFilesLink", new Object[] { body, linkFormat }); //$NON-NLS-1$

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The atom: and xml: prefixes in the XPath expressions only match with namespace
		// awareness; without it no element is found and every value is empty.
		dbf.setNamespaceAware(true);
		// the answer comes from a remote server, so external entities are not resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		dbf.setExpandEntityReferences(false);
		Document d = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(body)));

		XPath xp = XPathFactory.newInstance().newXPath();
		xp.setNamespaceContext(new QuickrNamespaceContext());
		String entry = "(//atom:entry)[1]"; //$NON-NLS-1$
		// evaluate returns a string value, so an absent entry, link or base yields an empty
		// string, not null.
		String base = xp.evaluate(entry + "/ancestor-or-self::*[@xml:base][1]/@xml:base", d); //$NON-NLS-1$
		String title = xp.evaluate(entry + "/atom:title", d); //$NON-NLS-1$
		String httpLink = xp.evaluate(entry + "/atom:link[@rel='alternate']/@href", d); //$NON-NLS-1$
		String link = xp.evaluate(entry + "/atom:link[@rel='enclosure']/@href", d); //$NON-NLS-1$

		String httpLinkAbsolute = absoluteUrlPattern.matcher(httpLink).matches() ? httpLink : base + httpLink;
		String linkAbsolute = absoluteUrlPattern.matcher(link).matches() ? link : base + link;

		StringBuffer sb = new StringBuffer(linkFormat.length());
		new Formatter(sb, l).format(linkFormat, title, httpLinkAbsolute, linkAbsolute);
		String result = sb.toString();

		if (bTracing) ProxyLogger.PROXY.traceExit(LcFilesUtil.class, "parseFilesLink", result); //$NON-NLS-1$
		return result;
	}
}
