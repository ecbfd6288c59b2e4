package beldetia.marvin.alignment;

/**
 * A constraint that can tell whether it is fulfilled.
 */
interface Matchable {

    boolean isMatch();
}
