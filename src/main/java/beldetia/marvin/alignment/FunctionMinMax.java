package beldetia.marvin.alignment;

import java.util.Arrays;

/**
 * Internal energy of a flexible molecule over its dihedrals, the span constraint among its
 * intra-molecular constraints: minimizing it pulls the span's nodes to its target distance or,
 * with the expanding potential, pushes them apart.
 */
class FunctionMinMax extends Function {

    private final FlexibleMolecule fm;
    private final MinMaxConstraint span;

    FunctionMinMax(FlexibleMolecule fm, int stepLimit, int timeLimit, int i, MinMaxConstraint span, double maxGradLimit) {
        super(stepLimit, timeLimit, maxGradLimit);
        this.fm = fm;
        this.span = span;
        statusOpt.addStatusMol(fm.getStatus());
        int n = fm.assignPositions(0);
        variables = new double[n];
        gradient = new double[n];
    }

    /**
     * @return the molecule's current variables
     */
    @Override
    public double[] getVariables() {
        fm.readVariables(variables);
        return variables;
    }

    @Override
    public double getFunctionValue() {
        return fm.functionValue();
    }

    @Override
    public double[] getFunctionGradient() {
        Arrays.fill(gradient, 0);
        gradient = fm.gradient(gradient, null);
        countStep();
        return gradient;
    }

    @Override
    public boolean setVariables(double[] vars) {
        fm.setVariables(variables);
        update();
        return true;
    }

    @Override
    void update() {
        fm.updateConstraints();
    }

    @Override
    public void fillStatus() {
        statusOpt.setConstraintScore(span.getEnergy());
    }
}
