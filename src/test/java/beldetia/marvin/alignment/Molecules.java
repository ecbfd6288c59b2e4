package beldetia.marvin.alignment;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Small molecules built as a caller builds them: heavy atoms and bonds, no coordinates.
 */
final class Molecules {

    private Molecules() {
    }

    /**
     * @param bonds rows {atom, atom, type}
     */
    static Molecule of(int[] atnos, int[]... bonds) {
        Molecule m = new Molecule();
        for (int a : atnos) {
            m.add(new MolAtom(a));
        }
        for (int[] b : bonds) {
            MolBond bond = new MolBond(m.getAtom(b[0]), m.getAtom(b[1]));
            bond.setType(b[2]);
            m.add(bond);
        }
        return m;
    }

    static Molecule chain(int n) {
        int[] atnos = new int[n];
        int[][] bonds = new int[n - 1][];
        for (int i = 0; i < n; i++) {
            atnos[i] = 6;
            if (i > 0) {
                bonds[i - 1] = new int[]{i - 1, i, 1};
            }
        }
        return of(atnos, bonds);
    }

    /**
     * A Kekulé benzene ring (atoms 0-5) with the given chain of substituent atoms on atom 0.
     */
    static Molecule phenyl(int... substituent) {
        int[] atnos = new int[6 + substituent.length];
        int[][] bonds = new int[6 + substituent.length][];
        for (int i = 0; i < 6; i++) {
            atnos[i] = 6;
            bonds[i] = new int[]{i, (i + 1) % 6, i % 2 == 0 ? 2 : 1};
        }
        for (int k = 0; k < substituent.length; k++) {
            atnos[6 + k] = substituent[k];
            bonds[6 + k] = new int[]{k == 0 ? 0 : 5 + k, 6 + k, 1};
        }
        return of(atnos, bonds);
    }

    static Molecule clean(Molecule m) {
        return MMPAlignment.clean3d(m);
    }
}
