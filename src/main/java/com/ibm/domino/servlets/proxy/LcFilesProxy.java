/*
 * Forwards requests to a remote files API through the base proxy, and turns a POST that carries a
 * Slug-Rename header and is not already multipart into an upload of an attachment read from a
 * Domino document. doPost picks the target URL, using a HEAD lookup by label in getUpdateUrl when
 * the query mentions "replace", and prepares the forwarded method. processAttachment then fetches
 * the attachment, and submitMultipartForm builds and sends the multipart body. On a 200 or 201
 * with "insertlink" present, replaceAttachmentWithLink rewrites the document's MIME body to add a
 * link and removes the attachment. The one PostMethod carries both the upload and its reply, so
 * the link step reads the reply from it.
 */
package com.ibm.domino.servlets.proxy;

import com.ibm.domino.osgi.core.context.ContextInfo;
import com.ibm.domino.servlets.proxy.util.LcFilesUtil;
import com.ibm.domino.servlets.proxy.util.MIMEUtil;
import com.ibm.domino.servlets.proxy.util.ProxyLogger;
import com.ibm.domino.servlets.proxy.util.ProxyUtil;
import com.ibm.domino.servlets.proxy.util.QuickrProxyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.Stream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.URIUtil;
import org.xml.sax.SAXException;

/**
 * Proxy for the Files API. POST requests carrying a Slug-Rename header are treated as uploads of
 * an attachment taken from a Domino document (referenced by the 'atturl' parameter), submitted to
 * the Files API as a multi-part form.
 */
public class LcFilesProxy extends BasicProxy {
	
	// =========================================================================
	// CONSTANTS
	// =========================================================================	
	
	private static final String FILES_LIB_DOCUMENT = "/files/form/api/myuserlibrary/document/";
	
	/**
	 * Request parameter naming the link format that LcFilesUtil.parseFilesLink uses when it builds
	 * the inserted link.
	 */
	private static final String PARAMS_LINKFORMAT  = "linkformat";
	/**
	 * Request parameter whose value getFileInfo uses to locate the attachment; the same value is
	 * echoed in the error raised when no file is found.
	 */
	private static final String PARAMS_ATTURL      = "atturl";
	
	/**
	 * Incoming POSTs whose content type starts with this already hold the file and are passed
	 * straight to the base proxy.
	 */
	private static final String MULTIPART_FORM_DATA = "multipart/form-data";
	private static final String PUT   = "PUT";
	/**
	 * On replacements this is sent with value PUT both as a form part and as a query parameter.
	 */
	private static final String X_METHOD_OVERRIDE = "X-Method-Override";

	private final static long serialVersionUID = -6233006119800158232L;
	
	/**
	 * Field names of the parts and parameters sent upstream; CHANGE_SUMMARY and CHANGE_SUMMARY_2
	 * always carry the same text.
	 */
	private static final String LABEL = "label";
	private static final String FILE = "file";
	private static final String CHANGE_SUMMARY = "changeSummary";
	private static final String CHANGE_SUMMARY_2 = "_changeSummary";
	/**
	 * Looked for as a plain substring of the raw query string, not as a parameter name.
	 */
	private static final String REPLACE = "replace";
	/**
	 * Request parameter read as the change summary when replacing.
	 */
	private static final String SUMMARY = "shareSummary";
	private static final String CREATE_VERSION = "createVersion";
		
	/**
	 * Must match the whole body and captures the three digits of a status meta tag; DOTALL lets
	 * ".*" cross line breaks, so a multi-line page containing content="409" yields 409.
	 */
	private static final Pattern statusPattern = Pattern.compile("^.*<meta name=\"status\" content=\"(\\d{3})\"/>.*$", Pattern.DOTALL);

