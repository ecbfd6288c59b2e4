/*
 * Finds the shortest and longest distance that two chosen endpoints of one molecule can reach, by
 * optimizing the molecule's conformation under a distance constraint. Call setMolecule first, then
 * set both endpoints, then call calcMinDist or calcMaxDist. Each result is cached in a field that
 * holds -1 while unknown, and resetMap clears both caches. The two calculations share one
 * constraint object and one optimization function; the constraint is attached to the flexible
 * molecule once, and run rebuilds the function only after an endpoint changes. For a rigid
 * molecule, or for endpoints with no flexible path between them, the present distance serves as
 * both minimum and maximum.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Calculates the minimum and maximum distances between two points of a molecule.
 *
 */
public class MinMaxDistance extends AlignmentBase {

    public static final double WEIGHT = 1.0;
    /**
     * A value of -1 means "not computed" for this field and for maxDist; any other value is
     * returned directly by the calc methods until setMolecule or resetMap puts it back to -1.
     */
    private double minDist = -1;
    private double maxDist = -1;
    /**
     * Holds both endpoints and the target distance that the optimizer works toward; its getDist
     * after a run is the reported result.
     */
    private MinMaxConstraint span;
    /**
     * Stays true until run builds the function; every endpoint setter sets it again, so the next
     * run builds a function around the new endpoints.
     */
    private boolean newFunctionIsReq = true;
    /**
     * Null for a rigid molecule; in that case handleRigidCase fills both caches, so the calc
     * methods return before touching it.
     */
    private FlexibleMolecule fm;
    /**
     * Keeps span from being added twice to the molecule's intramolecular constraints; setMolecule
     * clears it because each newly set molecule starts without the constraint.
     */
    private boolean spanWasAdded = false;
    private int minDistTryCount = 2;
    private Random random = new Random();

    public MinMaxDistance() {
        setProperty(AlignmentProperties.PAIRED);
        checkLicense();
        span = new MinMaxConstraint(WEIGHT);
        convergenceLimit = 0.01;
        maxGradLimit = 0.0000001;
        stepLimit = 500;
    }

    public void setMolecule(Molecule m) throws AlignmentException {
        molecules.clear();
        spanWasAdded = false;
        addMolecule(m, true, false);
        fm = null;
        // Index 0 is the only molecule, because the list was cleared just above.
        if (!molecules.get(0).isRigidMol()) {
            fm = (FlexibleMolecule) molecules.get(0);
        }
        resetMap();
    }

    void setMolecule(AlignmentMolecule am) throws AlignmentException {
        molecules.clear();
        spanWasAdded = false;
        addMol(am);
        fm = null;
        if (!molecules.get(0).isRigidMol()) {
            fm = (FlexibleMolecule) molecules.get(0);
        }
        resetMap();
    }

    void setNode1(Node n) {
        span.setAtom1(n);
        newFunctionIsReq = true;
    }

    void setNode2(Node n) {
        span.setAtom2(n);
        newFunctionIsReq = true;
    }

    /**
     * Set a real atom as a distance calculating endpoint.
     *
     * @param atom1 index
     */
    public void setAtom1(int atom1) {
        // The index refers to molecule 0, so setMolecule must be called before this setter.
        span.setAtom1(molecules.get(0).getAtom(atom1));
        newFunctionIsReq = true;
    }

    /**
     * Set a real atom as a distance calculating endpoint.
     *
     * @param atom2 index
     */
    public void setAtom2(int atom2) {
        span.setAtom2(molecules.get(0).getAtom(atom2));
        newFunctionIsReq = true;
    }

    private void run() throws AlignmentException {
        if (newFunctionIsReq) {
            function = new FunctionMinMax(fm, stepLimit, timeLimit, 0, span, maxGradLimit);
            if (vis != null) {
                function.setVis(vis);
                List<AlignmentMolecule> v = new ArrayList<>();
                v.add(fm);
                vis.init(v, null);
            }
            newFunctionIsReq = false;
        }
        // Derived geometry is refreshed after any coordinate reset or dihedral randomization, and
        // the step count is reset so that each optimization counts its steps from zero.
        fm.updateDihedrals();
        fm.updateRingCenters();
        fm.updateConstraints();
        function.resetStepCount();
        optimization();
    }

