/**
 * Marker class with no members that implements Labeled.
 */
final class LabelMarker implements Labeled {
}
