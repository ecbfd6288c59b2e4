package beldetia.marvin.alignment;

/**
 * -weight·d: the energy falls as the two nodes move apart.
 */
class ExpandingPotential implements PotentialFunction {

    private final double weight;

    ExpandingPotential(double weight) {
        this.weight = weight;
    }

    @Override
    public double functionValue(double distance) {
        return -weight * distance;
    }

    @Override
    public PotentialType getType() {
        return PotentialType.EXPANDING;
    }

    @Override
    public double getWeight() {
        return weight;
    }

    @Override
    public double getTolerance() {
        return 0;
    }

    /**
     * Any distance is acceptable: there is no target.
     */
    @Override
    public boolean isOk(double distance) {
        return true;
    }

    @Override
    public double functionDerivateDividedByDist(double distance) {
        return distance == 0 ? 0 : -weight / distance;
    }
}
