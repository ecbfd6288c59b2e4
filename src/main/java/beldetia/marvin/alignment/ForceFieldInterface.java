package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Internal energy terms of a flexible molecule. Atoms are given by their index in the molecule
 * passed to init.
 */
interface ForceFieldInterface {

    void init(Molecule m);

    /**
     * Torsion energy about the bond a1-a2 (a1 &lt; a2).
     */
    double dihedralEnergy(int a1, int a2);

    /**
     * Derivative of dihedralEnergy by the torsion angle.
     */
    double dihedralGradient(int a1, int a2);

    double longRangeEnergy(int a1, int a2);

    /**
     * Derivative of longRangeEnergy by the distance of the two atoms.
     */
    double longRangeGradient(int a1, int a2);

    double[][] optimize();

    void setCoordinates(double[][] crd);
}
