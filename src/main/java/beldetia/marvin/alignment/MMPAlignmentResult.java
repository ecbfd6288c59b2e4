/*
 * Holds the two aligned molecules with the best shape Tanimoto and the RMSD of the pairing that
 * produced it.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

public class MMPAlignmentResult implements AlignmentResult {
    private final Molecule mol1;
    private final Molecule mol2;
    private final double shapeScore;
    private final double rmsd;

    public MMPAlignmentResult(Molecule mol1, Molecule mol2, double shapeScore, double rmsd) {
        this.mol1 = mol1;
        this.mol2 = mol2;
        this.shapeScore = shapeScore;
        this.rmsd = rmsd;
    }
    
    @Override
    public Molecule getMolecule1Aligned() {
        return mol1;
    }

    @Override
    public Molecule getMolecule2Aligned() {
        return mol2;
    }

    public double getShapeScore() {
        return shapeScore;
    }

    public double getRmsd() {
        return rmsd;
    }
    
    @Override
    public Molecule toMolecule() {
        // Fuses mol2 into the molecule returned by mol1.cloneMolecule() and stores both scores as
        // string properties named "MCS rmsd" and "Shape Tanimoto".
        final Molecule ret = mol1.cloneMolecule();
        ret.fuse(mol2);
        ret.setProperty("MCS rmsd",""+rmsd);
        ret.setProperty("Shape Tanimoto",""+shapeScore);
        return ret;
    }
    
    
}
