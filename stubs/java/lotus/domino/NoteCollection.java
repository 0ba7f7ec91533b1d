/*
 * Stand-in for a Notes note collection (not the real API): with design elements selected and a
 * $TITLE="name" formula, it collects the file resource of that title under design/.
 */
package lotus.domino;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteCollection {

	private static final Pattern TITLE_FORMULA = Pattern.compile("\\s*\\$TITLE\\s*=\\s*\"([^\"]*)\"\\s*");

	private final Database database;

	private boolean designElements;

	private String formula;

	private final List<String> noteIds = new ArrayList<String>();

	NoteCollection(Database database) {
		this.database = database;
	}

	public void selectAllDesignElements(boolean flag) throws NotesException {
		designElements = flag;
	}

	public void setSelectionFormula(String formula) throws NotesException {
		this.formula = formula;
	}

	public void buildCollection() throws NotesException {
		noteIds.clear();
		String[] titles = new File(database.getFolder(), "design").list();
		if (!designElements || titles == null) {
			return;
		}
		Matcher m = formula == null ? null : TITLE_FORMULA.matcher(formula);
		// Only a $TITLE="name" formula is accepted here and any other throws, where Notes
		// evaluates any selection formula against the notes.
		if (m != null && !m.matches()) {
			throw new NotesException(4000, "Unsupported selection formula: " + formula);
		}
		for (String title : titles) {
			if (m == null || m.group(1).equalsIgnoreCase(title)) {
				noteIds.add(title);
			}
		}
	}

	public int getCount() throws NotesException {
		return noteIds.size();
	}

	public String getFirstNoteID() throws NotesException {
		return noteIds.isEmpty() ? "" : noteIds.get(0);
	}
}
