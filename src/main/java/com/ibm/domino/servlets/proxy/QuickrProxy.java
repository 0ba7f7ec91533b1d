/*
 * Forwards uploads to a backend document server in two ways. doPost sends multipart form posts to
 * processMultipartFormSubmission, which forwards each uploaded file as its own POST with a
 * Base64-encoded Slug header and collects the per-file results into an HTML page. Other posts that
 * prepareForwardingMethod accepts go to processAttachment, which streams a mail attachment
 * described by getFileInfo upstream. When insertlink is present and the upload returns 201,
 * replaceAttachmentWithLink rewrites the mail document's HTML body with a link and an inline
 * image, removes the original attachment and saves the document. Errors from any path reach
 * doPost, which turns them into an error response.
 */
package com.ibm.domino.servlets.proxy;

import com.ibm.domino.osgi.core.context.ContextInfo;
import com.ibm.domino.servlets.proxy.util.MIMEUtil;
import com.ibm.domino.servlets.proxy.util.ProxyLogger;
import com.ibm.domino.servlets.proxy.util.ProxyUtil;
import com.ibm.domino.servlets.proxy.util.QuickrProxyException;
import com.ibm.domino.servlets.proxy.util.QuickrUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.mail.internet.MimeUtility;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.Stream;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * 
 * The class is used to proxy the Quickr server.
 *
 */
public class QuickrProxy extends BasicProxy 
{

	private static final long serialVersionUID = -6233006119800158232L;

	/**
	 * The path is chosen by content type: a content type starting with multipart/form-data never
	 * calls prepareForwardingMethod, and processAttachment runs only when prepareForwardingMethod
	 * returns true. Every Throwable is caught here, so callers never see an exception. A
	 * QuickrProxyException passes its error id, parameter names and values to
	 * ProxyUtil.writeErrorResponse; anything else is written as error id 0 with no parameters.
	 */
	@Override
	public void doPost( HttpServletRequest req, HttpServletResponse res, BasicProxyPolicy policy, 
		PostMethod proxyRequest, HttpClient client)
		throws ServletException, IOException 
	{
		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		
		if (traceEntryExit) {
			ProxyLogger.PROXY.traceEntry(this, "doPost", new Object[] {req, res, policy, client});
		}
		try{
			if( req.getContentType() != null && req.getContentType().startsWith( "multipart/form-data" ) ) {
				processMultipartFormSubmission( req, res, client, policy );
							
			}else if( prepareForwardingMethod(proxyRequest, req, policy, client) ){
				processAttachment( proxyRequest, req, res, client, policy );
			}
		}catch( Throwable e){
			// The failure is logged only when debug tracing is on, even though errorp is used.
			if( ProxyLogger.PROXY.isTraceDebugEnabled() ){
				ProxyLogger.PROXY.errorp( this, "doPost", e, e.getMessage(), new Object[]{} );
			}
			if( e instanceof QuickrProxyException ){
				QuickrProxyException e1 = (QuickrProxyException)e;
				ProxyUtil.writeErrorResponse( e1.getErrId(), e1.getParams(), e1.getValues(), res, req );
			}else{
				ProxyUtil.writeErrorResponse( 0, null, null, res, req );
			}			
		}
		// This runs after the catch, so the exit trace is written on both success and error.
		if( traceEntryExit ) ProxyLogger.PROXY.traceExit( this, "doPost" );
    }

