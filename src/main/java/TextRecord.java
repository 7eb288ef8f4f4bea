/**
 * Holds a label, a value and a hint string in package-visible fields.
 */
public final class TextRecord implements Labeled {

  String label,
         value,
         hint;
}
