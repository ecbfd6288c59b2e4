package beldetia.marvin.alignment;

import java.util.Arrays;

/**
 * Gaussian volume of a flexible molecule plus its internal energy, over its dihedrals. The
 * volume is minimized, or, with expand volume set, maximized with the Gaussians made big and soft
 * so that the atoms feel each other from further away.
 */
class FunctionOneFlexibleMol extends Function {

    private final FlexibleMolecule fm;
    private final NodeSum nodes;
    private boolean expand = false;

    FunctionOneFlexibleMol(FlexibleMolecule fm, int stepLimit, int timeLimit, int i, double maxGradLimit) {
        super(stepLimit, timeLimit, maxGradLimit);
        this.fm = fm;
        this.nodes = (NodeSum) fm.nodes;
        statusOpt.addStatusMol(fm.getStatus());
        int n = fm.assignPositions(0);
        variables = new double[n];
        gradient = new double[n];
        update();
    }

    void setExpandVolume(boolean expand) {
        if (expand != this.expand) {
            for (MolecularGaussian g : nodes) {
                if (g.isRealAtom()) {
                    g.bigAndSoft(expand);
                }
            }
            this.expand = expand;
            update();
        }
    }

    @Override
    public double[] getVariables() {
        fm.readVariables(variables);
        return variables;
    }

    @Override
    public double getFunctionValue() {
        double v = nodes.integral();
        return (expand ? -v : v) + fm.functionValue();
    }

    @Override
    public double[] getFunctionGradient() {
        Arrays.fill(gradient, 0);
        double[][] cg = new double[fm.crd.length][3];
        nodes.addGradient(cg, expand ? -1 : 1);
        fm.addGradient(cg, gradient);
        countStep();
        return gradient;
    }

    @Override
    public boolean setVariables(double[] vars) {
        fm.setVariables(variables);
        update();
        return true;
    }

    /**
     * Refreshes the molecule and builds the Gaussian products from its coordinates.
     */
    @Override
    void update() {
        fm.update();
        nodes.updateGaussianProducts();
    }

    @Override
    public void fillStatus() {
        statusOpt.setConstraintScore(fm.constraintEnergy());
    }
}
