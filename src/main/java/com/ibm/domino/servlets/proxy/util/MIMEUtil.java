package com.ibm.domino.servlets.proxy.util;

import com.ibm.domino.servlets.proxy.ProxyConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.Stream;

/**
 * Static helpers that inspect and rearrange Domino MIME trees in place.
 */
public class MIMEUtil {

	/**
	 * Debug utility to print the structure of a given MIME tree.
	 */
	public static void printMIMEStructure(MIMEEntity MIMEBodyEntity) throws NotesException {
		int indent = 1;
		MIMEEntity currentMIMEEntity = MIMEBodyEntity;
		StringBuffer structure = new StringBuffer(10);
		// This is a depth-first walk through getNextEntity. indent is the current depth, starting
		// at 1 for the given entity, and the walk ends when it drops to 0 or no entity follows.
		while (currentMIMEEntity != null && indent>0) {

			StringBuffer tabs = new StringBuffer(indent);

			for (int i = 0; i < indent; i++) {
				tabs.append('\t');
			}
			String bound = currentMIMEEntity.getBoundaryStart();

			// Print the Boundary (start)
			structure.append(tabs).append(">>").append(bound.trim()).append('\n');

			// Print any MIME headers
			Vector headers = currentMIMEEntity.getHeaderObjects();
			Iterator HDRs = headers.iterator();
			MIMEHeader hdr;
			while(HDRs.hasNext()){
				hdr = (MIMEHeader)HDRs.next();
				structure.append(tabs);
				structure.append('[').append(hdr.getHeaderName())
				       .append(" : ")
				       .append(hdr.getHeaderValAndParams())
				       .append(']');
				structure.append('\n');
			}
			// Print the MIME Content
			try{
				// A null reader makes the BufferedReader constructor throw NullPointerException.
				// That skips only this part's content, and the walk continues.
				BufferedReader reader = new BufferedReader(currentMIMEEntity.getReader());
				String seg="";
				while (seg != null) {
					try{
						seg = reader.readLine();
						// Blank lines are left out of the dump.
						if(seg!=null && seg.equals("")==false){
							structure.append(tabs).append(seg.trim()).append('\n');
						}
					} catch (IOException ioe) {
						seg= null;
					}
				}
			}catch(java.lang.NullPointerException npe){
			}

			// Print the Boundary (end)
			structure.append(tabs).append("<<").append(currentMIMEEntity.getBoundaryEnd().trim()).append('\n');
			structure.append(tabs).append("---------------------------\n");

			// Sibling and child are read before advancing, because the depth change is decided by
			// comparing them with the next entity.
			MIMEEntity nextSibling = currentMIMEEntity.getNextSibling();
			MIMEEntity firstChild = currentMIMEEntity.getFirstChildEntity();
			currentMIMEEntity = currentMIMEEntity.getNextEntity();

			// If the next entity is this part's first child, the walk went down a level. If this
			// part has no next sibling, it goes back up one.
			if(firstChild!=null && firstChild == currentMIMEEntity){
				indent++;
			}else if(nextSibling==null){
				indent--;
			}


		}
		    ProxyLogger.PROXY.traceDebugp(QuickrUtil.class,"printMIMEStructure", structure.toString());
	}

