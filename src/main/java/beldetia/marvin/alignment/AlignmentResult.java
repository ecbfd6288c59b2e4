package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Result of aligning one pair of molecules.
 */
public interface AlignmentResult {

    Molecule getMolecule1Aligned();

    Molecule getMolecule2Aligned();

    /**
     * @return one molecule holding both aligned molecules
     */
    Molecule toMolecule();
}
