package unnamed;

/**
 * Annotation with no members; with no retention declared it defaults to class retention.
 */
public @interface PropertyAnnotation {
}
