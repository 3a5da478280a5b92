package valvadex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A text with named placeholders, e.g. "{host}-{ip}" with open "{" and close "}". */
public class ParamText {
	/** Alternating literal text and key names: even indexes are text, odd indexes are keys. */
	private final List<String> parts = new ArrayList<String>();

	/**
	 * For example, "{host}-{ip}" gives the parts "", "host", "-", "ip", "".
	 */
	public ParamText(String pattern, String open, String close) {
		int pos = 0;
		while (true) {
			int x = pattern.indexOf(open, pos);
			// The close marker is searched for only after the open marker, so "}{a}" still finds
			// key a.
			int y = x < 0 ? -1 : pattern.indexOf(close, x + open.length());
			// No open marker, or an open marker without a close marker, ends parsing; the rest is
			// kept as literal text.
			if (y < 0) {
				parts.add(pattern.substring(pos));
				break;
			}
			parts.add(pattern.substring(pos, x));
			parts.add(pattern.substring(x + open.length(), y));
			pos = y + close.length();
		}
	}

	public List<String> getKeyList() {
		List<String> keys = new ArrayList<String>();
		for (int i = 1; i < parts.size(); i += 2) {
			keys.add(parts.get(i));
		}
		return keys;
	}

	/** Substitutes each placeholder; a key missing from the map gives an empty string. */
	public String getText(Map<String, String> values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			if (i % 2 == 0) {
				sb.append(parts.get(i));
			} else {
				String v = values.get(parts.get(i));
				if (v != null)
					sb.append(v);
			}
		}
		return sb.toString();
	}
}
