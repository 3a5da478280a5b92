package valvadex.lang;

/**
 * A callback that takes one value and may throw any checked exception.
 */
public interface H1<T> {
	void process(T t) throws Exception;
}
