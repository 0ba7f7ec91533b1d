/*
 * Holds the string constants, numeric error codes and configuration file location shared by the
 * proxy servlets. Most values are literals; the error codes are non-final public static ints.
 * PROXY_CONFIG_PROPERTIES is worked out once, when the class loads, from the Directory environment
 * value of the current user session.
 */
package com.ibm.domino.servlets.proxy;

import com.ibm.domino.osgi.core.context.ContextInfo;

import java.io.File;

import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * Defines various constants for Quickr iNotes integration proxy servlet
 *
 */
public class ProxyConstants {
	
	// =========================================================================
	// CONSTANTS
	// =========================================================================
	
	public static final File PROXY_CONFIG_PROPERTIES;
	
	/**
	 * Name of the item whose MIME entities are read and rewritten when a link replaces an
	 * attachment.
	 */
	public static final String NOTES_FIELD_BODY = "Body";
	
	public static final String QUICKR_DOC_IMAGE_CID   = "0000000001337";
	/**
	 * Built from the content ID above, so changing the ID also changes this file name.
	 */
	public static final String QUICKR_DOC_IMAGE_NAME  = "Image." + QUICKR_DOC_IMAGE_CID + ".gif";
	
	public static final String MIME_CONTENT_TYPE_MULTI_REL      = "multipart/related";
	public static final String MIME_CONTENT_TYPE_MULTI_ALT      = "multipart/alternative";
	public static final String MIME_CONTENT_TYPE_TEXT_HTML      = "text/html";
	/**
	 * Content type used when rewritten HTML is stored back into a MIME part.
	 */
	public static final String MIME_CONTENT_TYPE_TEXT_HTML_UTF8 = "text/html;charset=UTF-8";
	public static final String MIME_CONTENT_TYPE_TEXT_PLAIN     = "text/plain";
	public static final String MIME_CONTENT_TYPE_IMAGE_GIF      = "image/gif";
	
	/**
	 * Compared ignoring case; a MIME part without Content-Disposition is treated as having this
	 * value.
	 */
	public static final String MIME_CONTENT_DISPOSITION_INLINE = "inline";
	
	public static final String MIME_PARAM_NAME       = "name";
	public static final String MIME_PARAM_FILENAME   = "filename";

	public static final String MIME_CUSTOM_PARAM_CREATED_BY     = "x-created-by";
	public static final String MIME_CUSTOM_PARAM_CREATED_BY_VAL = "\"iNotes Proxy\"";
	
	public static final String METHOD_DELETE = "DELETE";
	public static final String METHOD_GET    = "GET";
	public static final String METHOD_POST   = "POST";
	public static final String METHOD_PUT    = "PUT";
	public static final String METHOD_HEAD   = "HEAD";
	
	public static final String HEADER_CONTENT_LENGTH      = "Content-Length";
	public static final String HEADER_CONTENT_TYPE        = "Content-Type";
	public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
	public static final String HEADER_CONTENT_ID          = "Content-ID";
	public static final String HEADER_CONTENT_ENCODING    = "Content-Encoding";
	/**
	 * Its presence marks a POST as an attachment upload, and its URL-encoded value becomes the
	 * file's label.
	 */
	public static final String HEADER_SLUG_RENAME         = "Slug-Rename";
	public static final String HEADER_SLUG                = "Slug";
	
	public static final String CHARSET_ENCODING_UTF8      = "UTF-8";
	
	/**
	 * Prefix and suffix that frame a UTF-8 Base64 MIME encoded word.
	 */
	public static final String QUICKR_SLUG_FORMAT_PREFIX  = "=?UTF-8?B?";
	public static final String QUICKR_SLUG_FORMAT_SUFFIX  = "?=";
	
	// =========================================================================
	// Error codes
	// =========================================================================
	
	public static int CUSTOM_ERR_PROXY_UNEXPECTED                       = 1000;
	/**
	 * Grouped by thousands: 1000s for general proxy errors, 2000s for one external service and
	 * 3000s for file operations. These values are passed as error ids to QuickrProxyException.
	 */
	public static int CUSTOM_ERR_PROXY_URL_NOT_LISTED                   = 1001;
	public static int CUSTOM_ERR_PROXY_METHOD_NOT_ALLOWED               = 1002;
	public static int CUSTOM_ERR_PROXY_NO_PROXY_INFO                    = 1003;
	public static int CUSTOM_ERR_PROXY_RETURN_TYPE                      = 1004;
	public static int CUSTOM_ERR_PROXY_USER_ANON                        = 1005;
	
	public static int CUSTOM_ERR_GOOGLE_UNEXPECTED                      = 2001;
	public static int CUSTOM_ERR_GOOGLE_MISSING_GSESSIONID              = 2002;
	
	public static int CUSTOM_ERR_QUICKR_UNEXPECTED                      = 3000;
	public static int CUSTOM_ERR_QUICKR_MULTIFILE_RENAME                = 3001;
	public static int CUSTOM_ERR_QUICKR_INSERTING_LINK_GENERAL          = 3002;
	public static int CUSTOM_ERR_QUICKR_INSERTING_LINK_NOTES_EXCEPTION  = 3003;
	public static int CUSTOM_ERR_QUICKR_INSERTING_LINK_NO_MIME          = 3004;

	static {
		// Runs when the class is first loaded and needs a user session from the context at that
		// moment.
		Session ns = ContextInfo.getUserSession();
		File file = null;
		try {
			// Joins the Directory environment value with properties/proxy-config.properties using
			// the platform's separator character.
			StringBuffer defaultPropFile = new StringBuffer(ns.getEnvironmentString("Directory", true))
												.append(File.separatorChar).append("properties")
												.append(File.separatorChar).append("proxy-config.properties"); 
			file = new File(defaultPropFile.toString());
		} catch (NotesException e) {
			// On failure the trace is printed and file stays null, so PROXY_CONFIG_PROPERTIES can
			// be null.
			e.printStackTrace();
		}
		PROXY_CONFIG_PROPERTIES = file;
	}
	
}
