/*
 * Tests MMPAlignment on the matched pair ethylbenzene and propylbenzene. It checks a low MCS rmsd,
 * a shape Tanimoto in (0, 1] and the two molecules lying on each other, without the input being
 * moved. This holds under every flexibility and accuracy mode and with either common-substructure
 * implementation. It also counts the pairings tried for the symmetric ring through log records,
 * and checks that clean3d gives a molecule 3D coordinates with plausible bond lengths.
 */
package beldetia.marvin.alignment;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

class MMPAlignmentTest {

    /**
     * Ethylbenzene has 8 heavy atoms and is the common part; propylbenzene has 9.
     */
    static final Molecule ETHYLBENZENE = Molecules.clean(Molecules.phenyl(6, 6));
    /** Moved away, so that only the alignment can bring it back onto ethylbenzene. */
    static final Molecule PROPYLBENZENE = Molecules.moved(Molecules.clean(Molecules.phenyl(6, 6, 6)));

    @Test
    void alignsMatchedPair() {
        // This copy is kept to show later that calculate leaves PROPYLBENZENE where it was.
        Molecule before = PROPYLBENZENE.cloneMolecule();
        MMPAlignmentResult r = new MMPAlignment(ETHYLBENZENE, PROPYLBENZENE, new MMPAlignmentProperties()).calculate();
        assertTrue(r.getRmsd() >= 0 && r.getRmsd() < 0.5, "" + r.getRmsd());
        assertTrue(r.getShapeScore() > 0 && r.getShapeScore() <= 1);
        assertOnEachOther(r);
        assertEquals(0, Molecules.rmsdToNearest(before, PROPYLBENZENE)); // the input is not moved
        Molecule m = r.toMolecule();
        // The merged molecule holds both aligned molecules, 8 + 9 atoms, and stores the rmsd and
        // the score as string properties.
        assertEquals(8 + 9, m.getAtomCount());
        assertEquals("" + r.getRmsd(), m.properties().get("MCS rmsd"));
        assertEquals("" + r.getShapeScore(), m.properties().get("Shape Tanimoto"));
    }

    @Test
    void everyFlexibilityAndAccuracyModeAligns() {
        for (AlignmentProperties.FlexibilityMode flex : AlignmentProperties.FlexibilityMode.values()) {
            for (AlignmentAccuracyMode acc : AlignmentAccuracyMode.values()) {
                MMPAlignmentResult r = new MMPAlignment(ETHYLBENZENE, PROPYLBENZENE,
                        new MMPAlignmentProperties(flex, acc)).calculate();
                String mode = flex + " " + acc;
                assertTrue(r.getRmsd() < 0.5 && r.getShapeScore() > 0.8, mode);
                assertOnEachOther(r);
                // a rigid molecule only moves as a whole
                if (flex != AlignmentProperties.FlexibilityMode.KEEP_BOTH_FLEXIBLE) {
                    // A shapeChange of 0 means the molecule moved only as a whole; molecule 1 is
                    // held rigid in every mode but KEEP_BOTH_FLEXIBLE, and molecule 2 only under
                    // KEEP_BOTH_RIGID.
                    assertEquals(0, Molecules.shapeChange(ETHYLBENZENE, r.getMolecule1Aligned()), 1e-6, mode);
                }
                if (flex == AlignmentProperties.FlexibilityMode.KEEP_BOTH_RIGID) {
                    assertEquals(0, Molecules.shapeChange(PROPYLBENZENE, r.getMolecule2Aligned()), 1e-6, mode);
                }
            }
        }
    }

    @Test
    void mcsImplPairsAsManyAtomsAsMcesImpl() {
        int mces = new MCESImpl().calculate(ETHYLBENZENE, PROPYLBENZENE).getIndex1().length;
        // MCES pairs all 8 atoms of ethylbenzene.
        assertEquals(8, mces);
        assertEquals(mces, new MCSImpl().calculate(ETHYLBENZENE, PROPYLBENZENE).getIndex1().length);
        MMPAlignmentResult r = new MMPAlignment(ETHYLBENZENE, PROPYLBENZENE, new MMPAlignmentProperties(),
                new MCSImpl()).calculate();
        assertTrue(r.getRmsd() < 0.5);
        assertOnEachOther(r);
    }

    /** The ring can be paired in two ways; both are aligned and scored. */
    @Test
    void symmetricCommonPartIsPairedEveryWay() {
        Logger logger = Logger.getLogger(MMPAlignment.class.getName());
        Level level = logger.getLevel();
        AtomicInteger rmsds = new AtomicInteger();
        Handler h = new Handler() {
            @Override
            public void publish(LogRecord r) {
                // Each scored pairing logs one message that starts with "rmsd:", so this counts
                // the pairings.
                if (r.getMessage().startsWith("rmsd:")) {
                    rmsds.incrementAndGet();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // at FINE every pairing is also written to out<time>.mrv in the working directory
        Set<String> files = new HashSet<>(List.of(new File(".").list()));
        logger.setLevel(Level.FINE);
        logger.addHandler(h);
        try {
            new MMPAlignment(ETHYLBENZENE, PROPYLBENZENE, new MMPAlignmentProperties()).calculate();
        } finally {
            // The handler and level are restored even if calculate throws, because the logger is
            // shared by name with other code.
            logger.removeHandler(h);
            logger.setLevel(level);
            for (File f : new File(".").listFiles((d, n) -> n.matches("out\\d+\\.mrv") && !files.contains(n))) {
                f.delete();
            }
        }
        assertEquals(2, rmsds.get());
    }

    @Test
    void clean3dMakesAMoleculeThreeDimensionalInPlace() {
        for (Molecule m : new Molecule[]{Molecules.phenyl(6, 8), Molecules.chain(5)}) {
            // Both overloads are used: the one-argument form on the 8-atom phenyl molecule, and
            // the form with the extra argument 3 on the chain.
            Molecule cleaned = m.getAtomCount() == 8 ? MMPAlignment.clean3d(m) : MMPAlignment.clean3d(m, 3);
            // clean3d works in place and returns the molecule it was given.
            assertSame(m, cleaned);
            assertEquals(3, m.getDim());
            for (MolBond b : m.getBondArray()) {
                double l = Molecules.dist(m, m.indexOf(b.getAtom1()), m.indexOf(b.getAtom2()));
                // Every bond must end up between 1.0 and 1.6 long.
                assertTrue(l > 1.0 && l < 1.6, "" + l);
            }
        }
    }

    /** Ethylbenzene is the common part: each of its atoms has an atom of molecule 2 on it. */
    private static void assertOnEachOther(MMPAlignmentResult r) {
        // The limit of 0.6 is a little looser than the rmsd bound of 0.5 that the tests use.
        assertTrue(Molecules.rmsdToNearest(r.getMolecule2Aligned(), r.getMolecule1Aligned()) < 0.6);
    }
}
