package beldetia.marvin.alignment;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class PairwiseSimilarity3DTest {

    static final Molecule TOLUENE = Molecules.clean(Molecules.phenyl(6));
    static final Molecule PROPYLBENZENE = Molecules.clean(Molecules.phenyl(6, 6, 6));
    static final Molecule HEXANE = Molecules.clean(Molecules.chain(6));
    /** HO-CH2-CH2-O-C3H7: its oxygens and ends can be paired in several ways. */
    static final Molecule ETHER = Molecules.clean(oxa(Molecules.chain(7), 0, 3));

    @Test
    void ranksMovedCopyAboveHexaneInFastAndNormalMode() throws AlignmentException {
        for (boolean fast : new boolean[]{true, false}) {
            PairwiseSimilarity3D ps = rigidTargets(fast);
            ps.setQuery(ETHER);
            ps.setCount(3);
            double self = ps.similarity(Molecules.moved(ETHER));
            assertTrue(self > 0.95, "fast " + fast);
            assertEquals(self, ps.getShapeTanimoto());
            assertTrue(Molecules.rmsdToNearest(ps.getAlignedQuery(), ps.getAlignedTarget()) < 0.1);
            assertEquals(14, ps.getAlignedMoleculesAsFragments().getAtomCount());
            assertTrue(ps.similarity(HEXANE) < self - 0.2);
            assertEquals(6, ps.getAlignedTarget().getAtomCount()); // the last target
        }
    }

    @Test
    void normalModeRefinesTheFastFit() throws AlignmentException {
        double[] t = new double[2];
        for (int i = 0; i < 2; i++) {
            PairwiseSimilarity3D ps = rigidTargets(i == 0);
            ps.setQuery(TOLUENE);
            t[i] = ps.similarity(PROPYLBENZENE);
            // left at the best pose: each toluene atom has a propylbenzene atom near it
            assertTrue(Molecules.rmsdToNearest(ps.getAlignedTarget(), ps.getAlignedQuery()) < 0.5);
        }
        assertTrue(t[1] > t[0] + 0.005, java.util.Arrays.toString(t));
    }

    @Test
    void refusesTargetBeforeQueryAndNodeColorWeights() throws AlignmentException {
        PairwiseSimilarity3D ps = rigidTargets(false);
        assertEquals("Add the query first",
                assertThrows(AlignmentException.class, () -> ps.similarity(TOLUENE)).getMessage());
        ps.setQuery(TOLUENE);
        ps.similarity(HEXANE);
        ps.removeAllMolecules();
        assertEquals("Add the query first",
                assertThrows(AlignmentException.class, () -> ps.similarity(TOLUENE)).getMessage());
        assertThrows(UnsupportedOperationException.class, () -> ps.addNodeColorWeight(7, 14, 1));
    }

    @Test
    void flexibleMoleculesAreRefusedByTheLicenceCheck() throws AlignmentException {
        PairwiseSimilarity3D ps = new PairwiseSimilarity3D();
        ps.setQuery(TOLUENE);
        assertThrows(LicenseException.class, () -> ps.similarity(HEXANE));
        ps.setQueryRigidForced(false);
        assertThrows(LicenseException.class, () -> ps.setQuery(TOLUENE));
    }

    /** Behind the licence check: flexible molecules made as PairwiseSimilarity3D makes them. */
    @Test
    void flexibleMoleculesGetDistanceRangesAndCompare() throws AlignmentException {
        AlignmentMoleculeFactory f = rangesBehindTheLicence();
        f.setCreateRingCenters(true);
        AlignmentMolecule query = f.generate(0, PROPYLBENZENE, false, true);
        double widest = 0;
        for (DistanceRange r : query.getDistanceRanges().getRanges()) {
            assertTrue(r.getMin() <= r.getMax());
            widest = Math.max(widest, r.getMax() - r.getMin());
        }
        // the chain turns: some range is wider than the tolerance added to a fixed distance
        assertTrue(widest > 2 * DistanceRangeStore.TOLERANCE + 0.5, "" + widest);

        PairwiseSimilarity3D ps = new PairwiseSimilarity3D();
        ps.setQuery(query);
        double self = ps.similarity(f.generate(1, Molecules.moved(PROPYLBENZENE), true, true));
        assertTrue(self > 0.95);
        assertTrue(ps.similarity(f.generate(1, HEXANE, true, true)) < self - 0.3);
    }

    /** The molecule centre moves with every rotatable bond, seen from either end of hexane. */
    @Test
    void flexibleCentreRangesAreAlikeAtBothEnds() throws AlignmentException {
        // selected: the two end carbons, then the centre
        DistanceRangeStore s = rangesBehindTheLicence().generate(0, HEXANE, false, true).getDistanceRanges();
        for (int end = 0; end < 2; end++) {
            assertTrue(s.get(end, 2).getMax() - s.get(end, 2).getMin() > 2 * DistanceRangeStore.TOLERANCE + 0.1);
        }
        // the minimum comes from random restarts and may differ; the maximum is the stretched chain
        assertEquals(s.get(0, 2).getMax(), s.get(1, 2).getMax(), 0.2);
    }

    private static AlignmentMoleculeFactory rangesBehindTheLicence() {
        AlignmentMoleculeFactory f = new AlignmentMoleculeFactory() {
            @Override
            MinMaxDistance newMinMaxDistance() {
                return new MinMaxDistance() {
                    @Override
                    void checkLicense() {
                    }
                };
            }
        };
        f.setDehidrogenize(true);
        f.setGenerateDistanceRanges(true);
        return f;
    }

    private static Molecule oxa(Molecule m, int... oxygens) {
        for (int i : oxygens) {
            m.getAtom(i).setAtno(8);
        }
        return m;
    }

    private static PairwiseSimilarity3D rigidTargets(boolean fast) {
        PairwiseSimilarity3D ps = new PairwiseSimilarity3D(fast);
        ps.setTargetRigidForced(true);
        return ps;
    }
}
