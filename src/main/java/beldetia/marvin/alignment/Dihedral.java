package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.BitSet;

/**
 * The torsion a-b-c-d about a rotatable bond b-c. Turning it rotates the atoms of the side set
 * by setRotationSide or setAtomsToKeepFixed; by default both sides by half the angle in opposite
 * directions, or with one-side rotation the side away from the molecule's root. Its variable is
 * the torsion angle in radians.
 */
class Dihedral {

    final int a;
    final int b;
    final int c;
    final int d;
    /**
     * The atoms on b's and on c's side of the bond.
     */
    final BitSet sideB;
    final BitSet sideC;
    private final double[][] crd;
    private int position;
    private double angle;
    /**
     * 0: b's side moves, 1: c's side moves, 2: the side set by the depth-first iterator.
     */
    private int rotationSide = 2;
    int defaultSide = 1;
    boolean oneSide;
    private boolean disableForRandomize;

    Dihedral(int a, int b, int c, int d, BitSet sideB, BitSet sideC, double[][] crd) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.sideB = sideB;
        this.sideC = sideC;
        this.crd = crd;
        recalcAngleQuietly();
    }

    void setPosition(int pos) {
        position = pos;
    }

    int getPosition() {
        return position;
    }

    int getLength() {
        return 1;
    }

    void recalcAngle() throws MolGeom.LinearBondAngleException {
        angle = MolGeom.getDihedral(crd[a], crd[b], crd[c], crd[d]);
    }

    /**
     * Like recalcAngle, but a linear bond angle keeps the last angle.
     */
    void recalcAngleQuietly() {
        try {
            recalcAngle();
        } catch (MolGeom.LinearBondAngleException e) {
            // the torsion is undefined here; the last value stands
        }
    }

    void getVariable(double[] variables) {
        variables[position] = angle;
    }

    /**
     * Turns the torsion to the given angle.
     */
    void setAngle(double target) {
        recalcAngleQuietly();
        double delta = target - angle;
        delta -= 2 * Math.PI * Math.floor((delta + Math.PI) / (2 * Math.PI));
        rotate(delta);
        angle = target;
    }

    /**
     * Turns the torsion by delta radians.
     */
    void rotate(double delta) {
        double[] origin = crd[b].clone();
        double[] axis = MolGeom.sub(crd[c], crd[b]);
        double l = Math.sqrt(MolGeom.dot(axis, axis));
        for (int i = 0; i < 3; i++) {
            axis[i] /= l;
        }
        double[] f = factors();
        for (int i = sideC.nextSetBit(0); i >= 0 && f[1] != 0; i = sideC.nextSetBit(i + 1)) {
            MolGeom.rotate(crd[i], origin, axis, f[1] * delta);
        }
        for (int i = sideB.nextSetBit(0); i >= 0 && f[0] != 0; i = sideB.nextSetBit(i + 1)) {
            MolGeom.rotate(crd[i], origin, axis, f[0] * delta);
        }
    }

    /**
     * @return the share of the turn that b's and c's sides take
     */
    private double[] factors() {
        int side = rotationSide;
        if (side == 2) {
            if (!oneSide) {
                return new double[]{-0.5, 0.5};
            }
            side = defaultSide;
        }
        return side == 1 ? new double[]{0, 1} : new double[]{-1, 0};
    }

    /**
     * @param cg derivative of an energy by the atom coordinates
     * @return the derivative of that energy by this torsion angle
     */
    double gradient(double[][] cg) {
        double[] axis = MolGeom.sub(crd[c], crd[b]);
        double l = Math.sqrt(MolGeom.dot(axis, axis));
        double[] f = factors();
        double g = 0;
        for (int s = 0; s < 2; s++) {
            BitSet side = s == 0 ? sideB : sideC;
            for (int i = side.nextSetBit(0); i >= 0 && f[s] != 0; i = side.nextSetBit(i + 1)) {
                double[] t = MolGeom.cross(axis, MolGeom.sub(crd[i], crd[b]));
                g += f[s] * MolGeom.dot(cg[i], t) / l;
            }
        }
        return g;
    }

    boolean isDisableForRandomize() {
        return disableForRandomize;
    }

    void setDisableForRandomize(boolean disable) {
        disableForRandomize = disable;
    }

    /**
     * The given atom's side stays in place when this torsion turns.
     */
    void setAtomsToKeepFixed(int atom) {
        rotationSide = sideC.get(atom) ? 0 : 1;
    }

    void setRotationSide(int side) {
        rotationSide = side;
    }
}
