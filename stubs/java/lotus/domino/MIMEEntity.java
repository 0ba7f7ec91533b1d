/*
 * Stand-in for a Notes MIME entity (not the real API): one node of a document's Body tree, with
 * its headers, its decoded content (a leaf) or its children (a multipart), read from and written
 * to the document's .eml file with JavaMail.
 */
package lotus.domino;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;

public class MIMEEntity {

	private static final String CONTENT_TYPE = "Content-Type";

	private static final String TRANSFER_ENCODING = "Content-Transfer-Encoding";

	private final Document document;

	private MIMEEntity parent;

	private final List<MIMEEntity> children = new ArrayList<MIMEEntity>();

	private final List<MIMEHeader> headers = new ArrayList<MIMEHeader>();

	private byte[] content = new byte[0];

	private MIMEEntity(Document document, MIMEEntity parent) {
		this.document = document;
		this.parent = parent;
	}

	/** The headers that belong to the Body rather than to the message. */
	static boolean isEntityHeader(String name) {
		return name.toLowerCase().startsWith("content-");
	}

	static MIMEEntity read(Document document, MIMEEntity parent, Part part, boolean root) throws MessagingException, IOException {
		MIMEEntity entity = new MIMEEntity(document, parent);
		for (Enumeration<?> e = part.getAllHeaders(); e.hasMoreElements();) {
			Header header = (Header) e.nextElement();
			if (!root || isEntityHeader(header.getName())) {
				entity.headers.add(new MIMEHeader(header.getName(), MimeUtility.unfold(header.getValue())));
			}
		}
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				entity.children.add(read(document, entity, multipart.getBodyPart(i), false));
			}
		} else {
			try (InputStream in = part.getInputStream()) {
				entity.content = IOUtils.toByteArray(in);
			}
		}
		return entity;
	}

	/** Puts this entity's headers and content into the JavaMail part. */
	void write(MimePart part) throws MessagingException, NotesException {
		boolean multipart = isMultipart();
		MIMEHeader contentType = getNthHeader(CONTENT_TYPE);
		if (multipart) {
			String type = contentType == null ? "multipart/mixed" : contentType.getHeaderVal();
			MimeMultipart parts = new MimeMultipart(type.substring(type.indexOf('/') + 1));
			for (MIMEEntity child : children) {
				MimeBodyPart bodyPart = new MimeBodyPart();
				child.write(bodyPart);
				parts.addBodyPart(bodyPart);
			}
			part.setContent(parts);
		} else {
			String type = contentType == null ? "text/plain" : contentType.getHeaderValAndParams();
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(content, type)));
		}
		for (MIMEHeader header : headers) {
			// a multipart's Content-Type comes from JavaMail, with the boundary it writes
			if (!(multipart && header.getHeaderName().equalsIgnoreCase(CONTENT_TYPE))) {
				part.addHeader(header.getHeaderName(), header.getHeaderValAndParams());
			}
		}
	}

	byte[] getContent() {
		return content;
	}

	private boolean isMultipart() throws NotesException {
		MIMEHeader type = getNthHeader(CONTENT_TYPE);
		return !children.isEmpty() || (type != null && type.getHeaderVal().toLowerCase().startsWith("multipart/"));
	}

	public MIMEHeader getNthHeader(String headerName) throws NotesException {
		for (MIMEHeader header : headers) {
			if (header.getHeaderName().equalsIgnoreCase(headerName)) {
				return header;
			}
		}
		return null;
	}

	public Vector<MIMEHeader> getHeaderObjects() throws NotesException {
		return new Vector<MIMEHeader>(headers);
	}

	public MIMEHeader createHeader(String headerName) throws NotesException {
		MIMEHeader header = new MIMEHeader(headerName, "");
		headers.add(header);
		return header;
	}

	private void setHeader(String headerName, String valueAndParams) throws NotesException {
		MIMEHeader old = getNthHeader(headerName);
		MIMEHeader header = new MIMEHeader(headerName, valueAndParams);
		if (old == null) {
			headers.add(header);
		} else {
			headers.set(headers.indexOf(old), header);
		}
	}

	public MIMEEntity getParentEntity() throws NotesException {
		return parent;
	}

	public MIMEEntity getFirstChildEntity() throws NotesException {
		return children.isEmpty() ? null : children.get(0);
	}

	public MIMEEntity getNextSibling() throws NotesException {
		if (parent == null) {
			return null;
		}
		int at = parent.children.indexOf(this);
		return at + 1 < parent.children.size() ? parent.children.get(at + 1) : null;
	}

	/** The next entity of a depth-first walk: the first child, else the next sibling of this or of an ancestor. */
	public MIMEEntity getNextEntity() throws NotesException {
		if (!children.isEmpty()) {
			return children.get(0);
		}
		for (MIMEEntity entity = this; entity != null; entity = entity.parent) {
			MIMEEntity sibling = entity.getNextSibling();
			if (sibling != null) {
				return sibling;
			}
		}
		return null;
	}

	/** A new multipart/mixed entity takes this one's place and holds it as its only child. */
	public MIMEEntity createParentEntity() throws NotesException {
		MIMEEntity wrapper = new MIMEEntity(document, parent);
		wrapper.headers.add(new MIMEHeader(CONTENT_TYPE, "multipart/mixed"));
		if (parent == null) {
			document.setBody(wrapper);
		} else {
			parent.children.set(parent.children.indexOf(this), wrapper);
		}
		wrapper.children.add(this);
		parent = wrapper;
		return wrapper;
	}

	/** A new empty entity, the last child of this one. */
	public MIMEEntity createChildEntity() throws NotesException {
		MIMEEntity child = new MIMEEntity(document, this);
		children.add(child);
		return child;
	}

	public void remove() throws NotesException {
		if (parent != null) {
			parent.children.remove(this);
			parent = null;
		}
	}

	/** The charset parameter of the Content-Type, US-ASCII when there is none. */
	public String getCharset() throws NotesException {
		MIMEHeader type = getNthHeader(CONTENT_TYPE);
		String charset = type == null ? null : type.getParamVal("charset");
		if (charset == null) {
			return "US-ASCII";
		}
		return charset.length() > 1 && charset.startsWith("\"") ? charset.substring(1, charset.length() - 1) : charset;
	}

	/** The decoded text of a leaf; null for a multipart. */
	public String getContentAsText() throws NotesException {
		if (isMultipart()) {
			return null;
		}
		try {
			return new String(content, getCharset());
		} catch (UnsupportedEncodingException e) {
			throw new NotesException(4000, "Unknown charset " + getCharset(), e);
		}
	}

	public void getContentAsBytes(Stream stream) throws NotesException {
		stream.write(content);
	}

	/** A reader of the text of a leaf; null for a multipart. */
	public Reader getReader() throws NotesException {
		String text = getContentAsText();
		return text == null ? null : new StringReader(text);
	}

	/** The whole stream's text, in the charset that the content type names (UTF-8 when none). */
	public void setContentFromText(Stream stream, String contentType, int encoding) throws NotesException {
		String text = new String(stream.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
		setHeader(CONTENT_TYPE, contentType);
		String charset = getNthHeader(CONTENT_TYPE).getParamVal("charset");
		try {
			content = text.getBytes(charset == null ? "UTF-8" : charset.replace("\"", ""));
		} catch (UnsupportedEncodingException e) {
			throw new NotesException(4000, "Unknown charset " + charset, e);
		}
		encodeContent(encoding);
	}

	/** The whole stream's bytes. */
	public void setContentFromBytes(Stream stream, String contentType, int encoding) throws NotesException {
		content = stream.toByteArray();
		setHeader(CONTENT_TYPE, contentType);
		encodeContent(encoding);
	}

	/** The transfer encoding the content is written with: 1725 none, 1726 quoted-printable, 1727 base64, 1728 7bit, 1729 8bit, 1730 binary. */
	public void encodeContent(int encoding) throws NotesException {
		String[] names = { null, "quoted-printable", "base64", "7bit", "8bit", "binary" };
		if (encoding < 1725 || encoding > 1730) {
			throw new NotesException(4000, "Unsupported encoding " + encoding);
		}
		// Only the Content-Transfer-Encoding header changes here and the stored bytes stay
		// decoded, unlike the Notes API, whose encodeContent encodes the content itself.
		MIMEHeader old = getNthHeader(TRANSFER_ENCODING);
		if (old != null) {
			headers.remove(old);
		}
		if (names[encoding - 1725] != null) {
			setHeader(TRANSFER_ENCODING, names[encoding - 1725]);
		}
	}

	private String boundary() throws NotesException {
		MIMEHeader type = getNthHeader(CONTENT_TYPE);
		String boundary = type == null ? null : type.getParamVal("boundary");
		return boundary == null ? "=_" + Integer.toHexString(System.identityHashCode(this)) : boundary.replace("\"", "");
	}

	public String getBoundaryStart() throws NotesException {
		return parent == null ? "" : "--" + parent.boundary();
	}

	public String getBoundaryEnd() throws NotesException {
		return isMultipart() ? "--" + boundary() + "--" : "";
	}
}
