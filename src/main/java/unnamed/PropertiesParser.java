package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/** Reads key/value lines and normalises whitespace. */
public final class PropertiesParser {

	/**
	 * Reads lines of the form key sep value; empty lines and lines starting with # are skipped.
	 */
	public static Hashtable parse(InputStream in, char sep, String enc) throws IOException {
		Hashtable table = new Hashtable();
		InputStreamReader reader = new InputStreamReader(in, enc);
		StringBuffer line = new StringBuffer();
		for (int c = reader.read(); ; c = reader.read()) {
			if (c >= 0 && c != '\n' && c != '\r') {
				line.append((char) c);
				continue;
			}
			String s = line.toString().trim();
			int i = s.indexOf(sep);
			if (i > 0 && s.charAt(0) != '#') {
				table.put(s.substring(0, i).trim(), s.substring(i + 1).trim());
			}
			line.setLength(0);
			if (c < 0) {
				break;
			}
		}
		reader.close();
		return table;
	}

	/**
	 * Collapses each run of whitespace to one space. The ends are kept, so text from adjacent tags
	 * stays apart.
	 */
	public static String normalize(String text) {
		StringBuffer b = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c > ' ') {
				b.append(c);
			} else if (b.length() == 0 || b.charAt(b.length() - 1) != ' ') {
				b.append(' ');
			}
		}
		return b.toString();
	}
}
