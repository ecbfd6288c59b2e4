package beldetia.marvin.alignment;

/**
 * Alignment of one fixed pair of molecules.
 */
public interface PairedAlign<T> {

    T calculate();
}
