package beldetia.marvin.alignment;

/**
 * Checked exception of the alignment calculations.
 */
public class AlignmentException extends Exception {

    public AlignmentException() {
    }

    public AlignmentException(String message) {
        super(message);
    }
}
