package app.codec;

/**
 * Exception related to dictionary lookups.
 */
public final class LookupException extends DictionaryException {
   public LookupException(int code) {
   }
}
