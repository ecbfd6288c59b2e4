package beldetia.marvin.alignment;

/**
 * A constraint whose endpoints are mapped onto nodes later.
 */
interface Mappable {

    boolean tryToMap(Node node, int pID) throws AlignmentException;
}
