/*
 * Adapts the MCES search to the MCSCalculator contract, keeping only the largest common component.
 * The search's reverse and forward atom mappings are turned into two parallel index arrays whose
 * k-th entries are the atoms paired with common atom k. The returned MCSResult just hands back the
 * inputs, the common molecule and these arrays.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modules.MCES;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class MCESImpl implements MCSCalculator {

    @Override
    public MCSResult calculate(final Molecule t1, final Molecule t2) {

        final MCES mces = new MCES();
        mces.setKeepLargestComponent(true);
        mces.setMolecules(t1, t2);
        mces.search();

        final List<Integer> l = new ArrayList<>();

        int[] r = mces.getAtomReverseMapping();

        // internal gives each mapped position its rank among mapped positions and -1 otherwise;
        // e.g. r = [-1, 0, -1, 2] gives index2 = [1, 3] and internal = [-1, 0, -1, 1].
        final int[] internal = new int[r.length];
        int c = 0;
        for (int i = 0; i < r.length; i++) {
            if (r[i] != -1) {
                l.add(i);
                internal[i] = c++;
            } else {
                internal[i] = -1;
            }
        }

        final int[] index2 = Util.toPrimitiveArray(l);

        final Molecule common = mces.getAsMolecule();

        // The parallel arrays only make sense with exactly one entry per common atom.
        if (index2.length != common.getAtomCount()) {
            throw new IllegalStateException("length mismatch: " + index2.length + " " + common.getAtomCount());
        }

        final int[] mapping = mces.getAtomMapping();
        final int[] index1 = new int[index2.length];
        Arrays.fill(index1, -1);
        // Continuing the example, mapping = [1, -1, 3] stores 0 at internal[1] = 0 and 2 at
        // internal[3] = 1, so index1 = [0, 2].
        for (int i = 0; i < mapping.length; i++) {
            if (mapping[i] != -1) {
                index1[internal[mapping[i]]] = i;
            }
        }

        for (int i = 0; i < index1.length; i++) {
            if (index1[i] == -1) {
                throw new IllegalStateException("illegal index value.");
            }
        }

        return new MCSResult() {

            @Override
            public Molecule getMol1() {
                return t1;
            }

            @Override
            public Molecule getMol2() {
                return t2;
            }

            @Override
            public Molecule getCommon() {
                return common;
            }

            @Override
            public int[] getIndex1() {
                return index1;
            }

            @Override
            public int[] getIndex2() {
                return index2;
            }

            @Override
            public String toString() {
                return "index1: " + Arrays.toString(index1) + "  index2:" + Arrays.toString(index2);
            }

        };

    }
}
