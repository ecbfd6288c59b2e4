/*
 * Pairs the first one to three shape nodes of two molecules in two fixed orientations. The first
 * call to addConstraints pairs the nodes index by index. The second call swaps the first two
 * nodes, and any later call returns false until reset. Each molecule must have between one and
 * three shape nodes, or the constructor throws.
 */
package beldetia.marvin.alignment;

final class OrientationSimple extends Orientation {
    
    /**
     * Number of orientations already produced; it selects the pairing on the next call.
     */
    private int count;
    private Node shapeNodes1[];
    private Node shapeNodes2[];
    
    public OrientationSimple (AlignmentMolecule am1, AlignmentMolecule am2) throws AlignmentException{
        super(am1,am2);
        shapeNodes1 = am1.getShapeNodes();
        shapeNodes2 = am2.getShapeNodes();
        if ((shapeNodes1.length >3) || (shapeNodes2.length>3))
            throw new AlignmentException("Simple orientation is only for or three two selected atoms "+shapeNodes1.length + " " + shapeNodes2.length);
        if (shapeNodes1.length<1 || shapeNodes2.length<1)
            throw new AlignmentException("Simple orientation is only for or three two selected atoms "+shapeNodes1.length + " " + shapeNodes2.length);
        count=0;
    }
    
    @Override 
    public boolean addConstraints () {
        int l1 = shapeNodes1.length;
        int l2 = shapeNodes2.length;
        if (count==0) {            
            // The first nodes are always paired, and the second nodes only if both molecules have
            // at least two; the third nodes are paired only when both have exactly three.
            constr.add(new AlignmentConstraint(shapeNodes2[0],shapeNodes1[0],10.0,0,PotentialType.QUADRATIC));
            if (l1>1 && l2>1)
                constr.add(new AlignmentConstraint(shapeNodes2[1],shapeNodes1[1],10.0,0,PotentialType.QUADRATIC));
            if (l1==3 && l2==3)
                constr.add(new AlignmentConstraint(shapeNodes2[2],shapeNodes1[2],10.0,0,PotentialType.QUADRATIC));            
        } else if (count==1) {
            // With a single node on each side there is no second orientation to try.
            if (l1==1 && l2==1) return false;
            // When only one molecule has several nodes, its second node is paired with the other
            // molecule's single node.
            if (l1 ==1 && l2!=1)
                constr.add(new AlignmentConstraint(shapeNodes2[1],shapeNodes1[0],10.0,0,PotentialType.QUADRATIC));
            if (l1!=1 && l2==1)
                constr.add(new AlignmentConstraint(shapeNodes1[1],shapeNodes2[0],10.0,0,PotentialType.QUADRATIC));
            if (l1>1 && l2>1) {
                constr.add(new AlignmentConstraint(shapeNodes2[0],shapeNodes1[1],10.0,0,PotentialType.QUADRATIC));
                constr.add(new AlignmentConstraint(shapeNodes2[1],shapeNodes1[0],10.0,0,PotentialType.QUADRATIC));
            }
            // In the swapped orientation the third nodes stay paired with each other.
            if (l1 == 3 && l2 ==3)
                constr.add(new AlignmentConstraint(shapeNodes2[2],shapeNodes1[2],10.0,0,PotentialType.QUADRATIC));            
        } else return false;
            count++;
            return true;
    }
    
    @Override
    public void reset() {
        count = 0;
    }

    @Override
    public boolean areConstraintsAddable() {
        return false;
    }

    @Override
    public int getOrientationCount() {
        // Fixed at 2, matching the two pairings that addConstraints tries.
        return 2;
    }
}
