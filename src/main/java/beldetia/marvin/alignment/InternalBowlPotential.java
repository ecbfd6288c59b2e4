package beldetia.marvin.alignment;

/**
 * A potential with a flat bottom around the distance getDist0.
 */
abstract class InternalBowlPotential implements PotentialFunction {

    abstract double getDist0();
}
