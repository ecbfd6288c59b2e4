package beldetia.marvin.alignment;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Pharmacophore types: bit masks of the flags below. NodeColor.SHAPE marks shape points, 512
 * and 1024 are the aromatic and aliphatic ring centers.
 */
final class Pharmacophore3D {

    static final int ACCEPTOR = 1;
    static final int DONOR = 4;
    static final int HYDROPHOBIC = 8;
    static final int AROMATIC = 16;
    static final int POSITIVE = 32;
    static final int NEGATIVE = 64;
    static final int HALOGEN = 128;
    static final int OTHER = 256;

    private static final int[] FLAGS = {ACCEPTOR, DONOR, HYDROPHOBIC, AROMATIC, POSITIVE, NEGATIVE, HALOGEN,
        OTHER, 512, 1024};
    private static final String[] LABELS = {"ACC", "DON", "HYD", "AR", "POS", "NEG", "HAL", "OTHER", "AROMRC",
        "ALIPHRC"};

    private Pharmacophore3D() {
    }

    static int labelWithShape(int type) {
        return type | NodeColor.SHAPE;
    }

    static boolean isShape(int type) {
        return (type & NodeColor.SHAPE) != 0;
    }

    static int withoutType(int type, int flag) {
        return type & ~flag;
    }

    /**
     * @return the labels of the flags in type, joined by commas, without the shape mark
     */
    static String typeLabel(int type) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < FLAGS.length; i++) {
            if ((type & FLAGS[i]) != 0) {
                sb.append(sb.length() > 0 ? "," : "").append(LABELS[i]);
            }
        }
        return sb.toString();
    }

    /**
     * The type of an atom from its element and bonds. N and O accept hydrogen bonds, and donate
     * them when a hydrogen is attached or their bonds leave valence free for one.
     */
    static int type(MolAtom a) {
        int atno = a.getAtno();
        boolean aromatic = false;
        boolean hydrogen = false;
        double valence = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            aromatic |= b.getType() == 4;
            hydrogen |= b.getOtherAtom(a).getAtno() == 1;
            valence += b.getType() == 4 ? 1.5 : b.getType();
        }
        switch (atno) {
            case 7:
            case 8:
                int normalValence = (atno == 7 ? 3 : 2);
                return ACCEPTOR | (hydrogen || valence < normalValence - 0.5 ? DONOR : 0);
            case 6:
                return aromatic ? AROMATIC : HYDROPHOBIC;
            case 16:
                return HYDROPHOBIC;
            case 9:
            case 17:
            case 35:
            case 53:
                return HALOGEN;
            default:
                return OTHER;
        }
    }
}
