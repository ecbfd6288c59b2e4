// Stand-in that replaces the outside toolkit's maximum common edge substructure search: it runs
// the stand-in MCS (atoms by atomic number, bonds by type) with the molecules swapped and reports
// its one connected common substructure, so the result is always a single component
// (setKeepLargestComponent holds anyway).
package beldetia.marvin.modules;

import beldetia.struc.Molecule;

import java.util.Arrays;

public class MCES {
    private boolean keepLargestComponent;
    private final MCS mcs = new MCS();
    private int[] mapping = new int[0];
    private int[] reverse = new int[0];

    public MCES() {
    }

    /** Stored only: the stand-in's result is always one connected component. */
    public void setKeepLargestComponent(boolean b) {
        keepLargestComponent = b;
    }

    public void setMolecules(Molecule m1, Molecule m2) {
        mcs.setMolecules(m2, m1);
        mapping = new int[m1.getAtomCount()];
    }

    public void search() {
        mcs.search();
        reverse = mcs.getResult();
        Arrays.fill(mapping, -1);
        for (int i = 0; i < reverse.length; i++) {
            if (reverse[i] != -1) {
                mapping[reverse[i]] = i;
            }
        }
    }

    /** Per atom of the first molecule its partner in the second, or -1. */
    public int[] getAtomMapping() {
        return mapping.clone();
    }

    /** Per atom of the second molecule its partner in the first, or -1. */
    public int[] getAtomReverseMapping() {
        return reverse.clone();
    }

    /** Copies of the common atoms in ascending order of the second molecule's indices, with the matched bonds. */
    public Molecule getAsMolecule() {
        return mcs.getResultAsMolecule();
    }
}
