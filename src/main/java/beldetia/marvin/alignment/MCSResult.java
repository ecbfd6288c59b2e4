/*
 * Two molecules, their common substructure and the paired atom index arrays.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

interface MCSResult {

    Molecule getMol1();

    Molecule getMol2();

    Molecule getCommon();

    int[] getIndex1();

    int[] getIndex2();
}
