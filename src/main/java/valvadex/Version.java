package valvadex;

public class Version {

	/**
	 * The jar manifest's Implementation-Version; "dev" when run from classes.
	 */
	public static String getAgentFullVersion() {
		// Only a jar manifest supplies this value; classes loaded from a directory give null.
		String v = Version.class.getPackage().getImplementationVersion();
		return v == null ? "dev" : v;
	}
}
