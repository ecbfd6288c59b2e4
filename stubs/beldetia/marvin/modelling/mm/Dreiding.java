// Stand-in that replaces the outside toolkit's DREIDING atom typing: a label table in the standard
// DREIDING order and a simple rule from the element and its bond types (no charges, geometry or
// hydrogen-bond analysis beyond H on N/O).
package beldetia.marvin.modelling.mm;

import beldetia.struc.MolAtom;

public class Dreiding {
    private static final String[] LABELS = {
        "H_", "H_HB", "H_b", "B_3", "B_2", "C_3", "C_R", "C_2", "C_1", "N_3", "N_R", "N_2", "N_1",
        "O_3", "O_R", "O_2", "O_1", "F_", "Al3", "Si3", "P_3", "S_3", "Cl", "Ga3", "Ge3", "As3",
        "Se3", "Br", "In3", "Sn3", "Sb3", "Te3", "I_", "Na", "Ca", "Fe", "Zn"
    };

    /** The label of a type index; "X" + index outside the table. */
    public static String getDreidingAtomTypeLabel(int type) {
        return type >= 0 && type < LABELS.length ? LABELS[type] : "X" + type;
    }

    /** The type index of a from its element and bonds, or -1 for an element without a type. */
    public static int getDreidingAtomType(MolAtom a) {
        int doubles = 0;
        boolean triple = false;
        boolean aromatic = false;
        boolean onNO = false;
        for (int i = 0; i < a.getBondCount(); i++) {
            int t = a.getBond(i).getType();
            doubles += t == 2 ? 1 : 0;
            triple |= t == 3;
            aromatic |= t == 4;
            int other = a.getBond(i).getOtherAtom(a).getAtno();
            onNO |= other == 7 || other == 8;
        }
        return switch (a.getAtno()) {
            case 1 -> onNO ? 1 : 0;
            case 5 -> doubles > 0 || aromatic ? 4 : 3;
            case 6, 7, 8 -> {
                int base = a.getAtno() == 6 ? 5 : a.getAtno() == 7 ? 9 : 13;
                if (aromatic) {
                    yield base + 1;
                } else if (triple || (a.getAtno() == 6 && doubles >= 2)) {
                    yield base + 3;
                } else if (doubles > 0) {
                    yield base + 2;
                }
                yield base;
            }
            case 9 -> 17;
            case 13 -> 18;
            case 14 -> 19;
            case 15 -> 20;
            case 16 -> 21;
            case 17 -> 22;
            case 31 -> 23;
            case 32 -> 24;
            case 33 -> 25;
            case 34 -> 26;
            case 35 -> 27;
            case 49 -> 28;
            case 50 -> 29;
            case 51 -> 30;
            case 52 -> 31;
            case 53 -> 32;
            case 11 -> 33;
            case 20 -> 34;
            case 26 -> 35;
            case 30 -> 36;
            default -> -1;
        };
    }
}
