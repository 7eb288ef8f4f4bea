/*
 * Declares a single accessor that returns a Dictionary instance to callers.
 */
package app.codec;

public interface DictionaryProvider {
  Dictionary getDictionary();
}
