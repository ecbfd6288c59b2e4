package beldetia.marvin.alignment;

/**
 * No common substructure reaches the minimum common size.
 */
class NoMCSException extends AlignmentException {

    NoMCSException(int minimumCommonSize) {
        super("No common substructure of at least " + minimumCommonSize + " atoms.");
    }
}