	/**
	 * Inserts the given image as an inline part under a "multipart/related"
	 * parent of the given body entity, creating that parent if needed.
	 */
	public static void insertInlineImage(Session session, MIMEEntity MIMEBodyEntity, byte[] img) 
		throws NotesException {
		
		boolean traceEntryExitEnabled = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		boolean isTraceDebugEnabled = ProxyLogger.PROXY.isTraceDebugEnabled();
	    if(traceEntryExitEnabled){
	    	ProxyLogger.PROXY.traceEntry(MIMEUtil.class,"insertInlineImage",new Object[] {session, MIMEBodyEntity, img});
	    }
		
		Stream s = session.createStream();
		
		s.write(img);
		// The stream is rewound so setContentFromBytes reads the image from its first byte.
		s.setPosition(0);
		
		//Find or create MIME Entity for insert
		
		MIMEEntity parentPart=null, 
		           originalParentPart = MIMEBodyEntity.getParentEntity();
		
		//Walk up to find an existing multipart block.
		MIMEEntity marker  = MIMEBodyEntity.getParentEntity();
		// When the body sits inside multipart/alternative, the multipart/related wrapper is looked
		// for one level higher.
		if(marker!=null && marker.getNthHeader("Content-Type")
				                 .getHeaderVal()
				                 .equalsIgnoreCase("multipart/alternative")){
			//walk up over the "multipart/alternative"
			marker = marker.getParentEntity();
		}
		
		if(marker!=null && marker.getNthHeader("Content-Type")
                .getHeaderVal()
                .equalsIgnoreCase("multipart/related")){
			// An existing related parent is reused so no second related wrapper is nested around
			// the body.
			parentPart=marker;
		}else{	
			// A new related wrapper goes around the alternative part when there is one, which
			// keeps the body's alternatives together, and otherwise around the body itself.
			if(originalParentPart==null){
				parentPart=MIMEBodyEntity.createParentEntity();
			}else if(originalParentPart.getNthHeader("Content-Type")
					.getHeaderVal()
					.equalsIgnoreCase("multipart/alternative")){
				parentPart = originalParentPart.createParentEntity();
			} else {
				parentPart = MIMEBodyEntity.createParentEntity();
			}
			parentPart.getNthHeader("Content-Type").setHeaderVal("multipart/related");
		}
		
		if(isTraceDebugEnabled){
			// print the whole tree from its root
			MIMEEntity root = MIMEBodyEntity.getParentEntity();
			while(root.getParentEntity()!=null){
				root = root.getParentEntity();
			}
			printMIMEStructure(root);
		}
		
		// The image becomes a child of the related parent, next to the body or its alternatives.
		MIMEEntity imageEntity = parentPart.createChildEntity();
		imageEntity.setContentFromBytes(s, "image/gif", 1730);

		// Add some MIME headers to the image
		MIMEHeader imgContentType=imageEntity.getNthHeader("Content-Type");
		imgContentType.setParamVal("name", ProxyConstants.QUICKR_DOC_IMAGE_NAME);
		imgContentType.setParamVal("x-created-by", "\"iNotes Proxy\"");
		
		MIMEHeader imgContentDisposition = imageEntity.createHeader("Content-Disposition");
		imgContentDisposition.setHeaderVal("inline");
		imgContentDisposition.setParamVal("filename",ProxyConstants.QUICKR_DOC_IMAGE_NAME);
		
		MIMEHeader contentID = imageEntity.createHeader("Content-ID"); 
		contentID.setHeaderVal("<" + ProxyConstants.QUICKR_DOC_IMAGE_CID + ">");
		
		
		//Done
	
		s.recycle();
	    if(isTraceDebugEnabled){
			MIMEEntity root = MIMEBodyEntity.getParentEntity();
			while(root.getParentEntity()!=null){
				root = root.getParentEntity();
			}
			printMIMEStructure(root);
		}
		if(traceEntryExitEnabled){
	    	ProxyLogger.PROXY.traceExit(MIMEUtil.class,"insertInlineImage");
	    }
	}
	
	
	/**
	 * Convert the "text/plain" email to the "text/html" with "pre" tag.
	 * 
	 * @param session Domino session to use to convert the body
	 * @param textEntity MIME entity that we're operating on
	 * @param rootEntity MIME entity printed when debug tracing is enabled
	 * @return a reference to the new MIME part
	 */
	public static MIMEEntity insertHtmlPart(Session session, MIMEEntity textEntity, MIMEEntity rootEntity) throws Exception {
		boolean traceEntryExitEnabled = ProxyLogger.PROXY.isTraceEntryExitEnabled();
		boolean isDebug = ProxyLogger.PROXY.isTraceDebugEnabled();
	    if(traceEntryExitEnabled){
	    	ProxyLogger.PROXY.traceEntry(MIMEUtil.class,"insertHtmlPart",new Object[] {session,  textEntity,  rootEntity});
	    }

		Stream plainTextStream = session.createStream();
		String charset = textEntity.getCharset();
		String plainText = textEntity.getContentAsText();
		// All three pieces are encoded in the text part's own charset, which the HTML part names. A
		// null text yields an empty "<pre></pre>".
		plainTextStream.write("<pre>".getBytes(charset));
		if (plainText != null) {
			plainTextStream.write(escapeHtml(plainText).getBytes(charset));
		}
		plainTextStream.write("</pre>".getBytes(charset));


		MIMEEntity parentAlternate = textEntity.getParentEntity();

		// The HTML copy must be an alternative to the text. A text part not already under
		// multipart/alternative gets a new alternative parent first.
		if(parentAlternate==null || parentAlternate.getNthHeader("Content-Type").getHeaderVal().equalsIgnoreCase("multipart/alternative")==false){
			parentAlternate = textEntity.createParentEntity();
			parentAlternate.getNthHeader("Content-Type").setHeaderVal("multipart/alternative");
		}
		MIMEEntity htmlPart = parentAlternate.createChildEntity();
		htmlPart.setContentFromBytes(plainTextStream, "text/html; charset=" + charset, 1725);
		htmlPart.encodeContent(1726);
		// The stream is released only after its bytes have been copied into the new part.
		plainTextStream.recycle();
		if(isDebug) printMIMEStructure(rootEntity);
		if(traceEntryExitEnabled){
	    	ProxyLogger.PROXY.traceExit(MIMEUtil.class,"insertHtmlPart",htmlPart);
	    }

		return htmlPart;
	}
	
	/**
	 * Encodes the characters of plain text that have a meaning in HTML.
	 */
	private static String escapeHtml(String text) {
		// Each character is replaced at most once in a single pass, so "&lt;" already in the text
		// becomes "&amp;lt;". For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		StringBuffer buf = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Strips quotes off a string if they are surrounding it.
	 * @param str
	 * @return a trimmed string or null if str == null
	 */
	public static String trimQuotes(String str){
		String rtn = null;

		if (str != null) { 
			int end = str.length()-1;
			// end>0 needs a length of at least 2, so a lone '"' is returned unchanged and "\"\""
			// becomes "". Only one outer pair is removed: "\"\"x\"\"" gives "\"x\"".
			if( end>0 && str.charAt(0) == '"' && str.charAt(end) == '"' ){
				rtn = str.substring(1,end);
			} else {
				rtn = str;
			}
		}

		return rtn;
	}
}
