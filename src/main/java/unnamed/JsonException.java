package unnamed;

/**
 * Thrown when a JSON text cannot be read, or its contents are not what the reader needs.
 */
public class JsonException extends Exception {
	public JsonException(String message) {
		super(message);
	}
}
