/*
 * Stand-in for the Domino server's per-thread Notes context (not the real API). The stand-in host
 * names the data directory once and the signed-in user for each request thread; without a user
 * the session is the server's own.
 */
package com.ibm.domino.osgi.core.context;

import java.io.File;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Session;

public class ContextInfo {

	/** The name a thread's session runs under when no user has signed in: the server itself. */
	public static final String SERVER_NAME = "CN=Server/O=Stand-in";

	private static volatile File dataDirectory = new File("stubs/data");

	private static final ThreadLocal<String> USER = new ThreadLocal<String>();

	private static final ThreadLocal<Session> SESSION = new ThreadLocal<Session>();

	public static void setDataDirectory(File directory) {
		dataDirectory = directory;
	}

	public static File getDataDirectory() {
		return dataDirectory;
	}

	/** Called by the stand-in host around each request; null clears the thread's user. */
	public static void setUserName(String userName) {
		if (userName == null) {
			USER.remove();
		} else {
			USER.set(userName);
		}
		SESSION.remove();
	}

	public static void initNotesContext() {
		SESSION.remove();
	}

	public static void termNotesContext() {
		SESSION.remove();
	}

	public static Session getUserSession() {
		Session session = SESSION.get();
		if (session == null) {
			String user = USER.get();
			session = new Session(dataDirectory, user == null ? SERVER_NAME : user);
			SESSION.set(session);
		}
		return session;
	}

	/** The signed-in user's mail database, or null when it can't be opened. */
	public static Database getUserDatabase() {
		try {
			return getUserSession().getDbDirectory(null).openMailDatabase();
		} catch (NotesException e) {
			return null;
		}
	}
}
