/**
 * Final class that implements Labeled and declares no members of its own.
 */
final class EmptyCallback implements Labeled {
}
