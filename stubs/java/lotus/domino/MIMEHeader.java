/*
 * Stand-in for a Notes MIME header (not the real API): a name, a value and its parameters, each
 * parameter's value kept as written (quotes included).
 */
package lotus.domino;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor splits the text at semicolons outside double quotes, skipping any character
 * escaped by a backslash inside quotes. The first part becomes the trimmed value; later parts
 * lacking an equals sign after their first character are dropped. Parameter names are lower-cased
 * for lookup.
 */
public class MIMEHeader {

	private final String name;

	private String value;

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	MIMEHeader(String name, String valueAndParams) {
		this.name = name;
		String[] parts = splitOutsideQuotes(valueAndParams);
		value = parts[0].trim();
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0) {
				params.put(parts[i].substring(0, eq).trim().toLowerCase(), parts[i].substring(eq + 1).trim());
			}
		}
	}

	private static String[] splitOutsideQuotes(String text) {
		List<String> parts = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (c == '\\' && quoted) {
				i++;
			} else if (c == ';' && !quoted) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts.toArray(new String[0]);
	}

	public String getHeaderName() throws NotesException {
		return name;
	}

	public String getHeaderVal() throws NotesException {
		return value;
	}

	public String getHeaderValAndParams() throws NotesException {
		StringBuilder out = new StringBuilder(value);
		for (Map.Entry<String, String> param : params.entrySet()) {
			out.append("; ").append(param.getKey()).append('=').append(param.getValue());
		}
		return out.toString();
	}

	/** The parameter's value as written, or null when the header has no such parameter. */
	public String getParamVal(String paramName) throws NotesException {
		return params.get(paramName.toLowerCase());
	}

	public boolean setHeaderVal(String headerValue) throws NotesException {
		value = headerValue;
		return true;
	}

	public boolean setParamVal(String paramName, String paramValue) throws NotesException {
		params.put(paramName.toLowerCase(), paramValue);
		return true;
	}
}
