package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Factory of graph invariant objects.
 */
public final class GrInvFactory {

    /**
     * 
     * @param m the molecule
     * @param atomTypes atom types in the atom order of m
     * @return a grinv object that can be asked for the graph invariant.
     */
    public static GraphInvariants createInvariant(Molecule m, int[] atomTypes) {
        // The implementation works on a clone of m, so later edits to m do not change the result.
        return new GraphInvariantsImpl(m, atomTypes);
    }

    
    /**
     * Same as createInvariant(m, null): atomic numbers are used as atom types.
     * @param m
     * @return 
     */
    public static GraphInvariants createInvariant(Molecule m) {
        return new GraphInvariantsImpl(m, null);
    }
    
}
