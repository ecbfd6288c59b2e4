/*
 * Holds two aligned molecules with their overlap volume and shape Tanimoto, and can merge them
 * into one molecule that carries both scores as properties.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * The two aligned molecules with their overlap volume and shape Tanimoto.
 */
public class ShapeAlignmentResult implements AlignmentResult {
    private final Molecule mol1;
    private final Molecule mol2;
    private final double volume;
    private final double tanimoto;

    public ShapeAlignmentResult(Molecule mol1, Molecule mol2, double volume, double tanimoto) {
        this.mol1 = mol1;
        this.mol2 = mol2;
        this.volume = volume;
        this.tanimoto = tanimoto;
    }

    @Override
    public Molecule getMolecule1Aligned() {
        return mol1;
    }

    @Override
    public Molecule getMolecule2Aligned() {
        return mol2;
    }

    public double getVolume() {
        return volume;
    }

    public double getTanimoto() {
        return tanimoto;
    }

    @Override
    public Molecule toMolecule() {
        // The merged molecule is built from clones of both molecules, with the second fused into
        // the first.
        final Molecule ret = mol1.cloneMolecule();
        ret.fuse(mol2.cloneMolecule());
        // The scores are stored as text by string concatenation, so a Tanimoto of 0.75 becomes the
        // property value "0.75".
        ret.setProperty("Volume", "" + volume);
        ret.setProperty("Shape Tanimoto", "" + tanimoto);
        return ret;
    }
}
