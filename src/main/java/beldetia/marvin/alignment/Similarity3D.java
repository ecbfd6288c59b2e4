package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * 3D similarity of targets to one query through their distance ranges. Selected nodes of the same
 * type whose atomic histograms agree are paired; the pairings whose distance ranges fit together
 * are grown from each pair, and the best of them each give a fit of the target onto the query,
 * refined by the overlap optimization unless in fast mode. The shape points give two fits more.
 * The best shape Tanimoto and its pose are kept.
 */
class Similarity3D {

    /**
     * Node pairs whose histograms agree less than this are not paired.
     */
    private static final double HISTOGRAM_AGREEMENT = 0.5;

    private final AlignmentMolecule query;
    private final Alignment alignment = new Alignment();
    private boolean fastMode;
    private int pairLimit = 10;
    private double bestTanimoto;
    private Molecule alignedQuery;
    private Molecule alignedTarget;

    Similarity3D(AlignmentMolecule query) {
        this.query = query;
    }

    void setFastMode(boolean fast) {
        fastMode = fast;
    }

    /**
     * At most this many pairings are fitted for one target.
     */
    void setPairResultArraySizeLimit(int count) {
        pairLimit = count;
    }

    void setLicenseEnvironment(String env) {
        alignment.setLicenseEnvironment(env);
    }

    /**
     * @return the best shape Tanimoto over the fits; the molecules are left at its pose
     */
    double similarity(AlignmentMolecule target) throws AlignmentException {
        DistanceRangeStore qs = query.getDistanceRanges();
        DistanceRangeStore ts = target.getDistanceRanges();
        List<List<AlignmentConstraint>> fits = new ArrayList<>();
        for (int[][] pairing : pairings(qs, ts)) {
            List<AlignmentConstraint> constr = new ArrayList<>();
            for (int[] pair : pairing) {
                constr.add(new AlignmentConstraint(qs.getSelected()[pair[0]], ts.getSelected()[pair[1]], 1, 0,
                        PotentialType.QUADRATIC));
            }
            fits.add(constr);
        }
        // the shape points give two fits more, for targets whose nodes agree too little
        Orientation o = new OrientationSimple(query, target);
        while (o.addConstraints()) {
            fits.add(new ArrayList<>(o.constr));
            o.constr.clear();
        }
        double[][] q0 = MolGeom.arrayCopy(query.getAllCrd());
        double[][] t0 = MolGeom.arrayCopy(target.getAllCrd());
        alignment.setMolecules(query, target);
        bestTanimoto = -1;
        double[][] bestQ = null;
        double[][] bestT = null;
        for (List<AlignmentConstraint> constr : fits) {
            query.copyAllCrd(q0);
            target.copyAllCrd(t0);
            new QuaternionAlign().align(constr, target);
            if (!fastMode) {
                alignment.alignForMMP();
            }
            double t = alignment.tanimoto();
            if (t > bestTanimoto) {
                bestTanimoto = t;
                bestQ = MolGeom.arrayCopy(query.getAllCrd());
                bestT = MolGeom.arrayCopy(target.getAllCrd());
            }
        }
        query.copyAllCrd(bestQ);
        target.copyAllCrd(bestT);
        alignedQuery = query.getAlignedMolecule();
        alignedTarget = target.getAlignedMolecule();
        return bestTanimoto;
    }

    /**
     * @return at most pairLimit pairings of selected query and target nodes, each as rows
     * {query node, target node}, the largest and best agreeing first
     */
    private List<int[][]> pairings(DistanceRangeStore qs, DistanceRangeStore ts) {
        Node[] qn = qs.getSelected();
        Node[] tn = ts.getSelected();
        NodeColor c = qs.getColor();
        List<double[]> candidates = new ArrayList<>();
        for (int i = 0; i < qn.length; i++) {
            for (int j = 0; j < tn.length; j++) {
                if (c.isSameTypeOrBothShapeLabelled(qn[i].getType(), tn[j].getType())) {
                    double agreement = agreement(qs.getHistogram(i), ts.getHistogram(j));
                    if (agreement >= HISTOGRAM_AGREEMENT) {
                        candidates.add(new double[]{i, j, agreement});
                    }
                }
            }
        }
        candidates.sort((x, y) -> Double.compare(y[2], x[2]));
        List<int[][]> pairings = new ArrayList<>();
        List<double[]> scores = new ArrayList<>();
        List<BitSet> seen = new ArrayList<>();
        DistanceRange section = new DistanceRange(c);
        for (double[] seed : candidates) {
            List<double[]> pairing = new ArrayList<>();
            pairing.add(seed);
            double score = seed[2];
            for (double[] cand : candidates) {
                boolean fits = true;
                for (double[] p : pairing) {
                    int qi = (int) p[0], ti = (int) p[1], qj = (int) cand[0], tj = (int) cand[1];
                    fits &= qi != qj && ti != tj && DistanceRange.section(qs.get(qi, qj), ts.get(ti, tj), section);
                }
                if (fits) {
                    pairing.add(cand);
                    score += cand[2];
                }
            }
            BitSet key = new BitSet();
            int[][] rows = new int[pairing.size()][];
            for (int k = 0; k < rows.length; k++) {
                rows[k] = new int[]{(int) pairing.get(k)[0], (int) pairing.get(k)[1]};
                key.set(rows[k][0] * tn.length + rows[k][1]);
            }
            if (!seen.contains(key)) {
                seen.add(key);
                pairings.add(rows);
                scores.add(new double[]{rows.length, score});
            }
        }
        List<Integer> idx = new ArrayList<>();
        for (int k = 0; k < pairings.size(); k++) {
            idx.add(k);
        }
        idx.sort((x, y) -> scores.get(x)[0] != scores.get(y)[0] ? Double.compare(scores.get(y)[0], scores.get(x)[0])
                : Double.compare(scores.get(y)[1], scores.get(x)[1]));
        List<int[][]> ret = new ArrayList<>();
        for (int k = 0; k < Math.min(pairLimit, idx.size()); k++) {
            ret.add(pairings.get(idx.get(k)));
        }
        return ret;
    }

    /**
     * @return the mean agreement of the histograms of the same type, over the types of either
     */
    private static double agreement(AtomicHistogram[] h1, AtomicHistogram[] h2) {
        double s = 0;
        for (AtomicHistogram a : h1) {
            for (AtomicHistogram b : h2) {
                if (a.getType() == b.getType()) {
                    s += a.similarity(b);
                }
            }
        }
        int n = Math.max(h1.length, h2.length);
        return n == 0 ? 0 : s / n;
    }

    /**
     * @throws AlignmentException before any target is compared
     */
    Molecule getAlignedMoleculesAsFragments() throws AlignmentException {
        if (alignedQuery == null) {
            throw new AlignmentException("No target compared yet.");
        }
        Molecule ret = alignedQuery.cloneMolecule();
        ret.fuse(alignedTarget.cloneMolecule());
        return ret;
    }

    Molecule getAlignedTarget() {
        return alignedTarget;
    }

    Molecule getAlignedQuery() {
        return alignedQuery;
    }

    double getBestTanimoto() {
        return bestTanimoto;
    }
}
