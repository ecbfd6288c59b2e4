/*
 * Tries every injective mapping of the smaller set of shape nodes onto the larger set, one mapping
 * per orientation, by backtracking. Each complete mapping adds one quadratic constraint for every
 * node of the shorter set. The first addConstraints call after construction or reset uses
 * findFirst, and later calls use findNext on the same backtracker.
 */
package beldetia.marvin.alignment;

import java.util.Arrays;
import java.util.BitSet;

final class OrientationPerm extends Orientation {

    /**
     * When both molecules have the same number of shape nodes, am2's nodes are treated as the
     * longer set.
     */
    private final Node[] shapeNodesLonger;
    private final Node[] shapeNodesShorter;
    private BacktrackingMy bt;
    private boolean first = false;

    public OrientationPerm(AlignmentMolecule am1, AlignmentMolecule am2 ) throws AlignmentException{
        super(am1, am2);
            if (am1.getShapeNodes().length > am2.getShapeNodes().length) {
                shapeNodesLonger = am1.getShapeNodes();
                shapeNodesShorter = am2.getShapeNodes();
            } else {
                shapeNodesShorter = am1.getShapeNodes();
                shapeNodesLonger = am2.getShapeNodes();
            }
            reset();
    }

    /**
     * Accepts every pair, so only the used-value check in good() limits the mapping.
     */
    private boolean acceptType(int position, int value) {

        return true;
    }

    private final class BacktrackingMy extends Backtracking {

        /**
         * Marks longer-set indices already taken by earlier positions, so that no two shorter
         * nodes map to the same longer node.
         */
        private BitSet mapped = new BitSet();

        public BacktrackingMy(int[] basenumber) {
            super(basenumber.length, basenumber);
        }

        @Override
        protected void processBeforeNext() {
        }

        @Override
        protected void processAfterNext() {
            // Clears the mark of the current value, undoing the set that good() makes at non-final
            // positions.
            mapped.set(getValue(),false);
        }

        @Override
        protected boolean good() {
            int position = getPos();
            int value = getValue();
            if (!mapped.get(value) && acceptType(position, value)) {
                // a complete permutation: constrain every shorter node to its mapped longer node
                if (position == shapeNodesShorter.length - 1) {
                    for (int i = 0; i < shapeNodesShorter.length; i++) {
                        constr.add(new AlignmentConstraint(shapeNodesShorter[i], shapeNodesLonger[getValue(i)], 10.0, 0, PotentialType.QUADRATIC));
                    }
                } else {
                    mapped.set(value, true);
                }
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean addConstraints() {
        if (first) {
            first = false;
            return bt.findFirst();
        }
        return bt.findNext();
    }

    @Override
    public boolean areConstraintsAddable() {
        return false;
    }

    @Override
    public int getOrientationCount() {
        // Counts partial permutations: the product of longer.length - i over the shorter length,
        // for example 3·2 = 6 for 2 nodes into 3.
        int ret = 1;
        for (int i = 0; i < shapeNodesShorter.length; i++) {
            ret = ret * (shapeNodesLonger.length - i);            
        }
        return ret;
    }

    @Override
    public void reset() {
        // Each position of the shorter set may take any of shapeNodesLonger.length values.
        int[] basenumber = new int[shapeNodesShorter.length];
        Arrays.fill(basenumber, shapeNodesLonger.length);
        bt = new BacktrackingMy(basenumber);
        // A fresh backtracker together with this flag makes the next addConstraints start the
        // search from the beginning.
        first = true;
    }
}
