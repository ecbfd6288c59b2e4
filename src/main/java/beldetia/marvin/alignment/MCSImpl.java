/*
 * Adapts the MCS search to the MCSCalculator contract. The positions of the search result r that
 * hold a value other than -1 become index1, and the values of r, which index an array sized by
 * t2's atom count, are regrouped into index2. The two arrays are parallel: index2[k] is the
 * partner of index1[k] for common atom k.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modules.MCS;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class MCSImpl implements MCSCalculator {

    @Override
    public MCSResult calculate(final Molecule t1, final Molecule t2) {

        final MCS mcs = new MCS();
        mcs.setMode(1);
        // The minimum common size is half the smaller atom count, capped at 9: 12 and 20 atoms
        // give 6, while 30 and 40 atoms give 9.
        int min = Math.min(t1.getAtomCount(), t2.getAtomCount()) / 2;
        mcs.setMinimumCommonSize(Math.min(min, 9));
        mcs.setMolecules(t1, t2);
        mcs.search();

        final List<Integer> l = new ArrayList<>();

        int[] r = mcs.getResult();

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

        final int[] index1 = Util.toPrimitiveArray(l);

        final Molecule common = mcs.getResultAsMolecule();

        if (index1.length != common.getAtomCount()) {
            throw new IllegalStateException("length mismatch: " + index1.length + " " + common.getAtomCount());
        }

        // mapping inverts r over t2's atoms; if two positions of r share a target, the later one
        // overwrites the earlier, a slot of index2 stays -1 and the check below throws.
        final int[] mapping = new int[t2.getAtomCount()];
        Arrays.fill(mapping, -1);
        for (int i = 0; i < r.length; i++) {
            if (r[i] != -1) {
                mapping[r[i]] = i;
            }
        }

        // Example: r = [2, -1, 0] gives index1 = [0, 2], internal = [0, -1, 1], mapping = [2, -1,
        // 0] and index2 = [2, 0], so index2[k] equals r[index1[k]].
        final int[] index2 = new int[index1.length];
        Arrays.fill(index2, -1);
        for (int i = 0; i < mapping.length; i++) {
            if (mapping[i] != -1) {
                index2[internal[mapping[i]]] = i;
            }
        }

        for (int i = 0; i < index2.length; i++) {
            if (index2[i] == -1) {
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
