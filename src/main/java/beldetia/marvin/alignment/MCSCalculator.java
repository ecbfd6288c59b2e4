/*
 * Strategy that finds two molecules' common substructure as an MCSResult.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

interface MCSCalculator {

    MCSResult calculate(Molecule m1, Molecule m2);
}
