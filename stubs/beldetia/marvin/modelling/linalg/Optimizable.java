// Stand-in that replaces the outside toolkit's optimisable-function interface: the members that
// GradientOptimization needs, nothing more.
package beldetia.marvin.modelling.linalg;

public interface Optimizable {
    double getFunctionValue();

    double[] getFunctionGradient();

    double[] getVariables();

    boolean setVariables(double[] vars);

    void setGr(GradientOptimization gr);
}
