/*
 * Set once at class load: whether java.version starts with "1.5".
 */
package valvadex.util;

public class SystemUtil {
	public static final boolean IS_JAVA_1_5 = System.getProperty("java.version", "").startsWith("1.5");
}
