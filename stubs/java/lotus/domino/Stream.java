/*
 * Stand-in for a Notes stream (not the real API): bytes in memory with a read position; text is
 * written as UTF-8.
 */
package lotus.domino;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Stream {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	private int position;

	Stream() {
	}

	byte[] toByteArray() {
		return bytes.toByteArray();
	}

	/** Appends the bytes at the end of the stream. */
	public int write(byte[] buffer) throws NotesException {
		bytes.write(buffer, 0, buffer.length);
		position = bytes.size();
		return buffer.length;
	}

	public int writeText(String text) throws NotesException {
		return write(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The bytes from the position to the end. */
	public byte[] read() throws NotesException {
		byte[] all = bytes.toByteArray();
		byte[] rest = Arrays.copyOfRange(all, Math.min(position, all.length), all.length);
		position = all.length;
		return rest;
	}

	public void setPosition(int position) throws NotesException {
		this.position = position;
	}

	public void truncate() throws NotesException {
		bytes.reset();
		position = 0;
	}

	/**
	 * Does nothing here; in the Notes API recycle frees the stream's back-end object.
	 */
	public void recycle() throws NotesException {
	}
}
