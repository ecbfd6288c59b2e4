/*
 * Static helpers for the alignment package: unboxing an integer list, copying a molecule with new
 * atomic numbers, and 3D rigid-body geometry. fitQuaternion centres both point sets with centroid
 * and finds the best superposing rotation as a unit quaternion through an eigen-decomposition;
 * rotationMatrix turns such a quaternion into a 3x3 matrix. rotation builds Euler-angle rotations,
 * or their partial derivatives, from multiply, and apply uses a matrix or its transpose on a
 * vector.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.List;

import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;

/**
 * Helpers of the package: arrays, molecules and rigid-body geometry.
 */
final class Util {

    /**
     * Not instantiable; every member is static.
     */
    private Util() {
    }

    /**
     * Each element is unboxed, so a null element throws NullPointerException.
     */
    static int[] toPrimitiveArray(List<Integer> l) {
        int[] ret = new int[l.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = l.get(i);
        }
        return ret;
    }

    /**
     * @return a copy of m whose atom i has the atomic number types[i]
     */
    static Molecule reType(Molecule m, int[] types) {
        // The atomic numbers are set on the copy; atoms with index types.length and above keep
        // their atomic numbers.
        Molecule ret = m.cloneMolecule();
        for (int i = 0; i < types.length; i++) {
            ret.getAtom(i).setAtno(types[i]);
        }
        return ret;
    }

    static double[] centroid(double[][] points) {
        double[] c = new double[3];
        for (double[] p : points) {
            for (int i = 0; i < 3; i++) {
                // Each coordinate is divided as it is added, so the sum is the mean; for an empty
                // array the loop never runs and {0, 0, 0} is returned.
                c[i] += p[i] / points.length;
            }
        }
        return c;
    }

    /**
     * Least-squares superposition (Horn's method): the rotation that takes the points of mov,
     * moved to their centroid, closest to the points of ref, moved to theirs.
     *
     * @return the unit quaternion {w, x, y, z}, w &ge; 0
     */
    static double[] fitQuaternion(double[][] ref, double[][] mov) {
        double[] cr = centroid(ref);
        double[] cm = centroid(mov);
        // s is the 3x3 cross-covariance of the centred sets; s[i][j] sums mov's i-th times ref's
        // j-th coordinate over the points, which are paired by index with k running over ref.
        double[][] s = new double[3][3];
        for (int k = 0; k < ref.length; k++) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    s[i][j] += (mov[k][i] - cm[i]) * (ref[k][j] - cr[j]);
                }
            }
        }
        // This is Horn's symmetric 4x4 matrix; its eigenvector for the largest eigenvalue is the
        // quaternion of the best rotation.
        double[][] n = {
            {s[0][0] + s[1][1] + s[2][2], s[1][2] - s[2][1], s[2][0] - s[0][2], s[0][1] - s[1][0]},
            {s[1][2] - s[2][1], s[0][0] - s[1][1] - s[2][2], s[0][1] + s[1][0], s[2][0] + s[0][2]},
            {s[2][0] - s[0][2], s[0][1] + s[1][0], -s[0][0] + s[1][1] - s[2][2], s[1][2] + s[2][1]},
            {s[0][1] - s[1][0], s[2][0] + s[0][2], s[1][2] + s[2][1], -s[0][0] - s[1][1] + s[2][2]}};
        EigenDecomposition e = new EigenDecomposition(MatrixUtils.createRealMatrix(n));
        double[] ev = e.getRealEigenvalues();
        // The largest eigenvalue is found by search rather than by position, so the order in which
        // the decomposition returns the eigenvalues does not matter.
        int best = 0;
        for (int i = 1; i < 4; i++) {
            if (ev[i] > ev[best]) {
                best = i;
            }
        }
        double[] q = e.getEigenvector(best).unitVector().toArray();
        // q and -q describe the same rotation, so the sign is chosen to make w non-negative.
        if (q[0] < 0) {
            for (int i = 0; i < 4; i++) {
                q[i] = -q[i];
            }
        }
        return q;
    }

    static double[][] rotationMatrix(double[] q) {
        // This is the rotation matrix of a unit quaternion; q = {1, 0, 0, 0} gives the identity.
        double w = q[0], x = q[1], y = q[2], z = q[3];
        return new double[][]{
            {w * w + x * x - y * y - z * z, 2 * (x * y - w * z), 2 * (x * z + w * y)},
            {2 * (x * y + w * z), w * w - x * x + y * y - z * z, 2 * (y * z - w * x)},
            {2 * (x * z - w * y), 2 * (y * z + w * x), w * w - x * x - y * y + z * z}};
    }

    /**
     * The rotation Rz(g)·Ry(b)·Rx(a), or its derivative by a (k = 0), b (k = 1) or g (k = 2).
     */
    static double[][] rotation(double a, double b, double g, int k) {
        double ca = Math.cos(a), sa = Math.sin(a), cb = Math.cos(b), sb = Math.sin(b);
        double cg = Math.cos(g), sg = Math.sin(g);
        // When k equals an angle's index, that factor is replaced by its derivative, so the
        // product becomes the partial derivative of the whole rotation by that angle; any other k
        // leaves all three factors plain.
        double[][] rx = k == 0 ? new double[][]{{0, 0, 0}, {0, -sa, -ca}, {0, ca, -sa}}
                : new double[][]{{1, 0, 0}, {0, ca, -sa}, {0, sa, ca}};
        double[][] ry = k == 1 ? new double[][]{{-sb, 0, cb}, {0, 0, 0}, {-cb, 0, -sb}}
                : new double[][]{{cb, 0, sb}, {0, 1, 0}, {-sb, 0, cb}};
        double[][] rz = k == 2 ? new double[][]{{-sg, -cg, 0}, {cg, -sg, 0}, {0, 0, 0}}
                : new double[][]{{cg, -sg, 0}, {sg, cg, 0}, {0, 0, 1}};
        // Applied to a vector, Rx acts first, then Ry, then Rz.
        return multiply(rz, multiply(ry, rx));
    }

    static double[][] multiply(double[][] m1, double[][] m2) {
        double[][] r = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    r[i][j] += m1[i][k] * m2[k][j];
                }
            }
        }
        return r;
    }

    /**
     * @return m·v, or its transpose times v
     */
    static double[] apply(double[][] m, double[] v, boolean transpose) {
        double[] r = new double[3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // With transpose set, rows and columns swap; for a rotation matrix this applies
                // the inverse rotation.
                r[i] += (transpose ? m[j][i] : m[i][j]) * v[j];
            }
        }
        return r;
    }
}
