/*
 * Stand-in for the Notes Java API's checked exception (not the real class): an error id and text.
 */
package lotus.domino;

/**
 * Extends Exception here, where the Notes API's class extends the CORBA UserException; both are
 * checked exceptions with public id and text fields.
 */
public class NotesException extends Exception {

	private static final long serialVersionUID = 1L;

	public final int id;

	public final String text;

	public NotesException(int id, String text) {
		super(text);
		this.id = id;
		this.text = text;
	}

	public NotesException(int id, String text, Throwable cause) {
		super(text, cause);
		this.id = id;
		this.text = text;
	}
}
