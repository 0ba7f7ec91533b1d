/*
 * Reads an Atom entry from a remote response and turns it into a formatted link string, and caches
 * the image data of a design element from a Domino database. parseQuickrLink parses the stream,
 * reads the base, title and alternate and enclosure hrefs through XPath expressions that the
 * static initializer compiles once, makes the links absolute, derives a quickr-scheme link, and
 * formats all four through the caller's format string. loadQuickrImage finds the design element
 * titled quickr_doc.gif, exports it as XML, and stores its base64-decoded file data in
 * ProxyUtil.QUICKR_IMAGE_DATA under the repository name.
 */
package com.ibm.domino.servlets.proxy.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lotus.domino.Database;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;


public class QuickrUtil {
	
	/**
	 * Shared XPath whose namespace context supplies the atom prefix; parseQuickrLink also locks on
	 * it.
	 */
	private static final XPath xpath = XPathFactory.newInstance().newXPath();
	private static final XPathExpression 
		sBaseExpr,
		sTitleExpr, 
		sHttpLinkExpr, 
		sLinkExpr;
	static {
		XPathExpression
			base = null,
			title = null, 
			httpLink = null, 
			link = null;
		// If any compile throws, the error is logged and that expression and all later ones stay
		// null, so later parseQuickrLink calls end in their catch and return null.
		try {

			xpath.setNamespaceContext(new QuickrNamespaceContext()); 
			base = xpath.compile("atom:entry/@xml:base");
			title = xpath.compile("atom:entry/atom:title");
			httpLink = xpath.compile("atom:entry/atom:link[@rel='alternate']/@href");
			link = xpath.compile("atom:entry/atom:link[@rel='enclosure']/@href");

		}
		catch(Exception e) {
			boolean bError = ProxyLogger.PROXY.isErrorEnabled();
			if(bError) {
				ProxyLogger.PROXY.errorp(QuickrUtil.class, "STATIC BLOCK", e, e.getMessage());
			}
		}
		sBaseExpr = base;
		sTitleExpr = title;
		sHttpLinkExpr = httpLink;
		sLinkExpr = link;
	}
	
	/**
	 * The format receives title, absolute alternate link, absolute enclosure link and quickr link
	 * as arguments 1 to 4. Returns null if parsing or formatting fails.
	 */
	public static String parseQuickrLink(InputStream responseStream, String linkFormat, Locale l) {
		
		boolean bTracing = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		boolean bError = ProxyLogger.PROXY.isErrorEnabled();
		
		if(bTracing) ProxyLogger.PROXY.traceEntry(QuickrUtil.class, "parseQuickrLink", new Object []{ responseStream, linkFormat });
		
		String
			result = null,
			base,
			title,
			httpLink,
			link,
			httpLinkAbsolute,
			linkAbsolute,
			quickrLink;

		try {
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// the response comes from a remote server, so external entities are not resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
		
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document d = db.parse(new InputSource(responseStream));
		
			// The compiled expressions are shared and not thread-safe, so concurrent calls take turns.
			synchronized (xpath) {
				// A missing node evaluates to an empty string, not null.
				base = sBaseExpr.evaluate(d);

				title = sTitleExpr.evaluate(d);
				httpLink = sHttpLinkExpr.evaluate(d);
				link = sLinkExpr.evaluate(d);
			}
		
			linkAbsolute = absoluteUrlPattern.matcher(link).matches()
				? link
				: base + link;
		
			httpLinkAbsolute = absoluteUrlPattern.matcher(httpLink).matches()
				? httpLink
				: base + httpLink;
			
			quickrLink = linkAbsolute
				.replaceAll("^http(s)?:/{2}", "quickr$1://")
				.replaceAll("/dm/atom", "")
				.replaceAll("/media", ""); 

	        StringBuffer sb = new StringBuffer(linkFormat.length());
	        Formatter fmt = new Formatter(sb, l);
	        fmt.format(linkFormat, title, httpLinkAbsolute, linkAbsolute, quickrLink);
	        result = sb.toString();

		} 
		catch (Exception e) {
			if(bError) {
				ProxyLogger.PROXY.errorp(QuickrUtil.class, "parseQuickrLink", e, e.getMessage());
			}
		}
		
		if(bTracing) ProxyLogger.PROXY.traceExit(QuickrUtil.class, "parseQuickrLink", result);

		return result;
	}
	
	/**
	 * Treats any value with a non-empty run of non-colon characters followed by "://" as already
	 * absolute.
	 */
	private static final Pattern absoluteUrlPattern = Pattern.compile("^[^:]+://.*");
	
	
	
	/**
	 * Any Notes or XPath error propagates to the caller; if no matching element exists, the cache
	 * is left unchanged.
	 */
	public static void loadQuickrImage(Session s, String repName) throws NotesException, IOException, XPathExpressionException {

		boolean bTracing = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		if(bTracing) ProxyLogger.PROXY.traceEntry(QuickrUtil.class, "loadQuickrImage", new Object [] { s, repName });
		
		Database db;
		String encodedImageStr;

		db = s.getDatabase("", repName);
		// The collection starts empty and is limited to design elements whose $TITLE equals
		// quickr_doc.gif.
		NoteCollection nc = db.createNoteCollection(false);
		nc.selectAllDesignElements(true);
		nc.setSelectionFormula("$TITLE=\"quickr_doc.gif\"");
		nc.buildCollection();

		if(nc.getCount() > 0) {
			
			// Only the first matching element is used.
			lotus.domino.Document document = db.getDocumentByID(nc.getFirstNoteID());

			StringWriter stringDef = new StringWriter();
			document.generateXML(stringDef);
			
			XPathFactory xpf = XPathFactory.newInstance();
			XPath xp = xpf.newXPath();
			XPathExpression xpe = xp.compile("fileresource/filedata");

			encodedImageStr = xpe.evaluate(new InputSource(new StringReader(stringDef.toString())));
			// The base64 text in the exported XML may be split across lines, so all whitespace is
			// stripped before decoding.
			encodedImageStr = encodedImageStr.replaceAll("\\s", "");		
			
			// Replaces any earlier entry for the same repository name.
			ProxyUtil.QUICKR_IMAGE_DATA.put(repName, ProxyUtil.b64d.decode(encodedImageStr));
		}
		
		db.recycle();
		
		if(bTracing) ProxyLogger.PROXY.traceExit(QuickrUtil.class, "loadQuickrImage");
	}
}