	/**
	 * @return true if the request is a new attachment post.  false if not.
	 */
	private boolean isAttachmentPost(HttpServletRequest request) {
		// Only the header's presence matters here; its URL-encoded value later becomes the file
		// label.
		if (request.getHeader(ProxyConstants.HEADER_SLUG_RENAME) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Overridden to remove the Origin header from the forwarded request.
	 */
	@Override
	public boolean prepareForwardingHeaders(HttpMethodBase forwardRequest,
			HttpServletRequest originalRequest,
			BasicProxyPolicy proxyPolicy) {

		super.prepareForwardingHeaders(forwardRequest, originalRequest, proxyPolicy);
		// Removed after the base class has copied the headers, so the browser's Origin never
		// reaches the upstream server.
		forwardRequest.removeRequestHeader("Origin");
		return true;
	}
	
	/** Overridden
	 * @throws ConnectException 
	 */
	@Override
	public void doPost(HttpServletRequest req, 
					   HttpServletResponse res, 
					   BasicProxyPolicy proxyPolicy, 
					   PostMethod pm, 
					   HttpClient hc)  throws ServletException, IOException, ConnectException {
		
	    final boolean traceEntryExitEnabled = ProxyLogger.PROXY.isTraceEntryExitEnabled();
	    if (traceEntryExitEnabled) {
	        ProxyLogger.PROXY.traceEntry(this, "doPost", new Object[] {req, res,
	            proxyPolicy, hc});
	     }
	    // All requests other than attachment posts go through the base proxy unchanged.
	    if ( !isAttachmentPost(req) ) {
	    	super.doPost(req, res, proxyPolicy, pm, hc);
	    	return;
	    }
	    try {
	    	// A multipart body already carries the file, so it is forwarded as it stands.
	    	if (req.getContentType() != null && req.getContentType().startsWith(MULTIPART_FORM_DATA)) {
	    		super.doPost(req, res, proxyPolicy, pm, hc);
	    		return;
	    	}
			HttpURL upd = null;
		    // A replacement targets the existing document found by label; otherwise the upload
		    // goes to the URL of the request itself.
		    if (req.getQueryString() != null && req.getQueryString().contains(REPLACE)) {
		    	upd = getUpdateUrl(req, proxyPolicy, hc);
		    } else {
		    	upd = getRequestURL(req);
		    }
	    	pm.setURI(upd);
	    	// The attachment is processed only when the base class accepts the forwarding setup.
	    	if ( prepareForwardingMethod(pm, req, proxyPolicy, hc) ) {
	            processAttachment(pm, req, res, hc, proxyPolicy);
	        }
	    } catch (QuickrProxyException e) {
	    	if(ProxyLogger.PROXY.isTraceDebugEnabled()) {
	    		ProxyLogger.PROXY.errorp(this, "doPost", e, e.getMessage());
	    	}
	    	ProxyUtil.writeErrorResponse(e.getErrId(), e.getParams(), e.getValues(), res, req);
	    } catch (ConnectException e) {
	    	//re-throw ConnectException so it can be handled higher in the hierarchy
	    	throw e;
	    } catch (Exception e) {
	    	// Every other failure is wrapped so the servlet container sees a ServletException.
	    	throw new ServletException(e);
	    }
	    if (traceEntryExitEnabled) {
	        ProxyLogger.PROXY.traceExit(this, "doPost");
	     }
	}

	/**
	 * Processes FileInfo for the specified file.  
	 * If replacing, gets the share summary parameter from the browser request (empty if not present).
	 * Forwards the file to the Files API and, if requested via 'insertlink' and the upload succeeded,
	 * replaces the attachment in the document with a link to the uploaded file.
	 */
	private void processAttachment(PostMethod pm, HttpServletRequest req, HttpServletResponse res, HttpClient hc, BasicProxyPolicy proxyPolicy)
	throws ServletException, IOException, NotesException, XPathExpressionException,
			ParserConfigurationException, SAXException {
		final boolean traceEntryExitEnabled = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		final boolean traceDebugEnabled =  ProxyLogger.PROXY.isTraceDebugEnabled();
		
	    if (traceEntryExitEnabled) {
	        ProxyLogger.PROXY.traceEntry(this, "processAttachment", new Object[] {pm, req, res, hc});
	     }
	    String csum = null;
    	String url = req.getParameter(PARAMS_ATTURL);
		if (traceDebugEnabled) {
			ProxyLogger.PROXY.traceDebugp(this, "processAttachment", "-=request.getParameter(" + PARAMS_ATTURL + ") =- " + url);
		}
		// Returns null when the attachment cannot be read, which is turned into an
		// unexpected-error response naming the atturl value.
		FileInfo file = getFileInfo(req, hc, proxyPolicy, url);
		if ( file == null ) {
			throw new QuickrProxyException(ProxyConstants.CUSTOM_ERR_QUICKR_UNEXPECTED, 
						new String[] {PARAMS_ATTURL}, new String[] {url}, 
						ResourceHandler.getString("QuickrProxy.Unabletogetattachmentfrommailfile") );
		}
		// csum stays null unless replacing; submitMultipartForm uses null versus non-null to
		// decide whether to add replacement parts, so a missing summary becomes an empty string.
		if (req.getQueryString().contains(REPLACE)) {
			csum = req.getParameter(SUMMARY);
			if (csum == null) {
				csum = "";
			}
		}
		// Only the presence of insertlink counts, not its value.
		boolean insertlink = req.getParameterMap().containsKey("insertlink");
		try {
			int statusCode = submitMultipartForm(pm, file, csum, req, res, proxyPolicy, hc);
			if (insertlink && (statusCode == HttpServletResponse.SC_CREATED || statusCode == HttpServletResponse.SC_OK)) {
				replaceAttachmentWithLink(req, pm, file);
			}
		} finally {
			// Runs in finally so the file's resources are released even when the upload or the
			// link insertion throws.
			file.cleanup();
		}
		if (traceEntryExitEnabled) {
	        ProxyLogger.PROXY.traceExit(this, "processAttachment");
	     }
	}
		
	/**
	 * Inserts a link to the uploaded file into the document's HTML body and removes the matching attachment.
	 * @param pm EntityEnclosingMethod
	 */
	private void replaceAttachmentWithLink(HttpServletRequest req, EntityEnclosingMethod pm, FileInfo file) throws ServletException {
		final boolean traceEntryExitEnabled = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		final boolean traceDebugEnabled =  ProxyLogger.PROXY.isTraceDebugEnabled();
		final boolean errorEnabled =  ProxyLogger.PROXY.isErrorEnabled();
		
	    if (traceEntryExitEnabled) {
	        ProxyLogger.PROXY.traceEntry(this, "detachAndAddLink", new Object[] {req, file});
	     }
	    
	    String linkformat = req.getParameter(PARAMS_LINKFORMAT);
	    Session ns = null;
	    Database db = null;
	    try {
	    	ns = ContextInfo.getUserSession();
	    	// Opened by the database name recorded in the FileInfo, on the server named by the
	    	// empty string.
	    	db = ns.getDatabase("", file.dbname);
	    	if (db == null) {
	    		if (traceDebugEnabled) {
	    			ProxyLogger.PROXY.traceDebugp(this, "detachAndAddLink", "db is not found!");
	    		}
	    	}
	    	Document doc = db.getDocumentByUNID(file.docid);
	    	if (doc != null) {
	    		if (traceDebugEnabled) {
	    			ProxyLogger.PROXY.traceDebugp(this, "detachAndAddLink", doc.toString());
	    		}
	    	}
	    	// Save the effective of mail conversion flag.
	    	boolean oldConvertMIME = ns.isConvertMIME();
	    	// Conversion is switched off so that Body is read as MIME entities instead of being
	    	// converted on access.
	    	ns.setConvertMIME(false);
	    	MIMEEntity mimeBody = doc.getMIMEEntity(ProxyConstants.NOTES_FIELD_BODY);
	    	if (mimeBody == null) {
	    		doc.convertToMIME(2);
	    		mimeBody = doc.getMIMEEntity(ProxyConstants.NOTES_FIELD_BODY);
	    	}
	    	if (mimeBody == null) {
	    		throw new QuickrProxyException(ProxyConstants.CUSTOM_ERR_QUICKR_INSERTING_LINK_NO_MIME, null, null);
	    	}
	    	MIMEEntity html = null;
	    	MIMEEntity text = null;
	    	MIMEEntity atta = null;
	    	// Walks the entities in order: the last inline text/html and the last inline
	    	// text/plain entities are kept, and the first non-inline entity whose decoded name
	    	// equals file.filename, ignoring case, is taken as the attachment.
	    	MIMEEntity nextEntity = mimeBody;
			while (nextEntity != null) {
				MIMEHeader mContentType = nextEntity.getNthHeader(ProxyConstants.HEADER_CONTENT_TYPE);
				if (mContentType != null) {
					String mContentTypeVal = mContentType.getHeaderVal();
					String name = MIMEUtil.trimQuotes(mContentType.getParamVal(ProxyConstants.MIME_PARAM_NAME));
					MIMEHeader mContentDisposition = nextEntity.getNthHeader(ProxyConstants.HEADER_CONTENT_DISPOSITION);
					// A part without Content-Disposition counts as inline.
					String contentDisposition = (mContentDisposition == null) ? ProxyConstants.MIME_CONTENT_DISPOSITION_INLINE : mContentDisposition.getHeaderVal();
					if (contentDisposition.equalsIgnoreCase(ProxyConstants.MIME_CONTENT_DISPOSITION_INLINE)) {
						if (mContentTypeVal.equalsIgnoreCase(ProxyConstants.MIME_CONTENT_TYPE_TEXT_HTML))
							html = nextEntity;
						else if (mContentTypeVal.equalsIgnoreCase(ProxyConstants.MIME_CONTENT_TYPE_TEXT_PLAIN))
							text = nextEntity;
					} else {
						if (atta == null) {
							// The disposition's filename parameter is the fallback when
							// Content-Type has no name.
							if (name == null && mContentDisposition != null) {
								name = MIMEUtil.trimQuotes(mContentDisposition.getParamVal(ProxyConstants.MIME_PARAM_FILENAME));
							}
							if (name != null) {
								try {
									// Decodes MIME encoded-word names; if the charset is
									// unsupported the raw name is compared instead.
									name = MimeUtility.decodeText(name);
								} catch (UnsupportedEncodingException e) {
									if (errorEnabled) {
										ProxyLogger.PROXY.errorp(this, "detachAndAddLink", e, e.getMessage());
									}
									// skip the exception
								}
				            	if (name.equalsIgnoreCase(file.filename)) {
				            		atta = nextEntity;
				            	}
							}
						}
					}
				}
				nextEntity = nextEntity.getNextEntity();
			}
			// A body with only plain text gets an HTML part built from it, so the link can still
			// be added as HTML.
			if (html == null && text != null) {
				html = MIMEUtil.insertHtmlPart(ns, text, doc.getMIMEEntity("Body"));
			}
			// Without any HTML part nothing is edited or saved and the attachment stays in the
			// document.
			if (html != null) {
	    		Stream stream = ns.createStream();
    			// The whole HTML part is copied into the stream, rewound and read back, then
    			// decoded with the part's own charset.
    			html.getContentAsBytes(stream);
    			stream.setPosition(0);
    			byte[] buf = stream.read();
    			StringBuffer strbuf = new StringBuffer(new String(buf, html.getCharset()));
    			
    			// The link is placed just before the last closing font tag so it stays inside that
    			// formatting; without one it is appended at the end.
    			int pos = strbuf.lastIndexOf("</font>");
    			if (pos != -1) {
    				// The link text comes from the upload reply body still held by pm.
    				strbuf.insert(pos, LcFilesUtil.parseFilesLink(pm.getResponseBodyAsString(), linkformat, req.getLocale()));
    			} else {
    				strbuf.append(LcFilesUtil.parseFilesLink(pm.getResponseBodyAsString(), linkformat, req.getLocale()));
    			}
    			
    			// The stream is emptied and refilled with the edited HTML, which is then stored
    			// back as UTF-8 HTML.
    			stream.truncate();
    			stream.writeText(strbuf.toString());
    			html.setContentFromText(stream, ProxyConstants.MIME_CONTENT_TYPE_TEXT_HTML_UTF8, 1725);
    			html.encodeContent(1726);
	    	    if(atta != null) {
	    	    	// The matched attachment is removed only after the link has been written.
	    	    	atta.remove();
	    	    }
	    	    // Closing with true writes the entity changes back to the item before the document
	    	    // is saved.
	    	    doc.closeMIMEEntities(true);
	    	    doc.save(true);
			} 
			// Restores the session's MIME conversion setting saved before the edit.
			ns.setConvertMIME(oldConvertMIME);
	    } catch (NotesException e)  {
	    	if (errorEnabled) {
				ProxyLogger.PROXY.errorp(this, "detachAndAddLink", e, e.getMessage());
			}
	    	// Notes failures and other exceptions map to separate link-insertion error codes;
	    	// proxy exceptions pass through unchanged.
	    	throw new QuickrProxyException(ProxyConstants.CUSTOM_ERR_QUICKR_INSERTING_LINK_NOTES_EXCEPTION, null, null, e);
	    } catch (QuickrProxyException e)  {
	    	throw e;
	    } catch (Exception e)  {
	    	if (errorEnabled) {
				ProxyLogger.PROXY.errorp(this, "detachAndAddLink", e, e.getMessage());
			}
	    	throw new QuickrProxyException(ProxyConstants.CUSTOM_ERR_QUICKR_INSERTING_LINK_GENERAL, null, null, e);
	    } finally {
			try {
				if (db != null) {
					// Only the database is recycled; the session comes from the context and is
					// left open.
					db.recycle();
				}
			} catch (NotesException e) {
				if (traceDebugEnabled) {
					ProxyLogger.PROXY.errorp(this, "detachAndAddLink", e, e.getMessage());
				}
			}   	
		}
	    
	    if (traceEntryExitEnabled) {
	        ProxyLogger.PROXY.traceExit(this, "detachAndAddLink");
	    }
	}
	
	/**
	 * Submits the file to the files api via Multipart.  If this is a replacement (changesummary != null)
	 * adds the change summary and method override parts and parameters.
	 */
	private int submitMultipartForm(PostMethod pm, final FileInfo fileInfo, String changeSummary, HttpServletRequest req, HttpServletResponse res, BasicProxyPolicy proxyPolicy, HttpClient hc) throws
			ServletException, IOException, NotesException, XPathExpressionException, ParserConfigurationException, SAXException  {
		 
    	//remove custom quickr integration headers
		String slug = URLDecoder.decode(req.getHeader(ProxyConstants.HEADER_SLUG_RENAME), ProxyConstants.CHARSET_ENCODING_UTF8);
    	// The custom header and the headers describing the original body are removed because the
    	// multipart entity supplies its own length and type; Accept-Encoding goes too.
    	pm.removeRequestHeader(ProxyConstants.HEADER_SLUG_RENAME);
    	pm.removeRequestHeader(ProxyConstants.HEADER_CONTENT_LENGTH);
    	pm.removeRequestHeader(ProxyConstants.HEADER_CONTENT_TYPE);
    	pm.removeRequestHeader("Accept-Encoding");
    	// The part source reports the stored content size and returns the same fileInfo.in on
    	// every call instead of opening a new stream.
    	final long length = fileInfo.contentsize;
    	ArrayList<Part> parts = new ArrayList<Part>();
    	final String sFileName = fileInfo.filename;
    	FilePart f = new FilePart(FILE, 
    			new PartSource() {
							@Override
							public InputStream createInputStream() {
								return fileInfo.in;
							}
							@Override
							public String getFileName() {
								return sFileName;
							}
							@Override
							public long getLength() {
								return length;
							}
		     	 });
    	parts.add(f);
		// For a replacement the summary goes under both field names, the PUT override is sent as a
		// part and as a parameter, and createVersion=true is added.
		if (changeSummary != null) {
			parts.add(new StringPart(CHANGE_SUMMARY, changeSummary, ProxyConstants.CHARSET_ENCODING_UTF8));
			parts.add(new StringPart(CHANGE_SUMMARY_2, changeSummary, ProxyConstants.CHARSET_ENCODING_UTF8));
			parts.add(new StringPart(X_METHOD_OVERRIDE, PUT));
			pm.addParameter(X_METHOD_OVERRIDE, PUT);
			pm.addParameter(CREATE_VERSION,"true");
		}
		if (slug != null) {
			// The decoded Slug-Rename value is sent as the label of the uploaded file.
			parts.add(new StringPart(LABEL, slug, ProxyConstants.CHARSET_ENCODING_UTF8));
		}
    	Part[] partArr = parts.toArray(new Part[0]);
		// The entity takes pm's parameters, so the multipart boundary and charset settings follow
		// the method.
		pm.setRequestEntity(new MultipartRequestEntity(partArr, pm.getParams()));
		executeMethod(hc, pm);
		// Uses the overridden getStatusCode below, so an HTML reply can report its status in a
		// meta tag.
		return getStatusCode(pm, res);
	}
	
	/**
	 * Looks up the existing document in the user's library by its label (the Slug-Rename header).
	 * If found, returns its Location with the request's query from "nonce" on appended;
	 * otherwise returns the original request URL.
	 */
	private HttpURL getUpdateUrl(HttpServletRequest req, BasicProxyPolicy proxyPolicy, HttpClient hc) throws Exception {
		
		// A HEAD request asks whether a document with this label already exists in the user's
		// library.
		HeadMethod hm = new HeadMethod();
		HttpURL upd = getRequestURL(req);
		// The query is cleared and the path replaced, so only the scheme, host and port of the
		// request are kept.
		upd.setEscapedQuery("");
		
		String fileTitle = URLDecoder.decode(req.getHeader(ProxyConstants.HEADER_SLUG_RENAME), ProxyConstants.CHARSET_ENCODING_UTF8);
		
		// For the title "Q3 Report.doc" the probe URL path is
		// /files/form/api/myuserlibrary/document/Q3%20Report.doc/entry with query
		// identifier=label.
		upd.setEscapedPath(FILES_LIB_DOCUMENT + encodePathSegment(fileTitle) + "/entry");
		upd.setQuery("identifier", "label");
		hm.setURI(upd);
		
		// Only the request's cookies are forwarded, so the lookup runs under the caller's upstream
		// login.
		prepareForwardingCookies(hm, req, proxyPolicy, hc);
		
		executeMethod(hc, hm);
		
		// A 404, or an answer without a Location header, falls back to the original URL.
		if (hm.getStatusCode() == HttpServletResponse.SC_NOT_FOUND || hm.getResponseHeader("Location") == null) {
			return getRequestURL(req);
		}
		
		String edit   = hm.getResponseHeader("Location").getValue();
		String query = req.getQueryString();
		// Everything from the first "nonce" to the end of the query is carried over, nothing when
		// there is none. For query "replace&nonce=7&x=1" and Location ".../entry", the result is
		// ".../entry?nonce=7&x=1".
		String linkid = query.indexOf("nonce") < 0 ? "" : query.substring(query.indexOf("nonce"));
		if (edit.contains("?"))
			edit += "&";
		else
			edit += "?";
		String url = edit + linkid;
		HttpURL result;
		// The scheme of the final URL decides between HttpsURL and HttpURL.
		if (url.toLowerCase().startsWith("https")) 
			result = new HttpsURL(url);
		else
			result = new HttpURL(url);
		
		return result;
	}
	
	/**
	 * Escapes a value so that it forms a single segment of a URL path.
	 */
	private static String encodePathSegment(String segment) throws IOException {
		// Path escaping leaves "." and ".." as they are, and they would be read as dot segments;
		// they are turned into %2E and %2E%2E.
		String encoded = URIUtil.encodeWithinPath(segment, ProxyConstants.CHARSET_ENCODING_UTF8);
		if (".".equals(encoded) || "..".equals(encoded)) {
			return encoded.replace(".", "%2E");
		}
		return encoded;
	}
	
	/**
	 * Overridden - for HTML responses, reads the status from a status meta tag in the body of a 200 response.
	 */
	@Override
	protected int getStatusCode(HttpMethodBase forward, HttpServletResponse resp) {
		final boolean traceEntryExitEnabled = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		
		if (traceEntryExitEnabled) {
 		    ProxyLogger.PROXY.traceEntry(this.getClass(), "getStatusCode", new Object[] {forward});
 		}
		// Only a client response whose content type is exactly text/html is checked for the meta
		// tag; all others use the base class.
		if (!ProxyConstants.MIME_CONTENT_TYPE_TEXT_HTML.equals(resp.getContentType())) {
			return super.getStatusCode(forward, resp);
		}
		
		// Stays 500 if reading the status or the body throws.
		int result= HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		try {
			int status = forward.getStatusCode();
			// A 200 page can carry another status: a body with the meta tag content="409" gives
			// 409, and without the tag 200 stands.
			if (status == HttpServletResponse.SC_OK) {
				result = status;
				String body = forward.getResponseBodyAsString();
				Matcher matcher = statusPattern.matcher(body);
				if (matcher.matches()) {
					result = Integer.parseInt(matcher.group(1));
				}
			} else {
				result = status;
			}
		} catch (Exception e) {
			if (ProxyLogger.PROXY.isTraceDebugEnabled()) {
 				ProxyLogger.PROXY.traceDebugp(this.getClass(), "getStatusCode", "Threw exception attempting to get statusCode from method: " + e);
 			}
		}
		
		
 		if (traceEntryExitEnabled) {
 		    ProxyLogger.PROXY.traceExit(this, "getStatusCode");
 		}
		return result;
	}

}
