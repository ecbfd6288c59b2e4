package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Graph invariants computed on a copy of the molecule whose atomic numbers
 * are replaced by the atom types.
 */
class GraphInvariantsImpl implements GraphInvariants {

    private int[][] eq = null;
    private int[] graphInvariants = null;
    
    private final Molecule top;
    private final int[] aTypes;

    
    /**
     * 
     * @param t the molecule
     * @param atypes atom types, or null to use atomic numbers
     */
    public GraphInvariantsImpl(Molecule t, int[] atypes) {
        // The clone keeps the setAtno calls below from changing the caller's molecule.
        this.top = t.cloneMolecule();
        if (atypes == null) {
            this.aTypes = new int[t.getAtomCount()];
            for (int i = 0; i < aTypes.length; i++) {
                aTypes[i] = t.getAtom(i).getAtno();
            }
        }
        else {
            // atypes must not be longer than the atom count, since each entry is written to
            // getAtom(i).
            this.aTypes = atypes.clone();
            for (int i = 0; i < aTypes.length; i++) {
                top.getAtom(i).setAtno(aTypes[i]);
            }
        }
    }
    
    
    @Override
    public GraphInvariants split(Integer... atoms) {
        // find max type.
        int id = -1;
        // The split atoms get a type one above the current maximum, so no other atom shares it.
        // For example, types {6,6,8} with split(1) give {6,9,8}.
        for (int i = 0; i < aTypes.length; i++) {
            if (id < aTypes[i])
                id = aTypes[i];
        }
        id++;
        
        int[] aTypesCloned = aTypes.clone();
        for (Integer a: atoms) {
            aTypesCloned[a] = id;
        }
        
        // top still carries the old types. The constructor overwrites them with aTypesCloned.
        return new GraphInvariantsImpl(top, aTypesCloned);
    }

    @Override
    public int[] getInvariants() {
        // Computed on first use and cached. The same array is returned on every call.
        if (graphInvariants == null) {
            graphInvariants = new int[aTypes.length];
            top.getGrinv(graphInvariants);
        }
        return graphInvariants;
    }


    /**
     * 
     * @param graphInvariants graph invariants
     * @return rows list format (eg. res[i][j] ... i is the equivalence
     * group then cols are the equivalent atoms)
     */
    static int[][] equivalenceGroups(int[] graphInvariants) {
        // process into equivalence groups by invariant
        Map<Integer, HashSet<Integer>> map = new HashMap<Integer, HashSet<Integer>>();

        int i;
        for (i = 0; i < graphInvariants.length; i++) {
            HashSet<Integer> current =  map.get(graphInvariants[i]);
            if (current == null) {
                current = new HashSet<Integer>();
                map.put(graphInvariants[i], current);
            }
            current.add(i);
        }
        
        // Group order follows HashMap iteration, not invariant value, and atom order inside a
        // group is unspecified. For example, invariants {5,7,5} give the groups {0,2} and {1} in
        // some order.
        int[][] ret = new int[map.entrySet().size()][];
        i = 0;
        for (Map.Entry<Integer, HashSet<Integer>> entry : map.entrySet()) {
            int j = 0;
            ret[i] = new int[entry.getValue().size()];
            for (int val : entry.getValue()) {
                ret[i][j++] = val;
            }
            i++;
        }
                
        return ret;
    }
    
    Molecule asMol() {
        return Util.reType(top, getInvariants());
    }

    @Override
    public int[][] getEquivalenceGroups() {
        if (eq == null)
            eq = equivalenceGroups(getInvariants());
        
        return eq;
    }
}
