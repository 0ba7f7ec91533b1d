/*
 * Stand-in for the host's platform object (not the real API): the name is "Domino", or "Notes"
 * when the system property domino.platform says the host plays the Notes client.
 */
package com.ibm.commons;

public class Platform {

	private static final Platform INSTANCE = new Platform();

	public static Platform getInstance() {
		return INSTANCE;
	}

	public String getName() {
		return "Notes".equals(System.getProperty("domino.platform")) ? "Notes" : "Domino";
	}
}
