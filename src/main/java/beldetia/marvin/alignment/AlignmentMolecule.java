package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.List;

/**
 * A molecule prepared for alignment. Node i is atom i of getMoleculeOrig(); the nodes after the
 * atoms are points at the centers of atom sets (rings, the whole molecule). Every node's
 * coordinates are a row of one array, so moving the atoms moves the nodes. The optional
 * rigid-body variables are a translation and three rotation angles about the center taken by
 * initVariables.
 */
class AlignmentMolecule {

    NodeList<? extends Node> nodes;
    int molID;
    private final Molecule moleculeOrig;
    /**
     * One row per node: the atoms, then the center points.
     */
    final double[][] crd;
    private final double[][] molCrd;
    final double[][] origCrd;
    private final List<int[]> centerMembers;
    private final int[] types;
    DistanceRangeStore distanceRanges;
    /**
     * The rigid-body setting given to initVariables; setEnableTranslateAndRotate changes only
     * enableTranslateAndRotate.
     */
    boolean translateAndRotate;
    boolean enableTranslateAndRotate;
    int trPos;
    private final double[] tr = new double[6];
    private double[] center = new double[3];

    /**
     * @param centerMembers for each center point after the atoms, the atoms it is the center of
     * @param types per atom, the node type before any shape label
     */
    AlignmentMolecule(Molecule m, double[][] crd, NodeSum nodes, List<int[]> centerMembers, int[] types) {
        this.moleculeOrig = m;
        this.crd = crd;
        this.nodes = nodes;
        this.centerMembers = centerMembers;
        this.types = types;
        molCrd = new double[m.getAtomCount()][];
        System.arraycopy(crd, 0, molCrd, 0, molCrd.length);
        origCrd = MolGeom.arrayCopy(molCrd);
    }

    void setEnableTranslateAndRotate(boolean b) {
        enableTranslateAndRotate = b;
    }

    StatusMol getStatus() {
        return new StatusMol(this);
    }

    /**
     * @return false only for a FlexibleMolecule that is not made rigid
     */
    boolean isRigid() {
        return true;
    }

    /**
     * @return false only for a FlexibleMolecule that has dihedrals and is not made rigid
     */
    boolean isRigidMol() {
        return true;
    }

    /**
     * A rigid molecule has no dihedrals to order.
     */
    void createDFIterator() {
    }

    /**
     * A rigid molecule has no dihedral angles to measure again.
     */
    void updateIterator() {
    }

    int getAtomCount() {
        return molCrd.length;
    }

    /**
     * Starts the rigid-body variables at the current pose.
     */
    void initVariables(boolean enableTranslateAndRotate) {
        this.translateAndRotate = enableTranslateAndRotate;
        this.enableTranslateAndRotate = enableTranslateAndRotate;
        Arrays.fill(tr, 0);
        center = Util.centroid(molCrd);
    }

    /**
     * Gives the variables of this molecule their places from pos on.
     *
     * @return the next free place
     */
    int assignPositions(int pos) {
        trPos = pos;
        return enableTranslateAndRotate ? pos + 6 : pos;
    }

    /**
     * Writes the current values of this molecule's variables into v.
     */
    void readVariables(double[] v) {
        if (enableTranslateAndRotate) {
            System.arraycopy(tr, 0, v, trPos, 6);
        }
    }

    void setVariables(double[] variables) {
        if (enableTranslateAndRotate) {
            double[][] old = Util.rotation(tr[3], tr[4], tr[5], -1);
            double[] oldShift = {center[0] + tr[0], center[1] + tr[1], center[2] + tr[2]};
            System.arraycopy(variables, trPos, tr, 0, 6);
            double[][] r = Util.rotation(tr[3], tr[4], tr[5], -1);
            for (double[] x : molCrd) {
                double[] y = Util.apply(old, MolGeom.sub(x, oldShift), true);
                double[] z = Util.apply(r, y, false);
                for (int i = 0; i < 3; i++) {
                    x[i] = z[i] + center[i] + tr[i];
                }
            }
        }
        update();
    }

    /**
     * Adds the derivative of the constraint energies by this molecule's variables to gradient.
     */
    double[] gradient(double[] gradient, List<AlignmentConstraint> constr) {
        double[][] cg = new double[crd.length][3];
        if (constr != null) {
            for (AlignmentConstraint c : constr) {
                addConstraintGradient(cg, c);
            }
        }
        addGradient(cg, gradient);
        return gradient;
    }

