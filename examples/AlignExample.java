import beldetia.marvin.alignment.PairwiseAlignment;
import beldetia.marvin.alignment.MMPAlignment;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Builds toluene, phenol and hexane from atoms and bonds, gives them 3D coordinates and aligns
 * phenol and hexane on toluene.
 */
public class AlignExample {

    /** A benzene ring (Kekulé bonds) with one substituent atom, or a chain of n carbons. */
    static Molecule molecule(boolean ring, int n, int substituent) {
        Molecule m = new Molecule();
        for (int i = 0; i < n; i++) {
            m.add(new MolAtom(6));
        }
        for (int i = 0; i < n - 1; i++) {
            bond(m, i, i + 1, ring && i % 2 == 0 ? 2 : 1);
        }
        if (ring) {
            bond(m, n - 1, 0, 1);
            m.add(new MolAtom(substituent));
            bond(m, 0, n, 1);
        }
        return MMPAlignment.clean3d(m);
    }

    static void bond(Molecule m, int i, int j, int type) {
        MolBond b = new MolBond(m.getAtom(i), m.getAtom(j));
        b.setType(type);
        m.add(b);
    }

    public static void main(String[] args) throws Exception {
        Molecule toluene = molecule(true, 6, 6);
        PairwiseAlignment alignment = new PairwiseAlignment();
        alignment.setQuery(toluene);
        String[] names = {"toluene", "phenol", "hexane"};
        Molecule[] targets = {molecule(true, 6, 6), molecule(true, 6, 8), molecule(false, 6, 0)};
        for (int i = 0; i < targets.length; i++) {
            double score = alignment.similarity(targets[i]);
            System.out.printf("toluene vs %-8s score %8.2f  shape Tanimoto %.3f%n", names[i], score,
                    alignment.getShapeTanimoto());
        }
    }
}
