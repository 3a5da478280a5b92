package valvadex.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public static String[] split(String s, char sep) {
		return split(s, String.valueOf(sep));
	}

	/** Splits at each literal occurrence of sep; empty pieces are dropped, null gives none. */
	public static String[] split(String s, String sep) {
		ArrayList<String> out = new ArrayList<String>();
		if (s == null)
			return new String[0];
		int pos = 0;
		while (true) {
			int x = s.indexOf(sep, pos);
			String piece = x < 0 ? s.substring(pos) : s.substring(pos, x);
			if (piece.length() > 0)
				out.add(piece);
			if (x < 0)
				break;
			// Resume after the whole separator, so "a,,b" split on "," gives a and b; leading and
			// trailing separators add nothing.
			pos = x + sep.length();
		}
		return out.toArray(new String[out.size()]);
	}

	/** Splits at any of the delimiter characters, like StringTokenizer. */
	public static String[] tokenizer(String s, String delims) {
		// StringTokenizer never returns empty tokens, so adjacent delimiters count as one; a null
		// s throws NullPointerException.
		StringTokenizer st = new StringTokenizer(s, delims);
		String[] out = new String[st.countTokens()];
		for (int i = 0; i < out.length; i++) {
			out[i] = st.nextToken();
		}
		return out;
	}

	/** How many times word occurs in s (non-overlapping). */
	public static int getWordCount(String s, String word) {
		// An empty word would match at every index, so it counts as 0.
		if (s == null || isEmpty(word))
			return 0;
		int n = 0;
		// Searching resumes after the match, so "aa" is counted twice in "aaaa", not three times.
		for (int x = s.indexOf(word); x >= 0; x = s.indexOf(word, x + word.length())) {
			n++;
		}
		return n;
	}

	public static boolean hasPrefix(String[] prefixes, String s) {
		if (prefixes == null || s == null)
			return false;
		for (String p : prefixes) {
			if (p != null && s.startsWith(p))
				return true;
		}
		return false;
	}

	/** Removes ch from both ends of s. */
	public static String strip(String s, char ch) {
		if (s == null)
			return null;
		int b = 0, e = s.length();
		while (b < e && s.charAt(b) == ch)
			b++;
		// Stopping at b means a string made only of ch comes out empty.
		while (e > b && s.charAt(e - 1) == ch)
			e--;
		return s.substring(b, e);
	}
}