    /**
     * Adds the derivative of the constraint's energy by the coordinates of its nodes in this
     * molecule to cg.
     */
    void addConstraintGradient(double[][] cg, Constraint c) {
        double k = c.derivateDividedByDist();
        double[] d = MolGeom.sub(c.getNode1().getCrd(), c.getNode2().getCrd());
        int r1 = row(c.getNode1());
        int r2 = row(c.getNode2());
        for (int i = 0; i < 3; i++) {
            if (r1 >= 0) {
                cg[r1][i] += k * d[i];
            }
            if (r2 >= 0) {
                cg[r2][i] -= k * d[i];
            }
        }
    }

    /**
     * @return the coordinate row of the node, or -1 when it is not a node of this molecule
     */
    int row(Node n) {
        if (n instanceof AtomicGaussian) {
            int r = ((AtomicGaussian) n).row;
            if (r < nodes.size() && nodes.get(r) == n) {
                return r;
            }
        }
        return -1;
    }

    /**
     * Turns cg, the derivative by the coordinate rows, into the derivative by the variables and
     * adds it to g. The rows of the center points are passed on to their atoms.
     */
    void addGradient(double[][] cg, double[] g) {
        for (int k = 0; k < centerMembers.size(); k++) {
            int[] members = centerMembers.get(k);
            for (int m : members) {
                for (int i = 0; i < 3; i++) {
                    cg[m][i] += cg[molCrd.length + k][i] / members.length;
                }
            }
        }
        if (enableTranslateAndRotate) {
            double[][] r = Util.rotation(tr[3], tr[4], tr[5], -1);
            double[][][] dr = new double[3][][];
            for (int k = 0; k < 3; k++) {
                dr[k] = Util.rotation(tr[3], tr[4], tr[5], k);
            }
            double[] shift = {center[0] + tr[0], center[1] + tr[1], center[2] + tr[2]};
            for (int a = 0; a < molCrd.length; a++) {
                double[] y = Util.apply(r, MolGeom.sub(molCrd[a], shift), true);
                for (int i = 0; i < 3; i++) {
                    g[trPos + i] += cg[a][i];
                    g[trPos + 3 + i] += MolGeom.dot(cg[a], Util.apply(dr[i], y, false));
                }
            }
        }
    }

    double[][] getMolCrd() {
        return molCrd;
    }

    /**
     * Places the center points at the centers of their atoms.
     */
    void update() {
        for (int k = 0; k < centerMembers.size(); k++) {
            double[] c = crd[molCrd.length + k];
            Arrays.fill(c, 0);
            for (int m : centerMembers.get(k)) {
                for (int i = 0; i < 3; i++) {
                    c[i] += molCrd[m][i] / centerMembers.get(k).length;
                }
            }
        }
    }

    /**
     * Moves the whole molecule: x goes to r·(x - from) + to.
     */
    void transform(double[][] r, double[] from, double[] to) {
        for (double[] x : molCrd) {
            double[] y = Util.apply(r, MolGeom.sub(x, from), false);
            for (int i = 0; i < 3; i++) {
                x[i] = y[i] + to[i];
            }
        }
        update();
    }

    Node getAtom(int i) {
        return nodes.get(i);
    }

    /**
     * @return a copy of the working molecule with the current coordinates
     */
    Molecule getAlignedMolecule() {
        Molecule m = moleculeOrig.cloneMolecule();
        MolGeom.putCoordinates(m, molCrd);
        m.setDim(3);
        return m;
    }

    double[][] getAllCrd() {
        return crd;
    }

    void copyAllCrd(double[][] c) {
        MolGeom.arrayCopy(c, crd);
        update();
    }

    int[] getTypesAsArray() {
        return types;
    }

    Molecule getMoleculeOrig() {
        return moleculeOrig;
    }

    boolean isAssigned(int i) {
        return nodes.isAssigned(i);
    }

    Node[] getShapeNodes() {
        return nodes.getShapeNodes();
    }

    void setMolID(int id) {
        molID = id;
        for (Node n : nodes) {
            n.setMolID(id);
        }
    }

    NodeList<? extends Node> getNodes() {
        return nodes;
    }

    DistanceRangeStore getDistanceRanges() {
        return distanceRanges;
    }
}
