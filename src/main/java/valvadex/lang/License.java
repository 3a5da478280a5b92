package valvadex.lang;

/**
 * Licences are issued outside this code and their format is not part of it, so no licence is
 * accepted here: getKey always throws.
 */
public class License {

	public static class Key {
		public long pcode;
	}

	public static Key getKey(String license) {
		// Callers must expect IllegalArgumentException for every input, null included.
		throw new IllegalArgumentException("this build reads no licence: the licence format is issued outside it");
	}
}
