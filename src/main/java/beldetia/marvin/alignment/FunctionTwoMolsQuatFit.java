/*
 * Scores and optimizes the alignment of two molecules whose only free variables are the dihedral
 * angles of the flexible ones, with the rigid placement of am2 redone by a quaternion fit after
 * each variable change. The constructor numbers the dihedrals of both molecules into one shared
 * variable vector, am1's before am2's, fits am2 once and reads the starting angles. An optimizer
 * then alternates setVariables, which applies the angles, refits and calls update, with
 * getFunctionValue and getFunctionGradient, which combine each flexible molecule's own term with
 * the constraints.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;

import java.util.List;

/**
 * A function object for two molecule 3D alignment.
 *
 */
class FunctionTwoMolsQuatFit extends Function {

    AlignmentMolecule am1;
    AlignmentMolecule am2;
    List<AlignmentConstraint> constr;
    QuaternionAlign qua;
    
    /**
     * Creates a function object for two molecule 3D alignment.
     */
    FunctionTwoMolsQuatFit(AlignmentMolecule am1, AlignmentMolecule am2, List<AlignmentConstraint> constr, int stepLimit, int timeLimit) throws AlignmentException {
        super(stepLimit, timeLimit, 0.);
        
        this.am1 = am1;
        this.am2 = am2;
        // Translation and rotation are switched off as variables, so the vectors sized below hold
        // only dihedral entries.
        am1.setEnableTranslateAndRotate(false);
        am2.setEnableTranslateAndRotate(false);

        statusOpt.addStatusMol(am1.getStatus());
        statusOpt.addStatusMol(am2.getStatus());
        
        this.constr = constr;
        
        int l1 = 0;
        int l2 = 0;
        // pos runs across both molecules: two am1 dihedrals of length 1 take positions 0 and 1,
        // and am2's first dihedral starts at 2.
        int pos = 0;

        qua = new QuaternionAlign();
        if (!am1.isRigid()) {            
            FlexibleMolecule fm = (FlexibleMolecule)am1;
            l1 = fm.getDihedrals().size();
            fm.setOneSideRotationForAllDihedrals(true);
            for (Dihedral d : fm.getDihedrals()) {
                d.setPosition(pos);
                pos += d.getLength();
            }
        }

        if (!am2.isRigid()) {   
            FlexibleMolecule fm = (FlexibleMolecule)am2;
            fm.setOneSideRotationForAllDihedrals(true);
            l2 = fm.getDihedrals().size();
            for (Dihedral d : fm.getDihedrals()) {
                d.setPosition(pos);
                pos += d.getLength();
            }
        }
        
        // One slot per dihedral of the flexible molecules; two rigid molecules give empty arrays.
        int all = l1 + l2;
        gradient = new double[all];
        variables = new double[all];

        // initialize variables from the current state of the molecule:

        // first: initial quaternion fit
        qua.align(constr, am2);
        
        // Second pass, after the fit: each dihedral recomputes its angle from the current
        // coordinates and writes it into variables, the optimizer's starting point.
        pos = 0;
        try {
            if (!am1.isRigid()) {  
                FlexibleMolecule fm = (FlexibleMolecule)am1;
                l1 = fm.getDihedrals().size();
                fm.setOneSideRotationForAllDihedrals(true);
                for (Dihedral d : fm.getDihedrals()) {
                    d.recalcAngle();
                    d.getVariable(variables);
                }
            }

            if (!am2.isRigid()) {  
                FlexibleMolecule fm = (FlexibleMolecule)am2;
                fm.setOneSideRotationForAllDihedrals(true);
                l2 = fm.getDihedrals().size();
                for (Dihedral d : fm.getDihedrals()) {
                    d.recalcAngle();
                    d.getVariable(variables);
                }
            }
        } catch (MolGeom.LinearBondAngleException ex) {
            // The checked geometry exception is rethrown unchecked, so construction fails.
            throw new UnsupportedOperationException(ex);
        }

    }

    @Override
    void reset() {
        
        if (!am1.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule)am1;
            fm.resetProximities();
        }

        if (!am2.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule)am2;
            fm.resetProximities();
        }
        
        super.reset();
    }
    
    public void setProximity(boolean proximity) {
        if (!am1.isRigid()) {
            ((FlexibleMolecule)am1).setProximity(proximity);
        }
        if (!am2.isRigid()) {
            ((FlexibleMolecule)am2).setProximity(proximity);
        }
    }
    
    @Override
    void update() {
        // Shared constraints are refreshed first; each flexible molecule then advances its
        // iterator before updating its own constraints, and rigid ones are skipped.
        FlexibleMolecule.updateConstraints(constr);
        if (!am1.isRigid()) {
            am1.updateIterator();
            FlexibleMolecule f = (FlexibleMolecule)am1;
            f.updateConstraints();
        }
        if (!am2.isRigid()) {
            am2.updateIterator();
            FlexibleMolecule f = (FlexibleMolecule)am2;
            f.updateConstraints();
        }
    }
    
    @Override
    public double getFunctionValue() {
        double fv = 0.;
        if (!am1.isRigid()) {
            fv += ((FlexibleMolecule)am1).functionValue();
        }
        if (!am2.isRigid()) {
            fv += ((FlexibleMolecule)am2).functionValue();
        }
        double ext = 0.;
        for (AlignmentConstraint ac : constr) {
            ext += ac.getEnergy();
        }
        // Constraint energy counts twice: internal values 3.0 and 1.5 with constraint energies
        // summing to 2.0 give 4.5 + 4.0 = 8.5.
        return fv + 2 * ext;
    }

    /**
     * {@inheritDoc}
     */
    public double[] getFunctionGradient() {
        // The array is cleared, then am1 and am2 fill it in turn; the array each call returns is
        // the one used from then on.
        for (int i = 0; i < gradient.length; i++) {
            gradient[i] = 0;
        }
        gradient = am1.gradient(gradient, constr);
        gradient = am2.gradient(gradient, constr);
        
        stepCount++;

        if(vis != null)
            vis.showSteps();
         
        return gradient;
    }
    
    @Override
    public boolean setVariables(double[] vars) {
        // Both molecules read their angles from the variables array; am2 is then refitted and
        // update refreshes constraints for the new coordinates. The result is always true.
        am1.setVariables(variables);
        am2.setVariables(variables);
        
        try {
            qua.align(constr, am2);
        } catch (AlignmentException ex) {
            throw new UnsupportedOperationException(ex);
        }
        update();

        return true;
    }

    @Override
    public void setGr(GradientOptimization gr) {}    
    
    @Override
    public void fillStatus() {
        double f = 0.;
        if (constr != null) {
            for (AlignmentConstraint ac : constr) {
                f += ac.getEnergy();
            }
        }
        // Only constraint energy is reported; a null constraint list gives 0.
        statusOpt.setConstraintScore(f); 
    }
    
    @Override
    public double[] getVariables() {
        return variables;
    }
}
