package beldetia.marvin.alignment;

/**
 * Distance constraint between two nodes that either keeps a target distance
 * or pushes the nodes apart.
 */

class MinMaxConstraint extends MolecularConstraint{
    private QuadraticPotential qp;
    private ExpandingPotential ep;
    
    /**
     * 
     * @param vdw is responsible for the scale of the contraint
     */    
    
    public MinMaxConstraint(double vdw){
        // Both potentials are built once and swapped later. The constraint starts out expanding.
        double weight = 1;
        this.qp = new QuadraticPotential(vdw,weight,0);
        this.ep = new ExpandingPotential(weight);
        this.pot = ep;
    }
    
     /**
     * If dist0 = -1 it means that we want to maximalise the distance
     * @param dist0 the target distance, or -1
     */
    
    public void setDist0(double dist0){
        // Only exactly -1 selects the expanding potential. Any other value, negative included,
        // becomes the quadratic target.
        if(dist0 == -1){
            pot = ep;
        } else {
            qp.setR0(dist0);
            pot = qp;
        }
    }
    
    public boolean isExtend(){
        return getPotentialType() == PotentialType.EXPANDING;
    }
    
    @Override
    public String toString(){
        return super.toString()+" isExtend: "+isExtend()+" weight : "+pot.getWeight();
    }
    
    /**
     * Nodes are set as given, with no atom or molID check.
     */
    public void setAtom1(Node atom){
        node1 = atom;
    }
    public void setAtom2(Node atom){
        node2 = atom;
    }
    
    public void resetNodes(){
        node1 = null;
        node2 = null;
    }
}
