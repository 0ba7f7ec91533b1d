/*
 * Stand-in for a Notes session (not the real API) over a data directory: notes.ini settings,
 * the signed-in user, the user's proxy policy settings from policies/<user>.properties, and
 * databases as folders. See the README for the data directory's layout.
 */
package lotus.domino;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class Session {

	private final File dataDirectory;

	private final String userName;

	private boolean convertMIME = true;

	public Session(File dataDirectory, String userName) {
		this.dataDirectory = dataDirectory;
		this.userName = userName;
	}

	File getDataDirectory() {
		return dataDirectory;
	}

	/**
	 * A notes.ini setting, names compared without case; Directory answers the data directory and
	 * a missing name answers "".
	 */
	public String getEnvironmentString(String name, boolean system) throws NotesException {
		// The system argument is ignored here, while the Notes API prefixes the name with a dollar
		// sign when system is false.
		if ("Directory".equalsIgnoreCase(name)) {
			return dataDirectory.getAbsolutePath();
		}
		File ini = new File(dataDirectory, "notes.ini");
		if (ini.isFile()) {
			try {
				for (String line : Files.readAllLines(ini.toPath(), StandardCharsets.UTF_8)) {
					int eq = line.indexOf('=');
					if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(name)) {
						return line.substring(eq + 1).trim();
					}
				}
			} catch (IOException e) {
				throw new NotesException(4000, "Cannot read " + ini, e);
			}
		}
		return "";
	}

	public String getEffectiveUserName() throws NotesException {
		return userName;
	}

	public String getUserName() throws NotesException {
		return userName;
	}

	/**
	 * The user's policy settings as a document whose items hold the '|'-separated values of
	 * policies/<name>.properties ('/' of the name written as '_'); null when there is none.
	 */
	public Document getUserPolicySettings(String server, String name, int type) throws NotesException {
		File file = new File(new File(dataDirectory, "policies"), name.replace('/', '_') + ".properties");
		if (!file.isFile()) {
			return null;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			props.load(reader);
		} catch (IOException e) {
			throw new NotesException(4000, "Cannot read " + file, e);
		}
		Map<String, Vector<Object>> items = new HashMap<String, Vector<Object>>();
		for (String key : props.stringPropertyNames()) {
			Vector<Object> values = new Vector<Object>();
			for (String value : props.getProperty(key).split("\\|", -1)) {
				values.add(value.trim());
			}
			items.put(key, values);
		}
		return new Document(items);
	}

	public Database getDatabase(String server, String path) throws NotesException {
		return getDatabase(server, path, false);
	}

	/** The database stored in the folder at path under the data directory; null when there is none. */
	public Database getDatabase(String server, String path, boolean create) throws NotesException {
		// The server and create arguments are ignored here, so a missing folder always gives null,
		// while in the Notes API a true createOnFail creates the database.
		if (path == null || path.isEmpty()) {
			return null;
		}
		String filePath = path.replace('\\', '/');
		File folder = new File(dataDirectory, filePath);
		return folder.isDirectory() ? new Database(this, filePath, folder) : null;
	}

	public DbDirectory getDbDirectory(String server) throws NotesException {
		return new DbDirectory(this);
	}

	public Stream createStream() throws NotesException {
		return new Stream();
	}

	public boolean isConvertMIME() throws NotesException {
		return convertMIME;
	}

	public void setConvertMIME(boolean flag) throws NotesException {
		convertMIME = flag;
	}
}
