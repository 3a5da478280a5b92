package valvadex.lang;

/**
 * A callback that takes two values and may throw any checked exception.
 */
public interface H2<A, B> {
	void process(A a, B b) throws Exception;
}
