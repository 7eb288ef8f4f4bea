package app.codec;

/**
 * Handles data format exceptions.
 */
public final class FormatException extends DictionaryException {
   public FormatException(int code) {
   }
}