    /**
     * The flexible-path test uses the first atom of each endpoint node.
     */
    private void handleRigidCase() {
        if (fm == null || !fm.isThereFlexiblePathBetween(span.getNode1().getFirstAtomSeq(), span.getNode2().getFirstAtomSeq())) {
            //There is not rotatable bond between the nodes
            // or the molecule is rigid.
            minDist = span.getDist();
            maxDist = minDist;
        }
    }

    /**
     * The number of randomized conformers to optimize for min distance calculation.
     *
     * @param minDistTryCount number of tries
     */
    public void setMinDistTryCount(int minDistTryCount) {
        this.minDistTryCount = minDistTryCount;
    }

    /**
     * Calculates the minimum distance . Optimization used.
     *
     * @return The minimum distance.
     * @throws AlignmentException Throws if endpoints are not set.
     */
    public double calcMinDist() throws AlignmentException {
        isNull();
        if (minDist != -1) {
            return minDist;
        }
        handleRigidCase();
        if (minDist != -1) {
            return minDist;
        }
        // The target distance is the sum of both endpoints' van der Waals radii times WEIGHT; for
        // example, radii 1.7 and 1.5 give 3.2. Both endpoint nodes must implement
        // VanDerWaalsInterface, or the cast fails.
        double r0 = ((VanDerWaalsInterface) span.getNode1()).getVanDerWaalsRadius();
        r0 += ((VanDerWaalsInterface) span.getNode2()).getVanDerWaalsRadius();
        r0 *= WEIGHT;
        span.setDist0(r0);
        // Starting from the input coordinates keeps an earlier extended or randomized conformation
        // from biasing this result.
        fm.resetToOriginalCoordinates();
        if (!spanWasAdded) {
            fm.addIntraMolConstr(span);
            spanWasAdded = true;
        }
        run();
        minDist = span.getDist();
        // Each extra try randomizes the dihedrals, re-optimizes and keeps the smaller distance;
        // with the default of 2, three optimizations run in total.
        for (int i = 0; i < minDistTryCount; i++) {
            fm.randomizeDihedrals(random);
            run();
            if (minDist > span.getDist()) {
                minDist = span.getDist();
            }
        }
        return minDist;
    }

    /**
     * Calculates the maximum distance. Optimization used.
     *
     * @return The maximum distance.
     * @throws AlignmentException Throws if endpoints are not set.
     */
    public double calcMaxDist() throws AlignmentException {
        isNull();
        if (maxDist != -1) {
            return maxDist;
        }
        handleRigidCase();
        if (maxDist != -1) {
            return maxDist;
        }
        fm.resetToOriginalCoordinates();
        if (!spanWasAdded) {
            fm.addIntraMolConstr(span);
            spanWasAdded = true;
        }
        // The molecule is stretched before optimizing, and setting dist0 to -1 replaces the van
        // der Waals target that calcMinDist may have left on the shared constraint.
        fm.extend();
        span.setDist0(-1);
        run();
        maxDist = span.getDist();
        return maxDist;
    }

    /**
     * Throws unless both endpoints are set; both calc methods call it first.
     */
    private void isNull() throws AlignmentException {
        if (span.getNode1() == null || span.getNode2() == null) {
            throw new AlignmentException("Set both atoms to calculate distance");
        }
    }

    /**
     * Restores the input coordinates, refreshes derived data and clears both caches; both
     * setMolecule variants call it last.
     */
    public void resetMap() {
        if (fm != null) {
            fm.resetToOriginalCoordinates();
            fm.updateConstraints();
            fm.updateDihedrals();
            fm.updateRingCenters();
            fm.updateIterator();
        }
        minDist = -1;
        maxDist = -1;
        span.update();
        span.resetNodes();
    }

}
