/*
 * Stand-in for a Notes document (not the real API). Three kinds: the items of a policy settings
 * document; a mail, stored as a <UNID>.eml MIME message whose Body item is the MIME tree and
 * whose other message headers stay with the document; a file resource under design/.
 */
package lotus.domino;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class Document {

	private final Map<String, Vector<Object>> items;

	private final File file;

	private final boolean fileResource;

	/** The message headers that are not the Body's own (From, To, Subject, ...). */
	private final List<String[]> messageHeaders = new ArrayList<String[]>();

	private MIMEEntity body;

	Document(Map<String, Vector<Object>> items) {
		this.items = items;
		this.file = null;
		this.fileResource = false;
	}

	Document(File mail) {
		this(mail, false);
	}

	Document(File file, boolean fileResource) {
		this.items = new HashMap<String, Vector<Object>>();
		this.file = file;
		this.fileResource = fileResource;
	}

	void setBody(MIMEEntity body) {
		this.body = body;
	}

	/** The values of the item, or an empty Vector when there is no such item. */
	public Vector<Object> getItemValue(String name) throws NotesException {
		Vector<Object> values = items.get(name);
		return values == null ? new Vector<Object>() : new Vector<Object>(values);
	}

	/**
	 * Frees nothing, unlike Domino, where recycle releases the back-end object.
	 */
	public void recycle() throws NotesException {
	}

	/** The MIME tree of the Body item of a mail; null for other items and documents. */
	public MIMEEntity getMIMEEntity(String itemName) throws NotesException {
		if (file == null || fileResource || !"Body".equalsIgnoreCase(itemName)) {
			return null;
		}
		if (body == null) {
			try (InputStream in = new FileInputStream(file)) {
				MimeMessage message = new MimeMessage(null, in);
				for (Enumeration<?> e = message.getAllHeaders(); e.hasMoreElements();) {
					Header header = (Header) e.nextElement();
					if (!MIMEEntity.isEntityHeader(header.getName())) {
						messageHeaders.add(new String[] { header.getName(), header.getValue() });
					}
				}
				body = MIMEEntity.read(this, null, message, true);
			} catch (IOException | MessagingException e) {
				throw new NotesException(4000, "Cannot read " + file + ": " + e, e);
			}
		}
		return body;
	}

	/** The attachment part of a mail whose file name is the given one, or null. */
	public EmbeddedObject getAttachment(String fileName) throws NotesException {
		MIMEEntity entity = getMIMEEntity("Body");
		for (; entity != null; entity = entity.getNextEntity()) {
			MIMEHeader disposition = entity.getNthHeader("Content-Disposition");
			if (disposition == null || !"attachment".equalsIgnoreCase(disposition.getHeaderVal())) {
				continue;
			}
			String name = disposition.getParamVal("filename");
			MIMEHeader type = entity.getNthHeader("Content-Type");
			if (name == null && type != null) {
				name = type.getParamVal("name");
			}
			if (name != null && fileName.equals(decode(name))) {
				return new EmbeddedObject(entity.getContent());
			}
		}
		return null;
	}

	private static String decode(String name) {
		String plain = name.length() > 1 && name.startsWith("\"") && name.endsWith("\"") ? name.substring(1, name.length() - 1) : name;
		try {
			return MimeUtility.decodeText(plain);
		} catch (IOException e) {
			return plain;
		}
	}

	/** Mails are stored as MIME already: nothing to convert. */
	public void convertToMIME(int conversionType) throws NotesException {
	}

	/**
	 * Always true, with nothing closed or stored. Domino closes the open MIME streams and, when
	 * saveChanges is true, writes them into the item.
	 */
	public boolean closeMIMEEntities(boolean saveChanges) throws NotesException {
		return true;
	}

	public boolean save() throws NotesException {
		return save(false);
	}

	/** Writes the mail back to its .eml file. */
	public boolean save(boolean force) throws NotesException {
		// The force flag is ignored. In Domino, true saves even when someone else has saved the
		// document in the meantime.
		if (file == null || fileResource || body == null) {
			return true;
		}
		MimeMessage message = new MimeMessage(javax.mail.Session.getInstance(new Properties())) {
			@Override
			protected void updateMessageID() {
				// the mail keeps its own Message-ID
			}
		};
		File temp = new File(file.getPath() + ".tmp");
		try {
			for (String[] header : messageHeaders) {
				message.addHeader(header[0], header[1]);
			}
			body.write(message);
			message.saveChanges();
			try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(temp.toPath()))) {
				message.writeTo(out);
			}
			Files.move(temp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | MessagingException e) {
			throw new NotesException(4000, "Cannot save " + file + ": " + e, e);
		}
		return true;
	}

	/** A file resource as DXL: its data in base64 under fileresource/filedata. */
	public void generateXML(Writer writer) throws NotesException, IOException {
		// Other documents throw here, whereas Domino's generateXML writes any document as DXL.
		if (!fileResource) {
			throw new NotesException(4000, "Only file resources are exported here");
		}
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fileresource><filedata>\n");
		writer.write(Base64.getMimeEncoder().encodeToString(Files.readAllBytes(file.toPath())));
		writer.write("\n</filedata></fileresource>\n");
		writer.flush();
	}
}
