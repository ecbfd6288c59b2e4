/*
 * Wraps an MMFF94 force field behind ForceFieldInterface. init must run before the other methods:
 * it sets up the field for a molecule and caches the component list whose entries the dihedral
 * methods cast to TorsionComponent. Dihedral energy and gradient sum over the cached torsions
 * about one central bond, long-range terms pass straight through, and coordinates move between
 * n-by-3 arrays and the field's flat x, y, z variable array.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;
import beldetia.marvin.modelling.mm.mmff94.TorsionComponent;
import beldetia.struc.Molecule;

import java.util.Vector;

/**
 * Implementation of the ForceField interface using MMFF
 */
class MMFF implements ForceFieldInterface{
    private MMFF94 mmff=null;
    private Vector<MMFFComponent> torsions = null;
    
    
    MMFF() throws MMFF94Exception {
        mmff = new MMFF94();
    }
    
    @Override
    public void init(Molecule m){
        mmff.init(m);
        torsions = mmff.getMMFFComponents(104);
    }
    
    @Override
    public double dihedralEnergy(int a1, int a2){
        // Sums the energies of every cached torsion whose central atoms are a1 then a2; the order
        // matters, so (a2, a1) selects other torsions or none.
        double E = 0;
        Vector<TorsionComponent> t = getTorsionComponents(a1, a2);
        for (int i=0; i < t.size(); ++i) {
            E += t.get(i).getEnergy();
        }
        return E;
    }
    
    @Override
    public double dihedralGradient(int a1, int a2){
        double dE = 0;
        Vector<TorsionComponent> t = getTorsionComponents(a1, a2);
        for (int i=0; i < t.size(); ++i) {
            // energy is evaluated before reading the derivative
            double E = t.get(i).getEnergy();
            // Only the first element of each torsion's derivative array is summed.
            dE += t.get(i).getDerivative()[0];
        }
        return dE;
    }
    
    private Vector<TorsionComponent> getTorsionComponents(int a1, int a2) {
        Vector<TorsionComponent> dih = new Vector<>();
        for (int i=0; i < torsions.size(); ++i) {
            TorsionComponent iTors = (TorsionComponent) torsions.get(i);
            int[] idx = iTors.getInternalCoordinates()[0].getAtomIndeces();
            // Atoms 1 and 2 of the torsion's first internal coordinate form its central bond.
            if (idx[1]==a1 && idx[2]==a2) {
                dih.add(iTors);
            }
        }
        return dih;
    }

    @Override
    public double longRangeEnergy(int a1, int a2) {
        return mmff.getLongRange_E(a1, a2);
    }

    @Override
    public double longRangeGradient(int a1, int a2) {
        return mmff.getLongRange_dE(a1, a2);
    }

    @Override
    public double[][] optimize() {
        try {
            // A failed optimization is only reported on standard error; the coordinates reached so
            // far are returned either way.
            mmff.optimize();
        } catch (GradientOptimization.GradientOptimizationException e) {
            System.err.println("Optimization failed!");
        }
        return getCoordinates();
    }

    public void setGradientRMSLimit(double gradientRMSLimit){
        mmff.setGradientRMSLimit(gradientRMSLimit);
    }
    
    public double[][] getCoordinates(){
       double[] variables = mmff.getVariables();
       // Variables are stored as consecutive x, y, z triplets, so 9 values give 3 rows.
       double[][] crd = new double[variables.length/3][3];
       int j = 0;
       for(int i = 0; i < crd.length;++i ){
           crd[i][0] = variables[j++];
           crd[i][1] = variables[j++];
           crd[i][2] = variables[j++];
       }
       return crd;
    }
    
    @Override
    public void setCoordinates(double[][] crd){
        double[] variables = new double[3*crd.length];
        for(int i = 0; i < crd.length;++i ){
           variables[3*i] = crd[i][0];
           variables[3*i+1] = crd[i][1];
           variables[3*i+2] = crd[i][2];
       }
       mmff.copyCoordinatesFrom(variables);
    }    
}
