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

    /**
     * A copy turned about two axes and shifted by a few angstroms.
     */
    static Molecule moved(Molecule m) {
        Molecule c = m.cloneMolecule();
        double a = 1.1, b = 0.7;
        for (int i = 0; i < c.getAtomCount(); i++) {
            MolAtom at = c.getAtom(i);
            double x = Math.cos(a) * at.getX() - Math.sin(a) * at.getY();
            double y = Math.sin(a) * at.getX() + Math.cos(a) * at.getY();
            at.setXYZ(x + 3, Math.cos(b) * y - Math.sin(b) * at.getZ() - 2, Math.sin(b) * y + Math.cos(b) * at.getZ() + 1.5);
        }
        return c;
    }

    /**
     * Root mean square of the distance from each atom of t to the nearest atom of q: small when t
     * lies on q, whatever the atom order.
     */
    static double rmsdToNearest(Molecule q, Molecule t) {
        double s = 0;
        for (int i = 0; i < t.getAtomCount(); i++) {
            double best = Double.MAX_VALUE;
            for (int j = 0; j < q.getAtomCount(); j++) {
                best = Math.min(best, distSq(t.getAtom(i), q.getAtom(j)));
            }
            s += best;
        }
        return Math.sqrt(s / t.getAtomCount());
    }

    /**
     * The largest change of an interatomic distance between two conformations of one molecule:
     * 0 when b is a rigid motion of a.
     */
    static double shapeChange(Molecule a, Molecule b) {
        double max = 0;
        for (int i = 0; i < a.getAtomCount(); i++) {
            for (int j = i + 1; j < a.getAtomCount(); j++) {
                max = Math.max(max, Math.abs(dist(a, i, j) - dist(b, i, j)));
            }
        }
        return max;
    }

    static double dist(Molecule m, int i, int j) {
        return Math.sqrt(distSq(m.getAtom(i), m.getAtom(j)));
    }

    private static double distSq(MolAtom a, MolAtom b) {
        double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }
}
