package beldetia.marvin.alignment;

/**
 * Graph invariant representation. 
 * The time consuming calculations can be delayed until
 * the graph invariants are actually needed.
 */
interface GraphInvariants {

    /**
     * 
     * @return graph invariants.
     */
    int[] getInvariants();
    
    /**
     * 
     * @return equivalence groups of atom ids: each row holds the atoms
     * sharing the same invariant.
     */
    int[][] getEquivalenceGroups();

    
    /**
     * 
     * @param atoms atoms to be separated into a new atom type.
     * @return A graph invariant object with the given atoms split off.
     */
    GraphInvariants split(Integer... atoms);
    
    
}
