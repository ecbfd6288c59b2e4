package beldetia.marvin.alignment;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class PairwiseAlignmentTest {

    static final Molecule TOLUENE = Molecules.clean(Molecules.phenyl(6));
    static final Molecule PHENOL = Molecules.clean(Molecules.phenyl(8));
    static final Molecule HEXANE = Molecules.clean(Molecules.chain(6));
    /** Hexane with its 1-2-3-4 dihedral turned by 120 degrees: its ends come closer. */
    static final Molecule BENT = bent(HEXANE);

    @Test
    void alignsMovedCopyOntoQuery() throws AlignmentException {
        PairwiseAlignment pa = new PairwiseAlignment();
        pa.setQuery(TOLUENE);
        assertTrue(pa.similarity(Molecules.moved(TOLUENE)) < 0);
        assertTrue(pa.getShapeTanimoto() >= 0.95);
        assertTrue(Molecules.rmsdToNearest(pa.getAlignedQuery(), pa.getAlignedTarget()) < 0.1);
        assertEquals(14, pa.getAlignedMoleculesAsFragments().getAtomCount());
    }

    @Test
    void ranksTargetsOfOneQueryByOverlap() throws AlignmentException {
        PairwiseAlignment pa = new PairwiseAlignment();
        pa.setQuery(TOLUENE);
        double[] score = new double[3];
        double[] tanimoto = new double[3];
        Molecule[] targets = {Molecules.moved(TOLUENE), PHENOL, HEXANE};
        for (int i = 0; i < 3; i++) {
            score[i] = pa.similarity(targets[i]);
            tanimoto[i] = pa.getShapeTanimoto();
        }
        assertTrue(score[0] < score[1] && score[1] < score[2], java.util.Arrays.toString(score));
        assertTrue(tanimoto[0] > tanimoto[1] && tanimoto[1] > tanimoto[2]);
        // the getters give the last pair: toluene and hexane
        assertEquals(7, pa.getAlignedQuery().getAtomCount());
        assertEquals(6, pa.getAlignedTarget().getAtomCount());
        assertEquals(7 + 6, pa.getAlignedMoleculesAsFragments().getAtomCount());
    }

    @Test
    void targetWithoutQueryIsSizeMismatch() throws AlignmentException {
        PairwiseAlignment pa = new PairwiseAlignment();
        assertEquals("Size mismatch.", assertThrows(AlignmentException.class, () -> pa.similarity(TOLUENE)).getMessage());
        pa.setQuery(TOLUENE);
        pa.similarity(PHENOL);
        pa.removeAllMolecules();
        assertEquals("Size mismatch.", assertThrows(AlignmentException.class, () -> pa.similarity(TOLUENE)).getMessage());
    }

    @Test
    void flexibleQueryOrTargetTurnsItsDihedrals() throws AlignmentException {
        PairwiseAlignment rigid = new PairwiseAlignment();
        rigid.setTargetRigidForced(true);
        rigid.setQuery(HEXANE);
        rigid.similarity(BENT);
        double rigidTanimoto = rigid.getShapeTanimoto();
        assertTrue(Molecules.shapeChange(BENT, rigid.getAlignedTarget()) < 1e-6);

        PairwiseAlignment flexTarget = new PairwiseAlignment();
        flexTarget.setQuery(HEXANE);
        flexTarget.similarity(BENT);
        assertEquals(Molecules.dist(HEXANE, 0, 5), Molecules.dist(flexTarget.getAlignedTarget(), 0, 5), 0.1);
        assertTrue(flexTarget.getShapeTanimoto() > Math.max(0.98, rigidTanimoto + 0.05));

        PairwiseAlignment flexQuery = new PairwiseAlignment();
        flexQuery.setQueryRigidForced(false);
        flexQuery.setTargetRigidForced(true);
        flexQuery.setQuery(BENT);
        flexQuery.similarity(HEXANE);
        assertTrue(Molecules.shapeChange(BENT, flexQuery.getAlignedQuery()) > 0.3);
        assertTrue(flexQuery.getShapeTanimoto() > rigidTanimoto + 0.03);
    }

    @Test
    void nodeColorWeightLetsDifferentTypesOverlap() throws AlignmentException {
        PairwiseAlignment plain = new PairwiseAlignment();
        plain.setQuery(TOLUENE);
        double s0 = plain.similarity(PHENOL);
        PairwiseAlignment weighted = new PairwiseAlignment();
        // extended types are DREIDING index + OFFSET: C_R is 6, O_3 is 13
        int offset = NodeColor.ExtendedAtomColoring.OFFSET;
        weighted.addNodeColorWeight(6 + offset, 13 + offset, 1);
        weighted.setQuery(TOLUENE);
        assertTrue(weighted.similarity(PHENOL) < s0 - 5);
        assertTrue(weighted.getShapeTanimoto() > plain.getShapeTanimoto() + 0.02);
    }

    @Test
    void minimumCommonSizeTakesOrientationsFromCommonSubstructures() throws AlignmentException {
        // butane lies on hexane in 3 places and 2 directions; the shape points give 2 orientations
        assertEquals(6, orientations(4));
        assertEquals(2, orientations(0));
        assertEquals(2, orientations(20)); // no common part that large: back to the shape points
    }

    private static int orientations(int minimumCommonSize) throws AlignmentException {
        Progress p = new Progress();
        PairwiseAlignment pa = new PairwiseAlignment();
        pa.setProgressMonitor(p);
        pa.setMinimumCommonSize(minimumCommonSize);
        pa.setQuery(Molecules.clean(Molecules.chain(4)));
        pa.similarity(HEXANE);
        assertTrue(pa.getShapeTanimoto() > 0.75);
        assertEquals(p.max, p.value);
        return p.max;
    }

    @Test
    void countAndAccurateModeMultiplyStartsOfFlexiblePairsOnly() throws AlignmentException {
        for (boolean rigidTarget : new boolean[]{false, true}) {
            Progress p = new Progress();
            PairwiseAlignment pa = new PairwiseAlignment();
            pa.setProgressMonitor(p);
            pa.setCount(3);
            pa.setMode(AlignmentAccuracyMode.ACCURATE);
            pa.setTargetRigidForced(rigidTarget);
            pa.setQuery(HEXANE);
            pa.similarity(BENT);
            // 2 orientations, times 3 conformers and 2 for ACCURATE when a molecule is flexible
            assertEquals(rigidTarget ? 2 : 12, p.value);
            assertTrue(pa.getShapeTanimoto() > (rigidTarget ? 0.85 : 0.98));
        }
    }

    @Test
    void flexibleRingSizeLetsRingsTurnAndKeepsThemClosed() throws AlignmentException {
        int[][] bonds = new int[8][];
        for (int i = 0; i < 8; i++) {
            bonds[i] = new int[]{i, (i + 1) % 8, 1};
        }
        Molecule ring = Molecules.clean(Molecules.of(new int[]{6, 6, 6, 6, 6, 6, 6, 6}, bonds));
        PairwiseAlignment rigidRing = new PairwiseAlignment();
        rigidRing.setQuery(HEXANE);
        rigidRing.similarity(ring);
        assertTrue(Molecules.shapeChange(ring, rigidRing.getAlignedTarget()) < 1e-6);

        PairwiseAlignment pa = new PairwiseAlignment();
        pa.setFlexibleRingSize(8);
        pa.setQuery(HEXANE);
        pa.similarity(ring);
        Molecule aligned = pa.getAlignedTarget();
        assertTrue(Molecules.shapeChange(ring, aligned) > 0.2);
        assertTrue(pa.getShapeTanimoto() > rigidRing.getShapeTanimoto());
        for (int i = 0; i < 8; i++) {
            assertEquals(Molecules.dist(ring, i, (i + 1) % 8), Molecules.dist(aligned, i, (i + 1) % 8), 0.1);
        }
    }


    @Test
    void flexibleRingKeepsBondAnglesAtItsCut() throws AlignmentException {
        for (int x : new int[]{6, 8}) { // methylcyclohexane, cyclohexanol
            int[][] bonds = new int[7][];
            for (int i = 0; i < 7; i++) {
                bonds[i] = new int[]{i % 6, i < 6 ? (i + 1) % 6 : 6, 1};
            }
            Molecule ring = Molecules.clean(Molecules.of(new int[]{6, 6, 6, 6, 6, 6, x}, bonds));
            PairwiseAlignment pa = new PairwiseAlignment();
            pa.setFlexibleRingSize(6);
            pa.setQuery(TOLUENE);
            pa.similarity(ring);
            Molecule aligned = pa.getAlignedTarget();
            for (int i = 0; i < 7; i++) {
                for (int j = i + 1; j < 7; j++) {
                    assertTrue(Molecules.dist(aligned, i, j) > 1);
                }
            }
            for (int[] b1 : bonds) {
                for (int[] b2 : bonds) {
                    for (int e = 0; e < 4; e++) { // e / 2 and e % 2: the ends of b1 and b2 that meet
                        int a = b1[1 - e / 2], b = b1[e / 2], c = b2[1 - e % 2];
                        if (b1 != b2 && b == b2[e % 2]) {
                            assertEquals(angle(ring, a, b, c), angle(aligned, a, b, c), 10);
                        }
                    }
                }
            }
        }
    }

    private static double angle(Molecule m, int a, int b, int c) {
        double ab = Molecules.dist(m, a, b), bc = Molecules.dist(m, b, c), ac = Molecules.dist(m, a, c);
        return Math.toDegrees(Math.acos((ab * ab + bc * bc - ac * ac) / (2 * ab * bc)));
    }

    @Test
    void pairedAlignShapeAlignsOnePair() {
        ShapeAlignmentResult r = new PairedAlignShape(TOLUENE, Molecules.moved(TOLUENE), false, false,
                AlignmentAccuracyMode.NORMAL).calculate();
        assertTrue(r.getVolume() > 0);
        assertTrue(r.getTanimoto() >= 0.95);
        assertTrue(Molecules.rmsdToNearest(r.getMolecule1Aligned(), r.getMolecule2Aligned()) < 0.1);
        assertEquals("" + r.getTanimoto(), r.toMolecule().properties().get("Shape Tanimoto"));

        Molecule m2 = new PairedAlignShape(HEXANE, BENT, false, true, AlignmentAccuracyMode.ACCURATE).calculate()
                .getMolecule2Aligned();
        assertEquals(Molecules.dist(HEXANE, 0, 5), Molecules.dist(m2, 0, 5), 0.1);
        Molecule m1 = new PairedAlignShape(BENT, HEXANE, true, false, AlignmentAccuracyMode.ACCURATE).calculate()
                .getMolecule1Aligned();
        assertEquals(Molecules.dist(HEXANE, 0, 5), Molecules.dist(m1, 0, 5), 0.1);
    }

    private static Molecule bent(Molecule m) {
        Molecule c = m.cloneMolecule();
        double[][] x = MolGeom.getCoordniates(c);
        double[] axis = MolGeom.sub(x[3], x[2]);
        double l = Math.sqrt(MolGeom.dot(axis, axis));
        for (int i = 0; i < 3; i++) {
            axis[i] /= l;
        }
        for (int i = 4; i < x.length; i++) {
            MolGeom.rotate(x[i], x[3], axis, 2.1);
        }
        MolGeom.putCoordinates(c, x);
        return c;
    }

    private static final class Progress implements MProgressMonitor {
        int max;
        int value;

        @Override
        public void setMaximum(int max) {
            this.max = max;
        }

        @Override
        public void setValue(int value) {
            this.value = value;
        }
    }
}
