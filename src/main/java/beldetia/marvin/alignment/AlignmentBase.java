package beldetia.marvin.alignment;

import beldetia.license.LicenseException;
import beldetia.license.LicenseManager;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Molecules, their factory and the optimization of a Function over their variables.
 */
class AlignmentBase {

    List<AlignmentMolecule> molecules = new ArrayList<>();
    AlignmentMoleculeFactory factory = new AlignmentMoleculeFactory();
    Visualizer vis;
    Function function;
    int stepLimit = 500;
    /**
     * Milliseconds; 0 is no limit.
     */
    int timeLimit = 0;
    double convergenceLimit = 1e-4;
    double maxGradLimit = 1e-4;
    private String licenseEnvironment;
    private final Random random = new Random();

    /**
     * Refused unless the licence manager grants the alignment licence in the environment set.
     */
    void checkLicense() {
        if (!LicenseManager.isLicensed("alignment", licenseEnvironment)) {
            throw new LicenseException("No valid licence for 3D alignment.");
        }
    }

    void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
     * Copies the node type and the coloring of the preset into the factory.
     */
    void setProperty(AlignmentProperties p) {
        factory.setNodeType(p.nodeType);
        factory.setColor(p.coloring);
    }

    Molecule getMoleculeWithAlignedCoordinates(int index) {
        return molecules.get(index).getAlignedMolecule();
    }

    void removeAllMolecules() {
        molecules.clear();
    }

    /**
     * Generates m with the factory and adds it.
     */
    void addMolecule(Molecule m, boolean flexible, boolean translateAndRotate) throws AlignmentException {
        addMol(factory.generate(molecules.size(), m, translateAndRotate, flexible));
    }

    void addMol(AlignmentMolecule am) {
        molecules.add(am);
    }

    /**
     * Minimizes function from the molecules' current state; it does not refresh them first.
     */
    void optimization() throws AlignmentException {
        GradientOptimization gr = new GradientOptimization(function);
        gr.setStepLimit(function.stepLimit);
        gr.setTimeLimit(function.timeLimit);
        gr.setMaxGradLimit(function.limit > 0 ? function.limit : maxGradLimit);
        gr.setConvergenceLimit(convergenceLimit);
        try {
            gr.optimize();
        } catch (GradientOptimization.GradientOptimizationException e) {
            throw new AlignmentException(e.getMessage());
        }
        function.fillStatus();
    }

    void randomizeDihedrals() {
        for (AlignmentMolecule am : molecules) {
            if (!am.isRigid()) {
                ((FlexibleMolecule) am).randomizeDihedrals(random);
            }
        }
    }
}
