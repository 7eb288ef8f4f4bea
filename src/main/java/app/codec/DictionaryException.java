/*
 * Bare unchecked exception with no message or cause, extended by CodeException.
 */
package app.codec;

public class DictionaryException extends RuntimeException
{
}
