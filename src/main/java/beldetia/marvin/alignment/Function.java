package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.Optimizable;

/**
 * An objective that AlignmentBase.optimization() minimizes over the molecules' variables.
 */
abstract class Function implements Optimizable {

    StatusOpt statusOpt = new StatusOpt();
    double[] gradient;
    double[] variables;
    int stepCount;
    Visualizer vis;
    final int stepLimit;
    final int timeLimit;
    /**
     * Gradient limit of this function's optimization; 0 leaves the optimizer's own.
     */
    final double limit;

    Function(int stepLimit, int timeLimit, double limit) {
        this.stepLimit = stepLimit;
        this.timeLimit = timeLimit;
        this.limit = limit;
    }

    void reset() {
        resetStepCount();
    }

    /**
     * Refreshes what the function derives from the coordinates.
     */
    abstract void update();

    @Override
    public abstract double getFunctionValue();

    @Override
    public abstract double[] getFunctionGradient();

    @Override
    public abstract boolean setVariables(double[] vars);

    /**
     * The functions here need no handle to the optimizer.
     */
    @Override
    public void setGr(GradientOptimization gr) {
    }

    /**
     * Puts the constraint score into statusOpt.
     */
    public abstract void fillStatus();

    @Override
    public double[] getVariables() {
        return variables;
    }

    void setVis(Visualizer vis) {
        this.vis = vis;
    }

    void resetStepCount() {
        stepCount = 0;
    }

    /**
     * Counts a gradient evaluation as one optimization step and shows it.
     */
    void countStep() {
        stepCount++;
        if (vis != null) {
            vis.showSteps();
        }
    }
}
