/*
 * Maps the atom and xml prefixes to their namespace URIs and back, for XPath evaluation; other
 * prefixes resolve to the empty namespace.
 */
package com.ibm.domino.servlets.proxy.util;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * The namespaces of the XPath expressions over Atom answers: prefix "atom" is the Atom namespace
 * and "xml" the XML one.
 */
public class QuickrNamespaceContext implements NamespaceContext {

	public static final String ATOM_NS = "http://www.w3.org/2005/Atom"; //$NON-NLS-1$

	public String getNamespaceURI(String prefix) {
		if ("atom".equals(prefix)) { //$NON-NLS-1$
			return ATOM_NS;
		}
		if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
			return XMLConstants.XML_NS_URI;
		}
		// An unbound prefix gets the empty namespace URI, never null.
		return XMLConstants.NULL_NS_URI;
	}

	public String getPrefix(String namespaceURI) {
		if (ATOM_NS.equals(namespaceURI)) {
			return "atom"; //$NON-NLS-1$
		}
		if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
			return XMLConstants.XML_NS_PREFIX;
		}
		// An unknown namespace URI has no prefix.
		return null;
	}

	public Iterator<String> getPrefixes(String namespaceURI) {
		String prefix = getPrefix(namespaceURI);
		// Yields at most one prefix, the same one getPrefix returns.
		return prefix == null ? Collections.<String>emptyIterator() : Collections.singleton(prefix).iterator();
	}
}
