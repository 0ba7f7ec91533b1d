/*
 * Proxies POST requests for attachment pages to a viewer. Multipart form posts go to the inherited
 * handler unchanged. For any other post, the forwarding method is prepared first, and only if that
 * succeeds is the attachment named by "atturl" fetched, streamed as the request body with a
 * matching Content-Length, and executed. Any failure along the way is turned into an error page
 * rather than passed on to the servlet container.
 */
package com.ibm.domino.servlets.proxy;

import com.ibm.domino.servlets.proxy.util.ProxyLogger;
import com.ibm.domino.servlets.proxy.util.ProxyUtil;
import com.ibm.domino.servlets.proxy.util.QuickrProxyException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Main function of this class to proxy attachment pages to viewer
 */
public class ViewerProxy extends BasicProxy {
	private static final long serialVersionUID = -6233006119800158232L;
	
	@Override
	/**
	 * Processes the POST method
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res,
			BasicProxyPolicy policy, PostMethod postMethod, HttpClient client) throws ServletException, IOException {
		boolean traceEntryExitEnabled = ProxyLogger.PROXY.isTraceEntryExitEnabled();
        if(traceEntryExitEnabled){
        	ProxyLogger.PROXY.traceEntry(this,"doPost",new Object[] {req, res, policy,  client});
        }
        try{
			// A missing content type counts as non-multipart and takes the attachment path.
			if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
				super.doPost(req, res, policy, postMethod, client);
			} else {
				// Prepare the actual forwarding
				if (prepareForwardingMethod(postMethod, req, policy, client)){
					// Forward the request to the server
					processAttachment(postMethod, req, res, client, policy);
				}
			}
        }catch (Throwable e) {
		    // Every throwable from the try block ends here, and is logged only when debug tracing
		    // is on, so request failures reach the browser only as the error page.
		    if ( ProxyLogger.PROXY.isTraceDebugEnabled() )
        		ProxyLogger.PROXY.errorp(this,"doPost", e, e.getMessage());
			// send error page to browser
		    if (e instanceof QuickrProxyException) {
		        // The exception's error id, parameter names and values are passed through, so a
		        // missing attachment reports "atturl" with the requested value.
		        QuickrProxyException qe = (QuickrProxyException)e;
		        ProxyUtil.writeErrorResponse(qe.getErrId(), qe.getParams(), qe.getValues(), res, req);
		    } else {
		        // Any other throwable gets the generic error id 0 with no parameters.
		        ProxyUtil.writeErrorResponse(0, null, null, res, req);
            }
        }
        // The exit trace is written on the error path too, because the exception was caught above.
        if(traceEntryExitEnabled){
        	ProxyLogger.PROXY.traceExit(this,"doPost");
        }
	}
	
	/**
	 * Retrieves the attachment named by the "atturl" request parameter and
	 * forwards it as the body of the given method.
	 * @throws ServletException
	 * @throws IOException
	 */
	private void processAttachment( PostMethod method, HttpServletRequest req, 
									HttpServletResponse resp
								   ,HttpClient client, BasicProxyPolicy prxyPolicy)
										throws ServletException, IOException
	{
		boolean traceEntryExitEnabled = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		boolean traceDebugEnabled = ProxyLogger.PROXY.isTraceDebugEnabled();
		if(traceEntryExitEnabled){
			ProxyLogger.PROXY.traceEntry(this,"processAttachment",new Object[] {method, req, resp,  client});
		}
		// A missing parameter gives null, which is still passed on and normally leads to the
		// exception below.
		String attUrl = req.getParameter("atturl");
		if (traceDebugEnabled) {
			ProxyLogger.PROXY.traceDebugp(this,"processAttachment", "-=request.getParameter(atturl) =- "+attUrl);
		}
		FileInfo file = getFileInfo(req, client, prxyPolicy, attUrl);
		if (file != null) {
			if (traceDebugEnabled ) {
				ProxyLogger.PROXY.traceDebugp(this,"processAttachment", "-= move request headers =- ");
			}
			// move Content-Length headers to original request
			method.removeRequestHeader("Content-Length");
			// The browser's Content-Type is dropped and is not re-added here.
			method.removeRequestHeader("Content-Type");
			// The length comes from the fetched file, so the header matches the streamed body
			// rather than the browser's request.
			method.addRequestHeader("Content-Length", Integer.toString(file.contentsize));
			if (traceDebugEnabled ) {
				ProxyLogger.PROXY.traceDebugp(this,"processAttachment", " Adding Request Header [Content-Length : "+file.contentsize);
			}
			// The stream is read only when the method executes.
			method.setRequestEntity(new InputStreamRequestEntity(file.in));
			// Execute the method.
			if (traceDebugEnabled ) {
				ProxyLogger.PROXY.traceDebugp(this,"processAttachment", "Executing method...");
				ProxyLogger.PROXY.traceDebugp(this,"processAttachment", "uri: "+method.getURI().toString());
	            // The parameter dump is built only under debug tracing, so it costs nothing
	            // otherwise.
	            NameValuePair[]params =method.getParameters();
	            StringBuffer buf = new StringBuffer();
	            buf.append("-= params =-\n");
	            for (int i=0; i< params.length;i++) {
	            	buf.append(params[i].getName()).append(": ")
							.append(params[i].getValue()).append('\n');
				}//end for
	            ProxyLogger.PROXY.traceDebugp(this,"processAttachment", buf.toString());
            }

			try {
				this.executeMethod(client, method);
			} finally {
				// Cleanup waits until the forwarded request has finished reading the attachment
				// stream, and runs when forwarding fails too.
				file.cleanup();
			}
		} else {
			// The throw skips the exit trace below, and doPost turns it into an error page naming
			// "atturl".
			throw new QuickrProxyException(ProxyConstants.CUSTOM_ERR_QUICKR_UNEXPECTED, 
					new String[] {"atturl"},
					new String[] {attUrl},
					ResourceHandler.getString("QuickrProxy.Unabletogetattachmentfrommailfile"));
		}
		// Reached only when the attachment was found and the method ran without throwing.
		if(traceEntryExitEnabled){
			ProxyLogger.PROXY.traceExit(this,"processAttachment");
		}
	}
}
