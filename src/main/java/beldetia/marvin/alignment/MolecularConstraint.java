package beldetia.marvin.alignment;

/**
 * Constraint between two real atoms of the same molecule.
 *
 */
class MolecularConstraint extends Constraint implements Matchable {

    MolecularConstraint(){
        super(null,null,null);
    }

    /**
     * @param first first Node
     * @param second second Node
     * @param pot potential to use
     */
    MolecularConstraint(Node first, Node second, PotentialFunction pot) {
        super(first, second, pot);
        // Both endpoints must be real atoms of the same molecule. A null endpoint skips these
        // checks.
        if (first != null && second != null && first.getMolID() != second.getMolID()) {
            throw new UnsupportedOperationException();
        }
        if (first != null && !first.isRealAtom()) {
            throw new UnsupportedOperationException();
        }
        if (second != null && !second.isRealAtom()) {
            throw new UnsupportedOperationException();
        }
    }

    public int getMolID() {
        // Needs node1 to be set; the no-argument constructor leaves it null.
        return node1.getMolID();
    }

    @Override
    public boolean isMatch() {
        calcDist();
        return pot.isOk(dist);
    }

}
