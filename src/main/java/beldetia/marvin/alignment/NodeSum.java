package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.ArrayList;
import java.util.List;

/**
 * The Gaussian volume of a molecule: the atomic Gaussians, the ring and shape points, and the
 * products of overlapping atoms that make up the inclusion-exclusion sum.
 */
class NodeSum extends NodeList<MolecularGaussian> {

    /**
     * Products whose integral is smaller than this are left out, together with their extensions.
     */
    static final double NEGLIGIBLE = 1e-3;
    private static final double GRID_STEP = 0.5;

    private AlignmentProperties.NodeType nodeType = AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST;
    private final List<MolecularGaussianProduct> products = new ArrayList<>();
    private boolean ringNodeEnabled = true;

    NodeSum(NodeColor nc) {
        super(nc);
    }

    void setNodeType(AlignmentProperties.NodeType nodeType) {
        this.nodeType = nodeType;
    }

    /**
     * Builds the products of the real atoms from their current coordinates, up to the order of
     * the node type. A product of order k+1 extends one of order k by an atom of higher index.
     */
    void updateGaussianProducts() {
        products.clear();
        List<MolecularGaussian> atoms = new ArrayList<>();
        for (MolecularGaussian g : sum) {
            if (g.isRealAtom()) {
                atoms.add(g);
            }
        }
        List<? extends MolecularGaussian> level = atoms;
        for (int order = 2; order <= nodeType.maxOrder && !level.isEmpty(); order++) {
            List<MolecularGaussianProduct> next = new ArrayList<>();
            for (MolecularGaussian g : level) {
                int last = g instanceof MolecularGaussianProduct
                        ? ((MolecularGaussianProduct) g).members.length() - 1 : g.getFirstAtomSeq();
                for (MolecularGaussian atom : atoms) {
                    if (atom.getFirstAtomSeq() > last) {
                        MolecularGaussianProduct prod = MolecularGaussianProduct.create(g, atom);
                        if (prod != null && Math.abs(prod.integral()) > NEGLIGIBLE) {
                            next.add(prod);
                        }
                    }
                }
            }
            products.addAll(next);
            level = next;
        }
    }

    void setRingNodeEnabled(boolean b) {
        ringNodeEnabled = b;
    }

    private boolean counts(MolecularGaussian g) {
        return g.isRealAtom() || ringNodeEnabled
                && (NodeColor.isAromaticRingCenter(g.getType()) || NodeColor.isAliphaticRingCenter(g.getType()));
    }

    /**
     * @return the signed sum of the atoms', the enabled ring centers' and the products' integrals
     */
    double integral() {
        double v = 0;
        for (MolecularGaussian g : sum) {
            if (counts(g)) {
                v += g.integral();
            }
        }
        for (MolecularGaussianProduct prod : products) {
            v += prod.integral();
        }
        return v;
    }

    /**
     * Adds factor times the derivative of the products' integrals by the atom coordinates to
     * gradient (one row per atom). A product of atoms k with exponents a_k and center c changes by
     * -2·a_k·I·(x_k - c) as atom k moves.
     */
    void addGradient(double[][] gradient, double factor) {
        for (MolecularGaussianProduct prod : products) {
            for (int k = prod.members.nextSetBit(0); k >= 0; k = prod.members.nextSetBit(k + 1)) {
                double f = -2 * factor * sum.get(k).a * prod.integral();
                for (int i = 0; i < 3; i++) {
                    gradient[k][i] += f * (sum.get(k).crd[i] - prod.crd[i]);
                }
            }
        }
    }

    /**
     * The density of the model on a grid of 0.5 Angstrom around the atoms: that of node index, or
     * with -1, of all counted nodes and products.
     *
     * @return values indexed [x][y][z] from the lowest corner
     */
    Object volData(int index) {
        List<Gaussian> gs = new ArrayList<>();
        if (index >= 0) {
            gs.add(sum.get(index));
        } else {
            for (MolecularGaussian g : sum) {
                if (counts(g)) {
                    gs.add(g);
                }
            }
            gs.addAll(products);
        }
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (MolecularGaussian g : sum) {
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], g.crd[i] - 3);
                max[i] = Math.max(max[i], g.crd[i] + 3);
            }
        }
        int[] size = new int[3];
        for (int i = 0; i < 3; i++) {
            size[i] = (int) ((max[i] - min[i]) / GRID_STEP) + 1;
        }
        double[][][] grid = new double[size[0]][size[1]][size[2]];
        double[] x = new double[3];
        for (int i = 0; i < size[0]; i++) {
            for (int j = 0; j < size[1]; j++) {
                for (int k = 0; k < size[2]; k++) {
                    x[0] = min[0] + i * GRID_STEP;
                    x[1] = min[1] + j * GRID_STEP;
                    x[2] = min[2] + k * GRID_STEP;
                    for (Gaussian g : gs) {
                        grid[i][j][k] += g.getValue(MolGeom.getDistSq(x, g.crd));
                    }
                }
            }
        }
        return grid;
    }
}
