package com.ibm.domino.servlets.proxy.util;

import com.ibm.domino.servlets.proxy.BasicProxy;
import com.ibm.domino.servlets.proxy.ProxyConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpClientParams;

public class ProxyUtil 
{	
	  // directory kinds
	  public static final int DIR_PROGRAM = 0;

	  public static final int DIR_DATA = 1;

	  public static final int DIR_XSP = 2;

	  public static final int DIR_LIB = 3;
	  
	  // session object to hold client in
	  public static final String SESSION_CLIENT = "client";
	  
	  // get base64 encoder
	  public static final Base64.Encoder b64e = Base64.getEncoder();
	  
	  // get base64 decoder
	  public static final Base64.Decoder b64d = Base64.getDecoder();
	  
	  // connection manager
	  private static MultiThreadedHttpConnectionManager mthcManager = null;

	  // buffer size for i/o operations
	  private static final int BUFFER_SIZE = 4096;

	  /**
	   * Provide the HTTP Connection Manager for this application. It verifies that
	   * there is one instance of the connection manager and returns that instance of a
	   * connection manager.
	   * 
	   * @return MultiThreadedHttpConnectionManager a multi-threaded HTTP connection manager
	   */
	  public static MultiThreadedHttpConnectionManager getHttpConnectionManager() {
	    // Lazy creation under the class lock, so concurrent first callers get the same manager.
	    // Every client from getClient pools its connections through it.
	    synchronized (ProxyUtil.class) {
	      if( mthcManager == null) {
	    	  mthcManager = new MultiThreadedHttpConnectionManager();
	      } // end if( mthcManager == null) 
	    } // end synchronized (ProxyUtil.class)
	    return mthcManager;
	  }// end public static MultiThreadedHttpConnectionManager ()
	  

	  
	  	/**
	  	 * Returns the number of bytes copied, or 0 for a null input without touching out. The
	  	 * input is closed even when a read or write fails. out is flushed but left open.
	  	 */
	  	public static int copy(InputStream in, OutputStream out)
				throws IOException {
			final boolean traceEntryExit = ProxyLogger.PROXY
					.isTraceEntryExitEnabled();
			if (traceEntryExit) {
				ProxyLogger.PROXY.traceEntry(ProxyUtil.class, "copy", new Object[] {
						in, out });
			} // end if (traceEntryExit)
			if( in == null ) {
				return 0;
			} // end if( in == null )
			int size = 0;
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int len = -1;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					size += len;
				} // end while ((len = in.read(buffer)) != -1)
				out.flush();
			} finally {
				in.close();
			} // end try
			if (traceEntryExit) {
				ProxyLogger.PROXY.traceExit(ProxyUtil.class, "copy", size);
			} // end if (traceEntryExit)
			return size;
		}// end public int copy(InputStream in, OutputStream out) throws IOException

	  /**
	   * Provide HTTP Client for this application. It sets the socket timeout parameter,
	   * and, if the proxy host parameter has been set, it sets the proxy host and proxy
	   * port.
	   * 
	   * @param timeOutInSeconds
	   *            the time out value for this socket in seconds.
	   * @return HttpClient the HTTP Client used for HTTP connections.
	   */
	  public static HttpClient getClient(final int timeOutInSeconds) {
	    // Each call builds a new client over the shared pooled manager. Example: 30 seconds
	    // becomes 30000 ms. Values above 2147483 overflow the int product.
	    HttpClientParams params = new HttpClientParams();
	    // pay attention to the unit: milliseconds
	    params.setSoTimeout(timeOutInSeconds * 1000);
	    HttpClient client = new HttpClient(params, getHttpConnectionManager());
	    client.getParams().setParameter( "http.method.retry-handler", new DefaultHttpMethodRetryHandler());

	    // An empty host means a direct connection; getProxyHost must not return null.
	    if( BasicProxy.getProxyHost().length() > 0 ) {
	      client.getHostConfiguration().setProxy( BasicProxy.getProxyHost(), BasicProxy.getProxyPort() );
	    } // end if( getProxyHost().length() > 0 )
	    return client;
	  } // end public static HttpClient getClient(final int timeOutInSeconds)


	  //	//////////////////////////////////////////////////////////////////////////////
	  // Property files - supplies properties for MimeTypes & Policies
	  /**
	   * Reads properties file, processes needed properties, and puts them in a map to
	   * access. The properties file is the proxy-config.properties file.
	   * 
	   * The base property name is "policy".
	   * 
	   * The extract properties are: "url" -> PxyURL and: "context" -> PxyCtxt
	   * "headers" -> PxyHeaders "actions" -> PxyActions "cookies" -> PxyCookies
	   * "mime-types" -> PxyMIMETypes
	   * 
	   */
	  public static synchronized void readPropertiesFile() {
	    final boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled(); 
	    final boolean debugLevel = ProxyLogger.PROXY.isTraceDebugEnabled(); 
	    final boolean errorLevel = ProxyLogger.PROXY.isErrorEnabled();
	    if( traceEntryExit ) {
	      ProxyLogger.PROXY.traceEntry( ProxyUtil.class, "readPropertiesFile" );
	    } // end if( traceEntryExit )
	    // The map is built only once per class lifetime. It is assigned before the file is read,
	    // so a missing or unreadable file leaves it empty for good. A failure partway through
	    // keeps the policies already added, and the vectors may then differ in length.
	    if( staticPolicyMap == null ) {
	      try {
	    	staticPolicyMap = new HashMap();
	        FileInputStream fis = null;
	        Properties p = null;

	        File f = ProxyConstants.PROXY_CONFIG_PROPERTIES;
	        if( f == null || !f.exists() ) {
	          if( debugLevel )
	            ProxyLogger.PROXY.traceDebugp( ProxyUtil.class, "readPropertiesFile", 
	                                        "File does not exist", 
	                                        new Object[] {
	        		                          ProxyConstants.PROXY_CONFIG_PROPERTIES, 
	        		                          ( ProxyConstants.PROXY_CONFIG_PROPERTIES == null ? "" :  
	        		                        	  ProxyConstants.PROXY_CONFIG_PROPERTIES.getAbsolutePath() ) } );
	        } else {
	        fis = new FileInputStream( f );
	        p = new Properties();
	        try {
	          p.load( fis );
	        } finally {
	          fis.close();
	        } // end try
	        StringBuffer sb = new StringBuffer( "policy" );
	        int id = 1;
	        final HashMap hm = new HashMap(6);
	        hm.put( "url", PROP_POLICY_URL );
	        hm.put( "context", PROP_POLICY_CONTEXT );
	        hm.put( "actions", PROP_POLICY_ACTIONS );
	        hm.put( "cookies", PROP_POLICY_COOKIES );
	        hm.put( "headers", PROP_POLICY_HEADERS );
	        hm.put( "mime-types", PROP_POLICY_MIMETYPES );
			sb.append(id).append('.').append( "url" );
			// Policies are read as policy1, policy2, ... and reading stops at the first N whose
			// policyN.url is missing or empty. Entries after a gap are never read.
			for (String url = p.getProperty( sb.toString() ); url != null
					&& !url.equals(""); url = p.getProperty( sb.toString() )) {
				// "url" is the last three chars, so position is just after "policyN.". Example:
				// "policy12.url" has length 12 and position 9, which gives "policy12.context".
				final int position = sb.length() - 3;
				final Set hmKeys = hm.keySet();
				for (Iterator iter = hmKeys.iterator(); iter.hasNext();) {
					final String key = (String) iter.next();
					sb.setLength(position);
					sb.append(key);
					final String propval = p.getProperty( sb.toString() );
					// Each policy adds exactly one element to each of the six vectors, null when a
					// key is absent, so index i in every vector belongs to policy i+1.
					Vector vPolVals = staticPolicyMap.get(hm.get(key));
					if( vPolVals == null ) {
						vPolVals = new Vector(1);
						staticPolicyMap.put( (String)hm.get(key), vPolVals );
					} // end if( vPolVals == null )
					vPolVals.add( propval );
				} // end for (Iterator iter = hmKeys.iterator(); iter.hasNext(); )
				// Length 6 keeps only the "policy" prefix before the next number is appended.
				sb.setLength(6);
				id++;
				sb.append(id).append('.').append( "url" );
	        } // end for (... p.getProperty( sb.toString() ) )
	        } // end if( f == null || !f.exists() )
	      } catch (Exception ex) {
	        if( errorLevel ) {
	    	  ProxyLogger.PROXY.errorp( ProxyUtil.class, "readPropertiesFile", ex,
	    							 "Exception while processing proxy-config.properties", 
	    							 new Object[] { } );
	        } // end if( errorLevel )
	      } // end try
	    }
	    if( traceEntryExit ) {
	      ProxyLogger.PROXY.traceExit( ProxyUtil.class, "readPropertiesFile" );
	    } // end if (traceEntryExit)

	  } // end public static void  readPropertiesFile() 


	  
	  
	  /**
	   * Marks the request with an empty DWASTATUS attribute, then rethrows th unchanged.
	   */
	  public static void ThrowToServer( HttpServletRequest req, Throwable th ) throws Throwable
	  {
		  req.setAttribute(DWASTATUS, "");
		  throw th;
	  }
	  
	  /**
	   * Write a JSON error response
	   * 
	   * @param httpStatus
	   *            HTTP status to set on the response
	   * @param dwaStatus
	   *            DWA status code
	   * @param name
	   *            names of the erroneous parameters
	   * @param value
	   *            values of the erroneous parameters
	   * @param err
	   *            error details
	   * @param response
	   *            response to write to
	   * @param request
	   *            request to store the DWA status in
	   * @return the error text that was written
	   */
	  public static String writeErrorResponse(int httpStatus, int dwaStatus, String [] name, String [] value, String err, 
			  		HttpServletResponse response, HttpServletRequest request) {
	    boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled(); 
	    if( traceEntryExit ) {
	      ProxyLogger.PROXY.traceEntry( ProxyUtil.class, "writeErrorResponse", 
	                                 new Object[] { dwaStatus, name, value, err } );
	    } // end if( traceEntryExit ) 
	    
	    /* Output is a JSON object:
	     * { "error": { "@code":"...", "param" : [ {"@name":"...","value" : "..."},... ], "details" : "..." } }
	     */
	    StringBuffer params = new StringBuffer();
	    // name and value are parallel arrays; value must be at least as long as name. Entries are
	    // joined with commas inside the "param" array, each text escaped as a JSON string.
	    if( (name!=null) && (name.length>0) ) {
	      for( int x=0; x<name.length; x++ ) {
	    	if( x != 0 )
	          params.append( "," );
	        params.append( ERROR_PARAM_FORMAT.format( new String[] { jsonEscape( name[x] ), jsonEscape( value[x] ) } ) );
	      } // end for( int x=0; x<name.length; x++ )
	    } // end if( (name!=null) && (name.length>0) )
	    // Example: status 1234, one pair a/b and err "x" give {"error":{"@code":"1234","param" : [
	    // {"@name":"a","value" : "b"} ],"details" : "x"}}. The format's number subformat is not
	    // thread-safe, so concurrent requests take turns.
	    String errXML;
	    synchronized( ERROR_MAIN_FORMAT ) {
	      errXML = ERROR_MAIN_FORMAT.format( new Object[] { dwaStatus, params.toString(), jsonEscape( err ) } );
	    } // end synchronized( ERROR_MAIN_FORMAT )

	    if( traceEntryExit ) {
	      ProxyLogger.PROXY.traceExit( ProxyUtil.class, "writeErrorResponse", errXML );
	    } // edn if( traceEntryExit )
	    try {
	        // Same key as DWASTATUS, stored as an Integer. Status and headers are set before the
	        // body is printed. If output fails, this is only traced at debug level and the text is
	        // still returned.
	        request.setAttribute("DWAStatus", dwaStatus);
	        response.setStatus( httpStatus );
		    response.addHeader( "content-type", "application/json" );
		    response.addHeader( "Server", "Domino" );
		    response.addHeader( "Connection", "close" );
		    response.addDateHeader( "Date", System.currentTimeMillis() );
		    response.getOutputStream().print(errXML);
	    } catch( Exception ex2 ) {
	        if( ProxyLogger.PROXY.isTraceDebugEnabled() ) {
	          ProxyLogger.PROXY.traceDebugp( ProxyUtil.class, "writeErrorResponse", 
	        		  					         "Could not output error to browser", 
	        		  					         new Object[] {} );
	          ProxyLogger.PROXY.traceDebugp( ProxyUtil.class, "writeErrorResponse", 
					         					 " Exception: " + ex2, 
					         					 new Object[] {} );
	        } // end if( ProxyLogger.PROXY.isTraceDebugEnabled() )
	    }// end try

	    if( traceEntryExit ) {
	      ProxyLogger.PROXY.traceExit( ProxyUtil.class, "writeErrorResponse", errXML );
	    } // end if( traceEntryExit )
	    return( errXML );
	  } // end public static String writeErrorResponse(...)

	  
	  /**
	   * Always answers with HTTP 500 and empty details.
	   */
	  public static String writeErrorResponse(int dwaStatus, String [] name, String [] value, String err, 
				HttpServletResponse response, HttpServletRequest request) {
		  return( writeErrorResponse( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, dwaStatus, name, value, ProxyUtil.NODETAILS, response, request ) );
	  }
	  
	  public static String writeErrorResponse(int dwaStatus, String [] name, String [] value, 
				HttpServletResponse response, HttpServletRequest request) {
		  return( writeErrorResponse( dwaStatus, name, value, ProxyUtil.NODETAILS, response, request ) );
	  }
	  
	  public static final String DWASTATUS = "DWAStatus";

	  /**
	   * Escapes text for a JSON string: a quote or backslash gets a backslash, and a control char
	   * becomes a unicode escape of four hex digits. null stays null.
	   */
	  private static String jsonEscape( String text ) {
		  if( text == null )
			  return null;
		  StringBuffer sb = new StringBuffer( text.length() );
		  for( int i=0; i<text.length(); i++ ) {
			  char c = text.charAt(i);
			  if( c == '"' || c == '\\' ) {
				  sb.append( '\\' ).append( c );
			  } else if( c < ' ' ) {
				  sb.append( String.format( "\\u%04x", (int)c ) );
			  } else {
				  sb.append( c );
			  }
		  } // end for( int i=0; i<text.length(); i++ )
		  return sb.toString();
	  }
	  
	  //	//////////////////////////////////////////////////////////////////////////////
	  // Static Methods - Utils

	  	/**
		 * Extract Character Entities from HTML. The HTML is broken into
		 * "stream.string", where the stream.string is a character data that isn't
		 * parsed as element data, but only output up to the next element.
		 * 
		 * @param value
		 *            is a character data that isn't parsed as element data
		 * 
		 * @return String the element data, converted back to a String from the encoding
		 *         of &#nnn;, where nnn is a positive integer.
		 */
		private final static Pattern characterEntityPattern = Pattern
				.compile("&#(\\d+);");

		/**
		 * Replaces each decimal &#nnn; reference with the char of that code; hex references stay
		 * as they are. The int is cast to char, so only the low 16 bits survive, and a number too
		 * large for int throws. quoteReplacement keeps a produced '$' or '\' literal.
		 */
		public static String convertCharacterEntities(String value) {
			Matcher m = characterEntityPattern.matcher(value);
			StringBuffer stringBuffer = new StringBuffer();
			while (m.find()) {
				String charVal = m.group(1);
				m.appendReplacement(stringBuffer, Matcher.quoteReplacement(String.valueOf((char) Integer
						.parseInt(charVal))));
			} // end while (m.find())
			m.appendTail(stringBuffer);
			return stringBuffer.toString();
		} // end public static String convertCharacterEntities( String value )

		/**
		 * Packs host, path and action, joined by ';', into a short cookie-safe token: raw deflate
		 * with no zlib header, then base64 with '/' mapped to '_' and '+' to '-'.
		 * decodeCookieNameAndPath reverses it. On any failure the error is logged and null is
		 * returned.
		 */
		public static String encodeCookieNameAndPath( String host, String path, String action ) {
			// The compressed bytes must fit in 4096; larger output makes put throw, which is
			// caught, so null is returned.
			final ByteBuffer b = ByteBuffer.allocate(4096);
			final byte[] tmp = new byte[512];
			String ret = null;
			final Deflater compresser = new Deflater(Deflater.BEST_COMPRESSION, true);
			final boolean errorLevel = ProxyLogger.PROXY.isErrorEnabled();
			boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();
			if( traceEntryExit ) {
				ProxyLogger.PROXY.traceEntry(ProxyUtil.class, "encodeCookieNameAndPath", new Object[] { host, path} ); 
			}

			try {

				// Compress the bytes
				String s = host + ";" + path + ";" + action;
				compresser.setInput(s.getBytes("UTF-8"));
				compresser.finish();
				int len = 0;
				// deflate fills tmp completely while more output is pending; the first short chunk
				// is taken as the last and written once after the loop, even if it is 0 bytes.
				while( (len=compresser.deflate(tmp)) == tmp.length ){
					b.put(tmp, 0, len);
				}
				b.put(tmp, 0, len);
				
				byte[] compressedBytes = new byte[b.position()];
				System.arraycopy(b.array(), 0, compressedBytes, 0, compressedBytes.length);
				
				// URL-safe base64 without padding; the padding length is appended as a digit
		        ret = b64e.encodeToString(compressedBytes);
			    ret = ret.replaceAll("\\s","").replaceAll("[/]", "_").replaceAll("[+]", "-");
		        // Example: 5 compressed bytes give 8 base64 chars, the last one padding, so 7
		        // chars plus "1" are returned. With no padding the suffix is "0", so the last char
		        // is always the digit that the decoder strips.
		        int index = ret.indexOf('=');
		        if(index<0) index=ret.length();
		        int pad = ret.length() - index;
		        ret = ret.substring(0, index);
		        ret += pad;

			} catch( Throwable th ) {
				if( errorLevel ) {
					ProxyLogger.PROXY.errorp( ProxyUtil.class, "encodeCookieNameAndPath", th, th.getMessage(), 
							new Object[] { } );
				}
			}
			

			if( traceEntryExit ) {
				ProxyLogger.PROXY.traceExit(ProxyUtil.class, "encodeCookieNameAndPath", ret ); 
			}
			compresser.end();
			return ret;
		}

		/**
		 * Reverses encodeCookieNameAndPath into host, path and action. Returns null if decoding or
		 * inflating fails. split drops trailing empty fields, so an empty action yields fewer than
		 * three elements.
		 */
		public static String[] decodeCookieNameAndPath( String pathcookie ) {
			
			final Inflater decompresser = new Inflater(true);
			final ByteBuffer b = ByteBuffer.allocate(4096);
			final byte[] tmp = new byte[512];
			String [] ret = null;
			final boolean errorLevel = ProxyLogger.PROXY.isErrorEnabled();
			boolean traceEntryExit = ProxyLogger.PROXY.isTraceEntryExitEnabled();
			if( traceEntryExit ) {
				ProxyLogger.PROXY.traceEntry(ProxyUtil.class, "decodeCookieNameAndPath", new Object[] { pathcookie} ); 
			}

			try {
				// The character mapping is undone before the trailing digit is read; digits are
				// not touched by it.
				pathcookie = pathcookie.replaceAll("[_]", "/").replaceAll("[-]", "+");
		        int pad = 0;
		        try {
		        	// If the last char is not a digit, the token is used whole with no padding
		        	// restored, and the failure is only logged. A digit above 3 makes the
		        	// substring below throw, which leads to null.
		        	pad = Integer.parseInt(pathcookie.substring(pathcookie.length()-1));
		        	pathcookie = pathcookie.substring(0,pathcookie.length()-1);
		        } catch( Exception ex) {
					if( errorLevel ) {
						ProxyLogger.PROXY.errorp( ProxyUtil.class, "decodeCookieNameAndPath", ex, ex.getMessage(), 
								new Object[] { } );
					}
		        }
		        pathcookie += (pad>0) ? "===".substring(0,pad) : "";
		        
				
				decompresser.setInput(b64d.decode(pathcookie));
				int len = 0;
				// Same chunk loop as in encoding; the inflated text must also fit in 4096 bytes.
				while( (len=decompresser.inflate(tmp)) == tmp.length ){
					b.put(tmp, 0, len);
				}
				b.put(tmp, 0, len);
				
				ret = new String(b.array(), 0, b.position(), "UTF-8").split( ";" );
				
			    
			} catch( Throwable th ) {
				if( errorLevel ) {
					ProxyLogger.PROXY.errorp( ProxyUtil.class, "decodeCookieNameAndPath", th, th.getMessage(), 
							new Object[] { } );
				}
			}
			if( traceEntryExit ) {
				ProxyLogger.PROXY.traceExit(ProxyUtil.class, "decodeCookieNameAndPath", ret ); 
			}
			decompresser.end();

			return ret;
		}

		//	//////////////////////////////////////////////////////////////////////////////
	  // Class Constants

	  // For use with writeErrorResponse
	  private static String errorFormatString = "'{' \"error\": '{'"+
			  							  		 "\"@code\":\"{0,number,###}\"," +
			  							  		 "\"param\" : [ {1} ]," + 
			  							  		 "\"details\" : \"{2}\""+
			  							  		 "}"+
			  							  		"}";
	  /**
	   * Literal braces are quoted as '{'. The ### pattern prints the code without grouping, e.g.
	   * 1234, not 1,234.
	   */
	  private static MessageFormat ERROR_MAIN_FORMAT = new MessageFormat( errorFormatString );
	  private static MessageFormat ERROR_PARAM_FORMAT = new MessageFormat( "'{'\"@name\":\"{0}\",\"value\" : \"{1}\"'}'" );
	  private static String NODETAILS = "";


	  // Contains regexps for trimming cookie paths
	  	public final static Pattern cookiePathPattern = Pattern
			.compile( "(/[^/]+/[^/:]+).*" );

	  	  // for updating cookie paths
	    public final static Pattern formsFilePattern = Pattern.compile("src=\"/?([^.]+.nsf)[^\"]+\"");
	    
	  // property declarations

	  // properties for Policies
	  // defines characteristics of the access
	  public static final String PROP_POLICY_URL = "PxyURL";

	  // defines the base location on the browser side
	  public static final String PROP_POLICY_CONTEXT = "PxyCtxt";

	  // defines the actions allowed on the local server
	  public static final String PROP_POLICY_ACTIONS = "PxyActions";

	  // defines the cookie characteristics for the code
	  public static final String PROP_POLICY_COOKIES = "PxyCookies";

	  // defines the header characteristics for the code
	  public static final String PROP_POLICY_HEADERS = "PxyHeaders";

	  // defines the mime types for the code
	  public static final String PROP_POLICY_MIMETYPES = "PxyMIMETypes";
	  
	  // just a list of the above policy attributes
	  public final static String [] POLICY_PROPS = { PROP_POLICY_URL, PROP_POLICY_CONTEXT, 
		  										  PROP_POLICY_ACTIONS, PROP_POLICY_COOKIES,
		  										  PROP_POLICY_HEADERS, PROP_POLICY_MIMETYPES };

	  
	  public static Pattern attFilePattern = Pattern.compile( "/\\$File/([^/]+)$" );

	  public static final HashMap<String, byte[]> QUICKR_IMAGE_DATA = new HashMap<String, byte[]>(2);

	  /**
	   * One vector per PROP_POLICY_* name, filled by readPropertiesFile; null until that first
	   * runs.
	   */
	  public static Map<String, Vector<Object>> staticPolicyMap = null;
	  
	  /**
	   * Chars left as they are by encodeURIComponent; every other code point becomes one %XX per
	   * UTF-8 byte.
	   */
	  final static String EX="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.!~*()";
	  /**
	   * Example: a space becomes "%20" and "é" becomes "%C3%A9". A null uri throws.
	   */
	  public static String encodeURIComponent(String uri) throws UnsupportedEncodingException {
		    int len=uri.length();		        
		    StringBuilder buf = new StringBuilder(len*3);	         
		    for (int i = 0; i < len; i = uri.offsetByCodePoints(i, 1)) {
		    	String ch = uri.substring(i, uri.offsetByCodePoints(i, 1));
		    	if (EX.indexOf(ch)==-1) {
		    		byte[] utf8 = ch.getBytes("UTF-8");        
		    		buf.append(getHex(utf8));
		    	} else {	            
		    		buf.append(ch);
		    	}
		    }
		    return buf.toString();
	  }

	  /**
	   * The 0xFF mask maps negative bytes to 128..255, and values below 16 get a leading zero;
	   * byte -61 becomes 195, giving "%C3".
	   */
	  public static String getHex(byte[] s) {
			StringBuilder buf = new StringBuilder(s.length*3); 
			for (int i = 0; i < s.length; i++) {
				int inta = s[i] & 0xFF;
				buf.append("%");
				if (inta <16) buf.append("0");
				buf.append(Long.toString(inta, 16).toUpperCase());
			}
			return buf.toString();
		}
		
	  /**
	   * Only a "/$File/<name>" at the very end is replaced, by dbPath as it is.
	   */
	  public static String fixUrl( String url, String dbPath ) throws MalformedURLException {
		  Matcher m = attFilePattern.matcher( url );
		  if( m.find() )
			  url = m.replaceFirst( "/\\$File/" + Matcher.quoteReplacement( dbPath ) );
		  return( url );
	  }

	  /**
	   * Returns an unconnected connection carrying cookie as its Cookie header and a 120000 ms
	   * read timeout. For https, a fresh context with default key and trust managers supplies the
	   * socket factory.
	   */
	  static public URLConnection httpGet( final String cookie, final String httpurl )
	      throws MalformedURLException, IOException, NoSuchAlgorithmException, KeyManagementException, URISyntaxException  {

		  URL url = new URL( httpurl );
		  URLConnection conn = url.openConnection();
	    if( url.getProtocol().toLowerCase().equals("https") ) {

	        // default trust managers
	        SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
	        SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
	        HttpsURLConnection c = (HttpsURLConnection)conn;
	        c.setSSLSocketFactory(sslSocketFactory);
	    }
	    conn.addRequestProperty("Cookie", cookie);
	    conn.setReadTimeout(120000);
		  return conn;
	  }

}
