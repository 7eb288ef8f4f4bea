/*
 * Unchecked exception that carries no message, only an integer code set at construction and
 * returned by getCode.
 */
package app.codec;

/**
 * CODEC exception handling.
 */
public final class CodeException extends DictionaryException
{
   private int code;

   public CodeException(int code) {
      this.code = code;
   }

   public final int getCode() {
      return code;
   }
}
