package beldetia.marvin.alignment;

/**
 * A molecule taking part in an optimization.
 */
class StatusMol {

    final AlignmentMolecule molecule;

    StatusMol(AlignmentMolecule molecule) {
        this.molecule = molecule;
    }
}
