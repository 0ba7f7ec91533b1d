/*
 * Stand-in for a Notes database (not the real API): a folder under the data directory holding
 * documents as <UNID>.eml MIME messages and file resources under design/.
 */
package lotus.domino;

import java.io.File;

public class Database {

	private final Session session;

	private final String filePath;

	private final File folder;

	Database(Session session, String filePath, File folder) {
		this.session = session;
		this.filePath = filePath;
		this.folder = folder;
	}

	File getFolder() {
		return folder;
	}

	public String getFilePath() throws NotesException {
		return filePath;
	}

	/**
	 * Always empty, unlike Domino, where only local databases give an empty server.
	 */
	public String getServer() throws NotesException {
		return "";
	}

	public Document getDocumentByUNID(String unid) throws NotesException {
		File file = new File(folder, unid + ".eml");
		if (unid.indexOf('/') >= 0 || unid.indexOf('\\') >= 0 || !file.isFile()) {
			throw new NotesException(4091, "Invalid universal id");
		}
		return new Document(file);
	}

	/** Note ids here are the titles of file resources, as NoteCollection hands them out. */
	public Document getDocumentByID(String noteId) throws NotesException {
		File file = new File(new File(folder, "design"), noteId);
		if (noteId.indexOf('/') >= 0 || noteId.indexOf('\\') >= 0 || !file.isFile()) {
			throw new NotesException(4091, "Invalid note id");
		}
		return new Document(file, true);
	}

	public NoteCollection createNoteCollection(boolean selectAllFlag) throws NotesException {
		return new NoteCollection(this);
	}

	/**
	 * Frees nothing, unlike Domino, where recycle releases the back-end object.
	 */
	public void recycle() throws NotesException {
	}
}
