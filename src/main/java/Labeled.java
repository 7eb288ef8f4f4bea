/**
 * Empty marker interface with no methods.
 */
interface Labeled {
}
