// Stand-in that replaces the outside toolkit's MMFF94 force-field engine, which no served package
// offers. It is not MMFF94: it has one generic threefold torsion term per torsion, a soft van der
// Waals term of the distance, and (only inside optimize) harmonic terms holding every 1-2 and 1-3
// distance at its value from init. All gradients are analytic.
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.Optimizable;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import static beldetia.marvin.modelling.struc.MolGeom.cross;
import static beldetia.marvin.modelling.struc.MolGeom.dot;
import static beldetia.marvin.modelling.struc.MolGeom.sub;

public class MMFF94 {
    private static final double EPSILON = 0.1;
    private static final double R_MIN = 0.5;
    private static final double K_BOND = 100;
    private static final double K_ANGLE = 50;

    private double[] crd = new double[0];
    private double[] radius = new double[0];
    private final Vector<MMFFComponent> torsions = new Vector<>();
    private final List<int[]> held = new ArrayList<>();
    private final List<Double> heldLength = new ArrayList<>();
    private final List<int[]> vdwPairs = new ArrayList<>();
    private double gradientLimit = 1e-3;

    public MMFF94() throws MMFF94Exception {
    }

    /** Takes the atoms, bonds and coordinates of m and sets up the terms. */
    public void init(Molecule m) {
        int n = m.getAtomCount();
        crd = new double[3 * n];
        radius = new double[n];
        int[][] nbrs = new int[n][];
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            crd[3 * i] = a.getX();
            crd[3 * i + 1] = a.getY();
            crd[3 * i + 2] = a.getZ();
            radius[i] = PeriodicSystem.getVanDerWaalsRadius(a.getAtno());
            nbrs[i] = new int[a.getBondCount()];
            for (int b = 0; b < a.getBondCount(); b++) {
                nbrs[i][b] = m.indexOf(a.getBond(b).getOtherAtom(a));
            }
        }
        torsions.clear();
        for (int b = 0; b < m.getBondCount(); b++) {
            int j = m.indexOf(m.getBond(b).getAtom1());
            int k = m.indexOf(m.getBond(b).getAtom2());
            if (j > k) {
                int s = j;
                j = k;
                k = s;
            }
            for (int i : nbrs[j]) {
                for (int l : nbrs[k]) {
                    if (i != k && l != j && l != i && i >= 0 && l >= 0) {
                        torsions.add(new TorsionComponent(this, i, j, k, l));
                    }
                }
            }
        }
        held.clear();
        heldLength.clear();
        vdwPairs.clear();
        for (int a = 0; a < n; a++) {
            int[] dist = bondDistances(nbrs, a);
            for (int b = a + 1; b < n; b++) {
                if (dist[b] == 1 || dist[b] == 2) {
                    held.add(new int[] {a, b, dist[b]});
                    heldLength.add(distance(a, b));
                } else if (dist[b] > 3) {
                    vdwPairs.add(new int[] {a, b});
                }
            }
        }
    }

    /** 104: the torsion terms; any other code: an empty Vector. */
    public Vector<MMFFComponent> getMMFFComponents(int type) {
        return type == 104 ? new Vector<>(torsions) : new Vector<>();
    }

    /** Van der Waals energy of the two atoms at their current distance. */
    public double getLongRange_E(int a1, int a2) {
        double r = Math.max(R_MIN, distance(a1, a2));
        double q = Math.pow(0.9 * (radius[a1] + radius[a2]) / r, 4);
        return EPSILON * (q * q - 2 * q);
    }

    /** dE/dr of getLongRange_E at the current distance (0 below the 0.5 A clamp). */
    public double getLongRange_dE(int a1, int a2) {
        double r = distance(a1, a2);
        if (r < R_MIN) {
            return 0;
        }
        double q = Math.pow(0.9 * (radius[a1] + radius[a2]) / r, 4);
        return EPSILON * (-8 * q * q + 8 * q) / r;
    }

    /** A copy of the coordinates, flat x, y, z per atom. */
    public double[] getVariables() {
        return crd.clone();
    }

    public void copyCoordinatesFrom(double[] variables) {
        System.arraycopy(variables, 0, crd, 0, Math.min(variables.length, crd.length));
    }

    /** The optimiser stops when the largest gradient component falls below this. */
    public void setGradientRMSLimit(double limit) {
        gradientLimit = limit;
    }

    /** A short (200 step) minimisation of all terms over the cartesian coordinates. */
    public void optimize() throws GradientOptimization.GradientOptimizationException {
        GradientOptimization go = new GradientOptimization(new Energy());
        go.setStepLimit(200);
        go.setMaxGradLimit(gradientLimit);
        go.optimize();
    }

    double[] point(int i) {
        return new double[] {crd[3 * i], crd[3 * i + 1], crd[3 * i + 2]};
    }

    private double distance(int a, int b) {
        double dx = crd[3 * a] - crd[3 * b];
        double dy = crd[3 * a + 1] - crd[3 * b + 1];
        double dz = crd[3 * a + 2] - crd[3 * b + 2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Number of bonds between a and every atom (MAX_VALUE when not connected). */
    private static int[] bondDistances(int[][] nbrs, int a) {
        int[] dist = new int[nbrs.length];
        Arrays.fill(dist, Integer.MAX_VALUE);
        dist[a] = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(a));
        while (!queue.isEmpty()) {
            int i = queue.poll();
            for (int j : nbrs[i]) {
                if (j >= 0 && dist[j] == Integer.MAX_VALUE) {
                    dist[j] = dist[i] + 1;
                    queue.add(j);
                }
            }
        }
        return dist;
    }

    /** Adds dE/dr * dr/dx of the pair a-b into grad. */
    private void addPairGradient(int a, int b, double dEdr, double[] grad) {
        double r = distance(a, b);
        if (r < 1e-12) {
            return;
        }
        for (int k = 0; k < 3; k++) {
            double g = dEdr * (crd[3 * a + k] - crd[3 * b + k]) / r;
            grad[3 * a + k] += g;
            grad[3 * b + k] -= g;
        }
    }

    /** Adds dE/dphi * dphi/dx of the torsion t into grad. */
    private void addTorsionGradient(int[] t, double dEdPhi, double[] grad) {
        double[] f = sub(point(t[0]), point(t[1]));
        double[] g = sub(point(t[1]), point(t[2]));
        double[] h = sub(point(t[3]), point(t[2]));
        double[] a = cross(f, g);
        double[] b = cross(h, g);
        double aa = dot(a, a);
        double bb = dot(b, b);
        double gl = Math.sqrt(dot(g, g));
        if (aa < 1e-12 || bb < 1e-12 || gl < 1e-12) {
            return;
        }
        double fg = dot(f, g) / (aa * gl);
        double hg = dot(h, g) / (bb * gl);
        for (int k = 0; k < 3; k++) {
            grad[3 * t[0] + k] += dEdPhi * (-gl / aa * a[k]);
            grad[3 * t[1] + k] += dEdPhi * (gl / aa * a[k] + fg * a[k] - hg * b[k]);
            grad[3 * t[2] + k] += dEdPhi * (-fg * a[k] + hg * b[k] - gl / bb * b[k]);
            grad[3 * t[3] + k] += dEdPhi * (gl / bb * b[k]);
        }
    }

    /** All terms over the engine's own coordinate array, which the optimiser changes in place. */
    private class Energy implements Optimizable {
        @Override
        public double getFunctionValue() {
            double e = 0;
            for (MMFFComponent c : torsions) {
                e += ((TorsionComponent) c).getEnergy();
            }
            for (int[] p : vdwPairs) {
                e += getLongRange_E(p[0], p[1]);
            }
            for (int i = 0; i < held.size(); i++) {
                int[] p = held.get(i);
                double d = distance(p[0], p[1]) - heldLength.get(i);
                e += (p[2] == 1 ? K_BOND : K_ANGLE) * d * d;
            }
            return e;
        }

        @Override
        public double[] getFunctionGradient() {
            double[] grad = new double[crd.length];
            for (MMFFComponent c : torsions) {
                TorsionComponent t = (TorsionComponent) c;
                t.getEnergy();
                addTorsionGradient(t.getInternalCoordinates()[0].getAtomIndeces(), t.getDerivative()[0], grad);
            }
            for (int[] p : vdwPairs) {
                addPairGradient(p[0], p[1], getLongRange_dE(p[0], p[1]), grad);
            }
            for (int i = 0; i < held.size(); i++) {
                int[] p = held.get(i);
                double d = distance(p[0], p[1]) - heldLength.get(i);
                addPairGradient(p[0], p[1], 2 * (p[2] == 1 ? K_BOND : K_ANGLE) * d, grad);
            }
            return grad;
        }

        @Override
        public double[] getVariables() {
            return crd;
        }

        @Override
        public boolean setVariables(double[] vars) {
            if (vars != crd) {
                System.arraycopy(vars, 0, crd, 0, crd.length);
            }
            return true;
        }

        @Override
        public void setGr(GradientOptimization gr) {
        }
    }
}
