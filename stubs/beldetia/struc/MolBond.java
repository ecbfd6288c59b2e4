// Stand-in that replaces the outside toolkit's bond class: two atoms, a bond type
// (1, 2, 3 or 4 = aromatic) and an int of flags (bits 0x30: wedge, 16 up, 32 down), nothing more.
package beldetia.struc;

public class MolBond {
    private final MolAtom atom1, atom2;
    private int type = 1;
    private int flags;

    public MolBond(MolAtom a1, MolAtom a2) {
        this.atom1 = a1;
        this.atom2 = a2;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    /** The atom at the other end from a (atom1 when a is neither end). */
    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : atom1;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFlags() {
        return flags;
    }

    /** Changes only the bits in mask. */
    public void setFlags(int value, int mask) {
        flags = (flags & ~mask) | (value & mask);
    }
}
