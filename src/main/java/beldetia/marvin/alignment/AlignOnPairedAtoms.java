package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Superposes molecule 2 on molecule 1 over pairs of atoms, turning the flexible molecules'
 * dihedrals to shrink the paired distances. Every align starts from the coordinates the molecules
 * had when they were set; the first start keeps them, the others randomize the dihedrals.
 */
class AlignOnPairedAtoms extends AlignmentBase {

    private static final double PAIR_WEIGHT = 10;
    private static final int STEP_LIMIT = 200;

    private AlignmentMolecule am1;
    private AlignmentMolecule am2;
    private double[][] start1;
    private double[][] start2;
    private final List<int[]> pairs = new ArrayList<>();
    private int conformerCount = 1;

    void setConformerCount(int count) {
        conformerCount = count;
    }

    void setMolecules(AlignmentMolecule am1, AlignmentMolecule am2) {
        this.am1 = am1;
        this.am2 = am2;
        molecules.clear();
        addMol(am1);
        addMol(am2);
        start1 = MolGeom.arrayCopy(am1.getAllCrd());
        start2 = MolGeom.arrayCopy(am2.getAllCrd());
    }

    void removeAllPairs() {
        pairs.clear();
    }

    /**
     * @param a1 atom of molecule 1
     * @param a2 atom of molecule 2
     */
    void addAtomPair(int a1, int a2) {
        pairs.add(new int[]{a1, a2});
    }

    /**
     * Leaves the molecules in the best superposition found.
     *
     * @return the root mean square distance of the pairs there
     */
    double align() throws AlignmentException {
        List<AlignmentConstraint> constr = new ArrayList<>();
        for (int[] p : pairs) {
            constr.add(new AlignmentConstraint(am1.getAtom(p[0]), am2.getAtom(p[1]), PAIR_WEIGHT, 0,
                    PotentialType.QUADRATIC));
        }
        double best = Double.MAX_VALUE;
        double[][] best1 = null;
        double[][] best2 = null;
        for (int s = 0; s < Math.max(1, conformerCount); s++) {
            am1.copyAllCrd(start1);
            am2.copyAllCrd(start2);
            if (s > 0) {
                randomizeDihedrals();
            }
            function = new FunctionTwoMolsQuatFit(am1, am2, constr, STEP_LIMIT, 0);
            optimization();
            double rmsd = rmsd();
            if (rmsd < best) {
                best = rmsd;
                best1 = MolGeom.arrayCopy(am1.getAllCrd());
                best2 = MolGeom.arrayCopy(am2.getAllCrd());
            }
        }
        am1.copyAllCrd(best1);
        am2.copyAllCrd(best2);
        return best;
    }

    private double rmsd() {
        double s = 0;
        for (int[] p : pairs) {
            s += MolGeom.getDistSq(am1.getMolCrd()[p[0]], am2.getMolCrd()[p[1]]);
        }
        return pairs.isEmpty() ? 0 : Math.sqrt(s / pairs.size());
    }

    double[][] getCoordinatesOfReference() {
        return am1.getMolCrd();
    }

    double[][] getCoordinatesOfAligned() {
        return am2.getMolCrd();
    }

    Molecule getReferenceWithNewCoordinates() {
        return am1.getAlignedMolecule();
    }

    Molecule getAlignedWithNewCoordinates() {
        return am2.getAlignedMolecule();
    }
}
