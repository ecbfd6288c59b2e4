/*
 * Tests several parts of the alignment package. These are graph invariants and their split; the
 * labels, selection and weights of each colouring scheme; and the distance-range store the factory
 * builds, with its widened ranges and per-node histograms. It also covers range Tanimoto, section
 * and the triangle check, the gnuplot script writer, and the node list's real-atom count.
 * Paracetamol with a ring centre is built once and shared by the tests that need a real store.
 */
package beldetia.marvin.alignment;

import static beldetia.marvin.alignment.AlignmentProperties.ColorNotSpecifiedCase.*;
import static beldetia.marvin.alignment.AlignmentProperties.ColoringScheme.*;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.Molecule;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InvariantsColorRangesTest {

    /**
     * Built lazily by paracetamol() and shared by later tests; the method is synchronized so that
     * concurrent callers build it only once.
     */
    private static DistanceRangeStore paracetamolStore;

    /** Ranges of CC(=O)Nc1ccc(O)cc1 (Kekulé ring), hydrogens removed, with its ring centre. */
    private static synchronized DistanceRangeStore paracetamol() throws AlignmentException {
        if (paracetamolStore == null) {
            // The triples follow the SMILES in the comment as {atom, atom, order}, and the last
            // one closes the ring from atom 10 back to atom 4.
            Molecule m = Molecules.clean(Molecules.of(new int[]{6, 6, 8, 7, 6, 6, 6, 6, 8, 6, 6},
                    new int[]{0, 1, 1}, new int[]{1, 2, 2}, new int[]{1, 3, 1}, new int[]{3, 4, 1},
                    new int[]{4, 5, 2}, new int[]{5, 6, 1}, new int[]{6, 7, 2}, new int[]{7, 8, 1},
                    new int[]{7, 9, 1}, new int[]{9, 10, 2}, new int[]{10, 4, 1}));
            AlignmentMoleculeFactory f = new AlignmentMoleculeFactory();
            f.setCreateRingCenters(true);
            f.setDehidrogenize(true);
            f.setGenerateDistanceRanges(true);
            // Only the distance-range store of the generated molecule is kept.
            paracetamolStore = f.generate(0, m, false, false).getDistanceRanges();
        }
        return paracetamolStore;
    }

    private static Node node(int type, NodeColor c) {
        // A node at the origin; the tests vary only its type and colouring.
        return new AtomicGaussian(0, 0, new int[]{0}, true, type, 1.5, 2.7, new double[3], c);
    }

    private static DistanceRange range(double min, double max, int t1, int t2) {
        // Each call makes a fresh ATOM_TYPES colouring, so ranges built here share types but not a
        // NodeColor object.
        NodeColor c = NodeColor.create(ATOM_TYPES);
        return new DistanceRange(min, max, node(t1, c), node(t2, c), c);
    }

    private static Set<Set<Integer>> groups(GraphInvariants g) {
        // Groups are compared as sets of sets, so neither the order of the groups nor the order
        // within a group matters.
        Set<Set<Integer>> s = new HashSet<>();
        for (int[] row : g.getEquivalenceGroups()) {
            s.add(new TreeSet<>(Arrays.stream(row).boxed().toList()));
        }
        return s;
    }

    @Test
    void invariantsGroupSymmetricAtomsAndSplitSeparatesThem() {
        // In a three-atom chain the two ends are equivalent and the middle atom differs from them.
        GraphInvariants g = GrInvFactory.createInvariant(Molecules.chain(3));
        GraphInvariants split = g.split(0);
        int[] inv = g.getInvariants();
        assertTrue(inv[0] == inv[2] && inv[0] != inv[1]);
        assertEquals(Set.of(Set.of(0, 2), Set.of(1)), groups(g), "split leaves the original alone");
        assertEquals(Set.of(Set.of(0), Set.of(1), Set.of(2)), groups(split));
        assertEquals(Set.of(Set.of(0, 2), Set.of(1)), groups(g.split(1)), "each split starts from the original types");

        Molecule butane = Molecules.chain(4);
        assertEquals(Set.of(Set.of(0, 3), Set.of(1, 2)), groups(GrInvFactory.createInvariant(butane)));
        // Typing atom 0 as nitrogen breaks both symmetries of butane and gives four single groups;
        // the following assert shows the molecule's own atom is still carbon.
        GraphInvariants typed = GrInvFactory.createInvariant(butane, new int[]{7, 6, 6, 6});
        assertEquals(4, groups(typed).size(), "the given types are used");
        assertEquals(6, butane.getAtom(0).getAtno());
    }

    @Test
    void eachSchemeLabelsTheTypesTheFactoryGives() throws AlignmentException {
        // An N-C-C-O chain: atoms 0 and 3 are heteroatoms, and atoms 1 and 2 are carbons.
        Molecule m = Molecules.clean(Molecules.of(new int[]{7, 6, 6, 8}, new int[]{0, 1, 1}, new int[]{1, 2, 1},
                new int[]{2, 3, 1}));
        // Each row holds the scheme, the labels of atom 0's and atom 3's types, then the labels of
        // the fixed types 512 and 1024, which ATOM_TYPES leaves empty.
        Object[][] expected = {
            {ATOM_TYPES, "N", "O", "", ""},
            {EXTENDED_ATOMTYPES, "N3", "O3", "AROMRC", "ALIPHRC"},
            {PHARMACOPHORE, "ACC,DON", "ACC,DON", "AROMRC", "ALIPHRC"},
            {SAME, "T:0", "T:0", "AROMRINGC", "ALIPHRINGC"}};
        AlignmentMoleculeFactory f = new AlignmentMoleculeFactory();
        for (Object[] e : expected) {
            AlignmentProperties.ColoringScheme s = (AlignmentProperties.ColoringScheme) e[0];
            NodeColor c = NodeColor.create(s);
            f.setColor(s);
            int[] types = f.generate(0, m, false, false).getTypesAsArray();
            assertArrayEquals(e, new Object[]{s, c.typeLabel(types[0]), c.typeLabel(types[3]), c.typeLabel(512),
                c.typeLabel(1024)});
            // Types 512 and 1024 and a shape-labelled carbon type are selected under every scheme,
            // and a plain carbon type never is; atom 0's type is selected under every scheme but
            // SAME.
            assertTrue(c.isSelected(512) && c.isSelected(1024) && c.isSelected(c.labelWithShape(types[1])), s.name());
            assertEquals(s != SAME, c.isSelected(types[0]), s.name());
            assertFalse(c.isSelected(types[1]), s.name());
            // A type and its shape-labelled form count as the same type.
            assertTrue(c.isSameType(types[0], c.labelWithShape(types[0])), s.name());
        }
        NodeColor ph = NodeColor.create(PHARMACOPHORE);
        // Under PHARMACOPHORE, types match when they share a bit: 5 and 1 share bit 1, while 5 and
        // 8 share none.
        assertTrue(ph.isSameType(5, 1), "a shared flag is the same type");
        assertFalse(ph.isSameType(5, 8) || ph.isSelected(8) || ph.isSelected(-1));
        assertFalse(NodeColor.create(EXTENDED_ATOMTYPES).isSelected(0), "no type");
    }

    @Test
    void weightPrecedence() throws AlignmentException {
        NodeColor c = NodeColor.create(ATOM_TYPES);
        // With no user weights and the default case, a type and its shape-labelled form weigh 1
        // and different types weigh 0.
        assertEquals(1, c.getWeight(7, 7 + NodeColor.SHAPE));
        assertEquals(0, c.getWeight(7, 8));
        c.setNotSpec(DENY_IF_NOT_SPECIFIED);
        // Under DENY_IF_NOT_SPECIFIED with no weights added, asking for a weight throws.
        assertThrows(AlignmentException.class, () -> c.getWeight(7, 7));
        // The same ordered pair is added twice so the next assert can show that only the first is
        // returned.
        c.addWeight(7, 8, 0.5);
        c.addWeight(7, 8, 0.9);
        c.addWeight(6, 6, 0.3);
        assertEquals(0.5, c.getWeight(7, 8), "first match wins");
        assertEquals(0, c.getWeight(8, 7), "order (t1, t2) only");
        assertEquals(0, c.getWeight(7, 7), "no same-type fallback once weights exist");
        c.setNotSpec(ACCEPT_ONLY_SAME);
        assertEquals(0.3, c.getWeight(6, 6), "user weight before same type");
        assertEquals(1, c.getWeight(8, 8));
        c.setNotSpec(EVERY_WEIGHT_IS_ONE);
        assertEquals(1, c.getWeight(7, 8), "before user weights");
        // Types 512 and 1024 weigh 0 even under EVERY_WEIGHT_IS_ONE.
        assertEquals(0, c.getWeight(512, 7));
        assertEquals(0, c.getWeight(7, 1024));
    }

    @Test
    void factoryStoreHoldsWidenedRangesAndHistogramsOfSelectedNodes() throws AlignmentException {
        DistanceRangeStore s = paracetamol();
        Node[] sel = s.getSelected();
        // The row numbers of the selected nodes show which atoms and extra points were selected.
        Set<Integer> rows = new TreeSet<>();
        for (Node n : sel) {
            rows.add(((AtomicGaussian) n).row);
        }
        // N, both O, the ring centre (11) and the shape points: far ends C0 and O8, centre (12)
        assertEquals(Set.of(0, 2, 3, 8, 11, 12), rows);
        // There is one range per unordered pair of selected nodes, n(n - 1)/2; six nodes give 15.
        assertEquals(sel.length * (sel.length - 1) / 2, s.getRanges().length);
        for (int i = 0; i < sel.length; i++) {
            assertTrue(s.getHistogram(i).length > 0);
            for (int j = i + 1; j < sel.length; j++) {
                double d = Math.sqrt(sel[i].getDistSQ(sel[j]));
                assertSame(s.get(i, j), s.get(j, i));
                // Each range is the measured distance widened by TOLERANCE on both sides.
                assertEquals(d - DistanceRangeStore.TOLERANCE, s.get(i, j).getMin(), 1e-9);
                assertEquals(d + DistanceRangeStore.TOLERANCE, s.get(i, j).getMax(), 1e-9);
                for (int k = j + 1; k < sel.length; k++) {
                    // Every triple of selected nodes has ranges that pass the triangle check.
                    assertTrue(DistanceRange.fulfillsTriangleInequality(s.get(i, j), s.get(i, k), s.get(j, k)));
                }
            }
        }
    }

    @Test
    void histogramsCountRangesPerBinAndType() {
        NodeColor c = NodeColor.create(ATOM_TYPES);
        // N, O, O; pairs (0,1) (0,2) (1,2); bins of 0.3 after widening by 0.2
        DistanceRangeStore s = new DistanceRangeStore(new double[]{1.0, 1.2, 3.0}, new double[]{1.4, 1.2, 3.0}, c,
                new Node[]{node(7, c), node(8, c), node(8, c)});
        // After widening, node 0's ranges are 0.8–1.6 to node 1 and 1.0–1.4 to node 2; in bins of
        // 0.3 these cover bins 2–5 and 3–4, so the counts from bin 2 are 1, 2, 2, 1.
        AtomicHistogram[] h0 = s.getHistogram(0);
        assertEquals(1, h0.length, "no histogram of a type with no other node");
        assertEquals(8, h0[0].getType());
        assertEquals(2, h0[0].getMinBin());
        assertEquals(List.of(1, 2, 2, 1), values(h0[0]));
        AtomicHistogram[] h1 = s.getHistogram(1);
        // Node 1 gets its type-7 histogram from the 0.8–1.6 range to node 0; its second histogram
        // comes from the 2.8–3.2 range to node 2, which falls in bins 9 and 10.
        assertEquals(7, h1[0].getType());
        assertEquals(List.of(1, 1, 1, 1), values(h1[0]));
        assertEquals(9, h1[1].getMinBin());
        assertEquals(List.of(1, 1), values(h1[1]));
    }

    private static List<Integer> values(AtomicHistogram h) {
        List<Integer> l = new ArrayList<>();
        // getMaxBin is exclusive here, so the bins run from getMinBin up to getMaxBin - 1.
        for (int b = h.getMinBin(); b < h.getMaxBin(); b++) {
            l.add(h.getValue(b));
        }
        return l;
    }

    @Test
    void rangeTanimotoSectionAndTriangle() {
        DistanceRange a = range(1, 3, 7, 8);
        // [1, 3] and [2, 5] overlap over 1 within a joint span of 4, which gives 0.25.
        assertEquals(0.25, a.tanimoto(range(2, 5, 8, 7)), 1e-12, "overlap over span, either node order");
        assertEquals(0.25, range(2, 5, 7, 8).tanimoto(a), 1e-12);
        // [2, 3] lies inside [1, 5]: an overlap of 1 over a span of 4.
        assertEquals(0.25, range(1, 5, 7, 8).tanimoto(range(2, 3, 7, 8)), 1e-12);
        assertEquals(0, a.tanimoto(range(4, 5, 7, 8)));
        // Three cases are refused: a negative bound, two zero-width ranges, and ranges between
        // different type pairs, here (7, 8) against (7, 7).
        assertThrows(UnsupportedOperationException.class, () -> range(-1, 3, 7, 8).tanimoto(a));
        assertThrows(UnsupportedOperationException.class, () -> range(2, 2, 7, 8).tanimoto(range(2, 2, 7, 8)));
        assertThrows(UnsupportedOperationException.class, () -> a.tanimoto(range(1, 3, 7, 7)));

        DistanceRange r = range(0, 0, 7, 8);
        // section writes the intersection into r and returns whether the two ranges meet.
        assertTrue(DistanceRange.section(a, range(2, 5, 7, 8), r));
        assertEquals(List.of(2.0, 3.0), List.of(r.getMin(), r.getMax()));
        assertTrue(DistanceRange.section(a, range(3, 5, 7, 8), r), "touching ranges meet in a point");
        assertEquals(3, r.getMin());
        assertFalse(DistanceRange.section(a, range(4, 5, 7, 8), r));

        DistanceRange far = range(5, 5, 7, 8), one = range(1, 1, 7, 8);
        // A distance of 5 cannot be reached through two distances of 1, whichever of the three
        // positions it takes.
        assertFalse(DistanceRange.fulfillsTriangleInequality(far, one, one));
        assertFalse(DistanceRange.fulfillsTriangleInequality(one, far, one));
        assertFalse(DistanceRange.fulfillsTriangleInequality(one, one, far));
        // 2 = 1 + 1 passes, so the bound is inclusive.
        assertTrue(DistanceRange.fulfillsTriangleInequality(range(2, 2, 7, 8), one, one));
    }

    @Test
    void plotterWritesOneDataBlockPerHistogram() throws AlignmentException {
        DistanceRangeStore s = paracetamol();
        // The script has one data block per histogram of node 0, each opened by a "plot '-'" line
        // and closed by "e"; the multiplot layout has two rows more than there are histograms.
        String script = new HistogramPlotter(s).createGNUPlotScript2(0, null);
        int n = s.getHistogram(0).length;
        assertEquals(n, script.lines().filter(l -> l.startsWith("plot '-'")).count());
        assertEquals(n, script.lines().filter(l -> l.equals("e")).count());
        assertTrue(script.contains("set multiplot layout " + (n + 2) + ", 1"));
        assertTrue(script.endsWith("e\nunset multiplot\n"));
    }

    @Test
    void plotterScriptFileQuotesItsFont(@TempDir Path dir) throws Exception {
        String base = dir.resolve("plot").toString();
        // An IllegalStateException is swallowed, so the test checks only the written .gp file and
        // its quoted font.
        try {
            new HistogramPlotter(paracetamol()).createGNUPlotScript2(0, base);
        } catch (IllegalStateException noGnuplotHere) {
        }
        assertTrue(Files.readString(Path.of(base + ".gp")).startsWith("set term emf font 'Arial,20'\n"));
    }

    @Test
    void nodeListCountsOnlyRealAtoms() throws AlignmentException {
        AlignmentMoleculeFactory f = new AlignmentMoleculeFactory();
        f.setCreateRingCenters(true);
        f.setDehidrogenize(true);
        // Phenyl with a one-carbon substituent has seven heavy atoms once hydrogens are removed;
        // the ring centre the factory adds is not counted.
        assertEquals(7, f.generate(0, Molecules.clean(Molecules.phenyl(6)), false, false).getNodes().getRealAtomCount());
    }
}