	/**
	 * Forwards every uploaded file of a multipart form to the Quickr server.
	 * 
	 * @param req the incoming request
	 * @param res the response to the client
	 * @param client the HTTP client used for forwarding
	 * @param policy the proxy policy
	 * @throws ServletException
	 */
	private void processMultipartFormSubmission( HttpServletRequest req, HttpServletResponse res, 
			HttpClient client, BasicProxyPolicy policy )throws ServletException
	{
		final boolean traceDebug = ProxyLogger.PROXY.isTraceDebugEnabled();
		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		
		if( traceEntryExit ){
			ProxyLogger.PROXY.traceEntry( this.getClass(), "processMultipartFormSubmission", 
					new Object[]{req, policy} );
		}
		
		DiskFileUpload fu = new DiskFileUpload();
		
		// If the header specifies that Haiku is talking, use UTF-8 to interpret headers
		if ("Haiku".equals( req.getHeader("User-Agent")))
		{
			fu.setHeaderEncoding("UTF-8");
		}
		
		// The page gets one group of input and textarea fields per processed file, each id ending
		// in the item index cnt, followed by the closing tags at the end.
		StringBuffer buf = new StringBuffer()
							.append("<html><head></head><body>");

		try {
			// Parts of up to 1024*1024 bytes are kept in memory and larger ones are written under
			// java.io.tmpdir; -1 sets no limit on the total request size.
			List<FileItem> items = fu.parseRequest(req, 1024*1024, -1L, System.getProperty("java.io.tmpdir"));

			Iterator<FileItem> iter = items.iterator();
			// cnt counts items that reached the end of the loop body; a nameless item skipped by
			// continue does not increment it, but its finally block still runs.
			int cnt = 0;
			// Holds the latest backend status; only a 401 changes the status of the final page.
			int statusCode = HttpStatus.SC_OK;
			// Read once for the whole request: it replaces the name of the first named file, and
			// any later named file becomes an error entry.
			String rename = req.getParameter("rename");
			while (iter.hasNext()) 
			{
				PostMethod method = new PostMethod();
				FileItem item = iter.next();
				try
				{
					method.setURI(getRequestURL(req)); //Quickr service url
					InputStream instream = item.getInputStream();
					// prepare forwarding cookies
					prepareForwardingCookies( method, req, policy, client);
					long size = item.getSize();
					String contentType = item.getContentType();
					String slug = item.getName();
					// if the slug is empty, skip this file
					if (slug == null || slug.length() == 0)
					{
						continue;
					}
					// a rename parameter exists; it is not allowed when multiple files are posted
					if (rename != null)
					{
						// URL-decode the rename parameter
						slug = URLDecoder.decode(rename, "UTF-8");
						
						//remove "&rename=xxxx" from the query string
						String qs = method.getQueryString();
						// Removes a rename pair that follows an ampersand, e.g.
						// a=1&rename=x.doc&b=2 becomes a=1&b=2.
						qs = qs.replaceAll("[&]rename=[^&]+" , "");
						method.setQueryString( qs );
						
						// If we have processed an item already and we have renamed the file, throw exception
						if (cnt > 0)
						{
							// This is thrown inside the per-item try, so the catch below reports
							// it as a 500 entry for this item and the loop goes on to the next
							// file.
							throw new QuickrProxyException(ProxyConstants.CUSTOM_ERR_QUICKR_MULTIFILE_RENAME,
									new String[] {"rename"}, new String[] {rename},
									ResourceHandler.getString("QuickrProxy.Renameparametersentandtherearemul"));
						}
					}
					
					// if there are odd char(s) in the file name
					slug = ProxyUtil.convertCharacterEntities( slug );
					
					// keep only the last path segment of the file name
					Matcher nameMatcher = Pattern.compile("[^\\:\\/\\\\]*$").matcher(slug);
					// find always succeeds because the pattern can match an empty run, so a name
					// ending in a separator yields an empty slug.
					if (nameMatcher.find())
					{
						slug = nameMatcher.group();
					}
					
					// Get the Base64 name
					StringBuffer slugBuf = new StringBuffer("=?UTF-8?B?"); 
					// The encoder is one shared ProxyUtil field, so access is serialized. The
					// result is an RFC 2047 encoded word, e.g. a.txt becomes =?UTF-8?B?YS50eHQ=?=.
					synchronized( ProxyUtil.b64e ){
						slugBuf.append( ProxyUtil.b64e.encodeToString(slug.getBytes("UTF-8")) );
					}
					slugBuf.append("?=");
					slug = slugBuf.toString();
					
					// Length and type describe this uploaded part, not the surrounding multipart
					// request.
					method.addRequestHeader("Content-Length", Long.toString( item.getSize() ) ); //replace the content length
					method.addRequestHeader("Content-Type", item.getContentType() ); //replace the content type
					method.addRequestHeader("Slug", slug);
					if( traceDebug )ProxyLogger.PROXY.traceDebugp( this, "processMultipartFormSubmission", "Content-Length="+size+", Content-Type="+contentType+", Name="+slug, new Object[]{});
					
					// The caller's Basic credentials are forwarded only when the policy allows the
					// Authorization header.
					if( "Basic".equalsIgnoreCase( req.getAuthType() ) 
							&& policy.isHeaderAllowed( "Authorization") )
					{
						if( traceDebug )ProxyLogger.PROXY.traceDebugp( this, "processMultipartFormSubmission", "Adding Authorization header", new Object[]{});
						method.addRequestHeader( "Authorization", req.getHeader( "Authorization" ) );
					}					
					method.setRequestEntity( new InputStreamRequestEntity(instream));
					
					executeMethod( client, method );
					
					statusCode = method.getStatusCode();
					if( traceDebug )ProxyLogger.PROXY.traceDebugp( this, "processMultipartFormSubmission", "statusCode="+statusCode, new Object[]{});
					
					// For Haiku clients, pass the backend response through directly
					if ("Haiku".equals( req.getHeader("User-Agent")))
					{
						// For the Haiku User-Agent value, the first forwarded file's backend
						// status and response are passed straight through and the method returns,
						// so later items are not forwarded.
						res.setStatus(statusCode);
						prepareResponse( method, req, res, policy, true );
						req.setAttribute("ResponseProvided", "true");
						if( traceEntryExit )ProxyLogger.PROXY.traceExit( this, "processMultipartFormSubmission" );
						return;
					}

					// copy the response to a stream
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ProxyUtil.copy(method.getResponseBodyAsStream(), bos);
					String response = new String(bos.toByteArray(), "UTF-8");
					// Escapes the field name for a double-quoted attribute; String.valueOf turns a
					// null field name into the text null.
					String fieldName = String.valueOf(item.getFieldName()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
					buf.append("<input type=\"text\" id=\"quickr_proxy_item_" + cnt + "\"' value=\"" + fieldName + "\"></input>");
					buf.append("<input type=\"text\" id=\"quickr_proxy_statusCode_" + cnt + "\" value=\"" + statusCode + "\"></input>");
					Header responseType = method.getResponseHeader("Content-Type");
					buf.append("<input type=\"text\" id=\"quickr_proxy_contentType_" + cnt + "\" value=\"" + (responseType == null ? "" : responseType.getValue()) + "\"></input>");
					// The body is decoded as UTF-8 whatever its declared charset, then escaped for
					// textarea content.
					buf.append("<textarea id=\"quickr_proxy_response_" + cnt + "\">" + response.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</textarea>");

					// return 401 (Unauthorized) to the client and stop processing further files
					if( statusCode == HttpStatus.SC_UNAUTHORIZED ){
						// Stopping here leaves the remaining items unsent; statusCode still holds
						// 401, so the final page is also sent with 401.
						res.setStatus(statusCode);
						if( traceDebug ){
							ProxyLogger.PROXY.traceDebugp( this, "processMultipartFormSubmission", "Returning Unauthorized response", new Object[]{});
						}
						break;
					}
				}catch( Exception e ){
					if( traceDebug )ProxyLogger.PROXY.traceDebugp( this, "processMultipartFormSubmission", e, e.getMessage(), new Object[]{});
					StringBuffer exStrings = new StringBuffer();
					
					// Walks the cause chain, one line per throwable, using getRootCause for a
					// ServletException; e.g. a ServletException wrapping an IOException yields two
					// lines.
					Throwable t = e;
					while( t != null){
						exStrings.append( t.getClass().getName() + ": " );
						exStrings.append( t.getMessage() );
						exStrings.append( "\r\n" );
						t = ServletException.class.isInstance(t) ? ((ServletException) t).getRootCause() : t.getCause();
					}
					
					// For Haiku clients, return the error text directly with status 500
					if ("Haiku".equals( req.getHeader("User-Agent")))
					{
						// For the Haiku User-Agent value, the cause text alone is returned as a
						// 500 response and the remaining items are not processed.
						res.setContentType("text/html");
						res.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
						OutputStream os = res.getOutputStream();
						os.write(exStrings.toString().getBytes("UTF-8"));
						os.close();
						req.setAttribute("ResponseProvided", "true");
						if( traceEntryExit )ProxyLogger.PROXY.traceExit( this, "processMultipartFormSubmission" );
						return;
					}
					
					String fieldName = String.valueOf(item.getFieldName()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
					buf.append("<input type=\"text\" id=\"quickr_proxy_item_" + cnt + "\"' value=\"" + fieldName + "\"></input>");
					// A failed item is always reported as 500 with text/plain, but statusCode is
					// left unchanged, so the page status still follows the other items.
					buf.append("<input type=\"text\" id=\"quickr_proxy_statusCode_" + cnt + "\" value=\"" + HttpStatus.SC_INTERNAL_SERVER_ERROR + "\"></input>");
					buf.append("<input type=\"text\" id=\"quickr_proxy_contentType_" + cnt + "\" value=\"text/plain\"></input>");
					buf.append("<textarea id=\"quickr_proxy_response_" + cnt + "\">");
					buf.append( exStrings.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") );
					buf.append( "</textarea>");
					
				}
				finally
				{
					// Runs for every item, including skipped ones and ones that threw: it frees
					// the connection and deletes any temporary storage of the part.
					method.releaseConnection();
					item.delete();
				}
				cnt++;
			}
			buf.append("</body></html>");
			res.setContentType("text/html");
			res.setCharacterEncoding("UTF-8");
			// The page is sent with 200 even when some items failed, unless the loop stopped on
			// 401; each item's own status is inside the page.
			res.setStatus(statusCode == HttpStatus.SC_UNAUTHORIZED ? statusCode : HttpStatus.SC_OK );
			req.setAttribute("ResponseProvided", "true");
			OutputStream os = res.getOutputStream();
			os.write(buf.toString().getBytes("UTF-8"));
			os.close();
		} catch (FileUploadException e) {
			if( traceDebug )ProxyLogger.PROXY.traceDebugp( this, "processMultipartFormSubmission", e, e.getMessage(), new Object[]{});
			// doPost catches this and, as it is not a QuickrProxyException, writes the generic
			// error response.
			throw new ServletException( e );
		} catch (IOException e) {
			// An IOException here, such as one while writing the page, is only traced and no other
			// response is sent.
			if( traceDebug )ProxyLogger.PROXY.traceDebugp( this, "processMultipartFormSubmission", e, e.getMessage(), new Object[]{});
		}		  
		if( traceEntryExit )ProxyLogger.PROXY.traceExit( this, "processMultipartFormSubmission" );
		
	}




	/**
	 * Uploads a mail attachment to the Quickr server.
	 * 
	 * @param proxyRequest the proxyRequest being used.
	 * @param req the incoming request
	 * @param res the response to the client
	 * @param client the HTTP client used for forwarding
	 * @param policy the proxy policy
	 */
	private void processAttachment( PostMethod proxyRequest, 
			HttpServletRequest req, HttpServletResponse res, HttpClient client, BasicProxyPolicy policy ) throws ServletException, IOException 
	{
		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		final boolean traceDebug = ProxyLogger.PROXY.isTraceDebugEnabled();		
		final boolean errorEnabled = ProxyLogger.PROXY.isErrorEnabled();
		
		if( traceEntryExit )ProxyLogger.PROXY.traceEntry( this, "processAttachment", new Object[]{ proxyRequest, req, res, client });
		
		// Create a clean query string without the atturl and linkformat parameters
		Set<String> dropPars = new HashSet<String>();
		dropPars.add( "atturl" );
		dropPars.add( "linkformat" );
		String queryString = cleanQuickrQueryString(req.getQueryString(), dropPars);
		proxyRequest.setQueryString( queryString );
		
		String atturl = req.getParameter( "atturl" );
		if( traceDebug )ProxyLogger.PROXY.traceDebugp( this, "processAttachment", "-=request.getParameter(atturl) =- " + atturl, new Object[]{});			
		// info supplies the attachment stream, its size and file name, and the database and
		// document ids that replaceAttachmentWithLink uses.
		FileInfo info = getFileInfo(req, client, policy, atturl);
		// Goes to doPost, which writes the error response carrying the atturl value.
		if(info==null){
			throw new QuickrProxyException( ProxyConstants.CUSTOM_ERR_QUICKR_UNEXPECTED, 
					new String[]{"atturl"}, new String[]{atturl}, 
					ResourceHandler.getString("QuickrProxy.Unabletogetattachmentfrommailfile") );
		}
		String TYPE_POWER_POINT = "application/vnd.ms-powerpoint";
		
		if( traceDebug )ProxyLogger.PROXY.traceDebugp( this, "processAttachment", "-= move request headers =- ", new Object[]{});			
		// Existing length and type headers are removed first, so the forwarded request carries
		// only the values set below.
		proxyRequest.removeRequestHeader( "Content-Length" );
		proxyRequest.removeRequestHeader( "Content-Type" );
		
		proxyRequest.addRequestHeader( "Content-Length", Integer.toString( info.contentsize ) ); //replace the content length
		if( traceDebug )ProxyLogger.PROXY.traceDebugp( this, "processAttachment", " Adding Request Header [Content-Length : " + info.contentsize, new Object[]{} );			
		
		// This fixed content type is sent for every attachment, whatever its file type.
		proxyRequest.addRequestHeader( "Content-Type", TYPE_POWER_POINT ); //replace the content type
		if( traceDebug )ProxyLogger.PROXY.traceDebugp( this, "processAttachment", " Adding Request Header [Content-Type : " + TYPE_POWER_POINT, new Object[]{} );			
		
		// The raw file name stays as the slug only if the encoding below fails.
		String slug = info.filename;
		try{
			String slugvalue = info.filename;
			String rename = req.getHeader("Slug-Rename");
					
			// check if a non-empty SLUG-RENAME header has been sent
			if (rename != null && !rename.equals(""))
			{
				// URL-decode the rename header
				slugvalue = URLDecoder.decode(rename, "UTF-8");
			}
			
  			StringBuffer sb = new StringBuffer("=?UTF-8?B?");
  			synchronized( ProxyUtil.b64e ){
  				sb.append( ProxyUtil.b64e.encodeToString(slugvalue.getBytes("UTF-8")));
  			}
			sb.append("?=");
			slug = sb.toString();
				        
		}catch(UnsupportedEncodingException e){
			if( errorEnabled )ProxyLogger.PROXY.errorp( this, "processAttachment", e, e.getMessage(), new Object[]{} );
		}
		// Slug-Rename is removed so only the encoded Slug header describes the name upstream.
		proxyRequest.removeRequestHeader( "Slug-Rename" );
		proxyRequest.addRequestHeader( "Slug", slug );
		if( traceDebug )ProxyLogger.PROXY.traceDebugp( this, "processAttachment", " Adding Request Header [Slug : " + slug, new Object[]{} );			
		
		proxyRequest.setRequestEntity(new InputStreamRequestEntity( info.in ) );
		if( traceDebug ){
			ProxyLogger.PROXY.traceDebugp( this, "processAttachment", "Executing method...", new Object[]{});
			ProxyLogger.PROXY.traceDebugp( this, "processAttachment", "uri: " + proxyRequest.getURI().toString(), new Object[]{} );
			NameValuePair[] pairs = proxyRequest.getParameters();
			StringBuffer sb = new StringBuffer("-= params =-\n");
			for( int i=0; i<pairs.length; i++ ){
				sb.append( pairs[i].getName() ).append( ": " ).append( pairs[i].getValue() ).append( '\n' );
			}
			ProxyLogger.PROXY.traceDebugp( this, "processAttachment", sb.toString(), new Object[]{});
		}
		
		try {
			executeMethod( client, proxyRequest );
		
			// Only the presence of insertlink matters, not its value, and the link is inserted
			// only after a 201 response.
			if( req.getParameterMap().containsKey( "insertlink" ) 
					&& ( proxyRequest.getStatusCode() == HttpStatus.SC_CREATED )  // The file is correctly uploaded on Quickr
			){
				replaceAttachmentWithLink(req, proxyRequest, info);
			}
		} finally {
			// Cleanup runs even when the upload or the link insertion throws.
			info.cleanup();
		}
		
		if( traceEntryExit )ProxyLogger.PROXY.traceExit( this, "processAttachment" );
	}

	/**
	 * Replaces the uploaded mail attachment with a link to the file on Quickr.
	 * 
	 * @param req the incoming request
	 * @param proxyRequest the executed upload request
	 * @param info the attachment information
	 * @throws ServletException 
	 */
	private synchronized void replaceAttachmentWithLink( HttpServletRequest req, PostMethod proxyRequest, FileInfo info ) 
		throws ServletException
	{
		// The method is synchronized on the servlet instance, so document rewrites through this
		// proxy run one at a time.
		final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		final boolean traceDebug = ProxyLogger.PROXY.isTraceDebugEnabled();		
		final boolean errorEnabled = ProxyLogger.PROXY.isErrorEnabled();
		if( traceEntryExit )ProxyLogger.PROXY.traceEntry( this, "detachAndAddLink", new Object[]{ req, info } );

		String linkformat = req.getParameter( "linkformat" );
		StringBuffer modifiedLink = new StringBuffer( linkformat.length() );
		
		// Only the first match of ProxyUtil.formsFilePattern is replaced with a cid reference to
		// the inline image, and its group 1 is kept as the image path; later matches stay as
		// written.
		Matcher m = ProxyUtil.formsFilePattern.matcher( linkformat );
		String quickrImagePath = null;
		if( m.find() ){
			quickrImagePath = m.group(1);
			m.appendReplacement( modifiedLink, "src=\"cid:" + ProxyConstants.QUICKR_DOC_IMAGE_CID + "\"" );
		}
		m.appendTail( modifiedLink );
		String formatedlink = modifiedLink.toString();
		
 		Session session = ContextInfo.getUserSession();
		try {
			
			String quickrImageDbPath; 
			// Cuts the path so it starts at iNotes, e.g. /a/iNotes/b.gif becomes iNotes/b.gif;
			// that string is the key into ProxyUtil.QUICKR_IMAGE_DATA.
			if( ! quickrImagePath.startsWith( "iNotes" ) ){
				quickrImageDbPath = quickrImagePath.substring( quickrImagePath.indexOf( "iNotes" ) );
			}else{
				quickrImageDbPath = quickrImagePath;
			}
			
			// The image is loaded into the shared cache once per path and reused by later calls.
			if( ! ProxyUtil.QUICKR_IMAGE_DATA.containsKey( quickrImageDbPath ) ){
				QuickrUtil.loadQuickrImage( session, quickrImageDbPath );
			}
			
			Database db = session.getDatabase( "", info.dbname );
			
			if( db == null ){
				if( traceDebug )ProxyLogger.PROXY.traceDebugp( this, "detachAndAddLink", "db is not found!", new Object[]{});
			}
			
			Document doc = db.getDocumentByUNID( info.docid );
			
			if( doc != null ){
				if( traceDebug )ProxyLogger.PROXY.traceDebugp( this, "detachAndAddLink", doc.toString(), new Object[]{});
			}
			
			//Set propertyConvertMIME as false and convert the document body into MIME.
			boolean propertyConvertMIME = session.isConvertMIME();
			// With conversion off, Body is read as MIME entities rather than converted to rich
			// text; the previous value is restored after the edit.
			session.setConvertMIME( false );
	
			MIMEEntity body = doc.getMIMEEntity( "Body" );
			
			if( body == null ){
				// convert rich text to plain text and HTML
				doc.convertToMIME( 2 );
				body = doc.getMIMEEntity( "Body" );
			}
			if (body == null){
				//Throw Exception if body is null.
				
				throw new QuickrProxyException( ProxyConstants.CUSTOM_ERR_QUICKR_INSERTING_LINK_NO_MIME,
						null, null );
				
			}
			
			if( traceDebug ){
				MIMEUtil.printMIMEStructure( doc.getMIMEEntity( "Body" ) );
			}
			
			MIMEEntity cur = body;
			MIMEEntity htmlContentEntity = null;
			MIMEEntity textContentEntity = null;
			MIMEEntity curAttEntity = null;
			boolean imageExists = false;
	        MIMEHeader header;
	        String contentType;
	
			// Walks the entities in order. The last inline text/html and text/plain parts are
			// kept, an existing inline GIF with the document image name is noted, and the first
			// non-inline part whose decoded name equals info.filename, ignoring case, becomes the
			// attachment to remove.
			while( cur != null ) {
	            header = cur.getNthHeader( "Content-Type" );
	            if( header == null ) {
	            	cur = cur.getNextEntity();
	            	continue;
	            }
	            
	            contentType = header.getHeaderVal();
	            
	            // The name parameter of Content-Type is tried first; a part with no Content-Type
	            // header is skipped entirely.
	            String curFileName = MIMEUtil.trimQuotes( header.getParamVal("name") );
				MIMEHeader dispositionHeader = cur.getNthHeader( "Content-Disposition" );
				String disposition;
				if( dispositionHeader == null ) {
				    //content disposition not found - so default is inline.
					disposition = "inline";
				} else {
					disposition = dispositionHeader.getHeaderVal();
				}
				
			    if( disposition.equalsIgnoreCase( "inline" ) ) {//cur.inline.             
			    	if( contentType.equalsIgnoreCase( "text/html" ) ) {//cur.html.
	                    htmlContentEntity = cur;
	                } else if( contentType.equalsIgnoreCase( "text/plain" ) ) {//cur.text.
	                    textContentEntity = cur;
	                } else if( contentType.equalsIgnoreCase( "image/gif" ) && ProxyConstants.QUICKR_DOC_IMAGE_NAME.equalsIgnoreCase( curFileName ) ) {//cur.image.
	                	imageExists = true;
	                }                 
	            } else { //cur.attachment.
	                if( curAttEntity == null ) {
	                	if( curFileName == null && dispositionHeader != null ) {
	                        // Falls back to the filename parameter of Content-Disposition when
	                        // Content-Type has no name.
	                        curFileName = MIMEUtil.trimQuotes( dispositionHeader.getParamVal( "filename" ) );
	                	}
	                	if( curFileName != null ) {
	                		try{
	                			// Decodes encoded words, e.g. =?UTF-8?B?YS50eHQ=?= becomes a.txt;
	                			// if decoding fails, the raw name is compared.
	                			curFileName = MimeUtility.decodeText( curFileName );
	                		}catch(UnsupportedEncodingException e){
								if( errorEnabled )ProxyLogger.PROXY.errorp( this, "detachAndAddLink", e, e.getMessage(), new Object[]{} );
	                		}
	                		if( curFileName.equalsIgnoreCase( info.filename )) {
	                			curAttEntity = cur;
	                		}
	    				}
	                }
				}
				cur = cur.getNextEntity();
			}
			
			// A body with only a plain-text part first gets an HTML part, so the link always goes
			// into HTML.
			if( htmlContentEntity == null && textContentEntity != null ) {
				// convert
				htmlContentEntity = MIMEUtil.insertHtmlPart( session, textContentEntity, doc.getMIMEEntity( "Body" ));
			}
				
			if( traceDebug ){
				MIMEUtil.printMIMEStructure(doc.getMIMEEntity( "Body" ));
			}
			
			if( htmlContentEntity != null ) {
	            Stream tmp = session.createStream();
	            htmlContentEntity.getContentAsBytes( tmp );
	            tmp.setPosition(0);
	            // The current HTML is read using the part's own charset before the link is
	            // appended.
	            StringBuffer finalTextContent = new StringBuffer( new String( tmp.read(), htmlContentEntity.getCharset() ) );
	            
	    		InputStream in = proxyRequest.getResponseBodyAsStream();
	    		Header contentEncoding = proxyRequest.getResponseHeader("Content-Encoding");
	    		// The upload response is unwrapped when its Content-Encoding mentions gzip,
	    		// because parseQuickrLink reads the raw body.
	    		if( contentEncoding != null && contentEncoding.getValue().indexOf("gzip") != -1){
	    			in = new GZIPInputStream( proxyRequest.getResponseBodyAsStream() );
	    		}
	    		
	            // The link built from the backend response and the rewritten linkformat is
	            // appended after the existing HTML.
	            finalTextContent.append( QuickrUtil.parseQuickrLink( in, formatedlink, req.getLocale() ) );
	            // The same stream is emptied and reused to hold the new HTML text.
	            tmp.truncate();
	            tmp.writeText( finalTextContent.toString() );
	            
	            // The rewritten part is stored with a UTF-8 charset, whatever its original charset
	            // was.
	            htmlContentEntity.setContentFromText( tmp, "text/html;charset=UTF-8", 1725 );
	            htmlContentEntity.encodeContent( 1726 );
	            
	            // insert the inline image if it is not present yet
	            if( ! imageExists ){
	            	// The image is added only when the walk found no existing one, so repeated
	            	// links in one mail share a single image part.
	            	MIMEUtil.insertInlineImage( session, htmlContentEntity, ProxyUtil.QUICKR_IMAGE_DATA.get( quickrImageDbPath ) );
	            }
	            	                
	            // The original attachment is removed only when a matching name was found;
	            // otherwise it stays next to the link.
	            if( curAttEntity != null ) {
	            	curAttEntity.remove();
	            }
	            
	            if( traceDebug )MIMEUtil.printMIMEStructure( doc.getMIMEEntity( "Body" ) );
	            // All MIME changes are written back in this one save.
	            doc.save();
	            if( traceDebug )MIMEUtil.printMIMEStructure( doc.getMIMEEntity( "Body" ) );
			}
			
            session.setConvertMIME( propertyConvertMIME );
            if( db != null ) {
                db.recycle();
            }
            
		} catch (NotesException e) {
			if( errorEnabled )ProxyLogger.PROXY.errorp( this, "detachAndAddLink", e, e.getMessage(), new Object[]{} );
			// Notes failures become a dedicated error id, and the original exception is kept as
			// the cause.
			throw new QuickrProxyException( ProxyConstants.CUSTOM_ERR_QUICKR_INSERTING_LINK_NOTES_EXCEPTION,
					null, null, e );
		} catch( QuickrProxyException e ) {
			// Rethrown unchanged, so its specific error id is not replaced by the general one
			// below.
			throw e;
		} catch( Exception e) {
			
			if( errorEnabled )ProxyLogger.PROXY.errorp( this, "detachAndAddLink", e, e.getMessage(), new Object[]{} );
			
			throw new QuickrProxyException( ProxyConstants.CUSTOM_ERR_QUICKR_INSERTING_LINK_GENERAL,
					null, null, e );
		}

		if( traceEntryExit )ProxyLogger.PROXY.traceExit( this, "detachAndAddLink" );
	}

	/**
	 * Rebuilds the query string in its original order and leaves values undecoded, dropping any
	 * parameter whose lowercased name is in dropPars. For example, a=1&AttURL=x&linkformat&b=2
	 * with atturl and linkformat gives a=1&b=2. Null input returns null, and a query made only of
	 * dropped names returns an empty string.
	 */
	private String cleanQuickrQueryString( String queryString, Set<String> dropPars ){
		if( queryString == null ) return null;
		StringBuffer qsClean = new StringBuffer(queryString.length());
		// Always separate with & if it is not the first parameter. Verify the parameter is not in the list of parameters to be dropped.
		boolean isFirst = true;
		// An empty piece between two ampersands has an empty name, so it is kept and re-emitted;
		// e.g. a=1&&b=2 comes back unchanged.
		for( String item : queryString.split("&") ){
			int pos = item.indexOf('=');
			// If no = exists, take the complete string, else, the string up to but not including the =
			String parName = item.substring(0, pos < 0 ? item.length() : pos);
			// Always take the string after and including =. If no = exists, empty string
			String parVal = pos < 0 ? "" : item.substring(pos);
			if( ! dropPars.contains( parName.toLowerCase() ) ){
				if( ! isFirst ) qsClean.append('&');
				qsClean.append(parName).append(parVal);
				isFirst = false;
			}
		}
		
		return qsClean.toString();
	}

  
}
