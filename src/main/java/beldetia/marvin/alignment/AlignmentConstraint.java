package beldetia.marvin.alignment;

/**
 * Distance term between nodes of two different molecules.
 */
class AlignmentConstraint extends Constraint {

    /**
     * @param r0 target distance of a quadratic term, tolerance of a Gaussian one
     */
    AlignmentConstraint(Node n1, Node n2, double weight, double r0, PotentialType type) {
        super(n1, n2, potential(weight, r0, type));
    }

    private static PotentialFunction potential(double weight, double r0, PotentialType type) {
        switch (type) {
            case EXPANDING:
                return new ExpandingPotential(weight);
            case GAUSSIAN:
                return new GaussianPotential(weight, r0);
            default:
                return new QuadraticPotential(r0, weight, 0);
        }
    }
}
