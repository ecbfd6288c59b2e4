package beldetia.marvin.alignment;

/**
 * Marks a term that couples several nodes.
 */
interface Interaction {
}
