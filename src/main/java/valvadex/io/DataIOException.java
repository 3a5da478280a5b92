package valvadex.io;

/** Unchecked failure of a DataInputX/DataOutputX read or write. */
public class DataIOException extends RuntimeException {
	/**
	 * Used without a cause for format errors such as bad lengths or unknown type codes.
	 */
	public DataIOException(String message) {
		super(message);
	}

	public DataIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
