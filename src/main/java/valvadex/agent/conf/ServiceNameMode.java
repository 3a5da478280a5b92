package valvadex.agent.conf;

public class ServiceNameMode {

	public final static int FULL = 0;
	public final static int CLASS = 1;
	public final static int METHOD = 2;
	public final static int FIRST_STRING = 3;
	public final static int ARG_INDEX = 4;

	/**
	 * Converts a service name mode name to its constant.
	 * 
	 * @param name
	 *            : full, class, method, string or arg
	 * @return the mode, FULL when the name is unknown
	 */
	public static int getMode(String name) {
		if (name.equals("full")) {
			return FULL;
		} else if (name.equals("class")) {
			return CLASS;
		} else if (name.equals("method")) {
			return METHOD;
		} else if (name.equals("string")) {
			return FIRST_STRING;
		} else if (name.equals("arg")) {
			return ARG_INDEX;
		}

		return FULL;
	}

	public static String getFirstString(Object[] arg) {
		if (arg == null) {
			return "none";
		}
		for (int i = 0; i < arg.length; i++) {
			// Only exact String instances match; subclasses and CharSequences are passed over.
			if (arg[i] != null && arg[i].getClass() == String.class) {
				return (String) arg[i];
			}
		}
		return "none";
	}

	public static String getIndex(int x, Object[] arg) {
		// A negative x passes this check and throws; a null element at x throws
		// NullPointerException.
		if (arg == null || arg.length <= x) {
			return "none";
		}
		return arg[x].toString();
	}

}
