// Stand-in that replaces the outside toolkit's internal coordinate of a force-field term: just the
// indices of the atoms that define it.
package beldetia.marvin.modelling.mm.mmff94;

public class InternalCoordinate {
    private final int[] atoms;

    InternalCoordinate(int... atoms) {
        this.atoms = atoms;
    }

    /** The atom indices (the array itself, not a copy). */
    public int[] getAtomIndeces() {
        return atoms;
    }
}
