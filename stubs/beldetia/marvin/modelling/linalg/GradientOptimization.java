// Stand-in that replaces the outside toolkit's gradient optimiser: a plain nonlinear conjugate
// gradient (Polak-Ribiere+, restarts on non-descent) with a backtracking Armijo line search,
// instead of the real optimiser's methods and tuning.
package beldetia.marvin.modelling.linalg;

public class GradientOptimization {

    /** Thrown when a function value or gradient is not finite. */
    public static class GradientOptimizationException extends Exception {
        public GradientOptimizationException(String message) {
            super(message);
        }
    }

    private final Optimizable f;
    private int stepLimit = 500;
    private long timeLimit;
    private double maxGradLimit = 1e-6;
    private double convergenceLimit = 1e-6;

    public GradientOptimization(Optimizable f) {
        this.f = f;
    }

    public void setStepLimit(int steps) {
        stepLimit = steps;
    }

    /** Milliseconds; 0 or less means no limit. */
    public void setTimeLimit(long millis) {
        timeLimit = millis;
    }

    public void setMaxGradLimit(double limit) {
        maxGradLimit = limit;
    }

    public void setConvergenceLimit(double limit) {
        convergenceLimit = limit;
    }

    /**
     * Minimises f. The array f.getVariables() returned is changed in place throughout and passed
     * to f.setVariables after every change.
     */
    public void optimize() throws GradientOptimizationException {
        f.setGr(this);
        double[] x = f.getVariables();
        int n = x.length;
        if (n == 0) {
            return;
        }
        long start = System.currentTimeMillis();
        double[] x0 = new double[n];
        double[] d = new double[n];
        double[] gPrev = null;
        for (int step = 0; step < stepLimit; step++) {
            if (timeLimit > 0 && System.currentTimeMillis() - start >= timeLimit) {
                return;
            }
            double[] g = f.getFunctionGradient().clone();
            double v = f.getFunctionValue();
            checkFinite(v, g);
            double gMax = 0;
            for (double gi : g) {
                gMax = Math.max(gMax, Math.abs(gi));
            }
            if (gMax < maxGradLimit || gMax == 0) {
                return;
            }
            // Polak-Ribiere+ direction, restarted with -g when it does not descend
            double beta = 0;
            if (gPrev != null) {
                double num = 0;
                double den = 0;
                for (int i = 0; i < n; i++) {
                    num += g[i] * (g[i] - gPrev[i]);
                    den += gPrev[i] * gPrev[i];
                }
                beta = den > 0 ? Math.max(0, num / den) : 0;
            }
            double slope = 0;
            for (int i = 0; i < n; i++) {
                d[i] = -g[i] + beta * d[i];
                slope += g[i] * d[i];
            }
            if (slope >= 0) {
                slope = 0;
                for (int i = 0; i < n; i++) {
                    d[i] = -g[i];
                    slope -= g[i] * g[i];
                }
            }
            gPrev = g;
            // backtracking line search with the Armijo condition
            double dMax = 0;
            for (double di : d) {
                dMax = Math.max(dMax, Math.abs(di));
            }
            double t = 0.5 / dMax;
            System.arraycopy(x, 0, x0, 0, n);
            double vNew = v;
            boolean lowered = false;
            for (int k = 0; k <= 30; k++, t *= 0.5) {
                for (int i = 0; i < n; i++) {
                    x[i] = x0[i] + t * d[i];
                }
                f.setVariables(x);
                vNew = f.getFunctionValue();
                if (Double.isFinite(vNew) && vNew <= v + 1e-4 * t * slope) {
                    lowered = vNew < v;
                    break;
                }
            }
            if (!lowered) {
                System.arraycopy(x0, 0, x, 0, n);
                f.setVariables(x);
                return;
            }
            if (v - vNew < convergenceLimit) {
                return;
            }
        }
    }

    private static void checkFinite(double v, double[] g) throws GradientOptimizationException {
        if (!Double.isFinite(v)) {
            throw new GradientOptimizationException("Function value is not finite: " + v);
        }
        for (double gi : g) {
            if (!Double.isFinite(gi)) {
                throw new GradientOptimizationException("Gradient is not finite");
            }
        }
    }
}
