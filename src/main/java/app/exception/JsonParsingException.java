package app.exception;

/** Thrown when a JSON text that a message is built from cannot be parsed. */
public class JsonParsingException extends RuntimeException {
   public JsonParsingException(String message, Throwable cause) {
      super(message, cause);
   }
}
