/*
 * Stand-in for a Notes attachment (not the real API): the decoded bytes of a mail's attachment
 * part.
 */
package lotus.domino;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class EmbeddedObject {

	private final byte[] data;

	EmbeddedObject(byte[] data) {
		this.data = data;
	}

	public InputStream getInputStream() throws NotesException {
		return new ByteArrayInputStream(data);
	}

	public int getFileSize() throws NotesException {
		return data.length;
	}

	/**
	 * Does nothing in this stub, unlike the Notes API, where recycle frees the object's back-end
	 * handle.
	 */
	public void recycle() throws NotesException {
	}
}
