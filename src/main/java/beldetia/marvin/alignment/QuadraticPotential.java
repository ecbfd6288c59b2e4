package beldetia.marvin.alignment;

/**
 * weight·(d - r0)²: holds two nodes at the distance r0.
 */
class QuadraticPotential implements PotentialFunction {

    private double r0;
    private final double weight;
    private final double tolerance;

    /**
     * @param tolerance isOk accepts distances within this much of r0
     */
    QuadraticPotential(double r0, double weight, double tolerance) {
        this.r0 = r0;
        this.weight = weight;
        this.tolerance = tolerance;
    }

    void setR0(double r0) {
        this.r0 = r0;
    }

    double getR0() {
        return r0;
    }

    @Override
    public double functionValue(double distance) {
        double x = distance - r0;
        return weight * x * x;
    }

    @Override
    public PotentialType getType() {
        return PotentialType.QUADRATIC;
    }

    @Override
    public double getWeight() {
        return weight;
    }

    @Override
    public double getTolerance() {
        return tolerance;
    }

    @Override
    public boolean isOk(double distance) {
        return Math.abs(distance - r0) <= tolerance;
    }

    @Override
    public double functionDerivateDividedByDist(double distance) {
        // At distance 0 the force vanishes for r0 = 0 and has no direction otherwise.
        if (r0 == 0) {
            return 2 * weight;
        }
        return distance == 0 ? 0 : 2 * weight * (distance - r0) / distance;
    }
}
