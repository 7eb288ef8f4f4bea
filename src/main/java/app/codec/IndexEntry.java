/*
 * An empty package-private type: its instances carry no fields or behavior.
 */
package app.codec;

final class IndexEntry {
}
