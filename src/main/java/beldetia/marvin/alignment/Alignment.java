package beldetia.marvin.alignment;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shape alignment of the target (molecule 1) on the query (molecule 0). The score is minus the
 * color-weighted overlap of the two molecules' atomic Gaussians plus the flexible molecules'
 * internal energy; align() tries each starting orientation, pre-fits it on the orientation's
 * constraints and then optimizes the overlap over rigid-body moves and dihedrals.
 */
class Alignment extends AlignmentBase {

    private List<AlignmentConstraint> constr = new ArrayList<>();
    private AlignmentAccuracyMode mode = AlignmentAccuracyMode.NORMAL;
    private int conformerCount = 1;
    private int minimumCommonSize = 0;
    /**
     * Holds the user weights; null uses the query's coloring as it is.
     */
    private NodeColor color;
    private MProgressMonitor progressMonitor;
    private double volumeScore;

    Alignment() {
        this(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
    }

    Alignment(AlignmentProperties ap) {
        setProperty(ap);
    }

    /**
     * Weight of the overlap of node types t1 and t2 (in that order), in the factory's coloring.
     */
    void addNodeColorWeight(int t1, int t2, double w) {
        if (color == null) {
            color = NodeColor.create(factory.getColor());
        }
        color.addWeight(t1, t2, w);
    }

    void removeAllConstraints() {
        constr.clear();
    }

    void setMode(AlignmentAccuracyMode mode) {
        this.mode = mode;
    }

    /**
     * Number of starts for flexible molecules: the first from the given conformations, the
     * others from randomized dihedrals.
     */
    void setConformerCount(int count) {
        conformerCount = count;
    }

    void setVis(Visualizer vis) {
        this.vis = vis;
    }

    void setProgressMonitor(MProgressMonitor mp) {
        progressMonitor = mp;
    }

    /**
     * With a positive size the orientations come from the common substructures of at least that
     * many atoms, when there are any.
     */
    void setMinimumCommonSize(int mcs) {
        minimumCommonSize = mcs;
    }

    void setFlexibleRingSize(int s) {
        factory.setFlexibleRingSize(s);
    }

    void setMolecules(AlignmentMolecule am1, AlignmentMolecule am2) {
        molecules.clear();
        am1.setMolID(0);
        am2.setMolID(1);
        am1.initVariables(false);
        am2.initVariables(true);
        addMol(am1);
        addMol(am2);
    }

    /**
     * Leaves the molecules at the best pose found.
     */
    void align() throws AlignmentException {
        AlignmentMolecule am1 = molecules.get(0);
        AlignmentMolecule am2 = molecules.get(1);
        Orientation o = orientation(am1, am2);
        constr = o.constr;
        boolean flexible = !am1.isRigid() || !am2.isRigid();
        int starts = flexible ? Math.max(1, conformerCount) * (mode == AlignmentAccuracyMode.ACCURATE ? 2 : 1) : 1;
        double[][] start1 = MolGeom.arrayCopy(am1.getAllCrd());
        double[][] start2 = MolGeom.arrayCopy(am2.getAllCrd());
        double[][] best1 = null;
        double[][] best2 = null;
        double best = Double.MAX_VALUE;
        if (vis != null) {
            vis.init(molecules, null);
        }
        if (progressMonitor != null) {
            progressMonitor.setMaximum(starts * o.getOrientationCount());
        }
        int done = 0;
        for (int s = 0; s < starts; s++) {
            o.reset();
            while (true) {
                am1.copyAllCrd(start1);
                am2.copyAllCrd(start2);
                if (s > 0) {
                    randomizeDihedrals();
                }
                constr.clear();
                if (!o.addConstraints()) {
                    break;
                }
                FunctionTwoMolsQuatFit fit = new FunctionTwoMolsQuatFit(am1, am2, constr, stepLimit, timeLimit);
                run(fit);
                double score = optimizeOverlap(am1, am2, o.areConstraintsAddable() ? constr : null);
                if (score < best) {
                    best = score;
                    best1 = MolGeom.arrayCopy(am1.getAllCrd());
                    best2 = MolGeom.arrayCopy(am2.getAllCrd());
                }
                if (progressMonitor != null) {
                    progressMonitor.setValue(++done);
                }
            }
        }
        if (best1 == null) {
            best = optimizeOverlap(am1, am2, null);
        } else {
            am1.copyAllCrd(best1);
            am2.copyAllCrd(best2);
        }
        volumeScore = best;
    }

    /**
     * OrientationByMCS when a minimum common size is set and reached, else OrientationSimple for
     * at most three shape nodes on each side, else OrientationPerm.
     */
    private Orientation orientation(AlignmentMolecule am1, AlignmentMolecule am2) throws AlignmentException {
        if (minimumCommonSize > 0) {
            try {
                return new OrientationByMCS(am1, am2, minimumCommonSize);
            } catch (NoMCSException e) {
                // no common substructure that large: the shape points give the orientations
            }
        }
        if (am1.getShapeNodes().length <= 3 && am2.getShapeNodes().length <= 3) {
            return new OrientationSimple(am1, am2);
        }
        return new OrientationPerm(am1, am2);
    }

    private void run(Function f) throws AlignmentException {
        function = f;
        if (vis != null) {
            f.setVis(vis);
        }
        f.reset();
        optimization();
    }

    /**
     * Optimizes the overlap from the current coordinates, in ACCURATE mode first with big and
     * soft Gaussians.
     *
     * @param c constraints kept in the objective, or null
     * @return the score at the end
     */
    private double optimizeOverlap(AlignmentMolecule am1, AlignmentMolecule am2, List<AlignmentConstraint> c)
            throws AlignmentException {
        am1.initVariables(am1.translateAndRotate);
        am2.initVariables(am2.translateAndRotate);
        if (mode == AlignmentAccuracyMode.ACCURATE) {
            blur(true, am1, am2);
            run(new OverlapFunction(am1, am2, c));
            blur(false, am1, am2);
        }
        OverlapFunction f = new OverlapFunction(am1, am2, c);
        run(f);
        return f.score();
    }

    private static void blur(boolean b, AlignmentMolecule... ams) {
        for (AlignmentMolecule am : ams) {
            for (int i = 0; i < am.getAtomCount(); i++) {
                ((MolecularGaussian) am.getAtom(i)).bigAndSoft(b);
            }
        }
    }

    /**
     * Runs only the overlap optimization, from the molecules' current coordinates.
     */
    void alignForMMP() throws AlignmentException {
        volumeScore = optimizeOverlap(molecules.get(0), molecules.get(1), null);
    }

    /**
     * @return the best score of the last alignment: negative, the larger the overlap
     */
    double getVolumeScore() {
        return volumeScore;
    }

    /**
     * @return the query and the target with their aligned coordinates, in one molecule
     */
    Molecule getAlignedMoleculesAsFragments() {
        Molecule ret = getMoleculeWithAlignedCoordinates(0);
        ret.fuse(getMoleculeWithAlignedCoordinates(1));
        return ret;
    }

    /**
     * @return overlap / (self overlap of the query + of the target - overlap) at the current
     * coordinates, which align leaves at the best pose
     */
    double tanimoto() throws AlignmentException {
        AlignmentMolecule am1 = molecules.get(0);
        AlignmentMolecule am2 = molecules.get(1);
        double ab = overlap(am1, am2, weights(am1, am2), null, null);
        double aa = overlap(am1, am1, weights(am1, am1), null, null);
        double bb = overlap(am2, am2, weights(am2, am2), null, null);
        return ab / (aa + bb - ab);
    }

    private NodeColor colorOf(AlignmentMolecule am) {
        return color != null ? color : am.nodes.color;
    }

    private double[][] weights(AlignmentMolecule a, AlignmentMolecule b) throws AlignmentException {
        NodeColor c = colorOf(a);
        double[][] w = new double[a.getAtomCount()][b.getAtomCount()];
        for (int i = 0; i < w.length; i++) {
            for (int j = 0; j < w[i].length; j++) {
                w[i][j] = c.getWeight(a.getAtom(i).getType(), b.getAtom(j).getType());
            }
        }
        return w;
    }

    /**
     * The weighted overlap integral of the atomic Gaussians of a and b. When ga and gb are given,
     * the derivative of minus the overlap by the atom coordinates is added to them.
     */
    private static double overlap(AlignmentMolecule a, AlignmentMolecule b, double[][] w, double[][] ga,
            double[][] gb) {
        double v = 0;
        for (int i = 0; i < w.length; i++) {
            Gaussian gi = (Gaussian) a.getAtom(i);
            for (int j = 0; j < w[i].length; j++) {
                if (w[i][j] == 0) {
                    continue;
                }
                Gaussian gj = (Gaussian) b.getAtom(j);
                double s = gi.a + gj.a;
                double k = gi.a * gj.a / s;
                double d2 = MolGeom.getDistSq(gi.crd, gj.crd);
                double x = Math.PI / s;
                double o = w[i][j] * gi.p * gj.p * Math.exp(-k * d2) * Math.sqrt(x * x * x);
                v += o;
                if (ga != null) {
                    for (int t = 0; t < 3; t++) {
                        double f = 2 * k * o * (gi.crd[t] - gj.crd[t]);
                        ga[i][t] += f;
                        gb[j][t] -= f;
                    }
                }
            }
        }
        return v;
    }

    private static double internal(AlignmentMolecule am) {
        return am.isRigid() ? 0 : ((FlexibleMolecule) am).functionValue();
    }

    /**
     * Minus the weighted overlap of am2 with am1, plus the internal energies and the kept
     * constraints.
     */
    private final class OverlapFunction extends Function {

        private final AlignmentMolecule am1;
        private final AlignmentMolecule am2;
        private final List<AlignmentConstraint> c;
        private final double[][] w;

        OverlapFunction(AlignmentMolecule am1, AlignmentMolecule am2, List<AlignmentConstraint> c)
                throws AlignmentException {
            super(Alignment.this.stepLimit, Alignment.this.timeLimit, 0);
            this.am1 = am1;
            this.am2 = am2;
            this.c = c == null ? new ArrayList<>() : c;
            this.w = weights(am1, am2);
            statusOpt.addStatusMol(am1.getStatus());
            statusOpt.addStatusMol(am2.getStatus());
            int n = am2.assignPositions(am1.assignPositions(0));
            variables = new double[n];
            gradient = new double[n];
        }

        double score() {
            return -overlap(am1, am2, w, null, null) + internal(am1) + internal(am2);
        }

        @Override
        public double[] getVariables() {
            am1.readVariables(variables);
            am2.readVariables(variables);
            return variables;
        }

        @Override
        public double getFunctionValue() {
            double e = score();
            for (AlignmentConstraint ac : c) {
                e += ac.getEnergy();
            }
            return e;
        }

        @Override
        public double[] getFunctionGradient() {
            Arrays.fill(gradient, 0);
            double[][] g1 = new double[am1.crd.length][3];
            double[][] g2 = new double[am2.crd.length][3];
            overlap(am1, am2, w, g1, g2);
            for (AlignmentConstraint ac : c) {
                am1.addConstraintGradient(g1, ac);
                am2.addConstraintGradient(g2, ac);
            }
            am1.addGradient(g1, gradient);
            am2.addGradient(g2, gradient);
            countStep();
            return gradient;
        }

        @Override
        public boolean setVariables(double[] vars) {
            am1.setVariables(variables);
            am2.setVariables(variables);
            update();
            return true;
        }

        @Override
        void update() {
            FlexibleMolecule.updateConstraints(c);
        }

        @Override
        public void fillStatus() {
            double e = 0;
            for (AlignmentConstraint ac : c) {
                e += ac.getEnergy();
            }
            statusOpt.setConstraintScore(e);
        }
    }
}
