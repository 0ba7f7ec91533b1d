/*
 * Stand-in for a Notes database directory (not the real API): opens the mail database that
 * MailFile in notes.ini names.
 */
package lotus.domino;

public class DbDirectory {

	private final Session session;

	DbDirectory(Session session) {
		this.session = session;
	}

	public Database openMailDatabase() throws NotesException {
		return session.getDatabase("", session.getEnvironmentString("MailFile", true));
	}
}
