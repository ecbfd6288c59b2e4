package beldetia.marvin.alignment;

/**
 * Energy of a constraint as a function of the distance of its two nodes.
 */
interface PotentialFunction {

    double functionValue(double distance);

    PotentialType getType();

    double getWeight();

    double getTolerance();

    boolean isOk(double distance);

    /**
     * @return the derivative of functionValue by the distance, divided by the distance
     */
    double functionDerivateDividedByDist(double distance);
}
