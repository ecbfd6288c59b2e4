// Stand-in that replaces the outside toolkit's maximum common edge substructure search: it runs
// the stand-in MCS (atoms by atomic number, bonds by type) and reports its one connected common
// substructure, so the result is always a single component (setKeepLargestComponent holds anyway).
package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MCES {
    private boolean keepLargestComponent;
    private Molecule m1, m2;
    private int[] mapping = new int[0];
    private int[] reverse = new int[0];

    public MCES() {
    }

    /** Stored only: the stand-in's result is always one connected component. */
    public void setKeepLargestComponent(boolean b) {
        keepLargestComponent = b;
    }

    public void setMolecules(Molecule m1, Molecule m2) {
        this.m1 = m1;
        this.m2 = m2;
    }

    public void search() {
        MCS mcs = new MCS();
        mcs.setMolecules(m1, m2);
        mcs.search();
        mapping = mcs.getResult();
        reverse = new int[m2.getAtomCount()];
        Arrays.fill(reverse, -1);
        for (int i = 0; i < mapping.length; i++) {
            if (mapping[i] != -1) {
                reverse[mapping[i]] = i;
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
        Molecule c = new Molecule();
        Map<MolAtom, MolAtom> copies = new HashMap<>();
        for (int i = 0; i < reverse.length; i++) {
            if (reverse[i] != -1) {
                MolAtom a = m2.getAtom(i);
                MolAtom na = new MolAtom(a.getAtno(), a.getX(), a.getY(), a.getZ());
                copies.put(a, na);
                c.add(na);
            }
        }
        for (MolBond b : m2.getBondArray()) {
            if (copies.containsKey(b.getAtom1()) && copies.containsKey(b.getAtom2())) {
                MolBond nb = new MolBond(copies.get(b.getAtom1()), copies.get(b.getAtom2()));
                nb.setType(b.getType());
                nb.setFlags(b.getFlags(), ~0);
                c.add(nb);
            }
        }
        c.setDim(m2.getDim());
        return c;
    }
}
