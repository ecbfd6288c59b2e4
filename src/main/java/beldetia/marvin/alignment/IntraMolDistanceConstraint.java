package beldetia.marvin.alignment;

/**
 * Distance constraint between two mapped atoms that belong to the same molecule.
 */

class IntraMolDistanceConstraint extends MolecularConstraint implements Mappable{
    private int p1ID;
    private int p2ID;
    //switch off flag to exclude distance constraints which are involved in ring sidechains
    boolean disabledByRing = false;
    
    /**
     * Endpoints stay unmapped until tryToMap assigns atoms whose id matches p1ID or p2ID.
     */
    public IntraMolDistanceConstraint(int pp1, int pp2, PotentialFunction pot){
        super(null,null,pot);
        p1ID = pp1;
        p2ID = pp2;
    }
    
    public int getP1ID() {
        return p1ID;
    }

    public int getP2ID() {
        return p2ID;
    }
    
    @Override
    public String toString(){
        return super.toString()+" Tolerance: "+ getTolerance()+" Disabled:"+disabledByRing;
    }

    /**
     * Squared deviation of the current distance from the potential's target. For other potential
     * types the target stays 0, so the result is dist squared. Example: dist 3.5, target 3.0 gives
     * 0.25.
     */
    public double getMSDComponent() {
        double dist0 = 0;
        if (pot instanceof QuadraticPotential) {
            QuadraticPotential q = (QuadraticPotential)pot;
            dist0 = q.getR0();
        } 
        if (pot instanceof InternalBowlPotential) {
            InternalBowlPotential b = (InternalBowlPotential)pot;
            dist0 = b.getDist0();
        }
        calcDist();
        double x = dist - dist0;
        return x*x;
    }
    
    /**
     * Matches the pair in either order.
     */
    public boolean couldFind(int id1, int id2) {
        return ((id1 == p1ID && id2 == p2ID) || (id2 == p1ID && id1 == p2ID));
    }

    /**
     * Maps a real atom to one of the endpoints; both endpoints must have the same molID.
     * @param aa the node to map
     * @param pID the endpoint id
     * @return true if the node was mapped to an endpoint
     * @throws AlignmentException if the node is not a real atom or the molIDs differ
     */

    @Override
    public boolean tryToMap(Node aa, int pID) throws AlignmentException {
        
        //only real atoms can be mapped
        if(!aa.isRealAtom()){
            throw new AlignmentException("Map real atoms only.");
        }
        // If p1ID equals p2ID, only node1 is ever set here.
        if(pID == p1ID){
           node1 = aa;
           // The molID check runs only once both endpoints are mapped. The node stays assigned
           // even when the check throws.
           if(node2!=null){
            if(node2.getMolID() != node1.getMolID()){
                throw new AlignmentException("MolId of the two endponints of the intermolecular distace must "
                        + "be equal");
            }
           }
           return true;
        }
        if(pID == p2ID){
            node2 = aa;
            if(node1!=null){
            if (node2.getMolID() != node1.getMolID()) {
                throw new AlignmentException("MolId of the two endponints of the intermolecular distace must "
                        + "be equal");
            }
            }
            return true;
        }
        return false;
    }

    public double getTolerance() {
        return pot.getTolerance();
    }
    
    @Override
    public double getEnergy(){
        // A disabled constraint adds neither energy nor gradient, so the two overrides must agree.
        if(disabledByRing) return 0;
        return super.getEnergy();
    }
    
    @Override
    public double derivateDividedByDist() {
        if(disabledByRing) return 0;        
        return super.derivateDividedByDist();
    }

    public void setDisabledByRing(boolean disabledByRing) {
        this.disabledByRing = disabledByRing;
    }

    public boolean isDisabledByRing() {
        return disabledByRing;
    }
    
    @Override
    public void reset(){
        node1 = null;
        node2 = null;
        update();
    }
}
